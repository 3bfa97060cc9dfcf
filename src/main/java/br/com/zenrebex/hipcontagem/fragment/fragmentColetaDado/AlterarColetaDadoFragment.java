/*
 * Edits the counted quantities of an ongoing data collection. A code can be typed, read by a
 * reader that sends Enter, scanned with the camera or picked from the no-barcode list, and
 * procurarProduto resolves it as a barcode, a PLU or a scale barcode and fills in the product,
 * price and current count. The user then enters a unit quantity, or a package count with a package
 * size, plus an expiry date when the date preference is on. salvarDados checks the entry through
 * verificarCampos and writes it with ColetaDadoProdutoDAO.alterarProdutoContado. Focus listeners
 * lead the user from field to field using the shared flags isDataPreenchida, isLeitor and
 * isUnitario, and limparCampos resets them after each save or failed lookup.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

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
 * Every handler reaches into public fields of the host through getMainActivity, such as the input
 * method manager, the store, the collection and the floating buttons, so the fragment must be
 * attached to a MainActivity.
 */
public class AlterarColetaDadoFragment extends Fragment {

    private LinearLayout layout_unitario, layout_embalagem;
    public EditText edit_codigo, edit_quantidade, edit_qtd_embalagem, edit_dt_validade_produto, edit_quantidade_contada_embalagem;
    private TextView text_qtd_atual_app, text_descricao_produto, text_qtd_digitada, text_codigo_digitado, text_descricao, text_perco_produto;
    private ImageView image_view_limpar_codigo, image_view_limpar_qtd, image_view_limpar_dt, image_view_limpar_qtd_embalagem, image_view_limpar_quantidade_contagem;
    private ProdutoDAO produtoDAO;
    private ColetaDadoProdutoDAO coletaDadoProdutoDAO;
    /**
     * Product found by the last procurarProduto call. It is null until a lookup succeeds and again
     * after limparCampos. The radio group enables the quantity inputs only when it is non-null.
     */
    private Produto produtoSelecionando = null;
    /**
     * True for unit counting, with one quantity field, and false for package counting, where a
     * package count is multiplied by a package size. The radio group switches it, and validation,
     * saving and focus handling all read it.
     */
    private boolean isUnitario = true;
    private CheckBox cb_data_inderminada;
    /**
     * Set once in onCreateView from the expiry-date preference. When it is true, a date or the
     * indeterminate box is required and focus is steered to the date field first.
     */
    private boolean isDataOn = false;
    /**
     * Marks that the last date entry was refused, either past or malformed, so the OK button of
     * inicializarDialogDefault clears and refocuses the date field. It is reset only when a valid
     * future date is accepted.
     */
    private boolean isDataInvalidade;
    /**
     * True when the code was confirmed by a hardware Enter key event rather than the IME Next
     * action. Together with isDataOn, it makes focus on the quantity fields move to the date field
     * until a date is filled.
     */
    private boolean isLeitor = false;
    /**
     * True once a valid future date has been accepted or the indeterminate box has been ticked. An
     * invalid date, unticking the box and limparCampos clear it.
     */
    private boolean isDataPreenchida = false;
    /**
     * Tracks whether the package count field has text, so that focusing the package size field
     * sends focus back to the count until the count is filled.
     */
    private boolean isQtdContadaPreenchida = false;
    /**
     * Tells the No button of inicializarDialogQuestion which package field to clear: true means
     * the count, false means the package size. Only the package size editor action sets it.
     */
    private boolean isQuantidade;
    /**
     * These three hold scale-barcode parts. codigoBarraBalanca writes them and procurarProduto
     * reads them during the same lookup. A non-empty codigoBarrasDigitado is what makes
     * procurarProduto prefill the quantity, and limparCampos empties all three.
     */
    private String codigoBarrasDigitado = "";
    private String quantidadeDigitado = "";
    private String preco = "";


    public AlterarColetaDadoFragment() {
        //Construtor de Inicialização da classe
    }

