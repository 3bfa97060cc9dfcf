/*
 * Drives the counting screen of a data-collection session. The user types, scans or picks a code,
 * procurarProduto resolves it to a product, and the form is filled with the description, unit
 * price and the quantity already stored. Focus then moves through an optional expiry date and
 * either a unit count or a counted-packs plus pack-size pair. Watchers restrict what each field
 * accepts and switch the small clear icons. Editor actions on the last field may ask about large
 * values before salvarDados checks the form with verificarCampos, inserts through
 * ColetaDadoProdutoDAO, records the reading in MainActivity and resets everything with
 * limparCampos. The mode flags (isUnitario, isDataOn, isDataPreenchida, isLeitor) and the values
 * decoded from scale labels are fields shared by all these handlers, and PrefsUtil settings decide
 * which sections and barcode rules apply.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each instance keeps the product being counted and the flags below. The public entry points
 * setEdit_codigo, populaProdutoSemBarra and montaScan go through the same lookup and clearing
 * paths as typed input.
 */
@RequiresApi(api = Build.VERSION_CODES.O)

public class ColetaDadoFragment extends Fragment {

    /**
     * Writes the code into the field with its leading zeros removed by Long.parseLong, then looks
     * up the string as received. For example, "0007891234567" shows as "7891234567", but the
     * lookup sees 13 characters and uses the barcode branch. The parse also keeps a leading zero
     * away from the code watcher, which would otherwise trim the text from the end until it was
     * empty. An empty or non-numeric string makes parseLong throw.
     */
    @SuppressLint("SetTextI18n")
    public void setEdit_codigo(String codigo) {
        edit_codigo.setText(String.valueOf(Long.parseLong(codigo)));
        // The lookup runs after setText because the code watcher clears the product state on every
        // text change. In the other order, the product just found would be wiped.
        procurarProduto(codigo);
    }

    /**
     * Code field. Its watcher limits it to at most 15 digits with a non-zero first digit.
     */
    public EditText edit_codigo;
    /**
     * Unit-mode count: up to 7 integer digits and 3 decimals, so its largest value is 9999999.999,
     * the same bound salvarDados enforces.
     */
    public EditText edit_quantidade;
    /**
     * Expiry date. It holds raw ddMMyyyy digits while being typed and dd/MM/yyyy text once a full
     * valid date has been accepted.
     */
    public EditText edit_dt_validade_produto;
    /**
     * Units per pack in pack mode, at most 4 digits.
     */
    public EditText edit_qtd_embalagem;
    /**
     * Number of packs counted in pack mode. calculaQuantidade multiplies it by the pack size.
     */
    public EditText edit_quantidade_contada_embalagem;

    /**
     * Only one of these two layouts is shown at a time. The radio group chooses between them, or
     * unit mode is forced when packs are turned off in settings.
     */
    private LinearLayout layout_embalagem;
    private LinearLayout layout_unitario;

    private TextView text_descricao_produto;
    private TextView text_qtd_atual_app;
    private TextView text_descricao;
    private TextView text_qtd_digitada;
    private TextView text_codigo_digitado;
    private TextView text_perco_produto;

    /**
     * Product found by the last lookup. Null means no product, and the quantity fields stay
     * disabled while it is null.
     */
    private Produto produtoSelecionando = null;

    private ColetaDadoProdutoDAO coletaDadoProdutoDAO;
    private ProdutoDAO produtoDAO;
    private CheckBox cb_data_inderminada;

    /**
     * True for unit counting, false for pack counting. It decides which quantity fields are read,
     * focused, validated and saved.
     */
    private boolean isUnitario = true;
    /**
     * Set to true in onCreateView when the validity setting is on, and never set back to false in
     * this class. While it is true, a date is required unless the indeterminate box is ticked.
     */
    private boolean isDataOn = false;
    /**
     * True only when the code was submitted by an Enter key event rather than an IME action.
     * Together with isDataOn, it makes the quantity fields pass focus to the date until a date is
     * filled.
     */
    private boolean isLeitor = false;
    /**
     * Set when a valid date is accepted or the indeterminate box is ticked. Cleared by
     * limparCampos, by rejected dates and by unticking the box.
     */
    private boolean isDataPreenchida = false;
    /**
     * Mirrors whether the counted-packs field has text. The pack-size field refuses focus while
     * this is false.
     */
    private boolean isQtdContadaPreenchida = false;
    /**
     * Result of the last check made by the date watcher. When true, the OK button of
     * inicializarDialogDefault clears the date.
     */
    private boolean isDataInvalidade;
    /**
     * Tells the No button of inicializarDialogQuestion which pack field to clear: true for the
     * count, false for the pack size.
     */
    private boolean isQuantidade;

    /**
     * Filled only by codigoBarraBalanca from a scale label. An empty codigoBarrasDigitado
     * therefore means the last lookup was not a scale label. limparCampos resets all three.
     */
    private String codigoBarrasDigitado = "";
    private String quantidadeDigitado = "";
    private String preco = "";

    private ImageView image_view_limpar_codigo;
    private ImageView image_view_limpar_qtd;
    private ImageView image_view_limpar_dt;
    private ImageView image_view_limpar_quantidade_contagem;
    private ImageView image_view_limpar_qtd_embalagem;

    /**
     * Set by the date field's key listener on a delete key. The date watcher reads and resets it
     * to decide where the cursor goes after reformatting.
     */
    private boolean KeyCodeDel;

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().desabilitaLoading(true);

        View rootView = inflater.inflate(R.layout.fragment_coleta_dado, container, false);

