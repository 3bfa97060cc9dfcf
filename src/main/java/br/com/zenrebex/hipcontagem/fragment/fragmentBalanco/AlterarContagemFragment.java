/*
 * Runs a stock-count screen for the balance selected in MainActivity. The user types or scans a
 * product code, the product is looked up locally by barcode, by PLU or through a scale-label
 * barcode, and a quantity is entered either as units or as a package count times a pack size, then
 * stored through ContagemProdutoDAO. procurarProduto fills the selected product and shows the app,
 * sent and server quantities, and it may first ask to add the product to the balance. salvarDados
 * checks the fields with verificarCampos, totals them with calculaQuantidade, records the last
 * reading in MainActivity and resets the form through limparCampos. The state is shared with
 * MainActivity through getMainActivity's cast (store, balance, last reading, product lists, scan
 * flag), so the fragment must be hosted by that activity.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every view field is bound in onCreateView, so each method that touches a widget needs the view
 * to have been created first.
 */
public class AlterarContagemFragment extends Fragment {
    private TextView text_qtd_atual_app;
    private TextView text_qtd_hipcow;
    private TextView text_qtd_enviada;
    private TextView text_descricaoProduto;
    private TextView text_precoProduto;
    private TextView text_descricao;
    private TextView text_codigo_digitado;
    private TextView text_qtd_digitada;
    private ImageView image_view_limpar_codigo;
    private ImageView image_view_limpar_qtd;
    private ImageView image_view_limpar_quantidade_contagem;
    private ImageView image_view_limpar_qtd_embalagem;
    /**
     * These four inputs are public, so code outside this class can reach them directly and not
     * only through setEdit_codigo and populaProdutoSemBarra.
     */
    public EditText edit_codigo;
    public EditText edit_quantidade;
    public EditText edit_qtd_embalagem;
    public EditText edit_quantidade_contada_embalagem;
    private LinearLayout layout_unitario;
    private LinearLayout layout_embalagem;
    /**
     * Holds the product found by the last successful lookup. limparCampos resets it to null, and
     * the mode switch, the dialogs and salvarDados all read it.
     */
    private Produto produtoSelecionando = null;
    /**
     * True means the unit layout is in use, so the quantity is read from edit_quantidade. False
     * means the package layout, where the total is the package count times the pack size.
     */
    private boolean isUnitario = true;
    /**
     * Chooses the error layout (true) or the warning layout (false) in inicializarDialogErro. The
     * value stays until it is changed again, and only the not-found path sets it back to false.
     */
    private boolean isErro;
    /**
     * Set only when the server reports that the balance is closed; after that, pressing OK on the
     * error dialog deletes the local count.
     */
    private boolean isBalancoFechado = false;
    /**
     * Records which package field the pending confirmation dialog is about: true for the counted
     * packages, false for the pack size. The No button uses it to decide which field to clear.
     */
    private boolean isQuantidade;
    /**
     * Product code taken from a scale barcode by codigoBarraBalanca. A non-empty value makes
     * procurarProduto prefill the quantity field.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Weight or quantity read from a scale barcode when the price mode is off, stored as text with
     * three decimals, for example "1.234".
     */
    private String quantidadeDigitado = "";
    /**
     * Price read from a scale barcode when the price mode is on, stored as text with two decimals;
     * procurarProduto divides it by the unit price to get a quantity.
     */
    private String preco = "";

