/*
 * Lets a user correct the counted quantity of received goods against a loaded order. A product
 * code is typed, scanned or picked from a list, then resolved to a product and to the matching
 * ItemPedido in MainActivity.itemPedidos. The user enters a quantity, either in units or as
 * packages times package size, plus an expiry date and lot when the date preference is on.
 * procurarProduto fills the fields, enables them and routes focus, the field listeners check input
 * as it is typed, and verificarCampos gates salvar. salvar writes the count through PedidoDAO,
 * updates MainActivity's list and last-reading record, and clears the form with limparCampos.
 * Boolean fields for mode, filled date, multi-date and blocking are shared by every listener and
 * dialog, so the order in which they are set and reset matters.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.activity.MultiDataActivity;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.Validade;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Holds one selected product and one order item at a time. procurarProduto sets
 * produtoSelecionando and itemPedidoselecionado, and salvar, the date watcher, the dialogs and the
 * multi-date launch read them. limparCampos clears produtoSelecionando but leaves
 * itemPedidoselecionado untouched.
 */
public class AlterarContagemRecebimentoMercadoriaFragment extends Fragment {

    /**
     * These entry fields are public and can be reached from outside this class. setEdit_codigo and
     * populaItemPedidoPesado are the public methods that also run a lookup.
     */
    public EditText edit_codigo, edit_quantidade_contada, edit_dt_validade_produto, edit_qtd_embalagem, edit_quantidade_contada_embalagem;
    private EditText edit_lote;
    private ImageView image_view_limpar_codigo, image_view_limpar_qtd, image_view_limpar_quantidade_contagem, image_view_limpar_dt, image_view_limpar_qtd_embalagem, image_view_limpar_lote, image_view_incluir_data;
    private TextView text_multi_data, text_descricao_produto, text_descricao, text_codigo_digitado, text_qtd_digitada, text_qtd_atual_app;
    private CheckBox cb_data_inderminada;
    private LinearLayout layout_unitario, layout_embalagem, layout_insere_validade_data_produto;
    /**
     * isUnitario picks units or packages, and isDataOn mirrors the validity-date preference.
     * isLeitor is true when the last code was submitted by an Enter key event. isDataPreenchida
     * marks an accepted or undetermined date, and isQtdContadaPreenchida tracks whether the
     * package count has text. isMultiData marks that dates are handled in MultiDataActivity.
     * isBloquear and isDataInvalidade tell the OK button of the default dialog what to reset.
     * KeyCodeDel records a delete key so the date watcher can place the cursor.
     */
    private boolean isUnitario = true, isDataOn = false, isBloquear = false, isLeitor = false, isDataPreenchida = false, isQtdContadaPreenchida = false, isMultiData = false, KeyCodeDel, isDataInvalidade;
    private ProdutoDAO produtoDAO;
    private PedidoDAO pedidoDAO;
    private Produto produtoSelecionando = null;
    private ItemPedido itemPedidoselecionado;
    /**
     * Request code used both to start MultiDataActivity and to recognise its result in
     * onActivityResult.
     */
    private final int MultiData = 23;
    /**
     * Values decoded from a scale barcode. codigoBarrasDigitado is the PLU part and is reset to
     * empty for every lookup, quantidadeDigitado holds the weight or count, and preco holds the
     * price. procurarProduto treats a non-empty codigoBarrasDigitado as the sign that the quantity
     * should be prefilled.
     */
    private String codigoBarrasDigitado = "", quantidadeDigitado = "", preco = "";

    /**
     * Shows the code without leading zeros but searches with the string as given. For example,
     * "000123" is displayed as "123" and, having six characters, is looked up as PLU 123. Setting
     * the text fires the code watcher first, which clears the other fields before the lookup runs.
     */
    public void setEdit_codigo(String plu) {
        edit_codigo.setText(String.valueOf(Long.parseLong(plu)));
        procurarProduto(plu);
    }