        produtoDAO = new ProdutoDAO(getContext());
        coletaDadoProdutoDAO = new ColetaDadoProdutoDAO(getContext());

        final LinearLayout layout_data = rootView.findViewById(R.id.layout_validade_data_produto);

        layout_unitario = rootView.findViewById(R.id.layout_unitario);
        layout_embalagem = rootView.findViewById(R.id.layout_embalagem);

        edit_codigo = rootView.findViewById(R.id.edit_codigo);
        edit_quantidade = rootView.findViewById(R.id.edit_quantidade);
        edit_dt_validade_produto = rootView.findViewById(R.id.edit_dt_validade_produto);
        edit_qtd_embalagem = rootView.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = rootView.findViewById(R.id.edit_quantidade_contada_embalagem);

        text_qtd_atual_app = rootView.findViewById(R.id.text_qtd_atual_app);
        text_descricao_produto = rootView.findViewById(R.id.text_descricao_produto);
        text_qtd_digitada = rootView.findViewById(R.id.text_qtd_digitada);
        text_codigo_digitado = rootView.findViewById(R.id.text_codigo_digitado);
        text_descricao = rootView.findViewById(R.id.text_descricao);
        text_perco_produto = rootView.findViewById(R.id.text_perco_produto);

        RadioGroup radioGroup = rootView.findViewById(R.id.rg_coleta_dado);

        image_view_limpar_codigo = rootView.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = rootView.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_dt = rootView.findViewById(R.id.image_view_limpar_dt);
        image_view_limpar_quantidade_contagem = rootView.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = rootView.findViewById(R.id.image_view_limpar_qtd_embalagem);

        cb_data_inderminada = rootView.findViewById(R.id.cb_data_inderminada);

        // Clearing the code also clears every product field and puts focus back on the code.
        image_view_limpar_codigo.setOnClickListener(v -> limparCampos(true));

        image_view_limpar_qtd.setOnClickListener(v -> {
            edit_quantidade.setText("");
        });

        image_view_limpar_quantidade_contagem.setOnClickListener(v -> {
            edit_quantidade_contada_embalagem.setText("");
        });

        image_view_limpar_qtd_embalagem.setOnClickListener(v -> {
            edit_qtd_embalagem.setText("");
        });

        final ImageButton btn_scan = rootView.findViewById(R.id.btn_scan_barcode);