    /**
     * The framework rebuilds fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public AlterarContagemFragment() {
    }

    /**
     * Does nothing on an empty string. Otherwise Long.parseLong drops leading zeros before the
     * lookup, so "0012345" becomes "12345", which has five digits and is therefore searched as a
     * PLU. Text that is not numeric throws NumberFormatException.
     */
    public void setEdit_codigo(String editCodigo) {
        if (!editCodigo.isEmpty()) {
            edit_codigo.setText(String.valueOf(Long.parseLong(editCodigo)));
            procurarProduto(edit_codigo.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contagem, container, false);
        // The layout_geral container in MainActivity is made visible each time this view is built.
        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        text_qtd_atual_app = view.findViewById(R.id.text_qtd_atual_app);
        text_qtd_hipcow = view.findViewById(R.id.text_qtd_hipcow);
        text_qtd_enviada = view.findViewById(R.id.text_qtd_enviada);
        text_descricaoProduto = view.findViewById(R.id.text_descricao_produto);
        text_precoProduto = view.findViewById(R.id.text_perco_produto_contagem);
        text_descricao = view.findViewById(R.id.text_descricao);
        text_codigo_digitado = view.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = view.findViewById(R.id.text_qtd_digitada);
        layout_unitario = view.findViewById(R.id.layout_unitario);
        layout_embalagem = view.findViewById(R.id.layout_embalagem);
        edit_codigo = view.findViewById(R.id.edit_codigo);
        edit_quantidade = view.findViewById(R.id.edit_quantidade_contagem);
        edit_qtd_embalagem = view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = view.findViewById(R.id.edit_quantidade_contada_embalagem);
        // The code field gets focus first so that typed or scanned input goes straight into it.
        edit_codigo.requestFocus();
        RadioGroup rg_contagem = view.findViewById(R.id.rg_contagem);
        ImageButton btn_scan_barcode = view.findViewById(R.id.btn_scan_barcode);
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_quantidade_contagem = view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = view.findViewById(R.id.image_view_limpar_qtd_embalagem);
        // The code clear button resets the whole form, including the code itself. The other clear
        // buttons empty only their own field.
        image_view_limpar_codigo.setOnClickListener(v ->
                limparCampos(true)
        );
        image_view_limpar_qtd.setOnClickListener(v ->
                edit_quantidade.setText("")
        );
        image_view_limpar_quantidade_contagem.setOnClickListener(v ->
                edit_quantidade_contada_embalagem.setText("")
        );
        image_view_limpar_qtd_embalagem.setOnClickListener(v ->
                edit_qtd_embalagem.setText("")
        );
        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);
        // The camera scan area is hidden on devices that MainActivity reports as having no camera.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        // getDefaultAdapter returns null when the device has no Bluetooth, so the key-click lookup
        // is registered only when an adapter exists and is enabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                edit_codigo.setOnClickListener(v -> {
                    // This acts only when the view is not in touch mode, so a click that comes
                    // from key input runs the lookup and moves on to the quantity field, while a
                    // finger tap does neither.
                    if (!v.isInTouchMode()) {
                        procurarProduto(edit_codigo.getText().toString());
                        edit_quantidade.requestFocus();
                    }
                });
            }
        }

        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            // The Next action or an Enter key event runs the lookup on the typed code; any other
            // action is left to the default handling.
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String code = edit_codigo.getText().toString();
                procurarProduto(code);
                return true;
            }
            return false;
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For a length of 7 to 14 the "> 6" test holds, and for any other length "< 7" or
                // "> 14" holds. So every edit resets the product and the quantity fields while
                // leaving the code text in place.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int tamanho = s.length();
                // A code may be empty or up to 15 digits with no leading zero. When an edit breaks
                // that pattern, only the last character is removed: typing "0" into an empty field
                // deletes it, and "12a" becomes "12".
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }
                // tamanho is the length before any deletion, so the clear icon is hidden only when
                // the field was already empty.
                if (tamanho == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // The code clear icon is shown only while the code field has focus.
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnEditorActionListener((v, actionId, event) -> {
            // Done, or a key event whose scan code is 28, tries to save. Text with a decimal point
            // saves at once; "12345" (more than four characters, no point) first asks for
            // confirmation; up to four characters saves directly.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {

                if (edit_quantidade.getText().toString().contains(".")) {

                    salvarDados();

                    return true;
                } else if (edit_quantidade.getText().toString().length() > 4) {
                    // The keyboard is hidden before the confirmation dialog opens. This branch
                    // returns false, and salvarDados runs only if the user presses Yes.
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade.getText().toString()));
                } else if (edit_quantidade.getText().toString().length() <= 4) {

                    salvarDados();

                    return true;
                }
            }
            return false;
        });

        edit_quantidade.addTextChangedListener(new TextWatcher() {
            @Override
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
                int tamanho = s.length();
                // Accepts up to 8 integer digits and an optional point followed by up to 3
                // decimals. For example "123.4567" loses its last digit and becomes "123.456", and
                // a leading "." on its own is accepted.
                if (tamanho > 0 && !Pattern.matches("^([0-9][0-9]{0,7})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }
                if (tamanho == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // Next, or scan code 28, moves from the package count to the pack size field. The
            // keyboard is shown 20 ms later, after the focus change has been applied.
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getScanCode() == 28)) {

                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);

                return true;
            }
            return false;
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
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
                int tamanho = s.length();
                // The package count allows one integer digit fewer than the unit quantity: up to 7
                // digits plus up to 3 decimals.
                if (tamanho > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }
                if (tamanho == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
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
                int tamanho = s.length();
                // The pack size is limited to 1 to 4 digits with no decimals, which is why the
                // editor action below tests for more than 3 characters.
                if (tamanho > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }
                if (tamanho == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                // A count with a point and a pack size of up to 3 characters saves at once, for
                // example "2.5" and "12".
                if (edit_quantidade_contada_embalagem.getText().toString().contains(".") && edit_qtd_embalagem.getText().toString().length() <= 3) {

                    salvarDados();

                    return true;
                } else if (edit_quantidade_contada_embalagem.getText().toString().length() > 4 && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    isQuantidade = true;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade_contada_embalagem.getText().toString()));

                } else if (edit_quantidade_contada_embalagem.getText().toString().length() < 4 && edit_qtd_embalagem.getText().toString().length() > 3) {
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));

                } else if (!edit_quantidade_contada_embalagem.getText().toString().contains(".") && !(edit_qtd_embalagem.getText().toString().length() > 3)) {

                    salvarDados();

                    return true;
                } else {
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));

                }
            }
            return false;
        });

        // Switching the mode swaps the visible layout and its focusability. The inputs are enabled
        // and focused only when a product is already selected, because limparCampos disables them
        // otherwise.
        rg_contagem.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_contagem_unitario:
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
                case R.id.rb_contagem_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    if (produtoSelecionando != null) {
                        // In package mode the unit field is disabled. Switching back to unit mode
                        // re-enables the unit field but leaves the package fields as they were.
                        edit_quantidade.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();
                    }
                    break;
                default:
                    break;
            }
        });

        // The unit/package selector is shown only when the embalagem preference is "true".
        // Otherwise the unit layout is forced and isUnitario keeps its default true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            rg_contagem.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        btn_scan_barcode.setOnClickListener(v -> {
            // The scanner starts straight away when the informative-message preference is "true";
            // otherwise MainActivity's informative dialog opens.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // mostraBotaoMenu runs before super.onResume, then the scan flag is checked. A value of 0
        // clears the form, while montaScan sets 2, so coming back from the scanner keeps what is
        // on screen.
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();

        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }

        // The last saved reading is shown again on every resume.
        popularUltimo();

        // The product-without-barcode button is shown only when MainActivity's alterar list has
        // entries.
        if (getMainActivity().produtosSemBarraAlterar != null && getMainActivity().produtosSemBarraAlterar.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the product details, the scale-barcode values and every quantity field, and disables
     * the quantity fields until the next successful lookup. The code text and focus are touched
     * only when limparEditCodigo is true, so the code watcher can call this while the user is
     * still typing.
     */
    private void limparCampos(boolean limparEditCodigo) {
        text_precoProduto.setText("");
        text_descricaoProduto.setText("");
        text_qtd_atual_app.setText("");
        produtoSelecionando = null;
        codigoBarrasDigitado = "";
        quantidadeDigitado = "";
        preco = "";
        edit_quantidade.setText("");
        edit_quantidade.setEnabled(false);
        edit_qtd_embalagem.setText("");
        edit_qtd_embalagem.setEnabled(false);
        edit_quantidade_contada_embalagem.setText("");
        edit_quantidade_contada_embalagem.setEnabled(false);
        if (limparEditCodigo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
    }

    @SuppressLint("StringFormatMatches")
    private void popularUltimo() {
        // Nothing is shown until MainActivity holds a last reading. A null code shows as empty
        // text, and the quantity's decimal point is shown as a comma.
        if (getMainActivity().ultimaLeituraAlterarContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraAlterarContagem
                    .getCoidgo() != null ? getMainActivity().ultimaLeituraAlterarContagem.getCoidgo() : ""));
            text_descricao.setText(getMainActivity().ultimaLeituraAlterarContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraAlterarContagem.getQuantidade()).replace(".", ","));
        }
    }

    /**
     * Returns true only when a code is present and the needed quantities parse as numbers: one
     * value in unit mode, two in package mode. Every failure path shows a warning or error dialog,
     * and most of them also focus the field at fault.
     */
    protected boolean verificarCampos() {
        int contadorCamposValidos = 0;
        if (!edit_codigo.getText().toString().trim().isEmpty()) {
            if (isUnitario) {
                if (edit_quantidade.getText().toString().trim().isEmpty()) {
                    inicializarDialogErro(getString(R.string.message_erro_quantidade));
                    return false;
                }
            } else {
                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogErro(getString(R.string.message_erro_quantidade));
                    return false;
                }
            }
            // A parse failure leaves contadorCamposValidos at 0. The unit branch then returns
            // false, and in package mode the final count can reach only 1, so that also returns
            // false.
            try {
                if (isUnitario) {
                    Double.parseDouble(edit_quantidade.getText().toString().trim());
                    contadorCamposValidos++;
                } else {
                    Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                    contadorCamposValidos++;
                }
            } catch (NumberFormatException e) {
                inicializarDialogErro(getString(R.string.message_invalida_quantidade));
                if (isUnitario) {
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                } else {
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                }
            }
            try {
                if (isUnitario) {
                    return contadorCamposValidos == 1;
                } else {
                    // In package mode the pack size is checked only after the count, so an empty
                    // count is reported before an empty pack size.
                    if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                        inicializarDialogErro(getString(R.string.message_erro_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                        return false;
                    }

                    Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                    contadorCamposValidos++;
                    return contadorCamposValidos == 2;
                }
            } catch (NumberFormatException e) {
                inicializarDialogErro(getString(R.string.message_invalida_quantidade));
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                edit_qtd_embalagem.setFocusableInTouchMode(true);
                return false;
            }
        } else {
            inicializarDialogErro(getString(R.string.message_erro_produto));
            return false;
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }


    /**
     * Codes of 7 to 14 digits are searched as barcodes and codes of up to 6 digits as PLUs. A
     * 15-digit code, which the field pattern allows, matches neither test here. An empty code does
     * nothing.
     */
    public void procurarProduto(String code) {
        if (!code.isEmpty()) {
            if (code.length() >= 7 && code.length() <= 14) {
                ProdutoDAO produtoDAO = new ProdutoDAO(getMainActivity());
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(code));
            } else if (code.length() <= 6) {
                ProdutoDAO produtoDAO = new ProdutoDAO(getMainActivity());
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(code));
            }

            if (produtoSelecionando == null) {
                // If no product is found and the scale digit preference is not 0, a code starting
                // with "2" whose length is allowed and that passes validation is split by
                // codigoBarraBalanca. The PLU taken from it is then searched.
                if (Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0) {
                    if (code.substring(0, 1).equals("2")) {
                        if (PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(code.length())) {
                            if (PrefsUtil.validacaoCodigoBalanca(code)) {
                                if (codigoBarraBalanca(code)) {
                                    ProdutoDAO produtoDAO = new ProdutoDAO(getMainActivity());
                                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                                }
                            }
                        }
                    }
                }
            }
            if (produtoSelecionando != null) {
                BalancoDAO balancoDAO = new BalancoDAO(getMainActivity());

                // The quantity already counted in the app for this PLU is read before the dialogs,
                // so that the label can show it.
                double quantidadeApp = balancoDAO.verificarPluBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());

                if (isUnitario) {
                    edit_quantidade.setEnabled(true);
                } else {
                    edit_quantidade_contada_embalagem.setEnabled(true);
                    edit_qtd_embalagem.setEnabled(true);
                    image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);

                }

                // When the import preference is "true", the product's own pack size is copied into
                // the pack size field.
                if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }
                text_qtd_atual_app.setText(getString(R.string.quantidade, quantidadeApp).replace(".", ","));
                boolean naoExistePluBalanco = balancoDAO.naoExistePluBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                // When naoExistePluBalanco returns true, inicializarDialog asks the user to confirm.
                // "No" clears the screen.
                if (naoExistePluBalanco) {
                    inicializarDialog();
                    text_qtd_atual_app.setText(getString(R.string.quantidade, quantidadeApp).replace(".", ","));
                }
                // When MainActivity has flagged the server address as wrong, the label shows
                // offline text and no request is made. Otherwise the server count arrives later
                // through handlerBuscaContagemHipcoW.
                if (getMainActivity().isIpIncorreto) {
                    text_qtd_hipcow.setText(getString(R.string.offline));
                } else {
                    TaskRest taskRest = new TaskRest(TaskRest.RequestMethod.GET, handlerBuscaContagemHipcoW, getMainActivity(), PrefsUtil.getToken(getContext()));
                    // The GET query carries the store, the PLU, the balance and the device's MAC
                    // address and serial, each formatted with %s.
                    taskRest.execute(PrefsUtil.getEndereco(getContext()) +
                            String.format("/api/Contagem/GetContagem?loja=%s&plu=%s&balanco=%s&macaddress=%s&serial=%s",
                                    getMainActivity().loja.getCod(),
                                    produtoSelecionando.getCodigoPlu(),
                                    getMainActivity().getBalancoSelecionado().getCodigo(),
                                    getMainActivity().androidInformation.getMacAddress(),
                                    getMainActivity().androidInformation.getSerial()
                            ));
                }

                HistoricoDAO historicoDAO = new HistoricoDAO(getMainActivity());
                // The quantity already sent for this PLU in this balance comes from the history
                // table and is shown with a decimal comma.
                double quantidadeProdutoEnviado = historicoDAO.buscarQuantidadeProdutoEnviado(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                if (quantidadeProdutoEnviado != 0.0) {
                    text_qtd_enviada.setText(getString(R.string.quantidade, quantidadeProdutoEnviado).replace(".", ","));
                } else {
                    text_qtd_enviada.setText(getString(R.string.quantidade, quantidadeProdutoEnviado).replace(".", ","));
                }
                text_descricaoProduto.setText(produtoSelecionando.getDescricao());
                // The unit price is formatted as Brazilian reais, with a comma before the cents.
                text_precoProduto.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getValorUn()));
                // This prefill runs only after a scale-barcode lookup. In price mode the quantity
                // is the price divided by the unit price, for example 12.34 / 24.68 = 0.5,
                // formatted by the quantidade resource with commas turned into points. Otherwise
                // the weight text is used as it is, and the cursor goes to the end.
                if (!"".equals(codigoBarrasDigitado)) {
                    if (isUnitario) {
                        if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade.setText(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim());
                            edit_quantidade.setSelection(getString(R.string.quantidade, Double.parseDouble(preco) / produtoSelecionando.getValorUn()).replace(",", ".").trim().length());
                        } else {
                            edit_quantidade.setText(quantidadeDigitado);
                            edit_quantidade.setSelection(edit_quantidade.getText().toString().length());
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
                // Focus moves to the quantity input of the current mode, and the keyboard is shown
                // 20 ms later so that the focus change has taken effect.
                if (isUnitario) {
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                } else {
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                }
                // The product-without-barcode button is shown but made unfocusable, so focus stays
                // on the quantity input.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                getMainActivity().float_produto_sem_barra.clearFocus();
                getMainActivity().float_produto_sem_barra.setFocusable(false);
                getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);
            } else {
                // A failed lookup always uses the warning layout, then resets the form and the
                // code.
                isErro = false;
                inicializarDialogErro(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    // Extrai do código de barras de balança o preço ou a quantidade e o código do produto
    private boolean codigoBarraBalanca(String barcode) {
        // Splits a scale barcode. The amount runs from the preference index up to index 12, and
        // the product code runs from index 1 up to that index, or one position earlier when the
        // check-digit preference is "true". For example, with "2001230012345" and an index of 7,
        // price mode gives "01234" / 100 = "12.34" and the code is "001230". Any exception, such
        // as an index past the end of the barcode, returns false.
        int digitoBalanca = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            digitoBalanca = digitoBalanca - 1;
        }

        try {
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                // HALF_EVEN to two places turns cents into reais. Weight mode divides by 1000 with
                // FLOOR to three places, so "01234" gives "1.234".
                preco = new BigDecimal(barcode.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {
                quantidadeDigitado = new BigDecimal(barcode.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }
            codigoBarrasDigitado = barcode.substring(1, (digitoBalanca));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The PLU is written into the code field and looked up exactly as if it had been typed.
     */
    public void populaProdutoSemBarra(Produto produto) {
        edit_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        procurarProduto(String.valueOf(produto.getCodigoPlu()));
    }

    /**
     * Starts the ZXing scanner for one-dimensional barcodes in the custom capture activity, using
     * camera 0, with no beep and with the barcode image kept. The scan flag is set to 2 so that
     * onResume keeps the form when the scanner closes.
     */
    public void montaScan() {
        IntentIntegrator integrator = new IntentIntegrator(getMainActivity());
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

    /**
     * The dialog cannot be cancelled, so it closes only through Yes or No. Both buttons respond
     * only to touch-mode clicks.
     */
    private void inicializarDialog() {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();

        TextView text_message = view.findViewById(R.id.text_message_default_question);
        text_message.setText(getString(R.string.message_balanco_produto));

        // On API levels up to LOLLIPOP_MR1 the dialog's icon image is made visible.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView images = view.findViewById(R.id.image_view_icone);
            images.setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {

                BalancoDAO balancoDAO = new BalancoDAO(getMainActivity());
                // Yes adds the PLU to the balance and to both of MainActivity's product lists,
                // then sorts each list by ascending PLU so that the new entry takes its place in
                // order.
                balancoDAO.inserirItenBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), produtoSelecionando.getCodigoPlu());
                getMainActivity().produtosSemBarra.add(produtoSelecionando);
                getMainActivity().produtosSemBarraAlterar.add(produtoSelecionando);
                Collections.sort(getMainActivity().produtosSemBarra, (produto, produto2) -> Integer.compare(produto.getCodigoPlu(), produto2.getCodigoPlu()));
                Collections.sort(getMainActivity().produtosSemBarraAlterar, (produto, produto2) -> Integer.compare(produto.getCodigoPlu(), produto2.getCodigoPlu()));

                // Only the unit quantity field is enabled and focused here, even when package mode
                // is active.
                edit_quantidade.setEnabled(true);
                edit_quantidade.requestFocus();

                alertDialog.dismiss();
            }
        });

        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                limparCampos(true);

                alertDialog.dismiss();
            }
        });
    }

    /**
     * Asks the user to confirm a long value. Yes saves through salvarDados. No clears the value in
     * question (the unit quantity, or whichever package field isQuantidade points to) and puts
     * focus back on it.
     */
    private void inicializarDialogQuestion(String message) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();

        TextView text_message = view.findViewById(R.id.text_message_default_question);
        text_message.setText(message);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView images = view.findViewById(R.id.image_view_icone);
            images.setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                salvarDados();

                alertDialog.dismiss();
            }
        });

        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {

                if (isUnitario) {
                    edit_quantidade.setText("");
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                    edit_quantidade.setFocusableInTouchMode(true);
                } else {
                    if (isQuantidade) {
                        edit_quantidade_contada_embalagem.setText("");
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    } else {
                        edit_qtd_embalagem.setText("");
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                }

                alertDialog.dismiss();
            }
        });
    }

    /**
     * Which layout is used depends on the current isErro value, and the dialog can only be closed
     * with OK. The activity window is switched to adjust-pan soft-input mode whenever one of these
     * dialogs opens.
     */
    private void inicializarDialogErro(String mensagem) {
        View view;

        if (isErro) {
            view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);
        } else {
            view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView images = view.findViewById(R.id.image_view_icone);
            images.setVisibility(View.VISIBLE);
        }

        TextView text_message = view.findViewById(R.id.text_message_default_alert);
        text_message.setText(mensagem);

        Button btn_ok = view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {
            if (v.isInTouchMode()) {

                // After the server has reported a closed balance, OK deletes this balance's local
                // count and asks MainActivity to switch to balance fragment 2.
                if (isBalancoFechado) {

                    BalancoDAO balancoDAO = new BalancoDAO(getMainActivity());
                    balancoDAO.excluirContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());

                    getMainActivity().mudarFragmentBalanco(2);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Receives the reply to the server count request started in procurarProduto and fills the
     * server quantity label, or turns a failure into a readable message.
     */
    private HandlerTask handlerBuscaContagemHipcoW = new HandlerTaskAdapter() {

        @Override
        public void onPreHandle() {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onSuccess(String response) {
            // The label is filled only while a product is still selected, so a reply that arrives
            // after the form was cleared is dropped.
            if (produtoSelecionando != null) {
                Double contagem = new JsonParser<>(Double.class).toObject(response);
                text_qtd_hipcow.setText(getString(R.string.quantidade, contagem).replace(".", ","));
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onError(Exception ex) {
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            isErro = true;

            // Only an error message exactly equal to the closed-balance text for the selected
            // balance takes this path.
            if (("O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " está fechado.").equals(ex.getMessage())) {
                isBalancoFechado = true;
                inicializarDialogErro("O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " foi finalizado e a contagem será apagada.");
            } else {
                StringBuilder generalError = new StringBuilder();
                if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                    // Known transport and HTTP messages are mapped to short Portuguese texts. Any
                    // other non-empty message is shown as it is, and an empty or null message
                    // becomes a server-problem text.
                    if (ex.getMessage().contains("failed to connect to")) {
                        generalError.append("").append("Não foi possível conectar-se ao servidor");
                    } else if ("connect timed out".equalsIgnoreCase(ex.getMessage()) || "timeout".equalsIgnoreCase(ex.getMessage())) {
                        generalError.append("").append("Tempo de conexão excedido");
                    } else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(ex.getMessage())) {
                        generalError.append("").append("Refaça o login no aplicativo");
                    } else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(ex.getMessage())) {
                        generalError.append("").append("Problema no servidor");
                    } else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(ex.getMessage())) {
                        generalError.append("").append("Perda de conexão com o servidor");
                    } else {
                        generalError.append("").append(ex.getMessage());
                    }
                } else {
                    generalError.append("").append("Problema no servidor");
                }

                // The full stack trace is written to the app log through PrefsUtil before the
                // dialog is shown. The closed-balance case is not logged.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                ex.printStackTrace(printWriter);
                PrefsUtil.geradorLogs(getMainActivity(), getClass().getName(), "handlerBuscaContagemHipcoW", ex.getMessage(), stringWriter.toString());

                inicializarDialogErro(generalError.toString());
            }
        }
    };

    /**
     * Saves only after verificarCampos passes. The last reading is then updated and the fields are
     * cleared for the next product; a pack total over the limit leaves both untouched.
     */
    private void salvarDados() {
        // The total is worked out again at each point where it is used, so the fields must not
        // change between the insert and the update of the last reading.
        if (verificarCampos()) {
            ContagemProdutoDAO contagemProdutoDAO = new ContagemProdutoDAO(getMainActivity());

            if (isUnitario) {
                contagemProdutoDAO.inserirProdutoContado(new
                        ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                        calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
            } else {
                // Only package mode has an upper limit: for example 1000000 × 10 = 10000000 is
                // over 9999999.999. The error layout is then used and focus goes back to the
                // count.
                if (calculaQuantidade() > 9999999.999) {
                    isErro = true;
                    inicializarDialogErro(getString(R.string.limite_ultrapassado));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    return;
                } else {
                    contagemProdutoDAO.inserirProdutoContado(new
                            ProdutoContagem(produtoSelecionando.getCodigoPlu(),
                            calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                }
            }
            // The code is read back from the code field with Long.parseLong, so it must still hold
            // the digits that were looked up.
            getMainActivity().ultimaLeituraAlterarContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
            getMainActivity().ultimaLeituraAlterarContagem.setDescricao(produtoSelecionando.getDescricao());
            getMainActivity().ultimaLeituraAlterarContagem.setQuantidade(calculaQuantidade());

            popularUltimo();

            limparCampos(true);
        }
    }

    /**
     * In unit mode the typed value is returned as it is. In package mode the count is multiplied
     * by the pack size, for example 12.5 × 6 = 75.0. This relies on verificarCampos having already
     * confirmed that both values parse.
     */
    private double calculaQuantidade() {
        if (isUnitario) {
            return Double.parseDouble(edit_quantidade.getText().toString().trim());
        } else {

            double quantidadeContada = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
            double quantidadePorEmbalagem = Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());

            return quantidadeContada * quantidadePorEmbalagem;
        }
    }
}