    /**
     * Builds the form and wires its listeners. The preference checks near the end decide which
     * sections are visible. The list of order items without a barcode is built only when
     * MainActivity does not already hold one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recebimento_mercadoria, container, false);
        layout_unitario = view.findViewById(R.id.layout_unitario);
        layout_embalagem = view.findViewById(R.id.layout_embalagem);

        layout_insere_validade_data_produto = view.findViewById(R.id.layout_insere_validade_data_produto);
        LinearLayout layout_validade_data_produto = view.findViewById(R.id.layout_validade_data_produto);

        edit_codigo = view.findViewById(R.id.edit_codigo);
        edit_quantidade_contada = view.findViewById(R.id.edit_quantidade_contada);
        edit_dt_validade_produto = view.findViewById(R.id.edit_dt_validade_produto);
        edit_qtd_embalagem = view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = view.findViewById(R.id.edit_quantidade_contada_embalagem);
        edit_lote = view.findViewById(R.id.edit_lote);
        text_descricao_produto = view.findViewById(R.id.text_descricao_produto);
        text_descricao = view.findViewById(R.id.text_descricao);
        text_codigo_digitado = view.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = view.findViewById(R.id.text_qtd_digitada);
        text_multi_data = view.findViewById(R.id.text_multi_data);
        text_qtd_atual_app = view.findViewById(R.id.text_qtd_atual_app);
        cb_data_inderminada = view.findViewById(R.id.cb_data_inderminada);
        ImageButton btnScanBarcode = view.findViewById(R.id.btn_scan_barcode);
        RadioButton rb_unitario = view.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        RadioGroup rb_recebimento = view.findViewById(R.id.rg_recebimento_mercadoria);
        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);

        // Without a camera, the layout holding the scan button is hidden, so codes must come from
        // typing or another input.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        produtoDAO = new ProdutoDAO(getContext());
        pedidoDAO = new PedidoDAO(getContext());

        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_dt = view.findViewById(R.id.image_view_limpar_dt);
        image_view_limpar_qtd_embalagem = view.findViewById(R.id.image_view_limpar_qtd_embalagem);
        image_view_limpar_quantidade_contagem = view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_incluir_data = view.findViewById(R.id.image_view_incluir_data);
        image_view_limpar_lote = view.findViewById(R.id.image_view_limpar_lote);

        // Each clear icon empties just its own field. The code icon instead runs
        // limparCampos(true), which resets the whole form and returns focus to the code field.
        image_view_limpar_quantidade_contagem.setOnClickListener(v -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_dt.setOnClickListener(v -> edit_dt_validade_produto.setText(""));
        image_view_limpar_qtd.setOnClickListener(v -> edit_quantidade_contada.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(v -> edit_qtd_embalagem.setText(""));
        image_view_limpar_codigo.setOnClickListener(v -> limparCampos(true));
        image_view_limpar_lote.setOnClickListener(v -> edit_lote.setText(""));
        // Reacts only in touch mode. isMultiData is set first, then habilitaMultiData(true)
        // disables and clears the single date and lot. MultiDataActivity then starts with the
        // item, the unit/package mode and the screen tag. On return, onActivityResult and onResume
        // both read isMultiData.
        image_view_incluir_data.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                isMultiData = true;
                habilitaMultiData(true);

                startActivityForResult(new Intent(getMainActivity(), MultiDataActivity.class).
                        putExtra("itemPedido", itemPedidoselecionado).
                        putExtra("isUnitario", isUnitario).
                        putExtra("Tela", getMainActivity().ultimoFragmentOnRecebimentoMercadoria), MultiData);
            }
        });

        // Starts the same multi-date launch as the icon above, reachable from the multi-date
        // label.
        text_multi_data.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                isMultiData = true;
                habilitaMultiData(true);
                startActivityForResult(new Intent(getMainActivity(), MultiDataActivity.class).
                        putExtra("itemPedido", itemPedidoselecionado).
                        putExtra("isUnitario", isUnitario).
                        putExtra("Tela", getMainActivity().ultimoFragmentOnRecebimentoMercadoria), MultiData);
            }
        });

        // When the informational-message preference parses as true, the scanner starts at once.
        // Otherwise MainActivity shows its informational dialog and no scan starts from this
        // click.
        btnScanBarcode.setOnClickListener(v -> {
            if ((Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext())))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        edit_codigo.requestFocus();

        // The non-touch click handler is registered only if a Bluetooth adapter exists and is on
        // when the view is built. Such a click looks up the code and moves focus to the quantity
        // field. Turning Bluetooth on later does not add the handler.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                edit_codigo.setOnClickListener(v -> {
                    if (!v.isInTouchMode()) {
                        procurarProduto(edit_codigo.getText().toString());
                        edit_quantidade_contada.requestFocus();
                    }
                });
            }
        }
        // Both the keyboard's Next action and an Enter key event submit the code. isLeitor is true
        // only for an Enter key event. The quantity focus listeners use it to force the date to be
        // entered before the quantity.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {

            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))

            {
                isLeitor = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });
        // While the code field has focus, only its clear icon is visible. The other fields' focus
        // listeners and watchers below follow the same pattern, hiding the other icons and showing
        // their own.
        edit_codigo.setOnFocusChangeListener((view1, isFocus) -> {
            if (isFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);

            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });
        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every length passes one of these tests, so each edit of the code runs
                // limparCampos(false). The product, quantities, date, lot and flags are reset
                // while the typed code stays, and a product must be looked up again after any
                // change.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {
                int limit = s.length();
                // Accepts empty text, or 1 to 15 digits with no leading zero. On a mismatch the
                // last character is removed, and that edit fires the watcher again, so trailing
                // characters are trimmed until the text matches. Typing "0" first leaves the field
                // empty, and "12a" becomes "12".
                if (limit > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(limit - 1, limit);
                }
                if (limit == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }

        });

        edit_dt_validade_produto.setOnFocusChangeListener((view1, isFocus) -> {
            if (isFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_dt.setVisibility(View.GONE);
            }
        });
        // Only records that a delete key reached the field. Returning false lets the field still
        // handle the key. The date watcher reads and resets the flag when it rewrites the text.
        edit_dt_validade_produto.setOnKeyListener((view1, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_DEL) {
                KeyCodeDel = true;
            }
            return false;
        });

        // Masks and checks the expiry date. Input is kept as 8 bare digits, and at 8 digits the
        // watcher rewrites it as dd/MM/yyyy. That rewrite fires the watcher again, and isUpdating
        // makes the second pass only record oldValue. oldValue holds the last accepted digits,
        // position holds the cursor to restore after an edit, and fArray holds the length filter
        // switched between 8 for bare digits and 10 for masked text.
        edit_dt_validade_produto.addTextChangedListener(new TextWatcher() {
            private String oldValue = "";
            private boolean isUpdating;
            private int position;

            final InputFilter[] fArray = new InputFilter[1];

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (s.length() >= 1) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() >= 1) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An emptied field forgets the last date digits and hides its clear icon.
                if (s.toString().length() == 0) {
                    oldValue = "";
                    fArray[0] = new InputFilter.LengthFilter(8);
                    image_view_limpar_dt.setVisibility(View.GONE);
                } else {

                    // Only digits are counted, so "25/12/2030" and "25122030" both give the
                    // 8-digit str "25122030".
                    String str = s.toString().replaceAll("[^0-9]*", "");
                    if (str.length() == 8) {

                        String newValue = str;
                        StringBuilder date = new StringBuilder();

                        // This is the second pass caused by the setText below. The digits become
                        // oldValue and the checks are skipped, so the dialogs do not open twice.
                        if (isUpdating) {
                            oldValue = newValue;
                            isUpdating = false;
                            return;
                        }

                        int i = 0;
                        // Digits go into the "##/##/####" mask. For example, 25122030 becomes
                        // 25/12/2030. A slash is added unless the digit count has shrunk since
                        // oldValue, so an edited 8-digit date is masked and checked again.
                        for (char m : "##/##/####".toCharArray()) {

                            if (m != '#' && newValue.length() >= oldValue.length() || m != '#' && newValue.length() < oldValue.length() && newValue.length() != i) {

                                date.append(m);
                                continue;
                            }

                            try {
                                date.append(newValue.charAt(i));
                            } catch (Exception e) {
                                break;

                            }

                            i++;

                        }
                        // Set before any setText so the re-entrant pass returns early. The
                        // branches that do not rewrite the text put it back to false.
                        isUpdating = true;

                        if (date.length() == 10) {
                            try {

                                // PrefsUtil.regexData decides which date shapes are accepted. The
                                // date is parsed at midnight, so a date equal to today already
                                // lies before new Date() and is refused as past, along with every
                                // earlier date.
                                if (Pattern.matches(PrefsUtil.regexData, date)) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                    if (sdf.parse(date.toString()).before(new Date())) {
                                        isUpdating = false;
                                        isDataInvalidade = true;
                                        isDataPreenchida = false;
                                        inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                    } else {
                                        // For an accepted date, the length filter is widened to 10
                                        // so the masked text fits, the field is rewritten and the
                                        // cursor moves to its end. isMultiData is cleared because
                                        // a single date now applies.
                                        isDataPreenchida = true;
                                        final Calendar current = Calendar.getInstance();
                                        final Calendar dataAtual = Calendar.getInstance();
                                        dataAtual.setTime(sdf.parse(date.toString()));
                                        fArray[0] = new InputFilter.LengthFilter(10);
                                        edit_dt_validade_produto.setFilters(fArray);
                                        edit_dt_validade_produto.setText(date.toString());
                                        edit_dt_validade_produto.setSelection(date.length());
                                        isMultiData = false;

                                        // With zero minimum days on the item, the threshold is two
                                        // days from now and an earlier date only asks for
                                        // confirmation. Otherwise the threshold is now plus
                                        // getQuantidadeDiasValidos() days, and an earlier date is
                                        // refused with isBloquear set, so the dialog's OK clears
                                        // the whole form. For example, with 30 days a date 20 days
                                        // ahead is refused, while one 40 days ahead moves focus to
                                        // the lot.
                                        if (itemPedidoselecionado.getQuantidadeDiasValidos() == 0) {
                                            current.add(Calendar.DAY_OF_MONTH, 2);
                                            if (dataAtual.compareTo(current) < 0) {
                                                inicializarDialogPergunta(getString(R.string.message_data_proxima_validade));
                                            } else {
                                                isDataInvalidade = false;
                                                edit_lote.requestFocus();
                                                // showSoftInput is posted 20 ms after requestFocus.
                                                // The same focus-then-post pairing is used for each
                                                // field below.
                                                edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);
                                            }
                                        } else {
                                            current.add(Calendar.DAY_OF_MONTH, itemPedidoselecionado.getQuantidadeDiasValidos());
                                            if (dataAtual.compareTo(current) < 0) {
                                                isBloquear = true;
                                                inicializarDialogDefault(getString(R.string.message_data_proxima_validade_hipco));
                                            } else {
                                                isDataInvalidade = false;
                                                edit_lote.requestFocus();
                                                edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);
                                            }
                                        }
                                    }
                                } else {
                                    isDataPreenchida = false;
                                    isUpdating = false;
                                    isDataInvalidade = true;
                                    inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (s.length() >= 8 && s.length() <= 10) {
                        fArray[0] = new InputFilter.LengthFilter(8);
                        edit_dt_validade_produto.setFilters(fArray);
                        for (int i = 0; i < str.length() && i < oldValue.length(); i++) {
                            if (oldValue.charAt(i) != str.charAt(i)) {
                                position = i;
                                break;
                            }
                        }
                        // oldValue is cleared, so the next 8-digit entry counts as growth and gets
                        // its slashes again.
                        oldValue = "";
                        if (KeyCodeDel) {
                            // This setText fires the watcher again. A 7-digit text meets neither
                            // branch, so nothing more happens until a digit brings it back to 8.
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

        // When the date is on and the code came from an Enter key event, focus is sent back to the
        // date field until isDataPreenchida is set. Codes submitted by touch or by the Next action
        // skip this redirect.
        edit_quantidade_contada.setOnFocusChangeListener((view1, isFocus) -> {
            if (isFocus) {
                if ((isDataOn && isLeitor) && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else {
                    if (isDataPreenchida) {
                        edit_quantidade_contada.requestFocus();
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_dt.setVisibility(View.GONE);
                        image_view_limpar_lote.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    } else {
                        image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_dt.setVisibility(View.GONE);
                        image_view_limpar_lote.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);

            }
        });
        edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                int limit = s.length();
                // Allows up to 7 integer digits and an optional dot with up to 3 decimals, as in
                // "1234567.125". An eighth integer digit or a fourth decimal is trimmed. A comma
                // is refused, and the prefilled values in procurarProduto replace commas with
                // dots.
                if (limit > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(limit - 1, limit);
                }

                if (limit == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }

            }
        });
        // 28 is the hardware scan code of the Enter key
        edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
            // Done or Enter saves only when verificarCampos passes. On failure false is returned,
            // and the dialog opened by verificarCampos explains why.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
            }
            return false;
        });
        // Applies the same date-first redirect as the unit quantity, here for the package count.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view1, isFocus) -> {
            if (isFocus) {
                if ((isDataOn && isLeitor) && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else {
                    if (isDataPreenchida) {
                        edit_quantidade_contada_embalagem.requestFocus();
                        image_view_limpar_qtd.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_dt.setVisibility(View.GONE);
                        image_view_limpar_lote.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);

                    } else {
                        image_view_limpar_qtd.setVisibility(View.GONE);
                        image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                        image_view_limpar_dt.setVisibility(View.GONE);
                        image_view_limpar_codigo.setVisibility(View.GONE);
                        image_view_limpar_lote.setVisibility(View.GONE);
                        image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });
        // In package mode, Next or Enter on the count moves to the package size instead of saving.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return true;
            }
            return false;
        });
        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int limit = s.length();
                if (limit > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(limit - 1, limit);
                }
                // isQtdContadaPreenchida follows whether the count has text. The package-size
                // field refuses focus while it is false.
                if (limit == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    isQtdContadaPreenchida = false;
                } else {
                    isQtdContadaPreenchida = true;
                }
            }
        });
        // The package size can only be focused after a count is typed. Otherwise focus goes back
        // to the count field.
        edit_qtd_embalagem.setOnFocusChangeListener((view1, isFocus) -> {
            if (isFocus) {
                if (!isQtdContadaPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                } else {
                    edit_qtd_embalagem.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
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
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int limit = s.length();
                // The package size accepts up to 4 digits with no decimals, so at most 9999.
                if (limit > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(limit - 1, limit);
                }
                if (limit == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });
        // Done or Enter on the package size saves, after the same checks as the unit quantity.
        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
            }
            return false;
        });
        // The layouts become focusable only in their own mode, as set in the radio group listener
        // below. When one gains focus, it passes focus to its quantity field, or to the date field
        // for an Enter-key code that has no date yet.
        layout_unitario.setOnFocusChangeListener((view1, b) -> {
            if ((isDataOn && isLeitor) && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else {
                if (isDataPreenchida) {
                    edit_quantidade_contada.requestFocus();
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                    image_view_limpar_lote.setVisibility(View.VISIBLE);
                } else {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.VISIBLE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }
            }

        });
        layout_embalagem.setOnFocusChangeListener((view1, b) -> {

            if ((isDataOn && isLeitor) && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else {
                if (isDataPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.VISIBLE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);

                } else {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.VISIBLE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }
            }
        });

        // Switching mode changes which quantity layout is shown and focusable. With a product
        // loaded, focus goes to the mode's quantity field when a date is filled, and to the date
        // field otherwise. In package mode the unit field is also disabled.
        rb_recebimento.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_recebimento_mercadoria_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);
                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);
                    if (produtoSelecionando != null) {
                        if (isDataPreenchida) {
                            edit_quantidade_contada.setEnabled(true);
                            edit_quantidade_contada.requestFocus();
                        } else {
                            edit_dt_validade_produto.requestFocus();
                        }
                    }
                    break;
                case R.id.rb_recebimento_mercadoria_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    if (produtoSelecionando != null) {
                        if (isDataPreenchida) {
                            edit_quantidade_contada.setEnabled(false);
                            edit_quantidade_contada_embalagem.setEnabled(true);
                            edit_qtd_embalagem.setEnabled(true);
                            edit_quantidade_contada_embalagem.requestFocus();

                        } else {
                            edit_dt_validade_produto.requestFocus();
                        }
                    }
                    break;
            }
        });

        // Reacts only in touch mode. Checking marks the item's date as undetermined, counts as a
        // filled date and disables the single and multi-date inputs through
        // habilitaMultiData(true). Unchecking re-enables them and sends focus back to the date
        // field. verificarCampos accepts an empty date only while this box is checked.
        cb_data_inderminada.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                if (cb_data_inderminada.isChecked()) {
                    habilitaMultiData(true);
                    itemPedidoselecionado.setDataInderminada(true);
                    isDataPreenchida = true;
                    if (isUnitario) {
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    } else {
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    }

                } else {
                    itemPedidoselecionado.setDataInderminada(false);
                    habilitaMultiData(false);
                    isDataPreenchida = false;
                    edit_dt_validade_produto.requestFocus();
                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                }
            }

        });

        // PrefsUtil returns these settings as strings parsed with Boolean.parseBoolean, so
        // anything other than "true", in any case, counts as off. isDataOn is set only here and
        // never reset, so the date requirement is fixed for the life of this view.
        if (Boolean.parseBoolean(PrefsUtil.getValidadeData(getContext()))) {
            layout_validade_data_produto.setVisibility(View.VISIBLE);
            layout_insere_validade_data_produto.setVisibility(View.VISIBLE);
            image_view_limpar_dt.setVisibility(View.GONE);
            isDataOn = true;
        } else {
            layout_insere_validade_data_produto.setVisibility(View.GONE);
            layout_validade_data_produto.setVisibility(View.GONE);
        }

        // Without the package option, the radio group is hidden and the unit layout is forced
        // visible, so isUnitario keeps its initial true. With it, the unit button is checked so
        // entry starts in unit mode.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            rb_recebimento.setVisibility(View.VISIBLE);
            rb_unitario.setChecked(true);
        } else {
            rb_recebimento.setVisibility(View.GONE);
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The no-barcode list is built only when MainActivity holds none. Each order item whose
        // isTemCodBar() is false is added unless the list already contains it, and the list is
        // sorted by ascending PLU. Its size decides whether the no-barcode floating button is
        // shown here, in onResume, in procurarProduto and in limparCampos.
        if (getMainActivity().itemPedidosPesadosAlterar == null) {
            getMainActivity().itemPedidosPesadosAlterar = new ArrayList<>();


            for (ItemPedido itemPedido : getMainActivity().itemPedidos) {
                if (!itemPedido.isTemCodBar() && !getMainActivity().itemPedidosPesadosAlterar.contains(itemPedido)) {
                    getMainActivity().itemPedidosPesadosAlterar.add(itemPedido);
                }
            }

            Collections.sort(getMainActivity().itemPedidosPesadosAlterar, (obj1, obj2) -> Integer.compare(obj1.getCodigoPlu(), obj2.getCodigoPlu()));
        }

        return view;
    }

    /**
     * On return from MultiDataActivity this runs after onActivityResult. The form is reset only
     * when getScan_usado() is 0. montaScan sets that value to 2, so returning from the camera
     * scanner keeps the fields.
     */
    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();