    /**
     * Puts a code coming from outside the fragment into the field and looks it up. Long.parseLong
     * drops leading zeros for display, so "0789123" is shown as "789123". procurarProduto still
     * receives the string as given, zeros included, so that 7-character input is looked up as a
     * barcode. A non-numeric string throws NumberFormatException before anything is shown.
     */
    public void setEdit_codigo(String edit_codigo) {
        long codigo = Long.parseLong(edit_codigo);
        this.edit_codigo.setText(String.valueOf(codigo));
        procurarProduto(edit_codigo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_coleta_dado, container, false);

        // The DAOs are created each time the view is built, on the fragment's current context.
        produtoDAO = new ProdutoDAO(getContext());
        coletaDadoProdutoDAO = new ColetaDadoProdutoDAO(getContext());

        LinearLayout layout_validade_data_produto = (LinearLayout) view.findViewById(R.id.layout_validade_data_produto);
        layout_unitario = (LinearLayout) view.findViewById(R.id.layout_unitario);
        layout_embalagem = (LinearLayout) view.findViewById(R.id.layout_embalagem);
        edit_codigo = (EditText) view.findViewById(R.id.edit_codigo);
        edit_quantidade = (EditText) view.findViewById(R.id.edit_quantidade);
        edit_dt_validade_produto = (EditText) view.findViewById(R.id.edit_dt_validade_produto);
        edit_qtd_embalagem = (EditText) view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = (EditText) view.findViewById(R.id.edit_quantidade_contada_embalagem);
        text_qtd_atual_app = (TextView) view.findViewById(R.id.text_qtd_atual_app);
        text_descricao_produto = (TextView) view.findViewById(R.id.text_descricao_produto);
        text_qtd_digitada = (TextView) view.findViewById(R.id.text_qtd_digitada);
        text_codigo_digitado = (TextView) view.findViewById(R.id.text_codigo_digitado);
        text_descricao = (TextView) view.findViewById(R.id.text_descricao);
        text_perco_produto = (TextView) view.findViewById(R.id.text_perco_produto);
        final RadioGroup group = (RadioGroup) view.findViewById(R.id.rg_coleta_dado);
        cb_data_inderminada = (CheckBox) view.findViewById(R.id.cb_data_inderminada);
        image_view_limpar_codigo = (ImageView) view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = (ImageView) view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_dt = (ImageView) view.findViewById(R.id.image_view_limpar_dt);
        image_view_limpar_quantidade_contagem = (ImageView) view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = (ImageView) view.findViewById(R.id.image_view_limpar_qtd_embalagem);

        // The code's clear icon wipes the whole entry, including the code itself. The other clear
        // icons only empty their own field.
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
        ImageButton btn_scan_barcode = (ImageButton) view.findViewById(R.id.btn_scan_barcode);
        btn_scan_barcode.setOnClickListener(v -> {
            // When the informative-message preference parses as true, the camera scan starts at
            // once. Otherwise the activity's informative dialog is shown and no scan starts.
            if(Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))){
                montaScan();
            }else{
                getMainActivity().inicializarDialoInformativo();
            }
        });
        // These clicks are listened for only when a Bluetooth adapter exists and is turned on. A
        // click delivered outside touch mode, as from a key or D-pad, runs the lookup on the
        // current code and keeps focus on the field. Touch clicks do nothing here.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth != null && bluetooth.isEnabled()){
            edit_codigo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!v.isInTouchMode()){
                        procurarProduto(edit_codigo.getText().toString());
                        edit_codigo.requestFocus();
                    }
                }
            });
        }
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }else{
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });
        // Both the IME Next action and a hardware Enter key confirm the code. isLeitor records
        // which of the two it was, because only the Enter path later forces focus to the date
        // field.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                /* Handle pressing "Enter" key here */
                isLeitor = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            // While the code is being edited, only the code's clear icon is shown, and the
            // quantity and package size icons are hidden.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every length is either below 7 or above 6, so each change to the code text calls
                // limparCampos(false). The previous product, quantities and date are cleared,
                // while the code being typed stays in the field.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // The pattern allows empty text or up to 15 digits with no leading zero. On a
                // mismatch, only the final character is removed, which undoes a character appended
                // at the end. For example, a typed "0" becomes "" and a 16th digit is dropped.
                if (length > 0) {
                    // verifica se tem algum caracter inválido
                    if (!Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                        // remove o último caracter
                        s.delete(length - 1, length);
                    }
                }

                if (length == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // When dates are on, the code was confirmed by Enter and no date is filled yet, focus on
        // the quantity is handed to the date field so the date is entered first. Otherwise the
        // quantity keeps focus and shows its clear icon.
        edit_quantidade.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                if(isDataOn && isLeitor && !isDataPreenchida){
                    edit_dt_validade_produto.requestFocus();
                }else if(isDataPreenchida){
                    edit_quantidade.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }else{
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });
        // limita a quantidade a 7 dígitos inteiros e 3 casas decimais
        edit_quantidade.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // Accepts up to 7 integer digits and an optional dot with up to 3 decimals, such
                // as "1234567.123", "12." or ".5". An 8th integer digit or a 4th decimal fails the
                // match and is deleted again, so a typed unit quantity never exceeds 9999999.999.
                if (length > 0) {
                    // verifica se tem algum caracter inválido
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        // remove o último caracter
                        s.delete(length - 1, length);
                    }
                }

                // Emptying the quantity hides its clear icon.
                if (length == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);


                }

            }
        });

        // On Done, or on a key with scan code 28, an entry containing a dot is saved at once. A
        // whole number longer than 4 digits, such as "12345", hides the keyboard and asks for
        // confirmation through inicializarDialogQuestion, whose Yes saves. "1234" saves directly.
        // The confirmation path returns false.
        edit_quantidade.setOnEditorActionListener((v, actionId, event) -> {

            // 28 é o scan code da tecla Enter
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
				/* Handle pressing "Enter" key here */
                if (edit_quantidade.getText().toString().contains(".")) {
                    salvarDados();
                    return true;
                } else if (edit_quantidade.getText().toString().length() > 4) {
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade.getText().toString()));
                } else if (edit_quantidade.getText().toString().length() <= 4){
                    salvarDados();
                    return true;
                }
            }

            return false;
        });

        // Uses the same redirection rules as the unit quantity field. Focusing the package count
        // hides the package size icon and shows the count's own icon.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                if(isDataOn && isLeitor && !isDataPreenchida){
                    edit_dt_validade_produto.requestFocus();
                }else if(isDataPreenchida){
                    edit_quantidade_contada_embalagem.requestFocus();
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }else{
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });
        // Next or Enter on the package count moves focus to the package size field. The keyboard
        // is requested 20 ms later, once the focus change has taken effect.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                /* Handle pressing "Enter" key here */
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);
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

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // Uses the same pattern as the unit quantity: up to 7 integer digits and up to 3
                // decimals. Whether the text is empty sets isQtdContadaPreenchida, which gates
                // focus on the package size field.
                if (length > 0) {
                    // verifica se tem algum caracter inválido
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        // remove o último caracter
                        s.delete(length - 1, length);
                    }
                }

                if (length == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    isQtdContadaPreenchida = false;
                }else{
                    isQtdContadaPreenchida = true;
                }
            }
        });

        // The package size cannot keep focus while the count is empty; focus goes back to the
        // count field. Once the count has text, the size field shows its clear icon.
        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if(!isQtdContadaPreenchida){
                    edit_quantidade_contada_embalagem.requestFocus();
                }else{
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

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // Package size typing is limited to at most 4 digits, a leading zero allowed and
                // no decimal point, since salvarDados reads this field with Integer.parseInt.
                if (length > 0) {
                    // verifica se tem algum caracter inválido
                    if (!Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                        // remove o último caracter
                        s.delete(length - 1, length);
                    }
                }

                if (length == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }

            }
        });




        LinearLayout layout_scan_barcode = (LinearLayout) view.findViewById(R.id.layout_scan_barcode);
        // The camera scan row is hidden when the activity reports that the device has no camera.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        // Checks run in this order. A count containing a dot, with a package size of at most 3
        // digits, saves. A count longer than 4 characters asks to confirm the count (isQuantidade
        // true). A package size longer than 3 digits asks to confirm the size (isQuantidade
        // false). Anything else saves. For example, count "20" with size "1200" asks about the
        // size, while count "20" with size "12" saves.
        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // 28 é o scan code da tecla Enter
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
				/* Handle pressing "Enter" key here */
                if (edit_quantidade_contada_embalagem.getText().toString().contains(".") && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    salvarDados();
                    return true;
                } else if(edit_quantidade_contada_embalagem.getText().toString().length() > 4 && edit_qtd_embalagem.getText().toString().length() <= 3){
                    isQuantidade = true;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade_contada_embalagem.getText().toString()));
                }else if(edit_qtd_embalagem.getText().toString().length() > 3){
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));
                }else {
                    salvarDados();
                    return true;

                }

            }

            return false;
        });

        image_view_limpar_dt.setOnClickListener(v -> edit_dt_validade_produto.setText(""));
        // A Delete key press is remembered in KeyCodeDel, so the date watcher can put the cursor
        // where the deletion happened instead of at the end. Returning false lets the key act
        // normally.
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
        // Next on the date moves focus to the quantity field of the current mode, with the
        // keyboard requested 20 ms later. Returning false lets the default Next handling run as
        // well.
        edit_dt_validade_produto.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId) {
                if (isUnitario){
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                    }, 20);
                }else{
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 20);
                }
            }
            return false;
        });

        edit_dt_validade_produto.addTextChangedListener(new TextWatcher() {
            // isUpdating marks the second pass caused by this watcher's own setText of the
            // formatted date. position is the cursor index restored after a deletion. oldValue
            // holds the digits of the last formatted date, so a shortened entry can be compared
            // against it.
            private boolean isUpdating;
            private int position;
            private String oldValue = "";

            InputFilter[] filters = new InputFilter[1];

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // While the date has text, only the date's own clear icon is shown.
                if (s.length() >= 1) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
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
                    image_view_limpar_dt.setVisibility(View.VISIBLE);

                }

            }

            public void afterTextChanged(Editable s) {

                // An empty field resets the remembered digits and hides the clear icon.
                if (s.toString().length() == 0) {
                    oldValue = "";
                    filters[0] = new InputFilter.LengthFilter(8);

                    image_view_limpar_dt.setVisibility(View.GONE);
                }

                // The watcher works on digits only: "31/12/2030" and "31122030" both become
                // "31122030".
                String replace = s.toString().replaceAll("[^0-9]*", "");

                // With eight or more digits, the date is formatted as dd/MM/yyyy. The setText of
                // the formatted date further down triggers this method again. That nested pass
                // sees isUpdating, stores the digits in oldValue and returns without reformatting.
                if (replace.length() >= 8) {
                    int index = 0;
                    StringBuilder stringBuilder = new StringBuilder();
                    if (isUpdating) {
                        oldValue = replace;
                        isUpdating = false;
                        return;
                    }
                    // Mask walk: separator characters are copied and each '#' takes the next
                    // digit. For "31122030" with an empty oldValue the result is "31/12/2030",
                    // which is 10 characters. If the digits run out, charAt throws and the loop
                    // stops early.
                    for (char m : "##/##/####".toCharArray()) {
                        if (m != '#' && replace.length() >= oldValue.length() || m != '#' && replace.length() < oldValue.length()
                                && replace.length() != index) {
                            stringBuilder.append(m);
                            continue;
                        }
                        try {
                            stringBuilder.append(replace.charAt(index));
                        } catch (Exception e) {
                            break;
                        }
                        index++;
                    }
                    isUpdating = true;

                    // Only a complete 10-character date is checked. It must match
                    // PrefsUtil.regexData and must not fall before the current moment. A parsed
                    // date falls at midnight, so today's date is earlier than now and is refused
                    // like any past date. isDataInvalidade then lets the error dialog clear the
                    // field.
                    if (stringBuilder.length() == 10) {
                        try {
                            if (Pattern.matches(PrefsUtil.regexData, stringBuilder)) {
                                if (new SimpleDateFormat("dd/MM/yyyy").parse(stringBuilder.toString()).before(new Date())) {
                                    isDataInvalidade = true;
                                    isUpdating = false;
                                    isDataPreenchida = false;
                                    inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                    return;
                                } else {

                                    isDataPreenchida = true;
                                    isDataInvalidade = false;

                                    Calendar dataPrevisao = Calendar.getInstance();
                                    Calendar dataInformada = Calendar.getInstance();
                                    dataInformada
                                            .setTime(new SimpleDateFormat("dd/MM/yyyy").parse(stringBuilder.toString()));
                                    // Widening the length filter to 10 lets the slashes fit. The
                                    // field is then rewritten with the formatted text, and the
                                    // cursor is moved to its end.
                                    filters[0] = new InputFilter.LengthFilter(10);
                                    edit_dt_validade_produto.setFilters(filters);
                                    edit_dt_validade_produto.setText(stringBuilder.toString());
                                    edit_dt_validade_produto.setSelection(stringBuilder.length());

                                    // If the date is at most 2 days after today, across month and
                                    // year boundaries too, the near-expiry question is asked
                                    // before going on.
                                    dataPrevisao.add(Calendar.DATE, 2);
                                    // dataPrevisao keeps the current time of day. At 14:00 on the
                                    // 10th it becomes 14:00 on the 12th, so an entered 12th, at
                                    // midnight, asks the question, and the 13th does not.
                                    if (!dataInformada.after(dataPrevisao)) {
                                        inicializarDialogPergunta(getString(R.string.message_data_proxima_validade));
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
                    filters[0] = new InputFilter.LengthFilter(8);
                    edit_dt_validade_produto.setFilters(filters);
                    for (int i = 0; i < replace.length(); i++) {
                        if (oldValue.charAt(i) != replace.charAt(i)) {
                            position = i;
                            break;
                        }
                    }
                    oldValue = "";
                    // After a Delete key, the cursor is put at that position so editing continues
                    // where the user was. Otherwise it goes to the end of the digits.
                    if (KeyCodeDel) {
                        edit_dt_validade_produto.setText(replace);
                        edit_dt_validade_produto.setSelection(position);
                        KeyCodeDel = false;
                        return;
                    }
                    edit_dt_validade_produto.setText(replace);
                    edit_dt_validade_produto.setSelection(edit_dt_validade_produto.getText().length());
                }
            }

        });


        // Switching mode shows one quantity layout and hides the other. When a product is already
        // loaded, the inputs of the new mode are enabled and focused. In package mode
        // edit_quantidade is disabled; in unit mode the package fields are left as they were.
        group.setOnCheckedChangeListener((group1, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);
                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);
                    layout_embalagem.setFocusableInTouchMode(false);
                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(true);
                        edit_quantidade.requestFocus();
                    }
                    break;

                case R.id.rb_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();
                    }
                    break;
            }
        });

        // Focus landing on a quantity layout is forwarded by the same rules as the field
        // listeners. It goes to the date while a date is still due after an Enter-confirmed code;
        // otherwise it goes to that layout's quantity field.
        layout_unitario.setOnFocusChangeListener((v, hasFocus) -> {
            if(isDataOn && isLeitor && !isDataPreenchida){
                edit_dt_validade_produto.requestFocus();
            }else if(isDataPreenchida){
                edit_quantidade.requestFocus();
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }else{
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }
        });

        layout_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if(isDataOn && isLeitor && !isDataPreenchida){
                edit_dt_validade_produto.requestFocus();
            }else if(isDataPreenchida){
                edit_quantidade_contada_embalagem.requestFocus();
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }else{
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }
        });

        // Reacts to touch clicks only. Ticking the box means the product has no expiry date: the
        // date field is emptied, disabled and counted as filled, and salvarDados later stores
        // 31/12/2100 in its place. Unticking re-enables the date field and moves focus to it.
        cb_data_inderminada.setOnClickListener(v -> {
            if(v.isInTouchMode()){
                if(cb_data_inderminada.isChecked()){
                    edit_dt_validade_produto.setEnabled(false);
                    image_view_limpar_dt.setEnabled(false);
                    edit_dt_validade_produto.setText("");
                    isDataPreenchida = true;
                    if (isUnitario){
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                        }, 20);
                    }else{
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                        }, 20);
                    }
                }else{
                    isDataPreenchida = false;
                    edit_dt_validade_produto.setEnabled(true);
                    image_view_limpar_dt.setEnabled(true);
                    edit_dt_validade_produto.requestFocus();
                    edit_dt_validade_produto.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);
                    }, 20);
                }
            }
        });

