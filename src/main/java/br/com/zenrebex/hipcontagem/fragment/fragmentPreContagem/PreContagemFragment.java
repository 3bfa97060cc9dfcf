/*
 * Drives a stock pre-count screen: a product code is typed, scanned or picked, looked up locally
 * by barcode, by PLU or by a scale-label barcode, and a counted quantity is then saved on top of
 * the quantity already stored for that product. The lookup (procurarProduto, codigoBarraBalanca)
 * fills the fields produtoSelecionando, codigoBarrasDigitado, quantidadeDigitado and preco, which
 * populaTela turns into screen values and focus moves. Saving runs salvarDados → verificarCampos →
 * calculaQuantidade, writes through PreContagemProdutoDAO, records the last reading on
 * MainActivity and then resets everything with limparCampos. Two modes exist: unit, with one
 * quantity field, and package, where the count is packages times package size, switched by a radio
 * group and tracked in isUnitario.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem;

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
import br.com.zenrebex.hipcontagem.dao.PreContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A screen fragment that reaches its host through getMainActivity(), so it must be attached to a
 * MainActivity for every handler to work.
 */
public class PreContagemFragment extends Fragment {

    /**
     * Public so the host can reach the inputs; edit_quantidade serves unit mode, while
     * edit_quantidade_contada_embalagem (packages counted) and edit_qtd_embalagem (units per
     * package) serve package mode.
     */
    public EditText edit_codigo, edit_quantidade, edit_quantidade_contada_embalagem, edit_qtd_embalagem;
    private TextView text_qtd_atual_app;
    private TextView text_descricaoProduto;
    private TextView text_precoProduto;
    private TextView text_descricao;
    private TextView text_qtd_digitada;
    private TextView text_codigo_digitado;
    private LinearLayout layout_unitario, layout_embalagem;
    private ImageView image_view_limpar_codigo, image_view_limpar_qtd, image_view_limpar_qtd_embalagem, image_view_limpar_quantidade_contagem;
    /**
     * Product found by the last lookup; null means none, and limparCampos then keeps the quantity
     * fields disabled.
     */
    private Produto produtoSelecionando = null;
    private ProdutoDAO produtoDAO;
    private PreContagemProdutoDAO preContagemProdutoDAO;
    /**
     * True for unit mode and false for package mode; it picks the fields read by
     * calculaQuantidade, verificarCampos and the focus moves.
     */
    private boolean isUnitario = true;
    /**
     * PLU part cut out of a scale-label barcode by codigoBarraBalanca; it stays empty for plain
     * barcodes and PLUs, and populaTela prefills a quantity only when it is non-empty.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Quantity read from a scale label when the label carries weight rather than price, as a
     * decimal string such as "1.234".
     */
    private String quantidadeDigitado = "";
    /**
     * Price read from a scale label when the label carries price, as a two-decimal string such as
     * "12.34".
     */
    private String preco = "";
    /**
     * Set before a confirmation dialog in package mode so the dialog's "no" button knows which
     * field to clear: true for the package count, false for the package size.
     */
    private boolean isQuantidade;