        // The no-barcode button is shown only when the list exists and has at least one item.
        if (getMainActivity().itemPedidosPesadosAlterar != null) {
            if (getMainActivity().itemPedidosPesadosAlterar.size() > 0) {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
            } else {
                getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
            }
        } else {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        }
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        getMainActivity().progressbar_geral.setVisibility(View.GONE);

        if (getMainActivity().getScan_usado() == 0) {
            // Outside multi-date mode the form is cleared. In multi-date mode with dates returned,
            // the single date row stays hidden, the multi-date controls are enabled and focus goes
            // to the mode's quantity. With no dates returned, multi-date mode ends and single-date
            // entry is re-enabled. When salvar has already run in onActivityResult, isMultiData is
            // false by now and the form is cleared.
            if (!isMultiData) {
                limparCampos(true);
            } else {
                if (itemPedidoselecionado.getValidades().size() > 0) {
                    layout_insere_validade_data_produto.setVisibility(View.GONE);
                    image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                    image_view_incluir_data.setEnabled(true);
                    text_multi_data.setEnabled(true);
                    text_multi_data.setClickable(true);
                    if (isUnitario) {
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                        edit_quantidade_contada.setFocusable(true);
                        edit_quantidade_contada.setFocusableInTouchMode(true);
                    } else {
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusable(true);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }

                } else {
                    isMultiData = false;
                    habilitaMultiData(false);
                    edit_dt_validade_produto.setEnabled(true);
                    edit_dt_validade_produto.requestFocus();
                    edit_dt_validade_produto.setFocusable(true);
                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                }
            }
        }

