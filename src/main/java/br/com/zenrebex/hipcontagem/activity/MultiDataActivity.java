/*
 * Records one or more expiry dates for a single order item. The user types a date, an optional
 * batch and a quantity, which is either a unit count or a package count times the units per
 * package. onCreate wires the views and listeners, reads the item from the launching Intent and
 * calls limparCampos to reset the form. The date TextWatcher masks and checks the date, then moves
 * focus to the batch field. Editor actions on the quantity fields run verificarCampos and then
 * salvar, which merges the entry into the item and resets the form. Flag fields shared by the
 * watchers and dialogs decide what each dialog button does.
 */
package br.com.zenrebex.hipcontagem.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.adapter.ListAdapterValidadeRecibimento;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Validade;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class MultiDataActivity extends AppCompatActivity {

    /**
     * Comes from the isUnitario Intent extra. When true, the single count field is used; when
     * false, the package count is multiplied by the units per package. It also decides which
     * fields limparCampos enables.
     */
    private boolean isUnitario = true;
    private final boolean isDataOn = false;
    /**
     * Set when a date falls inside the item's required shelf-life window. The warning dialog's OK
     * button then clears the flag and resets the whole form through limparCampos.
     */
    private boolean isBloquear = false;
    private final boolean isLeitor = false;
    public EditText edit_quantidade_contada, edit_dt_validade_produto, edit_qtd_embalagem,
            edit_quantidade_contada_embalagem, edit_lote;
    private ListView list_data_validade;
    /**
     * Set by the date field's key listener when the delete key is pressed. The date watcher clears
     * it after using it to place the cursor at the edited digit rather than at the end.
     */
    private boolean KeyCodeDel;
    /**
     * When true, closing the warning dialog empties the date field and puts focus and the keyboard
     * back on it.
     */
    private boolean isDataInvalidade;
    private int versaoSDK;
    public InputMethodManager methodManager;
    /**
     * Item received through the Intent. salvar and the clear-all dialog change its validity list
     * and conferred quantity in place, and the OK button sends it back as the result.
     */
    private ItemPedido itemPedidoselecionado;
    private ImageView image_view_limpar_qtd, image_view_limpar_qtd_embalagem, image_view_limpar_quantidade_contagem, image_view_limpar_dt, image_view_limpar_lote;
    private ImageButton btn_ok;
    /**
     * True only after the date watcher has accepted a complete date that is not in the past;
     * limparCampos resets it.
     */
    private boolean isDataPreenchida = false;
    /**
     * Tracks whether the package-count field has text. While it is false, the units-per-package
     * field sends focus back to the package count.
     */
    private boolean isQtdContadaPreenchida = false;
    private LinearLayout layout_validedas;
    /**
     * Selects what the yes/no dialog means. It is true after the clear-dates button, so yes wipes
     * every recorded date. It is false for the near-expiry question about the typed date.
     */
    private boolean isLimparDatas = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_data);
        versaoSDK = Build.VERSION.SDK_INT;
        // The icon view is shown only on API level 22 (LOLLIPOP_MR1) and below; both dialogs
        // repeat the same check.
        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }
        methodManager = ((InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE));
        LinearLayout layout_unitario = findViewById(R.id.layout_unitario);
        LinearLayout layout_embalagem = findViewById(R.id.layout_embalagem);
        layout_validedas = findViewById(R.id.layout_validedas);
        list_data_validade = findViewById(R.id.list_data_validade);
        edit_quantidade_contada = findViewById(R.id.edit_quantidade_contada);
        edit_dt_validade_produto = findViewById(R.id.edit_dt_validade_produto);
        edit_qtd_embalagem = findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = findViewById(R.id.edit_quantidade_contada_embalagem);
        edit_lote = findViewById(R.id.edit_lote);
        image_view_limpar_qtd = findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_dt = findViewById(R.id.image_view_limpar_dt);
        image_view_limpar_qtd_embalagem = findViewById(R.id.image_view_limpar_qtd_embalagem);
        image_view_limpar_quantidade_contagem = findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_lote = findViewById(R.id.image_view_limpar_lote);

        // Each clear icon empties only its own field. The focus and text listeners below keep one
        // icon visible at a time, beside the field being edited.
        image_view_limpar_lote.setOnClickListener(view -> {
            edit_lote.setText("");
        });

        image_view_limpar_quantidade_contagem.setOnClickListener(view -> {
            edit_quantidade_contada_embalagem.setText("");
        });

        image_view_limpar_dt.setOnClickListener(view -> {
            edit_dt_validade_produto.setText("");
        });

        image_view_limpar_qtd.setOnClickListener(view -> {
            edit_quantidade_contada.setText("");
        });

        image_view_limpar_qtd_embalagem.setOnClickListener(view -> {
            edit_qtd_embalagem.setText("");
        });


        // On gaining focus, the unit count field shows its own clear icon and hides the others.
        // Both branches show the same icons; isDataPreenchida only adds a focus request.
        edit_quantidade_contada.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (isDataPreenchida) {
                    edit_quantidade_contada.requestFocus();
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);

                } else {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        // Any edit of the unit count shows its clear icon. afterTextChanged then enforces the
        // number format and ties the OK button to the field being empty.
        edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Removes the character that made the text stop matching: at most seven integer
                // digits, optionally followed by a dot and up to three decimals. Typing 5 after
                // 12.345 gives 12.3455, which fails, so the last character is deleted and 12.345
                // remains. Only the final character is removed, whatever position was edited. The
                // deletion fires the watchers again.
                int length = s.length();
                if (length > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(length - 1, length);
                }
                // The OK button, which closes the screen, stays enabled only while the count is
                // empty, so a typed but unsaved quantity keeps it disabled. length is the value
                // taken before any deletion above.
                if (length == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    btn_ok.setEnabled(true);
                } else {
                    btn_ok.setEnabled(false);
                }
            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (!isQtdContadaPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();

                } else {
                    edit_qtd_embalagem.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                int length = s.length();
                // Units per package accept one to four digits and nothing else, so 12345 is cut
                // back to 1234. Because of this, verificarCampos can read the field with
                // Integer.parseInt.
                if (length > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(length - 1, length);
                }
                if (length == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        // Returning false lets the delete key still reach the field; the listener only records
        // that a deletion is under way.
        edit_dt_validade_produto.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                KeyCodeDel = true;
            }
            return false;
        });
        // While the date field has focus, its clear icon replaces any other visible one, including
        // the batch field's.
        edit_dt_validade_produto.setOnFocusChangeListener((view, b) -> {
            if (b) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.VISIBLE);
                image_view_limpar_lote.setVisibility(View.GONE);

            } else {
                image_view_limpar_dt.setVisibility(View.GONE);
            }
        });
        // Formats the date as it is typed. Once eight digits are present, it inserts the
        // separators, checks the date and moves on to the batch field. When a deletion leaves a
        // partial masked date, it strips the separators so the digits can be edited freely.
        edit_dt_validade_produto.addTextChangedListener(new TextWatcher() {
            // Digits of the last formatted date, or empty. The watcher compares them with the
            // current digits to decide whether separators are inserted and where a deletion
            // happened.
            private String oldValue = "";
            private int position;
            // Marks the reentrant call caused by this watcher's own setText, so the formatted text
            // is not processed a second time.
            private boolean isUpdating;
            // Filter array reused for setFilters: its length limit is 8 while only digits are
            // present and 10 once the separators are added.
            final InputFilter[] fArray = new InputFilter[1];

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() >= 1) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);

                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() >= 1) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }
            }


            public void afterTextChanged(Editable editable) {
                // An empty date field re-enables OK, since nothing is pending on the date side,
                // and forgets the previous digits.
                if (editable.toString().length() == 0) {
                    oldValue = "";
                    fArray[0] = new InputFilter.LengthFilter(8);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    btn_ok.setEnabled(true);
                } else {
                    btn_ok.setEnabled(false);
                    // Works on digits only, so 25/12/2030 and 25122030 both give 25122030.
                    String str = editable.toString().replaceAll("[^0-9]*", "");
                    if (str.length() == 8) {
                        final StringBuilder sb = new StringBuilder();
                        int index = 0;
                        // This is the second pass triggered by the setText further down. It stores
                        // the digits as oldValue and stops without validating again.
                        if (isUpdating) {
                            oldValue = str;
                            isUpdating = false;
                            return;
                        }
                        // aplica a máscara dd/MM/yyyy aos dígitos digitados
                        final char[] mask = "##/##/####".toCharArray();
                        // Digits fill the # slots, and a slash is written only when the digit
                        // count grew or shrank compared with oldValue. Starting from an empty
                        // oldValue, 25122030 becomes 25/12/2030. If the count is unchanged, as
                        // when one digit is replaced in place, no slashes are added. sb then ends
                        // with 8 characters and the date is not checked.
                        for (final char m : mask) {
                            if ((m != '#' && str.length() > oldValue.length()) || (m != '#' && str.length() < oldValue.length() && str.length() != index)) {
                                sb.append(m);
                                continue;
                            }
                            // charAt throws once the digits run out, which ends the loop.
                            try {
                                sb.append(str.charAt(index));
                                index++;
                            } catch (final Exception e) {
                                break;
                            }
                        }
                        // A 10-character result means the mask was applied. The setText below will
                        // then re-enter this method, and that call must be skipped.
                        isUpdating = sb.length() == 10;
                        if (sb.length() == 10) {
                            try {
                                // PrefsUtil.regexData decides whether the masked text is
                                // acceptable before it is parsed.
                                if (Pattern.matches(PrefsUtil.regexData, sb)) {
                                    final SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
                                    final Date data = sd.parse(sb.toString());
                                    final Date dt_atual = new Date();

                                    // Parsing gives midnight of the typed day, so any earlier
                                    // date, today included, is before the current moment and is
                                    // refused. The masked text is not written back.
                                    // isDataInvalidade makes the dialog clear the field, and
                                    // isUpdating is reset because no reentrant setText follows.
                                    if (data.before(dt_atual)) {
                                        isUpdating = false;
                                        isDataInvalidade = true;
                                        isDataPreenchida = false;
                                        inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_data_incorreta));
                                        return;
                                    }
                                    isDataPreenchida = true;
                                    isDataInvalidade = false;
                                    Calendar data_atual = Calendar.getInstance();
                                    Calendar data_inserida = Calendar.getInstance();
                                    data_inserida.setTime(sd.parse(sb.toString()));
                                    // Widens the length limit to 10 before setText; otherwise the
                                    // filter would cut the text with slashes back to 8 characters.
                                    fArray[0] = new InputFilter.LengthFilter(10);
                                    edit_dt_validade_produto.setFilters(fArray);
                                    edit_dt_validade_produto.setText(sb.toString());
                                    edit_dt_validade_produto.setSelection(sb.length());

                                    // With no shelf-life requirement on the item (0 days), a date
                                    // earlier than two days from now only asks for confirmation.
                                    // For example, if it is noon on day 10, day 12 at midnight is
                                    // earlier than noon on day 12 and triggers the question, while
                                    // day 13 passes.
                                    if (itemPedidoselecionado.getQuantidadeDiasValidos() == 0) {
                                        data_atual.add(Calendar.DAY_OF_MONTH, 2);
                                        if (data_inserida.compareTo(data_atual) < 0) {
                                            inicializarDialogPergunta(MultiDataActivity.this.getString(R.string.message_data_proxima_validade));
                                            return;
                                        }

                                    } else {
                                        // With a required number of days, any date earlier than
                                        // now plus that many days is blocked. isBloquear makes the
                                        // dialog's OK button reset the whole form. With 30 days,
                                        // every date before the moment 30 days ahead is rejected.
                                        data_atual.add(Calendar.DAY_OF_MONTH, itemPedidoselecionado.getQuantidadeDiasValidos());
                                        if (data_inserida.compareTo(data_atual) < 0) {
                                            isBloquear = true;
                                            inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_data_proxima_validade_hipco));
                                            return;
                                        }
                                        isDataInvalidade = false;
                                    }
                                    // The date is accepted. Focus moves to the batch field, and
                                    // the keyboard request is posted 20 ms later; the same pattern
                                    // is used wherever focus moves.
                                    edit_lote.requestFocus();
                                    edit_lote.postDelayed(() -> methodManager.showSoftInput(edit_lote, 0), 20);
                                } else {
                                    // Eight digits that do not match the date pattern are handled
                                    // like a past date: the dialog's OK button clears the field.
                                    isDataPreenchida = false;
                                    isUpdating = false;
                                    isDataInvalidade = true;
                                    inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_data_incorreta));
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (editable.length() >= 8 && editable.length() <= 10) {
                        fArray[0] = new InputFilter.LengthFilter(8);
                        edit_dt_validade_produto.setFilters(fArray);

                        // position becomes the first index at which the old and new digit strings
                        // differ. If none differs within the shorter length, it keeps its previous
                        // value.
                        for (int i = 0; i < str.length() && i < oldValue.length(); i++) {
                            if (oldValue.charAt(i) != str.charAt(i)) {
                                position = i;
                                break;
                            }
                        }
                        // Clearing oldValue makes the next eight-digit text count as grown, so the
                        // mask is applied again.
                        oldValue = "";
                        // Writing back plain digits re-enters this watcher, which finds neither
                        // eight digits nor a length of 8 to 10 and does nothing. After a
                        // delete-key edit the cursor goes to the changed digit; otherwise it goes
                        // to the end.
                        if (KeyCodeDel) {
                            edit_dt_validade_produto.setText(str);
                            edit_dt_validade_produto.setSelection(position);
                            KeyCodeDel = false;

                        } else {
                            edit_dt_validade_produto.setText(str);
                            edit_dt_validade_produto.setSelection(edit_dt_validade_produto.getText().length());
                        }
                    }
                }
            }
        });


        // Done on the keyboard, or a key event with scan code 28, saves the entry only after
        // verificarCampos accepts the date and quantity. Otherwise the event is left unconsumed.
        edit_quantidade_contada.setOnEditorActionListener((textView, i, keyEvent) -> {
            if ((i == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
                return false;


            }
            return false;
        });

        // In package mode, Next moves from the package count to the units-per-package field
        // instead of saving.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            if ((i == EditorInfo.IME_ACTION_NEXT) || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return true;
            }
            return false;
        });

        // On gaining focus, the package count shows only its own clear icon. The isDataPreenchida
        // branches differ only by an extra focus request.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (isDataPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);

                } else {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });


        // The units-per-package field cannot be edited until the package count has text; until
        // then, focus is sent back to the package count. When the field does take focus, the
        // cursor goes to the end of any pre-filled value.
        edit_qtd_embalagem.setOnFocusChangeListener((view, b) -> {
            if (b) {
                if (!isQtdContadaPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                    return;
                }

                if (edit_qtd_embalagem.getText().length() > 0) {
                    edit_qtd_embalagem.setSelection(edit_qtd_embalagem.getText().length());
                }
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });


        // Uses the same number format as the unit count. The result sets isQtdContadaPreenchida,
        // which gates the units-per-package field; this watcher does not touch OK.
        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                int length = s.length();
                if (length > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(length - 1, length);
                }
                if (length == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    isQtdContadaPreenchida = false;
                } else {
                    isQtdContadaPreenchida = true;
                }
            }
        });

        // In package mode, Done on the units-per-package field is where saving happens, again only
        // after verificarCampos.
        edit_qtd_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            if ((i == EditorInfo.IME_ACTION_DONE) || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
                return false;

            }
            return false;
        });

        // The layout focus listeners ignore whether focus was gained or lost. They always show the
        // clear icon of that mode's count field.
        layout_unitario.setOnFocusChangeListener((view, b) -> {
            if (isDataPreenchida) {
                edit_quantidade_contada.requestFocus();
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }
        });
        layout_embalagem.setOnFocusChangeListener((view, b) -> {
            if (isDataPreenchida) {
                edit_quantidade_contada_embalagem.requestFocus();
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }
        });

        // Must be assigned before limparCampos runs below, because its setText calls fire the
        // watchers, which enable or disable btn_ok.
        btn_ok = findViewById(R.id.btn_ok);
        ImageButton btn_cancelar = findViewById(R.id.btn_cancelar);
        ImageButton btn_limpar_data = findViewById(R.id.btn_limpar_data);


        // Only clicks in touch mode count. The screen closes with the item as its result only when
        // nothing half-entered remains; saved entries are already inside the item.
        btn_ok.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                if (verificarCamposVazios()) {
                    setResult(RESULT_OK, new Intent().putExtra("itemPedido", itemPedidoselecionado));
                    finish();

                }
            }
        });

        // Cancel finishes without setting a result, so the caller receives RESULT_CANCELED.
        btn_cancelar.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                finish();
            }
        });

        // Clearing all dates goes through the yes/no dialog with isLimparDatas set, so only yes
        // removes the recorded validities.
        btn_limpar_data.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                isLimparDatas = true;
                inicializarDialogPergunta(MultiDataActivity.this.getString(R.string.message_limpar_data_validade));

            }
        });

        // Screen code 3 starts from scratch: the conferred quantity and every recorded validity
        // are dropped before the form is reset.
        if (getIntent().getExtras() != null) {
            itemPedidoselecionado = (ItemPedido) getIntent().getExtras().get("itemPedido");
            isUnitario = (boolean) getIntent().getExtras().get("isUnitario");
            int tela = (int) getIntent().getExtras().get("Tela");
            if (tela == 3) {
                itemPedidoselecionado.setQuantidadeConferida(0);
                itemPedidoselecionado.getValidades().clear();
            }
            limparCampos();
        } else {
            fileList();
        }

        // In package mode, an existing units-per-package value is pre-filled. limparCampos keeps
        // it because the item's value is above 0.
        if (isUnitario) {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        } else {
            layout_unitario.setVisibility(View.GONE);
            layout_embalagem.setVisibility(View.VISIBLE);
            if (itemPedidoselecionado.getQuantidadeEmbalagem() > 0) {
                edit_qtd_embalagem.setText(String.valueOf(itemPedidoselecionado.getQuantidadeEmbalagem()));
            }
        }
    }

    /**
     * Adds the current form entry to the item. An existing Validade with the same parsed date and
     * the same batch, compared trimmed and ignoring case, gets the quantity added; otherwise a new
     * one is inserted at the top of the list. The conferred total grows by the same amount, so 3
     * packages of 12 add 36 to both. Callers run verificarCampos first, so the quantity fields
     * parse.
     */
    private void salvar() {
        try {

            boolean jaExiste = false;
            if (itemPedidoselecionado.getValidades().size() > 0) {
                for (Validade validade : itemPedidoselecionado.getValidades()) {
                    if (validade.getDataValidade().equals(new SimpleDateFormat("dd/MM/yyyy").parse(edit_dt_validade_produto.getText().toString()))
                            && edit_lote.getText().toString().trim().equalsIgnoreCase(validade.getLote())) {
                        jaExiste = true;
                        itemPedidoselecionado.getValidades()
                                .get(itemPedidoselecionado.getValidades().indexOf(validade))
                                .setQtdEntrada(validade.getQtdEntrada() + calculaQuantidade());
                        break;
                    }
                }
            }
            if (!jaExiste) {
                itemPedidoselecionado.getValidades().add(0,
                        new Validade(new SimpleDateFormat("dd/MM/yyyy").parse(edit_dt_validade_produto.getText().toString()),
                                edit_lote.getText().toString().trim(),
                                calculaQuantidade()));
            }
            itemPedidoselecionado.setQuantidadeConferida(itemPedidoselecionado.getQuantidadeConferida() + calculaQuantidade());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        limparCampos();
    }

    /**
     * In unit mode, returns the typed count. In package mode, multiplies the package count by the
     * units per package, so 2.5 times 4 gives 10.0.
     */
    private double calculaQuantidade() {
        if (isUnitario) {
            return Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
        } else {
            return Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) *
                    Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
        }
    }

    /**
     * Reads a field as a number and returns 0 for text that does not parse, so callers can test
     * for a positive amount.
     */
    private double lerQuantidade(EditText campo) {
        try {
            return Double.parseDouble(campo.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns true only when the date matches PrefsUtil.regexData and each quantity field of the
     * current mode is filled and positive. teste counts passed checks: unit mode needs 2 (positive
     * count, parseable count) and package mode needs 3 (positive count, parseable count, positive
     * units). Each failing check shows a dialog, focuses the offending field and returns at once.
     * An empty date returns false with no dialog.
     */
    protected boolean verificarCampos() {
        int teste = 0;
        if (!edit_dt_validade_produto.getText().toString().trim().isEmpty()) {
            if (Pattern.matches(PrefsUtil.regexData, edit_dt_validade_produto.getText().toString())) {
                if (isUnitario) {
                    if (!edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                        if (lerQuantidade(edit_quantidade_contada) > 0) {
                            teste++;
                            try {
                                Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                                teste++;
                            } catch (NumberFormatException e) {
                                inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                return false;
                            }

                        } else {
                            inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                            return false;

                        }
                    } else {
                        inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_erro_quantidade));
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                        return false;
                    }
                } else {
                    if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                        if (lerQuantidade(edit_quantidade_contada_embalagem) > 0) {
                            teste++;
                        } else {
                            inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            return false;

                        }
                        try {
                            Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                            teste++;
                        } catch (NumberFormatException e) {
                            inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            return false;
                        }

                    } else {
                        inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_erro_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        return false;
                    }
                    if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                        if (Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()) > 0) {
                            try {
                                Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                                teste++;
                            } catch (NumberFormatException e) {
                                inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                                edit_qtd_embalagem.requestFocus();
                                edit_qtd_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                                return false;
                            }

                        } else {
                            inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_invalida_quantidade));
                            edit_qtd_embalagem.requestFocus();
                            edit_qtd_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                            return false;
                        }
                    } else {
                        inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_erro_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        return false;
                    }
                }

            } else {
                // A date that does not match is cleared here, and isDataInvalidade makes the
                // dialog clear and refocus the date field again when it closes.
                isDataInvalidade = true;
                inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_data_incorreta));
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() -> methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                return false;
            }
        } else {
            teste = 0;
        }

        if (isUnitario) {
            return teste == 2;
        } else {
            return teste == 3;
        }

    }

    /**
     * Decides whether the screen may close: true only when the date is empty and no quantity is
     * half-entered. In package mode, the package count must be empty, and units per package must
     * be either empty or supplied by the item, whose positive value is pre-filled. Any other state
     * shows the pending-entry message and returns false.
     */
    protected boolean verificarCamposVazios() {
        if (edit_dt_validade_produto.getText().toString().trim().isEmpty()) {
            if (isUnitario) {
                if (edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                    return true;
                } else {
                    inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_multidade_validade));
                    return false;
                }
            } else {
                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()
                        && itemPedidoselecionado.getQuantidadeEmbalagem() > 0) {
                    return true;
                } else if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()
                        && edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    return true;
                } else {
                    inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_multidade_validade));
                    return false;
                }
            }
        }
        inicializarDialogDefault(MultiDataActivity.this.getString(R.string.message_multidade_validade));
        return false;
    }

    /**
     * Yes/no dialog whose buttons act on isLimparDatas. Yes either wipes all validities and resets
     * the form, or accepts the near-expiry date and moves to the current mode's quantity field. No
     * clears and refocuses the date unless clearing all dates was being asked. The dialog cannot
     * be cancelled, so one of the two buttons must be chosen.
     */
    private void inicializarDialogPergunta(String message) {
        View view = getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        final AlertDialog dialog = new AlertDialog.Builder(MultiDataActivity.this).setCancelable(false)
                .setView(view).show();

        ((TextView) view.findViewById(R.id.text_message_default_question)).setText(message);

        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        btn_sim.setText(MultiDataActivity.this.getString(R.string.sim));
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_nao.setText(MultiDataActivity.this.getString(R.string.nao));
        btn_sim.setOnClickListener(view1 -> {
            if (isLimparDatas) {
                itemPedidoselecionado.getValidades().clear();
                itemPedidoselecionado.setQuantidadeConferida(0);
                limparCampos();
            } else {
                if (isUnitario) {
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                } else {
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                }
            }
            dialog.dismiss();
        });
        btn_nao.setOnClickListener(view2 -> {
            if (!isLimparDatas) {
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() -> methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            }
            dialog.dismiss();
        });
    }

    /**
     * metodo para inicializar o dialog padrão
     *
     * @param message mensagem a ser setada no dialog
     */
    private void inicializarDialogDefault(String message) {
        // Cannot be cancelled. Its OK button checks isBloquear and then isDataInvalidade, so a
        // blocked date resets the form and an invalid one is also cleared and refocused.
        View view = getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        final AlertDialog dialog = new AlertDialog.Builder(MultiDataActivity.this)
                .setCancelable(false)
                .setView(view).show();

        // Pan mode keeps the focused field visible above the keyboard instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(message);
        if (versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }
        // This local btn_ok shadows the activity's field; only the dialog's button is wired here.
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view1 -> {
            if (isBloquear) {
                isBloquear = false;
                limparCampos();
            }
            if (isDataInvalidade) {
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() -> methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            }
            dialog.dismiss();
        });

    }


    /**
     * Resets the form for the next entry. It empties the inputs, keeping units per package when
     * the item supplies a value, enables only the current mode's quantity fields and clears the
     * progress flags.
     */
    private void limparCampos() {

        if (itemPedidoselecionado.getQuantidadeEmbalagem() == 0) {
            edit_qtd_embalagem.setText("");
        }
        edit_quantidade_contada.setText("");
        edit_lote.setText("");
        edit_quantidade_contada_embalagem.setText("");
        edit_dt_validade_produto.setText("");
        if (isUnitario) {
            edit_quantidade_contada.setEnabled(true);
            edit_quantidade_contada_embalagem.setEnabled(false);
            edit_qtd_embalagem.setEnabled(false);
        } else {
            edit_quantidade_contada.setEnabled(false);
            edit_quantidade_contada_embalagem.setEnabled(true);
            edit_qtd_embalagem.setEnabled(true);
        }
        isDataPreenchida = false;
        isQtdContadaPreenchida = false;
        isLimparDatas = false;
        // The setText calls above fire the watchers, which may enable OK, so the setEnabled in
        // this branch decides the final state. With at least one validity recorded, the list is
        // refreshed and shown, the keyboard is hidden and OK is enabled; with none, the list is
        // hidden and OK is disabled.
        if (itemPedidoselecionado.getValidades().size() > 0) {
            list_data_validade.setAdapter(new ListAdapterValidadeRecibimento(MultiDataActivity.this, itemPedidoselecionado.getValidades()));
            layout_validedas.setVisibility(View.VISIBLE);
            methodManager.hideSoftInputFromWindow(edit_dt_validade_produto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            methodManager.hideSoftInputFromWindow(edit_lote.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            methodManager.hideSoftInputFromWindow(edit_quantidade_contada.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            btn_ok.setEnabled(true);
        } else {
            btn_ok.setEnabled(false);
            layout_validedas.setVisibility(View.GONE);
        }
        // Focus always ends on the date field. The keyboard request runs 20 ms later, so it still
        // appears after the hide calls above.
        edit_dt_validade_produto.requestFocus();
        edit_dt_validade_produto.postDelayed(() -> methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
    }
}