    /**
     * Shows the code without leading zeros (Long.parseLong("0789") gives 789) but looks up the
     * code as given; setting the text fires the code watcher, which clears the product fields
     * before procurarProduto runs, so the new lookup is not wiped afterwards.
     */
    public void setEdit_codigo(String code) {
        edit_codigo.setText(String.valueOf(Long.parseLong(code)));
        procurarProduto(code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().desabilitaLoading(true);
        View viewDoLayout = inflater.inflate(R.layout.fragment_pre_contagem, container, false);

        produtoDAO = new ProdutoDAO(getContext());
        preContagemProdutoDAO = new PreContagemProdutoDAO(getContext());

        getMainActivity().layout_geral.setVisibility(View.VISIBLE);

        layout_unitario = (LinearLayout) viewDoLayout.findViewById(R.id.layout_unitario);

        layout_embalagem = (LinearLayout) viewDoLayout.findViewById(R.id.layout_embalagem);

        text_qtd_atual_app = (TextView) viewDoLayout.findViewById(R.id.text_qtd_atual_app_pre_contagem);
        text_descricaoProduto = (TextView) viewDoLayout.findViewById(R.id.text_descricao_produto_contagem);
        text_precoProduto = (TextView) viewDoLayout.findViewById(R.id.text_perco_produto_pre_contagem);

        text_descricao = viewDoLayout.findViewById(R.id.text_descricao);
        text_codigo_digitado = viewDoLayout.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = viewDoLayout.findViewById(R.id.text_qtd_digitada);

        LinearLayout layout_scan_barcode = viewDoLayout.findViewById(R.id.layout_scan_barcode);

        // The camera scan entry is hidden on devices the host reports as having no camera.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }

        RadioGroup radioGroup = viewDoLayout.findViewById(R.id.rg_pre_contagem);

        // The radio group is kept out of focus so focus stays on the text fields; the same calls
        // are repeated after the listeners below are set.
        radioGroup.setFocusable(false);
        radioGroup.setFocusableInTouchMode(false);
        radioGroup.clearFocus();

        edit_codigo = (EditText) viewDoLayout.findViewById(R.id.edit_codigo);
        edit_quantidade = (EditText) viewDoLayout.findViewById(R.id.edit_quantidade_contagem);
        edit_qtd_embalagem = viewDoLayout.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = viewDoLayout.findViewById(R.id.edit_quantidade_contada_embalagem);

        // The code field starts with focus, since every count begins with a product code.
        edit_codigo.requestFocus();

        image_view_limpar_codigo = (ImageView) viewDoLayout.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = (ImageView) viewDoLayout.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_quantidade_contagem = viewDoLayout.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = viewDoLayout.findViewById(R.id.image_view_limpar_qtd_embalagem);

        // Clearing the code resets the whole entry, including the code itself, and returns focus
        // to the code field.
        image_view_limpar_codigo.setOnClickListener(v -> {
            limparCampos(true);
        });

        image_view_limpar_qtd.setOnClickListener(v -> {
            edit_quantidade.setText("");
            edit_quantidade.requestFocus();
            // The keyboard request is posted 20 ms after requestFocus so it runs once the focus
            // change has gone through the message queue.
            edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
            edit_quantidade.setFocusableInTouchMode(true);
        });

        image_view_limpar_quantidade_contagem.setOnClickListener(v -> {

            edit_quantidade_contada_embalagem.setText("");
            edit_quantidade_contada_embalagem.requestFocus();
            edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
            edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
        });

        image_view_limpar_qtd_embalagem.setOnClickListener(v -> {
            edit_qtd_embalagem.setText("");
            edit_qtd_embalagem.requestFocus();
            edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
            edit_qtd_embalagem.setFocusableInTouchMode(true);
        });

        // The click lookup is registered only when a Bluetooth adapter exists and is switched on
        // at the moment the view is built; turning Bluetooth on later does not add it.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {

                edit_codigo.setOnClickListener(v -> {
                    // Only clicks that do not come from touch, such as a click delivered by a key,
                    // trigger a lookup of the code already in the field.
                    if (!v.isInTouchMode()) {
                        procurarProduto(edit_codigo.getText().toString());
                    }
                });
            }
        }

        ImageButton btn_scan_bar_code = viewDoLayout.findViewById(R.id.btn_scan_barcode);

