/*
 * Lets a user look up a product by typed or scanned code and record a counted quantity for it in
 * the store's pre-count data. A code goes to procurarProduto, which tries a barcode or PLU lookup
 * and then a scale-label parse, fills in the product text and the current pre-count amount, and
 * enables the quantity inputs for the chosen mode. salvarDados then validates with
 * verificarCampos, stores the quantity through PreContagemProdutoDAO and records it as
 * MainActivity's last reading. produtoSelecionando, isUnitario and the scale-label values are
 * shared between these steps and reset by limparCampos, and the host activity must be a
 * MainActivity.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class AlterarPreContagemFragment extends Fragment {

    public EditText edit_codigo;
    public EditText edit_qtd_embalagem;
    public EditText edit_quantidade;
    public EditText edit_quantidade_contada_embalagem;
    private LinearLayout layout_unitario;
    private LinearLayout layout_embalagem;
    private PreContagemProdutoDAO preContagemProdutoDAO;
    private ProdutoDAO produtoDAO;
    /**
     * Product found by the last successful lookup; limparCampos sets it back to null, so the
     * quantity inputs and saving depend on a lookup having run after the last clear.
     */
    private Produto produtoSelecionando = null;
    private TextView text_qtd_atual_app;
    private TextView text_descricaoProduto;
    private TextView text_precoProduto;
    /**
     * True while the unit option is active, where the count comes from edit_quantidade alone;
     * false means count times package size.
     */
    private boolean isUnitario = true;
    /**
     * Set only by codigoBarraBalanca to the PLU digits cut from a scale label; a non-empty value
     * tells procurarProduto to prefill the quantity.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Quantity from a scale label, either divided by 1000 or, for products sold by unit and
     * weighed, the raw digit value.
     */
    private String quantidadeDigitado = "";
    /**
     * Price from a price-embedding scale label, in currency units with two decimals.
     */
    private String preco = "";
    private TextView text_codigo_digitado;
    private TextView text_descricao;
    private TextView text_qtd_digitada;
    private ImageView image_view_limpar_codigo;
    private ImageView image_view_limpar_qtd;
    private ImageView image_view_limpar_qtd_embalagem;
    private ImageView image_view_limpar_quantidade_contagem;
    /**
     * In package mode, records which field the pending confirmation is about: true for the count,
     * false for the package size. The No button clears the field it names.
     */
    private boolean isQuantidade;

    /**
     * Sets the text first and searches second, because setting text fires the code watcher, which
     * clears product state; the reverse order would wipe the product just found. Long.parseLong
     * drops leading zeros for display, e.g. "0012345678" shows as 12345678, but the search gets
     * the original string, and its length picks the lookup kind. A non-numeric code throws
     * NumberFormatException here.
     */
    public void setEdit_codigo(String codigo){
        edit_codigo.setText(String.valueOf(Long.parseLong(codigo)));
        procurarProduto(codigo);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_contagem, container, false);

        getMainActivity().layout_geral.setVisibility(View.VISIBLE);

        // The DAOs are built per view from the fragment's context.
        produtoDAO = new ProdutoDAO(getContext());
        preContagemProdutoDAO = new PreContagemProdutoDAO(getContext());
        layout_unitario = view.findViewById(R.id.layout_unitario);
        layout_embalagem = view.findViewById(R.id.layout_embalagem);
        edit_codigo = view.findViewById(R.id.edit_codigo);
        edit_quantidade = view.findViewById(R.id.edit_quantidade_contagem);
        edit_qtd_embalagem = view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = view.findViewById(R.id.edit_quantidade_contada_embalagem);

        // Focus starts on the code field so typed or scanned input lands there.
        edit_codigo.requestFocus();

        text_qtd_atual_app = view.findViewById(R.id.text_qtd_atual_app_pre_contagem);
        text_descricaoProduto = view.findViewById(R.id.text_descricao_produto_contagem);
        text_precoProduto = view.findViewById(R.id.text_perco_produto_pre_contagem);
        text_descricao = view.findViewById(R.id.text_descricao);
        text_codigo_digitado = view.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = view.findViewById(R.id.text_qtd_digitada);

        RadioGroup group = view.findViewById(R.id.rg_pre_contagem);

        ImageButton btn_scan = view.findViewById(R.id.btn_scan_barcode);
        // When the informational-message preference reads "true", the camera scanner opens at
        // once; otherwise the activity's informational dialog is shown instead.
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case.
        btn_scan.setOnClickListener(v -> {
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                this.getMainActivity().inicializarDialoInformativo();
            }
        });

        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_quantidade_contagem = view.findViewById(R.id.image_view_limpar_quantidade_contagem);
        image_view_limpar_qtd_embalagem = view.findViewById(R.id.image_view_limpar_qtd_embalagem);

        // The code's clear button resets everything, including the code; the other three buttons
        // clear only their own field.
        image_view_limpar_codigo.setOnClickListener(v -> limparCampos(true));
        image_view_limpar_qtd.setOnClickListener(v -> edit_quantidade.setText(""));
        image_view_limpar_quantidade_contagem.setOnClickListener(v -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(v -> edit_qtd_embalagem.setText(""));

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth on, a click on the code field that does not come from touch, such as one
        // produced by a key, starts a search with the current text. Touch clicks do not search.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(v -> {
                if (!v.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                }
            });
        }

        LinearLayout layout = view.findViewById(R.id.layout_scan_barcode);

        // Without a camera, the scan button row is hidden.
        if (!getMainActivity().celularTemCamera) {
            layout.setVisibility(View.GONE);
        }

        edit_codigo.setOnFocusChangeListener((view1, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        // The Next action or the Enter key runs the lookup and consumes the event; other actions
        // fall through to default handling.
        edit_codigo.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit to the code shows its clear icon and hides the quantity clear icons.
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The condition holds for every length: 3 passes < 7; 7 fails the first three
                // tests but passes > 6; 20 passes > 14. So each change to the code clears the
                // product, quantities and scale values with save=false, keeping the code text, and
                // a product is kept only by a search run after the last edit.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_codigo.setVisibility(View.VISIBLE);
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Length taken before any trimming below.
                int pos = s.length();

                // Accepts an empty field or up to 15 digits with no leading zero. When the text
                // stops matching, the last character is removed. Deleting fires this watcher
                // again, so trimming repeats until the text matches: pasting "0123" goes to "012",
                // "01", "0" and finally empty.
                if (pos > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(pos - 1, pos);
                }

                // Uses the length from before trimming, so the icon is hidden only when the text
                // was already empty on entry.
                if (pos == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // The quantity clear icon is visible only while the field has focus.
        edit_quantidade.setOnFocusChangeListener((view1, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }
        });

        // 28 é o scan code da tecla Enter do teclado físico
        edit_quantidade.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Triggered by Done or a hardware Enter. A value containing a dot is saved at once.
            // Without a dot, 5 or more digits, e.g. 12345, hide the keyboard and open a
            // confirmation whose Yes button saves; 4 digits or fewer save directly. The event is
            // consumed only when it saves here.
            if (EditorInfo.IME_ACTION_DONE == actionId || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (edit_quantidade.getText().toString().contains(".")) {
                    salvarDados();
                    return true;
                } else {
                    if (edit_quantidade.getText().toString().length() > 4) {
                        getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade.getText().toString()));
                    } else {
                        if (edit_quantidade.getText().toString().length() <= 4) {
                            salvarDados();
                            return true;
                        }
                    }
                }
            }
            return false;
        });

        edit_quantidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // While the unit quantity is edited, only its own clear icon is shown.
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

                int pos = s.length();

                // Accepts up to 7 integer digits with an optional dot and up to 3 decimals, so the
                // largest value is 9999999.999; an eighth integer digit or a fourth decimal is
                // trimmed off. A lone "." or "5." also matches; "." later fails Double.parseDouble
                // and verificarCampos reports it as invalid.
                if (pos > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(pos - 1, pos);
                }

                if (pos == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });


        // Next or a hardware Enter on the count moves focus to the package-size field. The
        // keyboard request is posted 20 ms later so that it runs after the focus change is
        // handled.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (keyEvent != null && keyEvent.getScanCode() == 28)) {

                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);
                return true;
            }
            return false;
        });

        // The count's clear icon shows only while the count has focus; gaining focus also hides
        // the package-size icon.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view1, isOnFocus) -> {
            if (isOnFocus) {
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
                int pos = s.length();

                // Uses the same 7-integer, 3-decimal rule as the unit quantity, with the same
                // repeated trimming.
                if (pos > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(pos - 1, pos);
                }

                if (pos == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }
            }
        });

        // The package-size clear icon follows that field's focus.
        edit_qtd_embalagem.setOnFocusChangeListener((view1, isOnFocus) -> {
            if (isOnFocus) {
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

                int pos = s.length();

                // Package size accepts at most 4 digits and no decimal point; leading zeros pass.
                if (pos > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(pos - 1, pos);
                }

                if (pos == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        // Chooses between saving and confirming. A count with a dot and a package of 3 digits or
        // fewer saves at once. A count of 5 or more characters with a package of 3 digits or fewer
        // asks to confirm the count (isQuantidade true). Any 4-digit package, e.g. 1200, asks to
        // confirm the package size (isQuantidade false), even when the count has a dot. Everything
        // else saves. The event is consumed only on saving.
        edit_qtd_embalagem.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                if (edit_quantidade_contada_embalagem.getText().toString().contains(".") && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    salvarDados();
                    return true;
                } else if (edit_quantidade_contada_embalagem.getText().toString().length() > 4 && edit_qtd_embalagem.getText().toString().length() <= 3) {
                    isQuantidade = true;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_quantidade_contada_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_digitada, edit_quantidade_contada_embalagem.getText().toString()));

                } else if (edit_qtd_embalagem.getText().toString().length() > 3) {
                    isQuantidade = false;
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_qtd_embalagem.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    inicializarDialogQuestion(getString(R.string.message_quantidade_embalagem_digitada, edit_qtd_embalagem.getText().toString()));

                } else {
                    salvarDados();
                    return true;
                }
                return false;
            }
            return false;
        });

        // Switching mode swaps the visible input layout. If a product is already loaded, it also
        // enables and focuses the fields for the new mode; with no product they stay disabled, as
        // limparCampos left them.
        group.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.rb_pre_contagem_embalagem: {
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
                case R.id.rb_pre_contagem_unitario: {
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
            }
        });

        // The mode selector is made visible only when the packaging preference reads "true".
        // Otherwise the unit layout is shown, the package layout is hidden and isUnitario keeps
        // its initial value of true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            group.setVisibility(View.VISIBLE);
        } else {
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The no-barcode button appears when the activity holds a non-empty list of such products;
        // the null check runs first, so size() is never called on null.
        if (getMainActivity().produtosSemBarra != null) {
            if (getMainActivity().produtosSemBarra.size() > 0) {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().mostraBotaoMenu(0);

        // Fields are cleared on resume only while the activity's scan flag is 0. montaScan sets it
        // to 2 before the scanner opens, so a resume while the flag is still 2 keeps the entered
        // data.
        if (getMainActivity().getScan_usado() == 0)
            limparCampos(true);

        // The last-reading panel is refreshed on every resume.
        popularUltimo();
    }

    /**
     * Shows the activity's last saved reading when one exists. A null code becomes an empty
     * string, and dots in the quantity text become commas for display, e.g. 2.5 shows as 2,5.
     */
    private void popularUltimo() {
        if (getMainActivity().ultimaLeituraAlterarPreContagem != null) {

            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraAlterarPreContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraAlterarPreContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraAlterarPreContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraAlterarPreContagem.getQuantidade()).replace(".", ","));
        }
    }

    /**
     * save=true also empties and refocuses the code field; save=false, used by the code watcher,
     * keeps the code being typed. Quantity inputs stay disabled until procurarProduto finds a
     * product and enables them. The scale-label values are reset too, so an earlier label cannot
     * prefill the next product.
     */
    private void limparCampos(boolean save) {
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

        if (save) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
    }

    /**
     * In package mode the stored quantity is count times package size, e.g. 2.5 and 12 give 30.0.
     * The fields are parsed directly, so callers run this only after verificarCampos accepts them;
     * an unparseable field would throw NumberFormatException.
     */
    private double calculaQuantidade() {
        return isUnitario ? Double.parseDouble(edit_quantidade.getText().toString().trim()) :
                Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) *
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
    }

    /**
     * Returns true only when the code and every quantity field the mode needs are filled and parse
     * as numbers: 2 counted entries in unit mode, 3 in package mode. An empty field shows a
     * warning and returns at once. An unparseable field shows a warning and moves focus there but
     * does not return, so the count falls short and the result is false; e.g. "." in the unit
     * field leaves the count at 1.
     */
    protected boolean verificarCampos() {
        int camposPreenchidos = 0;
        boolean resultado = false;

        if (!edit_codigo.getText().toString().trim().isEmpty()) {
            camposPreenchidos++;

            if (this.isUnitario) {
                if (edit_quantidade.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_quantidade.getText().toString().trim());
                        camposPreenchidos++;
                    } catch (NumberFormatException e) {
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade.requestFocus();
                        edit_quantidade.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                        }, 20);
                        edit_quantidade.setFocusableInTouchMode(true);
                    }
                }
            } else {
                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        camposPreenchidos++;
                    } catch (NumberFormatException e) {
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                        }, 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }
                }

                if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogWarning(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                    }, 20);
                    edit_qtd_embalagem.setFocusableInTouchMode(true);
                    return false;
                } else {
                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        camposPreenchidos++;
                    } catch (NumberFormatException e) {
                        inicializarDialogWarning(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                        }, 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                }
            }

            if (isUnitario) {
                if (camposPreenchidos == 2) {
                    resultado = true;
                }
            } else {
                if (camposPreenchidos == 3) {
                    resultado = true;
                }
            }

        } else {
            // An empty code shows the product error without checking any quantity.
            inicializarDialogWarning(getString(R.string.message_erro_produto));
            return false;
        }

        return resultado;
    }

    /**
     * Casts the host activity; this throws ClassCastException for any other host and yields null
     * when the fragment is detached.
     */
    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    /**
     * Does nothing for an empty code. Codes of 7 to 14 characters are looked up as barcodes and
     * codes of up to 6 as PLU numbers, both within the activity's current store. A 15-character
     * code matches neither branch and leaves produtoSelecionando as it was.
     */
    private void procurarProduto(String codigo) {
        if (!codigo.isEmpty()) {

            // Hidden during the lookup and shown again once a product is loaded.
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

            if (codigo.length() >= 7 && codigo.length() <= 14) {
                produtoSelecionando = produtoDAO.buscarProdutoCodBarra(
                        getMainActivity().loja.getCod(),
                        Long.parseLong(codigo));
            } else {
                if (codigo.length() <= 6) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(
                            getMainActivity().loja.getCod(),
                            Integer.parseInt(codigo));
                }
            }

            // When nothing matched, a code starting with 2 is tried as a scale label if the
            // scale-digit preference is nonzero, the length is among the permitted sizes and
            // PrefsUtil's validation passes. The PLU cut from the label is then looked up.
            // Integer.parseInt throws if the preference text is not numeric.
            if (produtoSelecionando == null && Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && codigo.substring(0, 1).equals("2")) {
                if (PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length())) {
                    if (PrefsUtil.validacaoCodigoBalanca(codigo)) {
                        if (codigoBarraBalanca(codigo)) {
                            produtoSelecionando = produtoDAO.buscarProdutoPLU(
                                    getMainActivity().loja.getCod(),
                                    Integer.parseInt(codigoBarrasDigitado));
                            // In quantity-label mode, a product both sold by unit and weighed
                            // takes the raw digits as its quantity instead of the divided value,
                            // e.g. "00500" becomes 500 rather than 0.500.
                            if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                                if (produtoSelecionando != null && produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                                    quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).toString();
                                }
                            }
                        }
                    }
                }
            }

            if (produtoSelecionando != null) {
                // In price-label mode, any product found with a unit value of 0 is rejected and
                // the screen is fully cleared. This also keeps the later
                // price-divided-by-unit-value step from producing Infinity.
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                    if (produtoSelecionando.getValorUn() == 0) {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                        inicializarDialogWarning(getString(R.string.produtosemvlun));
                        limparCampos(true);
                        return;
                    }
                }

                // Quantity already pre-counted for this PLU in the store, shown below with a comma
                // decimal separator.
                double estoque = preContagemProdutoDAO.verificarPluBalanco(getMainActivity().loja.getCod(), produtoSelecionando.getCodigoPlu());

                if (isUnitario) {
                    this.edit_quantidade.setEnabled(true);
                } else {
                    this.edit_quantidade.setEnabled(false);
                    this.edit_quantidade_contada_embalagem.setEnabled(true);
                    edit_qtd_embalagem.setEnabled(true);
                }

                // When the import preference is on, the package size is prefilled from the product
                // record.
                if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }

                // Only a scale label sets codigoBarrasDigitado, so quantities are prefilled only
                // for labels. In price mode the quantity is price divided by unit value, e.g. 5.00
                // / 2.50 gives 2. It is formatted with the quantidade string, with commas turned
                // into dots so the field's dot-only decimal filter keeps it. Otherwise the label
                // quantity is copied. The cursor goes to the end.
                if (!"".equals(codigoBarrasDigitado)) {
                    if (isUnitario) {
                        if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade.setText(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim());
                            edit_quantidade.setSelection(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim().length());

                        } else {
                            edit_quantidade.setText(quantidadeDigitado);
                            edit_quantidade.setSelection(edit_quantidade.getText().toString().length());
                        }
                    } else {
                        // The same prefill, written to the count field in package mode.
                        if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            edit_quantidade_contada_embalagem.setText(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim());
                            edit_quantidade_contada_embalagem.setSelection(getString(R.string.quantidade, (Double.parseDouble(preco) / produtoSelecionando.getValorUn())).replace(",", ".").trim().length());

                        } else {
                            edit_quantidade_contada_embalagem.setText(quantidadeDigitado);
                            edit_quantidade_contada_embalagem.setSelection(edit_quantidade_contada_embalagem.getText().toString().length());

                        }
                    }

                }

                text_qtd_atual_app.setText(getString(R.string.quantidade, estoque).replace(".", ","));

                text_descricaoProduto.setText(produtoSelecionando.getDescricao());
                // The unit value is formatted as Brazilian real currency.
                text_precoProduto.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(produtoSelecionando.getValorUn()));

                // Focus goes to the mode's first quantity input, with the keyboard request delayed
                // 20 ms until focus settles.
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
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                }

                // The no-barcode button is shown again, but its focus is cleared and it is made
                // non-focusable, leaving focus on the quantity input requested above.
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                getMainActivity().float_produto_sem_barra.clearFocus();
                getMainActivity().float_produto_sem_barra.setFocusable(false);
                getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);

            } else {
                // On not found, a warning is shown and everything, the code included, is cleared.
                inicializarDialogWarning(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * Parses a scale label into the shared fields and returns false if any step throws. The value
     * digits start at the index given by the digit preference and end before index 12. For
     * "2012340005009" with the preference at 7, the value digits are "00500": quantity mode gives
     * 0.500 (divided by 1000, rounded down to 3 places) and price mode gives 5.00 (divided by
     * 100). The PLU text is characters 1 to 6, "012340", or 1 to 5, "01234", when
     * getCodBarBalancaDigito reads "true".
     */
    private boolean codigoBarraBalanca(String barcode) {

        int digitoCodBarBalanca = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));

        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            digitoCodBarBalanca--;
        }

        try {

            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                // etiqueta de balança com o preço embutido (em centavos)
                preco = new BigDecimal(barcode.substring(
                        Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {

                quantidadeDigitado = new BigDecimal(barcode.substring(
                        Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12))
                        .divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }

            // Set last, so a label whose value digits fail to parse leaves codigoBarrasDigitado
            // unchanged, and the caller then skips the PLU lookup.
            codigoBarrasDigitado = barcode.substring(1, digitoCodBarBalanca);

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Shows a non-cancelable warning with the given message and switches the window's soft-input
     * mode to pan; the icon is shown only on API 22 and below.
     */
    private void inicializarDialogWarning(String mensagem) {

        final AlertDialog.Builder alerta = new AlertDialog.Builder(getMainActivity());

        final View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);

        final AlertDialog dialog = alerta.setCancelable(false).setView(view).show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text = view.findViewById(R.id.text_message_default_alert);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image = view.findViewById(R.id.image_view_icone);
            image.setVisibility(View.VISIBLE);
        }

        text.setText(mensagem);

        Button btn_ok = view.findViewById(R.id.btn_ok);
        // Dismisses only for clicks made in touch mode, so a click produced by a key press outside
        // touch mode leaves the dialog open.
        btn_ok.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Yes saves through salvarDados and then dismisses. No clears the questioned field and
     * refocuses it: edit_quantidade in unit mode, or in package mode the count or the package
     * size, as isQuantidade says. Both buttons react only in touch mode, like the warning dialog's
     * button.
     */
    private void inicializarDialogQuestion(String message) {
        final AlertDialog.Builder alerta = new AlertDialog.Builder(getMainActivity());

        final View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog dialog = alerta.setCancelable(false).setView(view).show();

        TextView text = view.findViewById(R.id.text_message_default_question);
        text.setText(message);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image = view.findViewById(R.id.image_view_icone);
            image.setVisibility(View.VISIBLE);
        }

        Button btn_ok = view.findViewById(R.id.btn_sim);
        Button btn_cancelar = view.findViewById(R.id.btn_nao);
        btn_ok.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                salvarDados();
                dialog.dismiss();
            }
        });
        btn_cancelar.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                if (isUnitario) {
                    edit_quantidade.setText("");
                    edit_quantidade.requestFocus();
                    edit_quantidade.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade, 0);
                    }, 20);
                    edit_quantidade.setFocusableInTouchMode(true);

                } else {
                    if (isQuantidade) {
                        edit_quantidade_contada_embalagem.setText("");
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                        }, 20);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    } else {
                        edit_qtd_embalagem.setText("");
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> {
                            getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                        }, 20);
                        edit_qtd_embalagem.setFocusableInTouchMode(true);
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves only when verificarCampos passes. The row holds the PLU and the calculated quantity
     * and is stored for the current store, together with the selected balance's code when one is
     * chosen.
     */
    private void salvarDados() {
        if (verificarCampos()) {
            if (this.isUnitario) {
                if (getMainActivity().getBalancoSelecionado() == null) {
                    preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(
                            produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod());
                } else {
                    preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(
                            produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                }
            } else {
                // A product of count and package size above 9999999.999, the largest value a
                // quantity field accepts, e.g. 9999999 × 12, is refused with a warning, and focus
                // returns to the count.
                if (calculaQuantidade() > 9999999.999) {
                    inicializarDialogWarning(getString(R.string.limite_ultrapassado));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                    }, 20);
                    return;
                } else {
                    if (getMainActivity().getBalancoSelecionado() == null) {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(
                                produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod());
                    } else {
                        preContagemProdutoDAO.inserirPreProdutoContado(new ProdutoContagem(
                                produtoSelecionando.getCodigoPlu(), calculaQuantidade()), getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                    }
                }
            }

            // The last reading is written before limparCampos, which empties the fields it reads.
            // The code is stored without leading zeros via Long.parseLong.
            getMainActivity().ultimaLeituraAlterarPreContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
            getMainActivity().ultimaLeituraAlterarPreContagem.setDescricao(produtoSelecionando.getDescricao());
            getMainActivity().ultimaLeituraAlterarPreContagem.setQuantidade(calculaQuantidade());

            // Shows the new reading, then fully clears the screen so the next code can be entered.
            popularUltimo();
            limparCampos(true);
        }
    }

    /**
     * Fills the code with the PLU of a product picked from the no-barcode list and searches it, in
     * the same text-then-search order as setEdit_codigo; a PLU of up to 6 digits goes to the PLU
     * lookup.
     */
    public void populaProdutoSemBarra(Produto produto) {
        edit_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        procurarProduto(String.valueOf(produto.getCodigoPlu()));
    }

    /**
     * Starts the ZXing scanner for 1D barcode formats with the custom capture activity, unlocked
     * orientation, camera 0, no beep and the barcode image kept. The scan flag is set to 2 so that
     * onResume does not clear the fields while it stays at 2.
     */
    public void montaScan(){
        IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        scanIntegrator.setCaptureActivity(CustomScannerActivity.class);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setPrompt(getString(R.string.message_sacn));
        scanIntegrator.setCameraId(0);
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(true);
        scanIntegrator.initiateScan();
        this.getMainActivity().setScan_usado(2);
    }

}