        mostraUltimo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from MultiDataActivity is handled, and the returned item replaces the
        // selected one. If it has dates it is saved at once, and salvar takes its multi-date path
        // because isMultiData is still true. Otherwise its stored dates are deleted, and
        // habilitaMultiData(isMultiData) keeps the single-date inputs disabled while isMultiData
        // is true.
        if (requestCode == MultiData && resultCode == Activity.RESULT_OK) {
            itemPedidoselecionado = (ItemPedido) data.getExtras().get("itemPedido");
            if (itemPedidoselecionado.getValidades().size() > 0) {
                salvar();
            } else {
                pedidoDAO.deletarDataValidade(getMainActivity().loja.getCod(), itemPedidoselecionado);
                habilitaMultiData(isMultiData);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the last saved reading if MainActivity has one. A null code is shown as empty text.
     * The quantity, formatted by R.string.quantidade, has its dots turned into commas for display.
     */
    private void mostraUltimo() {
        if (getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.getQuantidade()).replace(".", ","));
        }
    }

    /**
     * Expects verificarCampos to have passed, or a multi-date result to be present, and expects
     * MainActivity's last-reading record to be non-null. In single-date mode the count comes from
     * calculaQuantidade. In multi-date mode the quantity already on the returned item is used.
     */
    private void salvar() {

        if (!isMultiData) {
            itemPedidoselecionado.setQuantidadeConferida(calculaQuantidade());

            // The date list is cleared before parsing. An empty date, as with the undetermined box
            // checked, throws ParseException after the clear and leaves the list empty; the
            // exception is only logged.
            if (Boolean.parseBoolean(PrefsUtil.getValidadeData(getContext()))) {
                try {
                    itemPedidoselecionado.getValidades().clear();
                    itemPedidoselecionado.getValidades().add(new Validade(new SimpleDateFormat("dd/MM/yyyy").parse(edit_dt_validade_produto.getText().toString()), edit_lote.getText().toString().trim(), calculaQuantidade()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.setQuantidade(calculaQuantidade());
        } else {
            getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.setQuantidade(itemPedidoselecionado.getQuantidadeConferida());
        }


        // An item spanning more than one order number is saved with contarItemPedidos, and a
        // single-order item with contarItemPedido.
        if (itemPedidoselecionado.getNumerosPedidos().size() > 1) {
            pedidoDAO.contarItemPedidos(getMainActivity().loja.getCod(), itemPedidoselecionado);
        } else {

            pedidoDAO.contarItemPedido(getMainActivity().loja.getCod(), itemPedidoselecionado);
        }
        // Finds the order entry with the same PLU and copies its barcode flag onto the selected
        // item. If the date is undetermined, the item's validity data is dropped. The entry equal
        // to the selected item is then removed and the selected object appended. These changes
        // follow the DAO call, so they affect only the in-memory list.
        for (ItemPedido itemPedido : getMainActivity().itemPedidos) {
            if (itemPedido.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                if (itemPedidoselecionado.isDataInderminada()) {
                    itemPedidoselecionado.setValidade(null);
                    itemPedidoselecionado.getValidades().clear();
                }
                itemPedidoselecionado.setTemCodBar(itemPedido.isTemCodBar());
                getMainActivity().itemPedidos.remove(itemPedidoselecionado);
                getMainActivity().itemPedidos.add(itemPedidoselecionado);
                break;
            }
        }

        // The last-reading record takes the code field as a number, so leading zeros are dropped.
        // limparCampos(true) then empties the form for the next product.
        getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
        getMainActivity().ultimaLeituraRecebimentoMercadoriaAlterarContagem.setDescricao(produtoSelecionando.getDescricao());

        mostraUltimo();
        limparCampos(true);
    }


    /**
     * Resolves codBar to a product and its order item, then sets up the form; an empty string does
     * nothing. A scale barcode needs a non-zero scale digit setting, a leading "2", an allowed
     * length and a passing PrefsUtil.validacaoCodigoBalanca. It is decoded by codigoBarraBalanca
     * and looked up by its PLU part. Other codes of 7 to 14 characters are looked up as barcodes,
     * codes of up to 6 as PLUs, and a 15-character code matches neither branch.
     */
    private void procurarProduto(String codBar) {
        if (!codBar.isEmpty()) {

            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
            codigoBarrasDigitado = "";

            if ((Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))) != 0 && codBar.startsWith("2") && (PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codBar.length()))) {
                if (PrefsUtil.validacaoCodigoBalanca(codBar)) {

                    if (codigoBarraBalanca(codBar)) {
                        produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));

                        // Outside price mode, a product sold by unit and weighed takes the raw
                        // digits as its quantity, not the value divided by 1000. For example, with
                        // a scale digit setting of 7, digits 7 to 11 "00015" give
                        // quantidadeDigitado "15" here instead of "0.015".
                        if (!(Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())))) {
                            if (produtoSelecionando != null) {
                                if (produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                                    quantidadeDigitado = new BigDecimal(codBar.substring((Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))), 12)).toString();
                                }
                            }
                        }
                    }

                }
            } else {
                if (codBar.length() >= 7 && codBar.length() <= 14) {
                    produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codBar));

                } else if (codBar.length() <= 6) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codBar));

                }
            }

            if (produtoSelecionando != null) {

                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                    // In price mode the quantity is price divided by unit value. A product with a
                    // zero or negative unit value is refused here, before that division is attempted.
                    if (produtoSelecionando.getValorUn() <= 0) {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                        inicializarDialogDefault(getString(R.string.produtosemvlun));
                        limparCampos(true);
                        return;
                    }
                }
                // The product must also be an item of the loaded order, matched by PLU. The first
                // match becomes itemPedidoselecionado.
                boolean isProduto = false;

                for (ItemPedido itemPedido : getMainActivity().itemPedidos) {
                    if (itemPedido.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                        isProduto = true;
                        itemPedidoselecionado = itemPedido;
                        break;
                    }
                }


                if (isProduto) {
                    text_descricao_produto.setText(produtoSelecionando.getDescricao());
                    double qtdAtual;

                    qtdAtual = pedidoDAO.quantidadeProdutoPedido(getMainActivity().loja.getCod(), itemPedidoselecionado);

                    // When quantidadeProdutoPedido returns 9999999.999, all three quantity fields
                    // are disabled and focus later returns to the code field. Otherwise only the
                    // current mode's fields are enabled.
                    if (qtdAtual == 9999999.999) {
                        edit_quantidade_contada.setEnabled(false);
                        edit_qtd_embalagem.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(false);
                    } else {
                        if (isUnitario) {
                            edit_quantidade_contada.setEnabled(true);
                        } else {
                            edit_quantidade_contada_embalagem.setEnabled(true);
                            edit_qtd_embalagem.setEnabled(true);
                        }

                    }

                    // The current counted quantity is shown with a comma as the decimal separator.
                    text_qtd_atual_app.setText(getString(R.string.quantidade, qtdAtual).replace(".", ","));

                    // The quantity is prefilled only after a scale barcode. In price mode it is
                    // preco divided by the unit value: a price of 12.50 and a unit value of 25.0
                    // give 0.5. The result is formatted with R.string.quantidade, and commas are
                    // turned into dots so the quantity watcher accepts it.
                    if (!"".equals(codigoBarrasDigitado)) {
                        if (isUnitario) {
                            if ((Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())))) {
                                edit_quantidade_contada.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                                edit_quantidade_contada.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                            } else {
                                edit_quantidade_contada.setText(quantidadeDigitado);
                                edit_quantidade_contada.setSelection(edit_quantidade_contada.getText().toString().length());
                            }
                        } else {
                            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                                edit_quantidade_contada_embalagem.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                                edit_quantidade_contada_embalagem.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());

                            } else {
                                edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                                edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());
                            }
                        }
                    }

                    // With the import-package preference on, the product's package size is copied
                    // into the field and onto the item.
                    if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                        edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                        itemPedidoselecionado.setQuantidadeEmbalagem(produtoSelecionando.getQuantidadeEmbalagem());
                    }

                    if (qtdAtual == 9999999.999) {
                        edit_codigo.requestFocus();
                        edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);

                    } else if (isUnitario) {

                        // Date setup for a found item in unit mode. A count with no dates checks
                        // the undetermined box; setChecked does not run the click listener, so
                        // only the box state changes. One stored date is written as 8 bare digits,
                        // which the date watcher masks and checks again, dialogs included, and its
                        // lot is restored. Several dates hide the single row and enable the
                        // multi-date controls. No dates and no count open single-date entry.
                        if (isDataOn) {
                            if ((itemPedidoselecionado.getValidades().size() == 0) && (itemPedidoselecionado.getQuantidadeConferida() > 0)) {
                                cb_data_inderminada.setChecked(true);
                            } else if (itemPedidoselecionado.getValidades().size() > 0) {
                                habilitaMultiData(false);
                                if (itemPedidoselecionado.getValidades().size() == 1) {
                                    edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").format(itemPedidoselecionado.getValidades().get(0).getDataValidade()).replaceAll("/", ""));
                                    edit_lote.setText(itemPedidoselecionado.getValidades().get(0).getLote());
                                } else {
                                    layout_insere_validade_data_produto.setVisibility(View.GONE);
                                    image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                                    image_view_incluir_data.setEnabled(true);
                                    text_multi_data.setEnabled(true);
                                    text_multi_data.setClickable(true);
                                }
                            } else {
                                habilitaMultiData(false);
                            }

                            cb_data_inderminada.setEnabled(true);

                            // In unit mode, focus goes to the quantity when the box is checked or
                            // several dates exist, and to the date field when there is one stored
                            // date or none.
                            if (cb_data_inderminada.isChecked()) {
                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                edit_quantidade_contada.setFocusable(true);
                                edit_quantidade_contada.setFocusableInTouchMode(true);
                            } else {
                                if (itemPedidoselecionado.getValidades().size() > 0) {
                                    if (itemPedidoselecionado.getValidades().size() == 1) {
                                        edit_dt_validade_produto.setEnabled(true);
                                        edit_dt_validade_produto.requestFocus();
                                        edit_dt_validade_produto.setFocusable(true);
                                        edit_dt_validade_produto.setFocusableInTouchMode(true);
                                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                    } else {
                                        edit_quantidade_contada.requestFocus();
                                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                        edit_quantidade_contada.setFocusable(true);
                                        edit_quantidade_contada.setFocusableInTouchMode(true);
                                    }
                                } else {
                                    edit_dt_validade_produto.setEnabled(true);
                                    edit_dt_validade_produto.requestFocus();
                                    edit_dt_validade_produto.setFocusable(true);
                                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                }
                            }

                        } else {
                            edit_quantidade_contada.requestFocus();
                            edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                            edit_quantidade_contada.setFocusable(true);
                            edit_quantidade_contada.setFocusableInTouchMode(true);
                        }

                    } else {

                        // Package mode sets up dates the same way, but a checked box here also
                        // sets isDataPreenchida. Focus goes to the package count for one stored
                        // date, and to the date field for several dates or none.
                        if (isDataOn) {
                            if ((itemPedidoselecionado.getValidades().size() == 0) && (itemPedidoselecionado.getQuantidadeConferida() > 0)) {
                                cb_data_inderminada.setChecked(true);
                            } else if (itemPedidoselecionado.getValidades().size() > 0) {
                                habilitaMultiData(false);
                                if (itemPedidoselecionado.getValidades().size() == 1) {
                                    edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").format(itemPedidoselecionado.getValidades().get(0).getDataValidade()).replaceAll("/", ""));
                                    edit_lote.setText(itemPedidoselecionado.getValidades().get(0).getLote());
                                } else {
                                    layout_insere_validade_data_produto.setVisibility(View.GONE);
                                    image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                                    image_view_incluir_data.setEnabled(true);
                                    text_multi_data.setEnabled(true);
                                    text_multi_data.setClickable(true);
                                }
                            } else {
                                habilitaMultiData(false);
                            }

                            cb_data_inderminada.setEnabled(true);

                            if (cb_data_inderminada.isChecked()) {
                                isDataPreenchida = true;
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                                edit_quantidade_contada_embalagem.setFocusable(true);
                                edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                            } else {

                                if (itemPedidoselecionado.getValidades().size() > 0) {
                                    if (itemPedidoselecionado.getValidades().size() == 1) {
                                        edit_quantidade_contada_embalagem.requestFocus();
                                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                                        edit_quantidade_contada_embalagem.setFocusable(true);
                                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                                    } else {
                                        edit_dt_validade_produto.setEnabled(true);
                                        edit_dt_validade_produto.requestFocus();
                                        edit_dt_validade_produto.setFocusable(true);
                                        edit_dt_validade_produto.setFocusableInTouchMode(true);
                                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);

                                    }
                                } else {
                                    edit_dt_validade_produto.setEnabled(true);
                                    edit_dt_validade_produto.requestFocus();
                                    edit_dt_validade_produto.setFocusable(true);
                                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                }
                            }
                        } else {
                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            edit_quantidade_contada_embalagem.setFocusable(true);
                            edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                        }

                    }

                    // The no-barcode button stays visible but is made unfocusable, so focus keys
                    // cannot move onto it from the form.
                    if (getMainActivity().itemPedidosPesadosAlterar.size() > 0) {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                        getMainActivity().float_produto_sem_barra.clearFocus();
                        getMainActivity().float_produto_sem_barra.setFocusable(false);
                        getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);
                    } else {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
                    }


                } else {
                    // A product outside the order is reported by name and the form is reset, while
                    // an unknown code gets a generic message. In both cases the no-barcode button
                    // is shown.
                    getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                    inicializarDialogDefault(getString(R.string.produto_nao_encontrado_pedido, produtoSelecionando.getDescricao()));
                    limparCampos(true);
                }
            } else {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * In unit mode the result is the typed count. In package mode it is package size times number
     * of packages, so 12 per package and 3 packages give 36. Empty or non-numeric text throws
     * NumberFormatException, so callers check the fields first.
     */
    private double calculaQuantidade() {
        if (isUnitario) {
            return Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
        } else {
            return Double.parseDouble(edit_qtd_embalagem.getText().toString().trim()) * Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
        }
    }

    /**
     * count starts at 1 and gains one for each quantity that parses and one when the date check
     * passes. A full pass reaches 3 for units with date, 4 for packages with date, 2 for units
     * without date and 3 for packages without. An empty field returns false at once. A value that
     * does not parse shows a dialog but continues, and the short count then makes the result
     * false: packages with date and an unparsable count end at 3, not 4.
     */
    protected boolean verificarCampos() {
        if (!edit_codigo.getText().toString().trim().isEmpty()) {

            int count = 1;
            if (isUnitario) {

                if (edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                        count++;
                    } catch (NumberFormatException e) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    }
                }
            } else {
                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        count++;
                    } catch (NumberFormatException e) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    }
                }
                if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        count++;
                    } catch (NumberFormatException e) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    }

                }

            }
            // A non-empty date must match PrefsUtil.regexData, or it is cleared and refocused. An
            // empty date passes only with the undetermined box checked. Only the format is
            // rechecked here; the past-date and minimum-days checks stay in the date watcher.
            if (isDataOn) {
                if (!edit_dt_validade_produto.getText().toString().trim().isEmpty()) {
                    if (!Pattern.matches(PrefsUtil.regexData, edit_dt_validade_produto.getText().toString())) {
                        isDataInvalidade = true;
                        inicializarDialogDefault(getString(R.string.message_data_incorreta));
                        edit_dt_validade_produto.setText("");
                        edit_dt_validade_produto.requestFocus();
                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                        return false;
                    }
                } else {

                    if (!cb_data_inderminada.isChecked()) {
                        inicializarDialogDefault(getString(R.string.message_erro_data));
                        edit_dt_validade_produto.requestFocus();
                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                        return false;
                    }
                }

                count++;
            }

            if (isUnitario && isDataOn) {
                return count == 3;
            } else if ((!isUnitario && isDataOn)) {
                return count == 4;
            } else if (isUnitario && !isDataOn) {
                return count == 2;
            } else {
                return count == 3;
            }


        } else {
            inicializarDialogDefault(getString(R.string.message_erro_produto));
            return false;
        }
    }

    private void limparCampos(boolean todosCampos) {
        if (todosCampos) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }

        text_descricao_produto.setText("");
        edit_qtd_embalagem.setText("");
        edit_quantidade_contada.setText("");
        edit_quantidade_contada_embalagem.setText("");
        edit_dt_validade_produto.setText("");
        text_qtd_atual_app.setText("");
        cb_data_inderminada.setChecked(false);
        cb_data_inderminada.setEnabled(false);
        edit_dt_validade_produto.setEnabled(false);
        edit_quantidade_contada.setEnabled(false);
        edit_quantidade_contada_embalagem.setEnabled(false);
        edit_qtd_embalagem.setEnabled(false);
        layout_insere_validade_data_produto.setVisibility(View.GONE);
        image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data_disabled));
        image_view_incluir_data.setEnabled(false);
        text_multi_data.setEnabled(false);
        text_multi_data.setClickable(false);
        edit_dt_validade_produto.setEnabled(false);
        image_view_limpar_dt.setEnabled(false);
        edit_dt_validade_produto.setText("");
        edit_lote.setEnabled(false);
        image_view_limpar_lote.setEnabled(false);
        edit_lote.setText("");

        produtoSelecionando = null;
        isDataPreenchida = false;
        isQtdContadaPreenchida = false;
        isMultiData = false;

        if (getMainActivity().itemPedidosPesadosAlterar.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        } else {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        }

    }

    /**
     * The parameter means disable. True hides the single date row, disables and clears both the
     * date and the lot, and disables the multi-date controls. False shows and enables all of them
     * but clears only the date, keeping the lot text.
     */
    private void habilitaMultiData(boolean isDisabled) {
        if (isDisabled) {
            layout_insere_validade_data_produto.setVisibility(View.GONE);
            image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data_disabled));
            image_view_incluir_data.setEnabled(false);
            text_multi_data.setEnabled(false);
            text_multi_data.setClickable(false);
            edit_dt_validade_produto.setEnabled(false);
            image_view_limpar_dt.setEnabled(false);
            edit_dt_validade_produto.setText("");
            edit_lote.setEnabled(false);
            image_view_limpar_lote.setEnabled(false);
            edit_lote.setText("");
        } else {
            layout_insere_validade_data_produto.setVisibility(View.VISIBLE);
            image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
            image_view_incluir_data.setEnabled(true);
            text_multi_data.setEnabled(true);
            text_multi_data.setClickable(true);
            edit_lote.setEnabled(true);
            image_view_limpar_lote.setEnabled(true);
            edit_dt_validade_produto.setEnabled(true);
            image_view_limpar_dt.setEnabled(true);
            edit_dt_validade_produto.setText("");
        }
    }

    /**
     * Every call expects the host to be a MainActivity. getActivity() returns null once the
     * fragment is detached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Decodes a scale barcode. The characters from the scale digit setting up to index 12 hold the
     * value: in price mode it is divided by 100 to 2 decimals with HALF_EVEN, otherwise by 1000 to
     * 3 decimals with FLOOR. The PLU is the substring from index 1 up to the setting, one
     * character shorter when getCodBarBalancaDigito is true. With a setting of 7, "00015" gives
     * price 0.15 or quantity 0.015. Any exception, such as a code shorter than 12 characters,
     * returns false.
     */
    private boolean codigoBarraBalanca(String codBar) {
        int balanca = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            balanca--;
        }

        try {
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                preco = new BigDecimal(codBar.substring((Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {
                quantidadeDigitado = new BigDecimal(codBar.substring((Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()))), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }
            codigoBarrasDigitado = codBar.substring(1, balanca);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a warning that cannot be cancelled and switches the window to pan mode for the
     * keyboard; on API 22 or lower an icon view is made visible. OK hides MainActivity's loading
     * if a task is running, and clears the form and resets isBloquear when it was set. It then
     * clears and focuses the date if isDataInvalidade is set, or clears the code otherwise.
     * isDataInvalidade is not reset here; it stays until a date passes the checks or the yes
     * button is pressed.
     */
    private void inicializarDialogDefault(String message) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }
        text_message_default_alert.setText(message);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(b -> {

            if (getMainActivity().isTaskOn) {
                getMainActivity().desabilitaLoading(true);
            }

            if (isBloquear) {
                isBloquear = false;
                limparCampos(true);
            }
            if (isDataInvalidade) {
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            } else {
                edit_codigo.setText("");
                edit_codigo.requestFocus();
            }
            alertDialog.dismiss();
        });
    }


    /**
     * Asks whether to keep a date that falls within two days. The yes button keeps the date,
     * clears isDataInvalidade and moves to the lot. The no button empties the date and refocuses
     * it.
     */
    private void inicializarDialogPergunta(String message) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view);
        AlertDialog alertDialog = builder.show();
        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(message);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }
        Button btn_sim = view.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.sim));
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.nao));

        btn_sim.setOnClickListener(b -> {
            isDataInvalidade = false;
            edit_lote.requestFocus();
            edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);
            alertDialog.dismiss();
        });

        btn_nao.setOnClickListener(b -> {
            edit_dt_validade_produto.setText("");
            edit_dt_validade_produto.requestFocus();
            edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            alertDialog.dismiss();
        });
    }


    /**
     * Loads an item picked from the no-barcode list by its PLU. As with typing, the text change
     * clears the form first, and a PLU of six digits or fewer then takes the PLU lookup.
     */
    public void populaItemPedidoPesado(ItemPedido item) {
        edit_codigo.setText(String.valueOf(item.getCodigoPlu()));
        procurarProduto(String.valueOf(item.getCodigoPlu()));
    }

    /**
     * Starts the ZXing capture through CustomScannerActivity for one-dimensional formats, with
     * camera 0, rotation allowed, no beep and the barcode image kept. The integrator is built on
     * the activity, so the result goes to MainActivity rather than to this fragment.
     * setScan_usado(2) stops onResume from clearing the form on return.
     */
    public void montaScan() {
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        getMainActivity().setScan_usado(2);
    }

}