        btn_scan.setOnClickListener(v -> {
            // Boolean.parseBoolean gives false for null or for any text other than "true" (case
            // ignored). The scanner therefore opens only when the stored setting reads true;
            // otherwise the activity shows its informational dialog.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        final LinearLayout layout_scan_barcode = rootView.findViewById(R.id.layout_scan_barcode);

        // On devices without a camera the scan button is never shown.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        // This click handler is registered only if a Bluetooth adapter exists and is on when the
        // view is created. A click that is not in touch mode, such as one produced by a hardware
        // key, looks up the current text and keeps focus on the code.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                edit_codigo.setOnClickListener(v -> {
                    if (!v.isInTouchMode()) {
                        procurarProduto(edit_codigo.getText().toString());
                        edit_codigo.requestFocus();
                    }

                });
            }
        }

        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }

        });

        // Submits on the IME Next action or on any key event carrying Enter. event is tested for
        // null first because IME actions can arrive without one, so isLeitor becomes true only on
        // the key-event path.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                isLeitor = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }

            return false;
        });

        // The watchers below also switch the clear icons, so the icon beside the field being
        // edited is the one shown.
        edit_codigo.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked case by case, this condition holds for every length: up to 6 meets the
                // first test and 7 or more meets the last. Every change to the code therefore
                // clears the shown product and disables the quantity fields, while the code text
                // itself stays.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            public void afterTextChanged(Editable s) {
                int len = s.length();

                // Text that is not up to 15 digits with a non-zero first digit loses its last
                // character. Deleting inside afterTextChanged calls the watcher again, so trimming
                // repeats until the text matches: a pasted "12a" leaves "12", and "012" is trimmed
                // down to empty.
                if (len > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(len - 1, len);
                }

                // len was taken before any trimming, so the icon hides only when the field was
                // already empty on entry.
                if (len == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }

        });

        // When a date is required, the code came from an Enter key and no date is filled yet,
        // focus is sent on to the date field. Otherwise this field keeps focus and shows its clear
        // icon.
        edit_quantidade.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (isDataOn && isLeitor && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else if (isDataPreenchida) {
                    edit_quantidade.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                } else {
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        edit_quantidade.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);

            }

            public void afterTextChanged(Editable s) {

                int len = s.length();

                // Allows up to 7 integer digits and an optional dot with at most 3 decimals; on a
                // mismatch the last character is trimmed, repeating as in the code watcher. For
                // example, "12.3456" becomes "12.345", and an 8th integer digit is dropped. A lone
                // "." matches the pattern, but verificarCampos rejects it later when parsing
                // fails.
                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(len - 1, len);
                }

                if (len == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }

            }

        });

        edit_quantidade.setOnEditorActionListener((v, actionId, event) -> {
            // Fires on IME Done or on a key event with scan code 28. A count containing a dot
            // saves at once. A whole count of more than 4 characters hides the keyboard and asks
            // for confirmation, and 4 characters or fewer saves. For example, "12345" asks, while
            // "1234" and "12345.5" both save.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {

                if (edit_quantidade.getText().toString().contains(".")) {
                    salvarDados();
                    return true;
                } else {
                    if (edit_quantidade.getText().toString().length() > 4) {

                        // The dialog's Yes button saves and its No button clears the field. This
                        // path therefore falls through to return false and leaves saving to the
                        // dialog.
                        getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        inicializarDialogQuestion(getString(R.string.message_quantidade_digitada,
                                edit_quantidade.getText().toString()));

                    } else if (edit_quantidade.getText().toString().length() <= 4) {
                        salvarDados();
                        return true;

                    }
                }

            }

            return false;
        });

        // Same date-first redirect as the unit field, applied to the counted-packs field. The
        // pack-size icon is hidden so only this field's icon shows.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                if (isDataOn && isLeitor && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else if (isDataPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                } else {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        // Next or Enter moves to the pack-size field. The keyboard request is posted 20 ms later,
        // after the focus change has been handled; the same pattern recurs wherever the keyboard
        // is shown below.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() ->  getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return true;
            }

            return false;
        });

        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);

            }

            public void afterTextChanged(Editable s) {

                int len = s.length();

                // Same 7-integer-digit, 3-decimal limit as the unit count.
                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(len - 1, len);
                }

                // Tracks whether the field is empty, for the pack-size focus rule. Like the icon
                // test, it uses the length before any trimming.
                if (len == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    isQtdContadaPreenchida = false;
                } else {
                    isQtdContadaPreenchida = true;
                }

            }

        });

        // Focus can only rest here once packs have been counted. Otherwise it is handed back to
        // the counted-packs field, which keeps the entry order count then size.
        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (!isQtdContadaPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                } else {
                    edit_qtd_embalagem.requestFocus();
                    image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.GONE);

                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            public void afterTextChanged(Editable s) {

                int len = s.length();

                // Pack size: up to 4 digits, with the last character trimmed otherwise. A
                // 4-character size is what triggers the pack-size question below.
                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(len - 1, len);
                }

                if (len == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }

            }

        });

        // The pack-size confirmation runs in this order. A decimal count with a pack of 3 digits
        // or fewer saves at once. A count of 5 or more characters with a short pack asks about the
        // count. Any other count with a pack of 4 or more digits asks about the pack size.
        // Anything else saves.
        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // Examples in check order. Count "2.5" with pack "12" saves. Count "12345" with pack
            // "12" asks about the count. Count "10" with pack "1000" asks about the pack size.
            // Count "2.5" with pack "1000" also fails the first test and asks about the pack size.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {

                if (edit_quantidade_contada_embalagem.getText().toString().contains(".")) {

                    if (edit_qtd_embalagem.getText().toString().length() <= 3) {
                        salvarDados();
                        return true;
                    }

                }

                if (edit_quantidade_contada_embalagem.getText().toString().length() > 4) {

                    if (edit_qtd_embalagem.getText().toString().length() <= 3) {
                        // The flag is set before the dialog opens because its No handler reads it
                        // to choose the field to clear.
                        isQuantidade = true;
                        getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        inicializarDialogQuestion(getString(R.string.message_quantidade_digitada,
                                edit_quantidade_contada_embalagem.getText().toString()));
                        return false;
                    }
                }

                if (edit_qtd_embalagem.getText().toString().length() > 3) {
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada,
                            edit_qtd_embalagem.getText().toString()));
                    return false;
                }

                salvarDados();
                return true;
            }

            return false;
        });

        image_view_limpar_dt.setOnClickListener(v -> {
            edit_dt_validade_produto.setText("");
        });

        // Returning false lets the delete key still reach the field; only the flag is recorded.
        edit_dt_validade_produto.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                KeyCodeDel = true;
            }

            return false;
        });

        edit_dt_validade_produto.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);

                image_view_limpar_dt.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_dt.setVisibility(View.GONE);
            }
        });

        // Next moves to the quantity field of the current mode. Returning false leaves the IME's
        // default handling in place.
        edit_dt_validade_produto.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_NEXT == actionId)) {

                if (isUnitario) {
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() ->  getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                } else {
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                }

            }

            return false;
        });

        edit_dt_validade_produto.addTextChangedListener(new TextWatcher() {
            // oldValue holds the digits of the last formatted date, isUpdating marks text this
            // watcher wrote itself, and position is the cursor index used after a deletion.
            private String oldValue = "";
            private boolean isUpdating;
            private int position;

            // fArray is reused to switch the field's length limit between 8 raw digits and 10
            // formatted characters.
            InputFilter[] fArray = new InputFilter[1];

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (s.length() >= 1) {

                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);

                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() >= 1) {

                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);

                    image_view_limpar_dt.setVisibility(View.VISIBLE);
                }

            }

            public void afterTextChanged(final Editable s) {
                // On an emptied field the comparison base is reset. The 8-character filter is
                // prepared here but applied only in the shorter-text branch below.
                if (s.toString().length() == 0) {
                    oldValue = "";
                    fArray[0] = new InputFilter.LengthFilter(8);
                    image_view_limpar_dt.setVisibility(View.GONE);
                }

                // Works on digits only, so slashes that were typed or left over from formatting
                // are ignored.
                String userInput = s.toString().replaceAll("[^0-9]*", "");

                if (userInput.length() >= 8) {
                    StringBuilder dataAjustada = new StringBuilder();
                    // The setText further down re-enters this watcher with the same 8 digits. This
                    // guard stores them as oldValue and returns without formatting again.
                    if (isUpdating) {
                        oldValue = userInput;
                        isUpdating = false;
                        return;
                    }

                    // Fills the dd/MM/yyyy mask from the digits. Separators are copied while the
                    // digit count has not shrunk, and the loop ends when digits run out, because
                    // charAt throws. Eight fresh digits with an empty oldValue yield a
                    // 10-character dd/MM/yyyy string.
                    char[] temp = "##/##/####".toCharArray();
                    int index = 0;
                    for (char m : temp) {
                        if (m != '#' && userInput.length() >= oldValue.length() || (m != '#' && userInput.length() < oldValue.length() && userInput.length() != index)) {
                            dataAjustada.append(m);
                        } else {
                            try {
                                dataAjustada.append(userInput.charAt(index));
                                index++;
                            } catch (Exception nf) {
                                break;
                            }
                        }
                    }

                    // Marks the coming setText as this watcher's own write, so the re-entry stops
                    // at the guard above.
                    isUpdating = true;

                    if (dataAjustada.length() == 10) {

                        try {
                            // The pattern comes from PrefsUtil.regexData. Only text that matches
                            // it is parsed as dd/MM/yyyy.
                            if (Pattern.matches(PrefsUtil.regexData, dataAjustada)) {

                                SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
                                Date data = sf.parse(dataAjustada.toString());
                                // The parsed date falls at midnight at the start of that day, so
                                // today's date is already before the current time and is rejected
                                // just like past dates.
                                if (data.before(new Date())) {

                                    // A rejected date stays in the field as typed. The dialog's OK
                                    // clears it because isDataInvalidade is now true.
                                    isDataInvalidade = true;
                                    isUpdating = false;
                                    inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                    isDataPreenchida = false;
                                    return;
                                }

                                isDataPreenchida = true;
                                isDataInvalidade = false;

                                Calendar cal = Calendar.getInstance();
                                Calendar caldata = Calendar.getInstance();

                                caldata.setTime(sf.parse(dataAjustada.toString()));

                                // The limit is raised to 10 before setText. Under the 8-character
                                // limit, the formatted dd/MM/yyyy text would be cut to its first 8
                                // characters.
                                fArray[0] = new InputFilter.LengthFilter(10);
                                edit_dt_validade_produto.setFilters(fArray);
                                edit_dt_validade_produto.setText(dataAjustada.toString());
                                edit_dt_validade_produto.setSelection(dataAjustada.length());

                                // This compares against today plus two days, so the warning
                                // fires when the date is at most two days after today, across
                                // month and year boundaries too.
                                cal.add(Calendar.DATE, 2);
                                if (!caldata.after(cal)) {
                                    inicializarDialogPergunta(getString(R.string.message_data_proxima_validade));
                                }

                            } else {
                                // A date that fails the pattern is handled the same way as a past
                                // one: flagged, reported, and cleared on OK.
                                isDataPreenchida = false;
                                isUpdating = false;
                                isDataInvalidade = true;

                                inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                return;
                            }

                        } catch (ParseException e) {

                            e.printStackTrace();

                        }

                    }

                } else if (s.length() >= 8 && s.length() <= 10) {

                    // Reached when a formatted date loses a digit: fewer than 8 digits remain, but
                    // the text is still 8 to 10 characters long. The field goes back to raw digits
                    // under an 8-character limit, ready to be reformatted once 8 digits are
                    // present again.
                    fArray[0] = new InputFilter.LengthFilter(8);
                    edit_dt_validade_produto.setFilters(fArray);

                    // Finds the first index where the remaining digits differ from the last
                    // formatted ones, which marks the removal point. If the removed digit equals
                    // its neighbour, or was the last one, the index found is later or none is
                    // found, and position keeps its previous value.
                    for (int i = 0; i < userInput.length(); i++) {
                        if (oldValue.charAt(i) != userInput.charAt(i)) {
                            position = i;
                            break;
                        }
                    }

                    // oldValue is cleared so the next complete 8 digits are formatted as fresh
                    // input.
                    oldValue = "";

                    // After a delete key the cursor returns to the removal point; otherwise it
                    // goes to the end. For example, deleting the second digit of the day, when it
                    // differs from the first, leaves 7 digits with the cursor at index 1.
                    if (KeyCodeDel) {
                        edit_dt_validade_produto.setText(userInput);
                        edit_dt_validade_produto.setSelection(position);
                        KeyCodeDel = false;
                    } else {
                        edit_dt_validade_produto.setText(userInput);
                        edit_dt_validade_produto.setSelection(edit_dt_validade_produto.getText().length());
                    }

                }
            }

        });

        // The two layouts pass focus on by the same rules as their first field, so moving focus
        // onto a layout still respects the date-first order.
        layout_unitario.setOnFocusChangeListener((v, hasFocus) -> {
            if (isDataOn && isLeitor && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else if (isDataPreenchida) {
                edit_quantidade.requestFocus();
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

        });

        layout_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (isDataOn && isLeitor && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else if (isDataPreenchida) {
                edit_quantidade_contada_embalagem.requestFocus();
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }
        });

        // Switching mode enables and focuses the new quantity fields only when a product is
        // already selected. The other mode's field contents are left as they are.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_embalagem:

                    isUnitario = false;

                    layout_unitario.setVisibility(View.GONE);
                    layout_embalagem.setVisibility(View.VISIBLE);

                    if (produtoSelecionando != null) {
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);

                        edit_quantidade_contada_embalagem.requestFocus();
                    }

                    break;

                case R.id.rb_unitario:

                    isUnitario = true;

                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_embalagem.setVisibility(View.GONE);

                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(true);
                        edit_quantidade.requestFocus();

                    }

                    break;
            }
        });

        // Acts only on touch-mode clicks. Ticking disables and clears the date and sets
        // isDataPreenchida, so the quantity focus rules stop redirecting to the date; saving then
        // stores 31/12/2100 as the date. Unticking enables the date again, marks it unfilled and
        // moves focus there.
        cb_data_inderminada.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                if (cb_data_inderminada.isChecked()) {

                    edit_dt_validade_produto.setEnabled(false);
                    image_view_limpar_dt.setEnabled(false);

                    edit_dt_validade_produto.setText("");
                    isDataPreenchida = true;

                    if (isUnitario) {
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                    } else {
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }

                } else {

                    isDataPreenchida = false;

                    edit_dt_validade_produto.setEnabled(true);
                    image_view_limpar_dt.setEnabled(true);

                    edit_dt_validade_produto.requestFocus();

                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                }
            }

        });

        // The date section is shown and made focusable only when the validity setting reads
        // "true".
        if (Boolean.parseBoolean(PrefsUtil.getValidadeDataColeta(getContext()))) {
            layout_data.setVisibility(View.VISIBLE);
            layout_data.setFocusable(true);
            layout_data.setFocusableInTouchMode(true);
            image_view_limpar_dt.setVisibility(View.GONE);
            isDataOn = true;
        }

        // Without the pack setting, unit mode is forced visible, and isUnitario keeps its initial
        // value of true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);

        return rootView;

    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        getMainActivity().progressbar_geral.setVisibility(View.GONE);
        getMainActivity().mostraBotaoMenu(0);

        // montaScan sets this flag to 1 before the scanner opens, so a resume with the flag at 1
        // keeps what was entered. With the flag at 0, a resume starts from a blank form.
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }

        // The last saved reading is redrawn on each resume.
        popularUltimo();

        super.onResume();
    }

    /**
     * Counts the fields that are filled and parse, starting at 1 for the code. On the first bad
     * field it shows a dialog, focuses that field and returns false. The expected totals are 2 for
     * units and 3 for packs, plus 1 when dates are on.
     */
    protected boolean verificarCampos() {
        if (!edit_codigo.getText().toString().trim().isEmpty()) {

            // o código do produto já conta como um campo preenchido
            int qtd_campos = 1;

            if (isUnitario) {
                if (!edit_quantidade.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_quantidade.getText().toString().trim());
                        qtd_campos++;
                    } catch (NumberFormatException e) {
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade.requestFocus();

                        edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                        return false;
                    }
                } else {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                    return false;
                }

            } else {
                if (!edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        qtd_campos++;
                    } catch (NumberFormatException e) {
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();

                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                        return false;
                    }

                } else {
                    inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    return false;
                }

                if (!edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        qtd_campos++;
                    } catch (NumberFormatException e) {
                        // A pack size that fails to parse shows a warning without returning. Its
                        // field is then left out of the count, so the final comparison returns
                        // false.
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();

                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                } else {
                    inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                    edit_qtd_embalagem.requestFocus();

                    edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    edit_qtd_embalagem.setFocusableInTouchMode(true);
                    return false;
                }
            }
            if (isDataOn) {

                if (!edit_dt_validade_produto.getText().toString().trim().isEmpty()) {

                    // A date that is present must fully match PrefsUtil.regexData. A partial entry
                    // is cleared and focus returns to the date.
                    if (!Pattern.matches(PrefsUtil.regexData, edit_dt_validade_produto.getText().toString())) {
                        inicializarDialogDefault(getString(R.string.message_data_incorreta));
                        edit_dt_validade_produto.setText("");

                        edit_dt_validade_produto.requestFocus();

                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                        edit_dt_validade_produto.setFocusableInTouchMode(true);

                        return false;
                    }

                    qtd_campos++;
                } else {
                    // An empty date counts as filled only when the indeterminate box is ticked.
                    if (!cb_data_inderminada.isChecked()) {
                        inicializarDialogDefault(getString(R.string.message_erro_data));

                        edit_dt_validade_produto.requestFocus();
                        edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                        edit_dt_validade_produto.setFocusableInTouchMode(true);

                        return false;
                    }
                    qtd_campos++;
                }

            }

            // For example, pack mode with dates counts the code, the packs, the pack size and the
            // date, which totals 4.
            if (isUnitario && isDataOn) {
                return qtd_campos == 3;
            } else if (!isUnitario && isDataOn) {
                return qtd_campos == 4;
            } else if (isUnitario && !isDataOn) {
                return qtd_campos == 2;
            } else {
                return qtd_campos == 3;
            }

        } else {
            inicializarDialogWarning(getString(R.string.message_erro_produto));
            edit_codigo.requestFocus();

            edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
            edit_codigo.setFocusableInTouchMode(true);
            return false;
        }

    }

    @SuppressLint("SetTextI18n")
    private void procurarProduto(String codigo) {
        // Typed, scanned and Bluetooth lookups come through here with the history flag off.
        procurarProduto(codigo, false);
    }

    /**
     * Resolves a code, fills the form and places focus. Codes of 7 to 14 characters are searched
     * as barcodes and codes of up to 6 as PLUs, both in the session's destination store. A
     * 15-character code matches neither branch and leaves produtoSelecionando as it was.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void procurarProduto(String codigo, boolean isClicoueFloat) {
        if (!codigo.isEmpty()) {

            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().coletaDado.
                        getCodigoLojaDestino(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().coletaDado.getCodigoLojaDestino(),
                        Integer.parseInt(codigo));
            }

            // Scale-label fallback. It is tried only when nothing was found, the scale-digit
            // setting is non-zero, the code starts with "2" and has an allowed length, and
            // PrefsUtil.validacaoCodigoBalanca accepts it. The PLU decoded by codigoBarraBalanca
            // is then searched in the activity's current store.
            if (produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0) {

                if (codigo.substring(0, 1).equals("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())) {
                    if (PrefsUtil.validacaoCodigoBalanca(codigo)) {

                        if (codigoBarraBalanca(codigo)) {
                            produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                            // In quantity mode, a product that is both sold by unit and weighed
                            // takes the raw field as its quantity instead of the field divided by
                            // 1000. For example, with scale digit 7, "2001234005006" gives "0.500"
                            // from codigoBarraBalanca and "500" here.
                            if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                                if (produtoSelecionando != null) {
                                    if (produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                                        quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).toString();
                                    }
                                }
                            }

                        }

                    }

                }

            }

            if (produtoSelecionando != null) {

                // In price mode, a product whose unit value is zero leaves nothing to divide the
                // label price by, so it is refused and the form cleared.
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                    if (produtoSelecionando.getValorUn() == 0) {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                        inicializarDialogWarning(getString(R.string.produtosemvlun));
                        limparCampos(true);
                        return;
                    }
                }

                // Only the manual no-barcode pick adds the product to the activity's history list.
                if (isClicoueFloat) {
                    getMainActivity().updateListaHistoricoColeta(produtoSelecionando);
                }

                if (getMainActivity().isIpIncorreto) {
                    getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
                } else {
                    getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);
                }

                // Reads what this session already holds for the product in the current store.
                ProdutoContagem contagem = coletaDadoProdutoDAO.verificarPluColetaDado(
                        getMainActivity().loja.getCod(),
                        produtoSelecionando.getCodigoPlu(),
                        getMainActivity().coletaDado.getIdColetaDado());

                // An existing quantity equal to 9999999.999, the count limit, disables every
                // quantity field. The code further down then sends focus back to the code field,
                // so no quantity can be typed for this product.
                if (contagem.getQuantidade() == 9999999.999) {
                    edit_quantidade.setEnabled(false);
                    edit_qtd_embalagem.setEnabled(false);
                    edit_quantidade_contada_embalagem.setEnabled(false);

                } else {
                    if (isUnitario) {
                        edit_quantidade.setEnabled(true);
                    } else {
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                    }
                }

                // The quantity is shown through R.string.quantidade, with dots turned into commas.
                text_qtd_atual_app.setText(getString(R.string.quantidade, contagem.getQuantidade()).replace(".", ","));

                text_descricao_produto.setText(produtoSelecionando.getDescricao());

                Locale ptBr = new Locale("pt", "BR");
                // The unit price is shown in Brazilian real currency format.
                text_perco_produto.setText(NumberFormat.getCurrencyInstance(ptBr).format(produtoSelecionando.getValorUn()));

                if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }

                // Only a scale label sets codigoBarrasDigitado, so only a scale label prefills the
                // quantity. In price mode the quantity is the label price divided by the unit
                // value: preco "5.00" and a unit value of 12.50 give 0.4 before formatting. Commas
                // are turned into dots to fit the quantity pattern.
                if (!"".equals(codigoBarrasDigitado)) {

                    if (isUnitario) {
                        if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade.setText(quantidadeDigitado);
                            edit_quantidade.setSelection(edit_quantidade.getText().toString().length());

                        } else {
                            edit_quantidade.setText(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim());
                            edit_quantidade.setSelection(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim().length());
                        }

                    } else {
                        if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                            edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());
                        } else {
                            edit_quantidade_contada_embalagem.setText(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim());
                            edit_quantidade_contada_embalagem.setSelection(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim().length());
                        }
                    }

                }

                if (contagem.getQuantidade() == 9999999.999) {

                    edit_codigo.requestFocus();
                    edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
                    edit_codigo.setFocusableInTouchMode(true);

                } else {

                    if (isUnitario) {

                        if (isDataOn) {

                            try {
                                // Restores the stored expiry. 31/12/2100 ticks the indeterminate
                                // box, and any date after the epoch is written as ddMMyyyy digits
                                // for the date watcher to format. Parse or format errors are
                                // printed and skipped.
                                if (contagem.getDataValidade() != null) {

                                    if (contagem.getDataValidade().getTime() == new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2100").getTime()) {
                                        cb_data_inderminada.setChecked(true);
                                    } else if (contagem.getDataValidade().getTime() > new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970").getTime()) {

                                        edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").
                                                format(contagem.getDataValidade()).replace("/", ""));

                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            cb_data_inderminada.setEnabled(true);

                            // setChecked does not call the box's click listener, so the date field
                            // keeps its enabled state. Focus goes to the quantity when the box is
                            // ticked, and to the date otherwise.
                            if (cb_data_inderminada.isChecked()) {

                                edit_quantidade.requestFocus();
                                edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                                edit_quantidade.setFocusableInTouchMode(true);
                                edit_quantidade.setFocusable(true);

                            } else {

                                edit_dt_validade_produto.setEnabled(true);

                                edit_dt_validade_produto.requestFocus();

                                edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                edit_dt_validade_produto.setFocusableInTouchMode(true);
                                edit_dt_validade_produto.setFocusable(true);
                            }

                        } else {
                            edit_quantidade.requestFocus();
                            edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                            edit_quantidade.setFocusableInTouchMode(true);
                            edit_quantidade.setFocusable(true);

                        }

                    } else {

                        // Pack mode uses the same expiry restoration and focus order, ending on
                        // the counted-packs field.
                        if (isDataOn) {

                            try {
                                if (contagem.getDataValidade() != null) {

                                    if (contagem.getDataValidade().getTime() == new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2100").getTime()) {
                                        cb_data_inderminada.setChecked(true);
                                    } else if (contagem.getDataValidade().getTime() > new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970").getTime()) {

                                        edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").
                                                format(contagem.getDataValidade()).replace("/", ""));

                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            cb_data_inderminada.setEnabled(true);

                            if (cb_data_inderminada.isChecked()) {
                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                                edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                                edit_quantidade_contada_embalagem.setFocusable(true);
                            } else {
                                edit_dt_validade_produto.setEnabled(true);

                                edit_dt_validade_produto.requestFocus();

                                edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                edit_dt_validade_produto.setFocusableInTouchMode(true);
                                edit_dt_validade_produto.setFocusable(true);

                            }

                        } else {

                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                            edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                            edit_quantidade_contada_embalagem.setFocusable(true);
                        }
                    }

                }

                // The no-barcode button is shown again but made unable to take focus.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                getMainActivity().float_produto_sem_barra.clearFocus();

                getMainActivity().float_produto_sem_barra.setFocusable(false);
                getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);

            } else {
                // When no product is found: a warning, the form cleared together with the code,
                // and the no-barcode button shown again.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                inicializarDialogWarning(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }

        }

    }

    /**
     * Returns the total in units: the unit count as typed, or counted packs times pack size, so
     * 2.5 packs of 12 give 30.0. The fields are parsed again on every call, which relies on
     * verificarCampos having accepted them.
     */
    private double calculaQuantidade() {

        if (isUnitario) {
            return Double.parseDouble(edit_quantidade.getText().toString().trim());
        }

        return Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
    }

    /**
     * Puts the form back in its no-product state. It clears texts, scale values and flags, unticks
     * the box, disables the quantity fields and drops the product both here and in the activity.
     * Passing false keeps the code text, which is what the code watcher does on each change. The
     * cleared fields fire their own watchers, and the date watcher resets its base value.
     */
    private void limparCampos(boolean isLimparCodigo) {

        if (isLimparCodigo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }

        text_descricao_produto.setText("");
        text_qtd_atual_app.setText("");

        codigoBarrasDigitado = "";
        quantidadeDigitado = "";

        cb_data_inderminada.setChecked(false);
        preco = "";

        edit_quantidade.setText("");
        edit_quantidade.setEnabled(false);

        edit_qtd_embalagem.setText("");
        edit_dt_validade_produto.setText("");

        text_perco_produto.setText("");

        edit_qtd_embalagem.setEnabled(false);
        edit_quantidade_contada_embalagem.setText("");
        edit_quantidade_contada_embalagem.setEnabled(false);

        isDataPreenchida = false;
        isQtdContadaPreenchida = false;

        produtoSelecionando = null;
        getMainActivity().produtoSelecionando = null;

        getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);

    }

    /**
     * Shows the activity's last saved reading. A null code is shown as empty text, and the
     * quantity uses commas.
     */
    private void popularUltimo() {

        if (getMainActivity().ultimaLeituraColetaDado != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraColetaDado.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraColetaDado.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraColetaDado.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraColetaDado.getQuantidade()).replace(".", ","));
        }

    }

    /**
     * Casts the host to MainActivity, which supplies shared state, dialogs' context and the input
     * method manager.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Decodes a scale label using the scale-digit setting d. The characters from index d up to
     * index 12 become either a price divided by 100 (2 decimals, half-even) or a quantity divided
     * by 1000 (3 decimals, rounded down). The characters from index 1 up to d, or up to d-1 when
     * getCodBarBalancaDigito reads true, become the PLU text.
     */
    private boolean codigoBarraBalanca(String codigo) {

        int int_digito_codigo = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));

        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            // For example, with d = 7 and "2001234005006", the field "00500" gives a quantity of
            // 0.500 or a price of 5.00. The PLU text is "001234", or "00123" with the one-digit
            // reduction.
            int_digito_codigo -= 1;
        }

        try {

            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                preco = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {
                quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }

            codigoBarrasDigitado = codigo.substring(1, int_digito_codigo);

            return true;

        } catch (Exception e) {
            // Any substring or number error is printed and reported as false, and the scale lookup
            // is skipped.
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Saves only after verificarCampos passes, and refuses totals above 9999999.999. The date is
     * the typed dd/MM/yyyy text, or 31/12/2100 when the indeterminate box is ticked. Afterwards
     * the last reading gets the code, description and total, is redrawn, and the form is cleared.
     */
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    private void salvarDados() {
        if (verificarCampos()) {

            if (isUnitario) {
                // For example, 9999999.999 passes while 10000000 is refused.
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));

                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    return;
                }

                if (isDataOn) {

                    try {
                        // Unit mode always stores a pack size of 1 with the typed total.
                        coletaDadoProdutoDAO.inserirProdutoContado(
                                new ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                                        1, calculaQuantidade(), new SimpleDateFormat("dd/MM/yyyy").
                                        parse(!cb_data_inderminada.isChecked() ? edit_dt_validade_produto.getText().toString() : "31/12/2100")),
                                getMainActivity().loja.getCod(),
                                getMainActivity().coletaDado.getIdColetaDado());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    coletaDadoProdutoDAO.inserirProdutoContado(
                            new ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                                    1, calculaQuantidade()),
                            getMainActivity().loja.getCod(),
                            getMainActivity().coletaDado.getIdColetaDado());
                }

                // The code is stored as a number, so it keeps no leading zeros.
                getMainActivity().ultimaLeituraColetaDado.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                getMainActivity().ultimaLeituraColetaDado.setDescricao(produtoSelecionando.getDescricao());
                getMainActivity().ultimaLeituraColetaDado.setQuantidade(calculaQuantidade());

                popularUltimo();

                limparCampos(true);

            } else {

                // Pack mode checks the product of count and size, so 5000000 packs of 2 are
                // refused even though each field is within its own limit.
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));

                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    return;
                }

                if (isDataOn) {
                    try {
                        // Pack mode stores the pack size and the counted packs as separate values
                        // rather than their product.
                        coletaDadoProdutoDAO.inserirProdutoContado(
                                new ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                                        Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()),
                                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()), new SimpleDateFormat("dd/MM/yyyy").
                                        parse(!cb_data_inderminada.isChecked() ? edit_dt_validade_produto.getText().toString() : "31/12/2100")),
                                getMainActivity().loja.getCod(),
                                getMainActivity().coletaDado.getIdColetaDado());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    coletaDadoProdutoDAO.inserirProdutoContado(
                            new ProdutoContagem(
                                    produtoSelecionando.getCodigoPlu(),
                                    Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()),
                                    Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim())),
                            getMainActivity().loja.getCod(),
                            getMainActivity().coletaDado.getIdColetaDado());
                }

                getMainActivity().ultimaLeituraColetaDado.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                getMainActivity().ultimaLeituraColetaDado.setDescricao(produtoSelecionando.getDescricao());
                // The last reading keeps the total, which is count times pack size here.
                getMainActivity().ultimaLeituraColetaDado.setQuantidade(calculaQuantidade());

                popularUltimo();
                limparCampos(true);
            }

        }

    }

    /**
     * Asks whether an unusually large count or pack size is right. Yes calls salvarDados directly,
     * so the editor-action checks that opened the dialog are not repeated. No clears the unit
     * count, or in pack mode the field chosen by isQuantidade, and refocuses it. The dialog cannot
     * be cancelled, and both buttons act only on touch-mode clicks.
     */
    @SuppressLint("SetTextI18n")
    private void inicializarDialogQuestion(String message) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_default_question, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false)
                .setView(view).show();

        TextView text_message = view.findViewById(R.id.text_message_default_question);
        text_message.setText(message);

        // On API 22 and below, the layout's icon view is made visible.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view = view.findViewById(R.id.image_view_icone);
            image_view.setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                salvarDados();
                dialog.dismiss();
            }
        });

        btn_nao.setOnClickListener(v -> {

            if (v.isInTouchMode()) {
                if (isUnitario) {
                    edit_quantidade.setText("");
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() ->  getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                } else {

                    if (isQuantidade) {
                        edit_quantidade_contada_embalagem.setText("");
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);

                    } else {
                        edit_qtd_embalagem.setText("");
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() ->  getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);

                    }
                }

                dialog.dismiss();
            }

        });

    }

    /**
     * Single-button alert used for date errors; it also sets the window to pan for the keyboard.
     * OK clears and refocuses the date only when the watcher's last date check failed.
     * verificarCampos clears the text itself before opening this dialog for its own date errors.
     */
    private void inicializarDialogDefault(String message) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_default_alert_warning, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false)
                .setView(view).show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text_message = view.findViewById(R.id.text_message_default_alert);
        text_message.setText(message);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view = view.findViewById(R.id.image_view_icone);
            image_view.setVisibility(View.VISIBLE);
        }

        Button btn_ok = view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {

            if (isDataInvalidade) {
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() ->  getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            }

            // If the activity reports a task in progress, its loading state is updated before the
            // dialog closes.
            if (getMainActivity().isTaskOn) {
                getMainActivity().desabilitaLoading(true);
            }

            dialog.dismiss();

        });

    }

    /**
     * Asks about a date at most two days ahead. Yes keeps the date and moves focus to the quantity
     * for the current mode. No clears the date and puts focus back on it. Unlike
     * inicializarDialogQuestion, these buttons also act outside touch mode, and their labels are
     * set here.
     */
    @SuppressLint("SetTextI18n")
    private void inicializarDialogPergunta(String message) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_default_question, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false)
                .setView(view).show();

        TextView text_message = view.findViewById(R.id.text_message_default_question);
        text_message.setText(message);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view = view.findViewById(R.id.image_view_icone);
            image_view.setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.sim));

        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.nao));

        btn_sim.setOnClickListener(v -> {

            if (isUnitario) {
                edit_quantidade.requestFocus();
                edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
            } else {
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
            }

            dialog.dismiss();

        });

        btn_nao.setOnClickListener(v -> {
            edit_dt_validade_produto.setText("");

            edit_dt_validade_produto.requestFocus();
            edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            dialog.dismiss();
        });

    }

    /**
     * Plain warning whose only button dismisses it. Callers place focus themselves around opening
     * it.
     */
    private void inicializarDialogWarning(String message) {

        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_default_alert_warning, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false)
                .setView(view).show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text_message = view.findViewById(R.id.text_message_default_alert);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view = view.findViewById(R.id.image_view_icone);
            image_view.setVisibility(View.VISIBLE);
        }

        text_message.setText(message);

        Button btn_ok = view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Fills the code with the chosen product's PLU and looks it up with the history flag set.
     * setText comes first because the code watcher clears the product on every change.
     */
    public void populaProdutoSemBarra(Produto produtoSelecionando) {

        edit_codigo.setText(String.valueOf(produtoSelecionando.getCodigoPlu()));
        procurarProduto(String.valueOf(produtoSelecionando.getCodigoPlu()), true);

    }

    /**
     * Opens the ZXing scanner through CustomScannerActivity for 1D formats, with rotation allowed,
     * the first camera, no beep and the barcode image kept. IntentIntegrator delivers the result
     * to the host activity. The scan flag is set so that onResume keeps the form when the scanner
     * closes.
     */
    public void montaScan() {

        IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setPrompt(getString(R.string.message_sacn));
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setBarcodeImageEnabled(true);

        intentIntegrator.initiateScan();
        getMainActivity().setScan_usado(1);

    }

}