        // The scanner opens only when the informational-message preference reads "true"; otherwise
        // the host shows its informational dialog instead.
        btn_scan_bar_code.setOnClickListener(v -> {
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        radioGroup.clearFocus();
        radioGroup.setFocusable(false);
        radioGroup.setFocusableInTouchMode(false);

        getMainActivity().navigationView.clearFocus();
        getMainActivity().navigationView.setFocusable(false);
        getMainActivity().navigationView.setFocusableInTouchMode(false);

        // Next on the soft keyboard or a hardware Enter looks the code up and moves focus to the
        // quantity field of the current mode; the event is consumed even when the field is blank,
        // so a blank Enter does nothing.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (!edit_codigo.getText().toString().trim().isEmpty()) {
                    procurarProduto(edit_codigo.getText().toString());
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
                return true;
            }

            return false;
        });

        // scan code 28 is the hardware Enter key
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // Next or hardware Enter on the package-count field only moves on to the package-size
            // field; saving is left to that field's own action.
            if ((EditorInfo.IME_ACTION_NEXT == actionId) || (event != null && event.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                edit_qtd_embalagem.setFocusableInTouchMode(true);
                return true;
            }

            return false;
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit of the code shows only the code's clear icon and hides the quantity
                // ones.
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every length passes at least one of these tests (under 7 or over 6), so each
                // edit of the code clears the product shown and the quantities while leaving the
                // code text in place.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int size = s.length();
                if (size > 0) {
                    // Allows an empty field or up to 15 digits with no leading zero; an invalid
                    // edit loses its last character, and because editing the Editable here fires
                    // the watcher again, removal repeats until the text matches, e.g. "1a2"
                    // becomes "1a" and then "1".
                    if (!Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                        s.delete(size - 1, size);
                    }
                }
                // The icon check uses the length from before any deletion, so the clear icon hides
                // only when the field was already empty.
                if (size == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // The clear icon of each field follows that field's focus so only the focused field offers
        // a clear button.
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focusing the package count hides the package-size clear icon and shows the
                // count's own.
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        edit_quantidade.setOnEditorActionListener((v, actionId, event) -> {
            // Done or hardware Enter saves directly when the quantity has a decimal point or at
            // most 4 characters; a longer whole number such as "12345" hides the keyboard and asks
            // for confirmation first, and returns false, so the event is not consumed.
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                if (edit_quantidade.getText().toString().contains(".")) {
                    salvarDados();
                    return true;
                } else if (edit_quantidade.getText().toString().length() > 4) {

                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade.getText().toString()));

                } else if (edit_quantidade.getText().toString().length() <= 4) {
                    salvarDados();
                    return true;
                }
            }

            return false;
        });

        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_DONE == actionId) || (event != null && event.getScanCode() == 28)) {
                // Branch order matters: a package size over 3 characters asks about the size, and
                // only a size of up to 3 lets the count rules apply; e.g. count "12.5" with size
                // "12" saves, count "20000" with size "12" asks about the count, count "3" with
                // size "1000" asks about the size.
                if (edit_quantidade_contada_embalagem.getText().toString().contains(".") && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    salvarDados();
                    return true;
                } else if (edit_quantidade_contada_embalagem.getText().toString().length() > 4 && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    // Records that the question is about the package count so "no" clears that
                    // field.
                    isQuantidade = true;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade_contada_embalagem.getText().toString()));
                } else if (edit_qtd_embalagem.getText().toString().length() > 3) {
                    // Records that the question is about the package size so "no" clears that
                    // field.
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));
                } else {
                    salvarDados();
                    return true;
                }
            }

            return false;
        });

        edit_quantidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit of the unit quantity shows only its own clear icon.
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
                int size = s.length();
                if (size > 0) {
                    // Accepts up to 7 integer digits, optionally followed by a point and up to 3
                    // decimals, or a lone point; "1234.5678" is trimmed to "1234.567", which keeps
                    // a single entry inside the 9999999.999 limit checked on save.
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        s.delete(size - 1, size);
                    }
                }
                if (size == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit of the package count shows only its own clear icon.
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
                int size = s.length();
                if (size > 0) {
                    // Same pattern as the unit quantity: up to 7 integer digits and up to 3
                    // decimals.
                    if (!Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                        s.delete(size - 1, size);
                    }
                }
                if (size == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit of the package size shows only its own clear icon.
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
                int size = s.length();
                if (size > 0) {
                    // Package size is limited to a whole number of up to 4 digits, so "12345" is
                    // trimmed to "1234".
                    if (!Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                        s.delete(size - 1, size);
                    }
                }
                if (size == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        // Switching mode swaps the visible layout and its focusability; the quantity fields are
        // enabled and focused only when a product is already selected, so a switch without a
        // product leaves them disabled.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            switch (checkedId) {
                case R.id.rb_pre_contagem_embalagem:
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    // On entering package mode the unit field is disabled so it cannot keep input
                    // while hidden.
                    if (produtoSelecionando != null) {
                        edit_quantidade.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();
                    }

                    break;
                case R.id.rb_pre_contagem_unitario:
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
            }
        });

        // The mode choice is offered only when the package preference reads "true"; otherwise the
        // unit layout is forced visible and isUnitario keeps its initial true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The products-without-barcode button appears only when the host holds a non-empty list of
        // such products.
        if (getMainActivity().produtosSemBarra != null) {
            if (getMainActivity().produtosSemBarra.size() > 0) {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
            }
        }


        return viewDoLayout;
    }

    @Override
    public void onResume() {

        getMainActivity().mostraBotaoMenu(0);
        getMainActivity().desabilitaLoading(true);

        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }

        popularUltimo();

        super.onResume();
    }

    /**
     * Shows the last saved reading kept on the host: an empty code when it is null, and the
     * quantity formatted through the quantidade string with points turned into commas.
     */
    private void popularUltimo() {

        if (getMainActivity().ultimaLeituraPreContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraPreContagem.getCoidgo() == null ? "" : String.valueOf(getMainActivity().ultimaLeituraPreContagem.getCoidgo())));
            text_descricao.setText(getMainActivity().ultimaLeituraPreContagem.getDescricao());
            text_qtd_digitada.setText(String.valueOf(getString(R.string.quantidade, getMainActivity().ultimaLeituraPreContagem.getQuantidade())).replace(".", ","));
        }
    }

    /**
     * Resets the lookup state and all quantity fields and disables them, so nothing can be typed
     * until a product is found; with limparCodigo false, as used by the code watcher, the code
     * text and its focus are kept.
     */
    private void limparCampos(boolean limparCodigo) {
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

        if (limparCodigo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
    }

    /**
     * Returns the counted amount plus the amount already stored for the product, read back from
     * text_qtd_atual_app after turning its commas into points; e.g. unit mode with "2.5" typed and
     * "3,000" shown gives 5.5, and package mode with 3 packages of 12 and "4,000" shown gives
     * 40.0.
     */
    private double calculaQuantidade() {

        double quantidadeContada;
        double quantidadeAtual;

        if (isUnitario) {

            quantidadeContada = Double.parseDouble(edit_quantidade.getText().toString().trim());

            quantidadeAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));

        } else {
            // In package mode the counted amount is packages times units per package.
            quantidadeContada = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());

            quantidadeAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));
        }

        return (quantidadeContada + quantidadeAtual);
    }

    /**
     * Checks that the code and the quantity fields of the current mode are filled and numeric,
     * showing a warning for the first problem met, and returns true only when all pass.
     */
    protected boolean verificarCampos() {
        boolean resultado = true;
        // the product code counts as the first filled field
        int quantidadeCamposPreenchidos = 1;

        if (edit_codigo.getText().toString().trim().isEmpty()) {
            inicializarDialogWarning(getString(R.string.message_erro_produto));
            resultado = false;
        } else {
            if (isUnitario) {

                // A blank unit quantity warns and fails; a non-numeric one warns, refocuses the
                // field and fails without counting it.
                if (edit_quantidade.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    resultado = false;
                } else {

                    boolean sucesso = true;

                    try {
                        Double.parseDouble(edit_quantidade.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        sucesso = false;

                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);
                        edit_quantidade.setFocusableInTouchMode(true);

                    }

                    if (sucesso) {
                        quantidadeCamposPreenchidos++;
                    } else {
                        resultado = false;
                    }
                }
            } else {

                // A blank package count returns false at once, so the package size is not checked
                // in that case.
                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    return false;
                } else {

                    boolean sucesso = true;

                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        sucesso = false;

                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);

                    }

                    if (sucesso) {
                        quantidadeCamposPreenchidos++;
                    } else {
                        resultado = false;
                    }
                }

                // A package size that does not parse shows no warning; it simply is not counted,
                // so the count check below fails.
                if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    resultado = false;
                } else {

                    boolean sucesso = true;

                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        sucesso = false;
                    }

                    if (sucesso) {
                        quantidadeCamposPreenchidos++;
                    }
                }

            }
        }

        // Unit mode needs code plus one quantity (2), package mode code plus count plus size (3);
        // a field that failed to parse leaves the total short and fails the check.
        if (isUnitario) {
            if (quantidadeCamposPreenchidos != 2) {
                resultado = false;
            }
        } else {
            if (quantidadeCamposPreenchidos != 3) {
                resultado = false;
            }
        }

        return resultado;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Looks a code up and leaves the result in produtoSelecionando, then always calls populaTela,
     * which either fills the screen or warns and clears; an empty code does nothing.
     */
    private void procurarProduto(String codigo) {

        if (!codigo.isEmpty()) {

            // The products-without-barcode button is hidden during the lookup and shown again by
            // populaTela.
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

            // 7 to 14 digits are treated as a barcode and up to 6 as a PLU; a 15-digit code, which
            // the code field accepts, takes neither lookup.
            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo));
            } else if (codigo.length() <= 6) {
                produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo));
            }

            if (produtoSelecionando == null) {
                // When nothing is found, the code is tried as a scale label if the scale-digit
                // setting is non-zero, the code starts with "2" and its length is in the allowed
                // set, and PrefsUtil's validation accepts it.
                if (Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && codigo.substring(0, 1).equals("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())) {
                    if (PrefsUtil.validacaoCodigoBalanca(codigo)) {
                        if (codigoBarraBalanca(codigo)) {
                            // The PLU cut out by codigoBarraBalanca is looked up as a number, so
                            // leading zeros in it do not matter.
                            produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));

                            // In weight mode, a weighed product sold by unit takes the label field
                            // undivided as its quantity, e.g. field "01234" gives "1234" rather
                            // than "1.234".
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

            populaTela();
        }
    }

    /**
     * Cuts a scale label into its parts using the scale-digit setting as the start of the value
     * field, which always ends at index 12; returns false if any substring or parse fails, leaving
     * the label unused.
     */
    private boolean codigoBarraBalanca(String codigo) {

        int quantidade = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));

        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            // With the check-digit preference on, the PLU part ends one character earlier.
            quantidade = quantidade - 1;
        }

        try {

            // Example with scale digit 7 and code "2123450012345": the value field is substring(7,
            // 12) = "01234"; in price mode it becomes 1234 / 100 = "12.34", in weight mode 1234 /
            // 1000 = "1.234" rounded down to 3 decimals.
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {

                preco = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN)
                        .toString();
            } else {
                quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(1000), 3, RoundingMode.FLOOR)
                        .toString();
            }

            // The PLU part starts after the leading "2"; in the example it is substring(1, 7) =
            // "123450", or "12345" with the check-digit preference on.
            codigoBarrasDigitado = codigo.substring(1, quantidade);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Shows a modal warning that cannot be cancelled by back or outside taps, so only its OK
     * button closes it.
     */
    private void inicializarDialogWarning(String mensagem) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view);
        AlertDialog alertDialog = builder.show();
        // The host window is switched to pan mode while the dialog is shown so the keyboard pans
        // the screen instead of resizing it.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(mensagem);

        // The warning icon is shown only on API 22 and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        Button btn_ok = view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {
            // OK reacts only to touch clicks, so a click delivered by a key does not dismiss the
            // dialog.
            if (v.isInTouchMode()) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Shows a modal yes/no confirmation for an unusually large quantity; yes saves, no clears the
     * doubted field and refocuses it.
     */
    private void inicializarDialogQuestion(String mensagem) {

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view);
        AlertDialog alertDialog = builder.show();

        TextView text_message_produto = view.findViewById(R.id.text_message_default_question);
        text_message_produto.setText(mensagem);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {

            if (v.isInTouchMode()) {
                // Saving runs before dismissing, so any warning from salvarDados opens while this
                // dialog is still on screen.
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

                    // Which package field to clear comes from isQuantidade, set by the
                    // package-size action just before this dialog opened.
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
     * Validates, checks the limit, stores the count and then resets the screen; both modes follow
     * the same steps and differ only in which field gets focus back on overflow.
     */
    private void salvarDados() {

        if (isUnitario) {
            if (verificarCampos()) {
                // The limit applies to stored plus counted, e.g. 9999999 already stored plus 1
                // counted gives 10000000 and is refused.
                if (calculaQuantidade() > 9999999.999) {

                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade, 0), 20);

                } else {

                    // Without a selected balance the count is stored under the store only; with
                    // one, also under the balance code.
                    if (getMainActivity().getBalancoSelecionado() == null) {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod());
                    } else {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                    }

                    // The last reading is recorded on the host before clearing, so popularUltimo
                    // can show the code, description and new total after the fields are wiped.
                    getMainActivity().ultimaLeituraPreContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                    getMainActivity().ultimaLeituraPreContagem.setDescricao(produtoSelecionando.getDescricao());
                    getMainActivity().ultimaLeituraPreContagem.setQuantidade(calculaQuantidade());

                    popularUltimo();

                    limparCampos(true);
                }
            }
        } else {
            // Package mode: the same validate, limit, store, record and clear sequence, with the
            // package-count field refocused on overflow.
            if (verificarCampos()) {
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                } else {

                    if (getMainActivity().getBalancoSelecionado() == null) {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod());
                    } else {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                    }

                    getMainActivity().ultimaLeituraPreContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
                    getMainActivity().ultimaLeituraPreContagem.setDescricao(produtoSelecionando.getDescricao());
                    getMainActivity().ultimaLeituraPreContagem.setQuantidade(calculaQuantidade());

                    popularUltimo();

                    limparCampos(true);
                }
            }
        }
    }

    /**
     * Fills the code with the chosen product's PLU and looks it up as a PLU, which setting the
     * text first leaves uncleared as in setEdit_codigo.
     */
    public void populaProdutoSemBarra(Produto produto) {

        edit_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        procurarProduto(String.valueOf(produto.getCodigoPlu()));
    }

    /**
     * Starts the ZXing scanner for one-dimensional barcodes in the custom capture activity, with
     * rotation allowed, camera 0, no beep and the barcode image kept.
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

        // Marks that a scan is under way so onResume does not clear the fields when the scanner
        // returns.
        getMainActivity().setScan_usado(1);
    }

    /**
     * Fills the screen for the product found, or warns and clears everything when there is none.
     */
    private void populaTela() {
        if (produtoSelecionando != null) {

            // Fetches the quantity already stored for this PLU in the store; when it comes back
            // exactly 9999999.999, the quantity fields stay disabled and focus returns to the code
            // field below.
            double qtd_atual = preContagemProdutoDAO.verificarPluBalanco(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu());

            if (qtd_atual == 9999999.999) {
                edit_quantidade.setEnabled(false);
                edit_qtd_embalagem.setEnabled(false);
                edit_quantidade_contada_embalagem.setEnabled(false);
            } else {
                if (isUnitario) {
                    edit_quantidade.setEnabled(true);
                } else {
                    edit_quantidade_contada_embalagem.setEnabled(true);
                    edit_qtd_embalagem.setEnabled(true);
                    image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                }
            }

            // With the import-package preference on, the package size is prefilled from the
            // product even in unit mode.
            if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
            }

            // The stored quantity is shown with commas, which calculaQuantidade turns back into
            // points before parsing.
            text_qtd_atual_app.setText(String.valueOf(getString(R.string.quantidade, qtd_atual).replace(".", ",")));
            text_descricaoProduto.setText(produtoSelecionando.getDescricao());

            // The unit price is formatted as Brazilian currency.
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
            text_precoProduto.setText(format.format(produtoSelecionando.getValorUn()));

            // A quantity is prefilled only after a scale label was decoded; in price mode it is
            // label price divided by unit price, e.g. 12.34 / 24.68 = 0.5, with commas turned into
            // points so the quantity watcher accepts it.
            if (!"".equals(codigoBarrasDigitado)) {
                if (isUnitario) {
                    if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {

                        edit_quantidade.setText(String.valueOf(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn()))).replace(",", ".").trim());
                        edit_quantidade.setSelection(String.valueOf(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn()))).replace(",", ".").trim().length());
                    } else {
                        // In weight mode the label quantity is placed as is and the cursor moved
                        // to its end.
                        edit_quantidade.setText(quantidadeDigitado);
                        edit_quantidade.setSelection(edit_quantidade.getText().toString().length());
                    }
                } else {
                    if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                        edit_quantidade_contada_embalagem.setText(String.valueOf(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn()))).replace(",", ".").trim());
                        edit_quantidade_contada_embalagem.setSelection(String.valueOf(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn()))).replace(",", ".").trim().length());
                    } else {
                        edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                        edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());
                    }
                }
            }

            // Focus goes back to the code field when the stored quantity equals 9999999.999, since
            // the quantity fields are disabled then; otherwise it goes to the quantity field of
            // the current mode.
            if (qtd_atual == 9999999.999) {

                edit_codigo.requestFocus();
                edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
                edit_quantidade.setFocusableInTouchMode(true);
            } else {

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

            // The products-without-barcode button, hidden during the lookup, is shown again
            // without taking focus.
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
            getMainActivity().float_produto_sem_barra.clearFocus();
            getMainActivity().float_produto_sem_barra.setFocusable(false);
            getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);

        } else {

            // No product: the button is shown again, a not-found warning appears and all fields,
            // the code included, are cleared.
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
            inicializarDialogWarning(getString(R.string.produtonaoencontrado));
            limparCampos(true);
        }
    }
}