//		Caso tenha switch validade da data ligado aparece edit Text de
//		data

        if (Boolean.parseBoolean(PrefsUtil.getValidadeDataColeta(getContext()))) {
            layout_validade_data_produto.setVisibility(View.VISIBLE);
            layout_validade_data_produto.setFocusable(true);
            layout_validade_data_produto.setFocusableInTouchMode(true);
            image_view_limpar_dt.setVisibility(View.GONE);
            isDataOn = true;
        }

//		Caso tenha switch validadeEmbalagem ligado aparece
//		layoutEmbalagem

        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            // With the package preference on, the mode radio group is shown. Otherwise only the
            // unit layout is visible, and isUnitario stays at its default of true.
            group.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The floating no-barcode button is shown only when the activity holds a non-empty list of
        // such products.
        if (getMainActivity().produtosSemBarra != null && getMainActivity().produtosSemBarra.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        }

        return view;
    }


    /**
     * Restores the activity's main layout and menu for this screen. Fields are cleared only when
     * getScan_usado() returns 0. montaScan sets it to 2, so returning from the camera scanner
     * keeps the current entry.
     */
    @Override
    public void onResume() {
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        getMainActivity().progressbar_geral.setVisibility(View.GONE);
        getMainActivity().mostraBotaoMenu(0);

        if(getMainActivity().getScan_usado() == 0){
            limparCampos(true);
        }

        super.onResume();
    }



    /**
     * Checks the entry and, at the first problem found, shows a dialog and focuses the field at
     * fault. campos starts at 1 and gains one for each quantity field that parses and one for an
     * accepted date. The result compares campos with the total each mode expects: unit 2, unit
     * with date 3, package 3, package with date 4. An empty required field returns false at once;
     * a field that fails to parse only skips its increment, so the totals stop matching.
     */
    protected boolean verificarCampos() {

        int campos = 1;

        if (!edit_codigo.getText().toString().trim().isEmpty()) {
            boolean erroInteiroDecimal = true;

            if (isUnitario) {
                if (edit_quantidade.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> {

                        getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);

                    }, 20);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_quantidade.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        erroInteiroDecimal = false;
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> {

                            getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);

                        }, 20);
                    }

                }
                if (erroInteiroDecimal) {
                    campos++;
                }

            } else {

                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {

                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);

                    }, 20);
                    return false;
                } else {

                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        erroInteiroDecimal = false;
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {

                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);

                        }, 20);
                    }

                }
                if (erroInteiroDecimal) {
                    campos++;
                }

                if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> {

                        getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);

                    }, 20);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        // The flag is set again here, so the package size decides its own
                        // increment whatever happened to the count. For example, an unparsable
                        // count with a valid size gives 1 + 0 + 1 = 2, below the 3 required
                        // without a date.
                        erroInteiroDecimal = true;
                    } catch (NumberFormatException e) {
                        erroInteiroDecimal = false;
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> {

                            getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);

                        }, 20);
                    }
                }
                if(erroInteiroDecimal) {
                    campos++;
                }
            }

            // The date text must match PrefsUtil.regexData, or be empty with the indeterminate box
            // ticked. Either accepted case adds one to campos.
            if (isDataOn) {
                if (!edit_dt_validade_produto.getText().toString().trim().isEmpty()) {
                    if (!Pattern.matches(PrefsUtil.regexData, edit_dt_validade_produto.getText().toString())) {
                        inicializarDialogDefault(getString(R.string.message_data_incorreta));
                        edit_dt_validade_produto.setText("");
                        edit_dt_validade_produto.requestFocus();
                        edit_dt_validade_produto.postDelayed(() -> {

                            getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);

                        }, 20);
                        return false;
                    }
                } else if (!cb_data_inderminada.isChecked()) {
                    inicializarDialogDefault(getString(R.string.message_erro_data));
                    edit_dt_validade_produto.requestFocus();
                    edit_dt_validade_produto.postDelayed(() -> {

                        getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);

                    }, 20);
                    return false;
                }
                campos++;
            }

        } else {
            inicializarDialogWarning(getString(R.string.message_erro_produto));
            edit_codigo.requestFocus();
            edit_codigo.postDelayed(() -> {

                getMainActivity().methodManager.showSoftInput(edit_codigo, 0);

            }, 20);
            return false;
        }

        // For a unit entry with dates on, a parsable quantity and an accepted date give 1 + 1 + 1
        // = 3.
        if (isUnitario && isDataOn) {
            return campos == 3;
        } else if (!isUnitario && isDataOn) {
            return campos == 4;
        } else if (isUnitario && !isDataOn) {
            return campos == 2;
        } else {
            return campos == 3;
        }

    }

    /**
     * Turns a code into produtoSelecionando and prepares the fields; empty input does nothing.
     * Codes of 7 to 14 characters are looked up as barcodes, and codes of up to 6 as PLUs, both in
     * the collection's destination store. A miss can still be resolved as a scale barcode. A hit
     * shows price and current count, loads the saved date and moves focus on; a miss shows a
     * warning and clears everything.
     */
    private void procurarProduto(String codigo) {
        if (!codigo.isEmpty()) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().coletaDado.getCodigoLojaDestino(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().coletaDado.getCodigoLojaDestino(), Integer.parseInt(codigo));
            }
            // tratamento de codigo de barras da balança com a validação do dígito verificador
            if(produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && codigo.substring(0,1).equals("2")){
                if(PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())){
                    if(PrefsUtil.validacaoCodigoBalanca(codigo)){
                        if(codigoBarraBalanca(codigo)){
                            produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                            // Caso o codigo de barra da balança seja por quantidade
                            if(!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))){
                                // caso o produto seja vendido na unidade e pesado preencho a quantidade do produto.
                                if(produtoSelecionando != null && produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()){
                                    // For a product sold by unit and weighed, the quantity is the
                                    // integer value of the characters from the scale digit up to
                                    // index 12, without the division by 1000 done in
                                    // codigoBarraBalanca. With scale digit 7, "00500" there gives
                                    // "500" instead of "0.500".
                                    quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).toString();
                                }
                            }

                        }
                    }
                }
            }


            if (produtoSelecionando != null) {

                // In price mode the quantity is later computed as price divided by unit value. A
                // product whose unit value is 0 is therefore refused here with a warning, and the
                // entry is cleared.
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())) && produtoSelecionando.getValorUn() == 0) {
                    getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                    inicializarDialogWarning(getString(R.string.produtosemvlun));
                    limparCampos(true);
                    return;
                }
                // The activity's audit-all button is hidden when the activity flags isIpIncorreto,
                // and shown otherwise.
                if (getMainActivity().isIpIncorreto) {
                    getMainActivity().float_auditoria_produto_all.setVisibility(View.GONE);
                } else {
                    getMainActivity().float_auditoria_produto_all.setVisibility(View.VISIBLE);
                }
                // Reads this PLU's current count and saved date in the collection. The count is
                // shown formatted through R.string.quantidade, with dots turned into commas.
                ProdutoContagem produto = coletaDadoProdutoDAO.verificarPluColetaDado(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu(), getMainActivity().coletaDado.getIdColetaDado());
                if(isUnitario){
                    edit_quantidade.setEnabled(true);
                }else{
                    edit_quantidade_contada_embalagem.setEnabled(true);
                    edit_qtd_embalagem.setEnabled(true);
                }
                text_qtd_atual_app.setText(getString(R.string.quantidade,produto.getQuantidade()).replace(".", ","));
                text_descricao_produto.setText(produtoSelecionando.getDescricao());
                text_perco_produto.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getValorUn()));

                // With the import-package preference on, the product's own package size is written
                // into the package size field.
                if(Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }

                // A non-empty codigoBarrasDigitado means the code was a scale barcode, so the
                // quantity is prefilled. In price mode it is price over unit value, such as 12.50
                // / 5.00 = 2.5, with commas turned into dots to suit the quantity filter.
                // Otherwise it is the quantity parsed from the barcode. The cursor is put at the
                // end.
                if (!"".equals(codigoBarrasDigitado)) {
                    if (isUnitario) {
                        if(Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))){
                            edit_quantidade.setText(getString(R.string.quantidade,Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                            edit_quantidade.setSelection(getString(R.string.quantidade,Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                        }else {
                            edit_quantidade.setText(quantidadeDigitado);
                            edit_quantidade.setSelection(edit_quantidade.getText().toString().length());
                        }

                    } else {
                        if(Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))){
                            edit_quantidade_contada_embalagem.setText(getString(R.string.quantidade,Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                            edit_quantidade_contada_embalagem.setSelection(getString(R.string.quantidade,Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                        }else {
                            edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                            edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());
                        }
                    }
                }

                if (isUnitario) {
                    // When dates are on, a stored date equal to 31/12/2100 ticks the indeterminate
                    // box. A date after the start of 1970 is written as 8 digits, such as
                    // "31122030", which the date watcher then formats and checks again; this can
                    // raise its past-date or near-expiry dialog. Focus then goes to the quantity
                    // if the box is ticked, and to the date field otherwise.
                    if (isDataOn) {
                        try {
                            if (produto.getDataValidade() != null) {
                                if (produto.getDataValidade().getTime() == new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2100").getTime()) {
                                    cb_data_inderminada.setChecked(true);
                                } else if (produto.getDataValidade().getTime() > new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970").getTime()) {
                                    edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").format(produto.getDataValidade()).replace("/", ""));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cb_data_inderminada.setEnabled(true);
                        if (cb_data_inderminada.isChecked()) {
                            edit_quantidade.requestFocus();
                            edit_quantidade.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                            }, 20);
                            edit_quantidade.setFocusableInTouchMode(true);
                        } else {
                            edit_dt_validade_produto.setEnabled(true);
                            edit_dt_validade_produto.requestFocus();
                            edit_dt_validade_produto.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);
                            }, 20);
                            edit_dt_validade_produto.setFocusableInTouchMode(true);
                        }
                    }else {
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                        }, 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                    }
                } else {
                    if (isDataOn) {
                        try {
                            if (produto.getDataValidade() != null) {
                                if (produto.getDataValidade().getTime() == new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2100").getTime()) {
                                    cb_data_inderminada.setChecked(true);
                                } else if (produto.getDataValidade().getTime() > new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970").getTime()) {
                                    edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy").format(produto.getDataValidade()).replace("/", ""));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cb_data_inderminada.setEnabled(true);
                        if (cb_data_inderminada.isChecked()) {
                            edit_quantidade_contada_embalagem.requestFocus();
                            edit_quantidade_contada_embalagem.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                            }, 20);
                            edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                        } else {
                            edit_dt_validade_produto.setEnabled(true);
                            edit_dt_validade_produto.requestFocus();
                            edit_dt_validade_produto.postDelayed(() -> {
                                getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);
                            }, 20);
                            edit_dt_validade_produto.setFocusableInTouchMode(true);
                        }
                    }else {

                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                        }, 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }
                }

                // The no-barcode button stays visible but is made unfocusable, so it cannot take
                // the focus requested above.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);

                getMainActivity().float_produto_sem_barra.clearFocus();
                getMainActivity().float_produto_sem_barra.setFocusable(false);
                getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);
            } else {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                inicializarDialogWarning(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }

    }

    /**
     * Total units counted: the unit quantity, or the package count times the package size, so 2.5
     * packages of 12 give 30.0. Empty text throws NumberFormatException, so this is called only
     * after verificarCampos has passed.
     */
    private double calculaQuantidade() {

        if (isUnitario) {
            return Double.parseDouble(edit_quantidade.getText().toString().trim());
        } else {
            return Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim())
                    * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
        }
    }

    /**
     * Resets the screen for a new product. With limpa true the code is also emptied and focused;
     * with false, as used while the code is being typed, the code stays. In both cases the
     * quantities, date, price, scale parts and flags are reset, the inputs are disabled, and the
     * selected product is cleared here and on the activity.
     */
    private void limparCampos(boolean limpa) {

        if(limpa){
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }


        text_descricao_produto.setText("");
        text_qtd_atual_app.setText("");
        codigoBarrasDigitado = "";
        quantidadeDigitado = "";
        preco = "";
        edit_quantidade.setText("");
        cb_data_inderminada.setChecked(false);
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
     * Shows the activity's last saved reading: the code (empty when it is null), the description,
     * and the quantity with dots turned into commas.
     */
    private void popularUltimo() {

        if (getMainActivity().ultimaLeituraAlterarColetaDado != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraAlterarColetaDado.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraAlterarColetaDado.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraAlterarColetaDado.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraAlterarColetaDado.getQuantidade()).replace(".",","));
        }
    }

    /**
     * Every caller assumes the fragment is currently attached to a MainActivity.
     */
    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    /**
     * Shows a single-button dialog that cannot be cancelled. The extra icon appears on API 22 and
     * below. Setting adjust-pan changes the soft input mode of the whole activity window, not just
     * this dialog.
     */
    private void inicializarDialogWarning(String mensagem) {
        View contentView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog alert = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(contentView).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        TextView text_message_default_alert = (TextView) contentView.findViewById(R.id.text_message_default_alert);
        if(getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView image_view_icone = (ImageView) contentView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        text_message_default_alert.setText(mensagem);
        Button btn_ok = (Button) contentView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> alert.dismiss());

    }

    /**
     * Splits a scale barcode into a PLU and a value. The value is the characters from the scale
     * digit preference up to index 12. In price mode it is divided by 100 to 2 decimals, so
     * "01250" becomes "12.50" in preco. Otherwise it is divided by 1000 and rounded down to 3
     * decimals, so "00500" becomes "0.500" in quantidadeDigitado. Any parse or index failure is
     * printed, and the method returns false.
     */
    private boolean codigoBarraBalanca(String codigo) {
        int digito = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        if(Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))){
            digito = digito - 1;
        }
        try {

            if(Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                BigDecimal bd1 = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
                preco = bd1.toString();
            }else{
                quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }
            // The PLU part starts at index 1 and ends at the scale digit, one character earlier
            // when the check-digit preference is on. With scale digit 7 and that preference on, it
            // covers characters 1 to 5, for example "00123".
            codigoBarrasDigitado = codigo.substring(1, digito);
            return true;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Confirms an unusually long number. Yes saves; No empties the questioned field and focuses it
     * again, choosing the field by isUnitario and then isQuantidade. Both buttons react to touch
     * clicks only.
     */
    private void inicializarDialogQuestion(String mensagem){

        View contentView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(contentView).show();
        TextView text_message_default_question = (TextView) contentView.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(mensagem);
        if(getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView image_view_icone = (ImageView) contentView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = (Button) contentView.findViewById(R.id.btn_sim);
        Button btn_nao = (Button) contentView.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {

            if(v.isInTouchMode()){
                salvarDados();
                dialog.dismiss();
            }
        });

        btn_nao.setOnClickListener(v -> {
            if(v.isInTouchMode()){
                if(isUnitario){
                    edit_quantidade.setText("");
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                    }, 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                }else if (isQuantidade){
                    edit_quantidade_contada_embalagem.setText("");
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                }else{
                    edit_qtd_embalagem.setText("");
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                    }, 20);
                    edit_qtd_embalagem.setFocusableInTouchMode(true);
                }

                dialog.dismiss();
            }

        });
    }

    /**
     * Shows date and other errors. OK clears and refocuses the date field when isDataInvalidade is
     * set. It also ends the activity's loading state when the activity reports a running task.
     */
    private void inicializarDialogDefault(String mensagem) {
        View contentView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog alert = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(contentView).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text_message_default_alert = (TextView) contentView.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(mensagem);
        if(getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView image_view_icone = (ImageView) contentView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_ok = (Button) contentView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            if (isDataInvalidade) {
                edit_dt_validade_produto.setText("");
                edit_dt_validade_produto.requestFocus();
                edit_dt_validade_produto.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);
                }, 20);
                edit_dt_validade_produto.setFocusableInTouchMode(true);
            }

            if (getMainActivity().isTaskOn) {
                getMainActivity().desabilitaLoading(true);
            }
            alert.dismiss();
        });

    }

    /**
     * Asked when the date is no more than two days away. Yes keeps the date and moves on to the
     * quantity of the current mode; No empties the date and focuses it again. These buttons react
     * to any click, touch or not.
     */
    private void inicializarDialogPergunta(String mensagem){

        View contentView = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(contentView).show();
        TextView text_message_default_question = (TextView) contentView.findViewById(R.id.text_message_default_question);
        text_message_default_question.setText(mensagem);
        if(getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView image_view_icone = (ImageView) contentView.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        Button btn_sim = (Button) contentView.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.sim));
        Button btn_nao = (Button) contentView.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.nao));

        btn_sim.setOnClickListener(v -> {
            if (isUnitario) {
                edit_quantidade.requestFocus();
                edit_quantidade.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                }, 20);
                edit_quantidade.setFocusableInTouchMode(true);
            } else {
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                }, 20);
            }
            edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
            dialog.dismiss();
        });

        btn_nao.setOnClickListener(v -> {
            edit_dt_validade_produto.setText("");
            edit_dt_validade_produto.requestFocus();
            edit_dt_validade_produto.postDelayed(() -> {
                getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0);
            }, 20);
            edit_dt_validade_produto.setFocusableInTouchMode(true);
            dialog.dismiss();

        });
    }

    /**
     * Runs only when verificarCampos passes, and refuses totals above 9999999.999. Unit counts are
     * stored with a package size of 1 and the quantity; package counts store the package size and
     * the count separately. With dates on, a ticked box stores 31/12/2100. After the write, the
     * last reading gets the code, description and total, and the fields are cleared for the next
     * product.
     */
    private void salvarDados(){
        if (verificarCampos()) {

            if (isUnitario) {
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> {

                        getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);

                    }, 20);
                } else {

                    ProdutoContagem produtoContagem;
                    if (isDataOn) {
                        try {
                            produtoContagem = new ProdutoContagem(produtoSelecionando.getCodigoPlu(), 1,
                                    calculaQuantidade(),
                                    new SimpleDateFormat("dd/MM/yyyy").parse(
                                            !cb_data_inderminada.isChecked() ? edit_dt_validade_produto.getText().toString()
                                                    : "31/12/2100"));
                            coletaDadoProdutoDAO.alterarProdutoContado(produtoContagem, getMainActivity().loja.getCod(),
                                    getMainActivity().coletaDado.getIdColetaDado());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        produtoContagem = new ProdutoContagem(produtoSelecionando.getCodigoPlu(), 1,
                                calculaQuantidade());
                        coletaDadoProdutoDAO.alterarProdutoContado(produtoContagem, getMainActivity().loja.getCod(), getMainActivity().coletaDado.getIdColetaDado());
                    }

                    // The code is stored as a number, so leading zeros are not kept in the last
                    // reading.
                    getMainActivity().ultimaLeituraAlterarColetaDado.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                    getMainActivity().ultimaLeituraAlterarColetaDado.setDescricao(produtoSelecionando.getDescricao());
                    getMainActivity().ultimaLeituraAlterarColetaDado.setQuantidade(calculaQuantidade());
                    popularUltimo();
                    limparCampos(true);
                }
            } else {
                // The input filters cap each package field but not their product: 9999999 packages
                // of 2 give 19999998, which is refused here.
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                } else {

                    ProdutoContagem produtoContagem;
                    if (isDataOn) {
                        try {
                            produtoContagem = new ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                                    Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()),
                                    Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()),
                                    new SimpleDateFormat("dd/MM/yyyy").parse(
                                            !cb_data_inderminada.isChecked() ? edit_dt_validade_produto.getText().toString()
                                                    : "31/12/2100"));
                            coletaDadoProdutoDAO.alterarProdutoContado(produtoContagem, getMainActivity().loja.getCod(),
                                    getMainActivity().coletaDado.getIdColetaDado());
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    } else {
                        produtoContagem = new ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                                Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()),
                                Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                        coletaDadoProdutoDAO.alterarProdutoContado(produtoContagem, getMainActivity().loja.getCod(), getMainActivity().coletaDado.getIdColetaDado());
                    }

                    getMainActivity().ultimaLeituraAlterarColetaDado.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                    getMainActivity().ultimaLeituraAlterarColetaDado.setDescricao(produtoSelecionando.getDescricao());
                    getMainActivity().ultimaLeituraAlterarColetaDado.setQuantidade(calculaQuantidade());
                    popularUltimo();
                    limparCampos(true);
                }
            }
        }
    }

    /**
     * Entry point for a product picked from the no-barcode list. Its PLU is written to the code
     * field and then looked up like a typed code.
     */
    public void populaProdutoSemBarra(Produto produto){
        edit_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        procurarProduto(String.valueOf(produto.getCodigoPlu()));
    }
    /**
     * Starts the ZXing scanner, limited to one-dimensional formats, in CustomScannerActivity on
     * camera 0, unlocked orientation, no beep, barcode image kept. setScan_usado(2) stops onResume
     * from clearing the fields when the scanner returns.
     */
    public void montaScan(){
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator .ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        getMainActivity().setScan_usado(2);
    }
    /**
     * The date field's key listener sets this on Delete, and the date watcher clears it once it
     * has placed the cursor.
     */
    private boolean KeyCodeDel;
}
