/*
 * Runs the goods-receiving count screen. A product code is typed, scanned or picked from the list
 * of items without a barcode, and procurarProduto resolves it to a Produto through ProdutoDAO by
 * barcode, by PLU or by a scale barcode. It then matches that product against the order items held
 * in MainActivity.itemPedidos and turns on the quantity, expiry-date and lot fields. The entered
 * quantity, in units or as package count times units per package, is added to the quantity already
 * recorded; salvar writes it through PedidoDAO, updates the activity's last-reading record and
 * resets the form with limparCampos. The boolean fields (isUnitario, isDataOn, isDataPreenchida,
 * isMultiData, isLeitor and others) are shared by every listener and decide where focus is sent.
 * procurarProduto must fill produtoSelecionando and itemPedidoselecionado before the date watcher
 * or salvar can use them. When an item has several expiry dates, they are edited in
 * MultiDataActivity and come back through onActivityResult.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import static android.app.Activity.RESULT_OK;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ContagemRecebimentoMercadoriaFragment extends Fragment {

    /**
     * When checked, the item is marked as having no expiry date, and this counts as a filled date
     * in verificarCampos and in the focus listeners.
     */
    private CheckBox cb_data_inderminada;

    /**
     * Only one of these two quantity layouts is visible at a time; the radio-group listener
     * switches them and their focusability according to isUnitario.
     */
    private LinearLayout layout_embalagem;
    private LinearLayout layout_unitario;
    /**
     * Row holding the single expiry-date and lot inputs. It is hidden once an item has more than
     * one date, so those dates can only be edited through MultiDataActivity.
     */
    private LinearLayout layout_insere_validade_data_produto;

    /**
     * Clear icons, one per input. The focus and text listeners show the icon of the field being
     * edited and hide the others.
     */
    private ImageView image_view_limpar_codigo;
    private ImageView image_view_limpar_qtd;
    private ImageView image_view_limpar_dt;
    private ImageView image_view_limpar_qtd_embalagem;
    private ImageView image_view_limpar_quantidade_contagem;
    private ImageView image_view_incluir_data;
    private ImageView image_view_limpar_lote;

    private TextView text_descricao_produto;
    private TextView text_codigo_digitado;
    private TextView text_descricao;
    private TextView text_qtd_digitada;
    private TextView text_multi_data;
    /**
     * Shows the quantity already recorded for the selected item, with a comma as decimal
     * separator. calculaQuantidade parses it back after turning the comma into a dot, so it must
     * hold a number whenever a save happens.
     */
    private TextView text_qtd_atual_app;

    private EditText edit_lote;
    /**
     * These inputs are public, so code outside this class can read or set them directly.
     */
    public EditText edit_codigo;
    public EditText edit_quantidade_contada;
    public EditText edit_dt_validade_produto;
    public EditText edit_qtd_embalagem;
    public EditText edit_quantidade_contada_embalagem;

    private ProdutoDAO produtoDAO;

    private PedidoDAO pedidoDAO;

    /**
     * Product found by procurarProduto, or null after limparCampos. salvar and the radio-group
     * listener read it, so a save needs a successful search first.
     */
    private Produto produtoSelecionando = null;

    /**
     * Assigned from the loop over MainActivity.itemPedidos, so it is the list's own object and
     * changes to it show in that list. onActivityResult replaces it with the instance that
     * MultiDataActivity returns.
     */
    private ItemPedido itemPedidoselecionado;

    /**
     * True when the count is entered in units. False when it is a package count multiplied by the
     * units per package.
     */
    private boolean isUnitario = true;
    /**
     * Set by the date field's key listener when delete is pressed. The date watcher reads it and
     * clears it so the cursor stays where the digit was removed.
     */
    private boolean KeyCodeDel;
    /**
     * When true, pressing OK on the default dialog clears the date field and moves focus back to
     * it.
     */
    private boolean isDataInvalidade;
    /**
     * Mirrors the expiry-date preference read in onCreateView; when true, verificarCampos requires
     * a date or the no-date checkbox.
     */
    private boolean isDataOn = false;
    /**
     * When true, pressing OK on the default dialog clears the whole form. It is used to block
     * dates that are too close.
     */
    private boolean isBloquear = false;
    /**
     * True when the last code was confirmed with an Enter key event rather than the keyboard's
     * Next action. Together with isDataOn it makes the quantity inputs send focus back to the date
     * until one is filled.
     */
    private boolean isLeitor = false;
    /**
     * True once a valid date has been accepted or the no-date checkbox has been checked. The
     * quantity focus listeners depend on it.
     */
    private boolean isDataPreenchida = false;
    /**
     * Tracks whether the package-count field has text, so the units-per-package field can send
     * focus back to it while it is empty.
     */
    private boolean isQtdContadaPreenchida = false;
    /**
     * True while expiry dates are managed by MultiDataActivity. onResume then keeps the form
     * instead of clearing it, and salvar keeps the item's own quantity instead of recalculating
     * it.
     */
    private boolean isMultiData = false;
    /**
     * Request code passed to startActivityForResult for MultiDataActivity and matched in
     * onActivityResult.
     */
    private final int MultiData = 23;

    /**
     * Product number cut out of a scale barcode by codigoBarraBalanca. When it is not empty,
     * procurarProduto treats the last code as a scale barcode and pre-fills the quantity.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Quantity (weight) read from a scale barcode. It is used when the price-mode preference is
     * off.
     */
    private String quantidadeDigitado = "";
    /**
     * Price read from a scale barcode in price mode, with two decimals. procurarProduto divides it
     * by the product's unit price to get the quantity.
     */
    private String preco  = "";


    /**
     * Shows the code as a long, which drops leading zeros ("00123" shows "123"), but searches with
     * the original string; for that string the PLU branch parses it to 123 anyway. A non-numeric
     * code throws NumberFormatException here.
     */
    public void setEdit_codigo(String code) {
            edit_codigo.setText(String.valueOf(Long.parseLong(code)));
            procurarProduto(code);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Paired with desabilitaLoading(true) in onResume, so the activity changes its loading
        // state on both sides of building the view.
        getMainActivity().desabilitaLoading(false);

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
        ImageButton btnScanBarcode = view.findViewById(R.id.btn_scan_barcode);

        RadioButton rbUnitario = view.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        RadioGroup rgRecebimento = view.findViewById(R.id.rg_recebimento_mercadoria);

        cb_data_inderminada = view.findViewById(R.id.cb_data_inderminada);

        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);

        // The camera scan button is only offered when the activity reports that the device has a
        // camera.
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

        image_view_limpar_quantidade_contagem.setOnClickListener(v -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_dt.setOnClickListener(v -> edit_dt_validade_produto.setText(""));
        image_view_limpar_qtd.setOnClickListener(v -> edit_quantidade_contada.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(v -> edit_qtd_embalagem.setText(""));
        // Clearing the code resets the whole form through limparCampos(true), not just this input,
        // because every other field depends on the selected product.
        image_view_limpar_codigo.setOnClickListener(v -> limparCampos(true));
        image_view_limpar_lote.setOnClickListener(v -> edit_lote.setText(""));

        // Handles touch-mode clicks only. isMultiData is set before launching, so the onResume
        // that runs on return keeps the form instead of clearing it. The selected item, the unit
        // mode and the screen id go to MultiDataActivity, and the result comes back in
        // onActivityResult with request code MultiData.
        image_view_incluir_data.setOnClickListener(view1 -> {

            if (view1.isInTouchMode()) {

                isMultiData = true;
                habilitaMultiData(isMultiData);

                startActivityForResult(new Intent(getMainActivity(), MultiDataActivity.class)
                        .putExtra("itemPedido", itemPedidoselecionado)
                        .putExtra("isUnitario", isUnitario)
                        .putExtra("Tela", getMainActivity().ultimoFragmentOnRecebimentoMercadoria), MultiData);
            }
        });

        // Same launch as the add-date icon, so the label and the icon both open the multi-date
        // screen.
        text_multi_data.setOnClickListener(view1 -> {

            if (view1.isInTouchMode()) {

                isMultiData = true;
                habilitaMultiData(isMultiData);

                startActivityForResult(new Intent(getMainActivity(), MultiDataActivity.class)
                        .putExtra("itemPedido", itemPedidoselecionado)
                        .putExtra("isUnitario", isUnitario)
                        .putExtra("Tela", getMainActivity().ultimoFragmentOnRecebimentoMercadoria), MultiData);
            }
        });

        // The camera scan starts only after the informative-message preference reads "true";
        // otherwise the activity's informative dialog is shown first.
        btnScanBarcode.setOnClickListener(v -> {
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        edit_codigo.requestFocus();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth on, a click on the code field that is not in touch mode starts a search
        // directly. Such clicks come from key input rather than from a finger.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(v -> {
                if (!v.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                }
            });
        }

        // Both the Next action and an Enter key event start a search. isLeitor records which of
        // the two happened, and the quantity focus listeners use it later.
        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                isLeitor = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

       // While the code field has focus, only its own clear icon is shown.
       edit_codigo.setOnFocusChangeListener((view12, b) -> {
            if (b) {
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

            // Besides the length check, each edit of the code hides the other inputs' clear icons
            // and shows the code's own.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() < 7 ||s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            // Checks the whole text after each edit and removes the last character when it no
            // longer fits. For example, typing "0" into an empty field is removed, because the
            // code must start with 1-9 and may have at most 15 digits.
            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();

                if (len > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(len - 1, len);
                }

                // Uses the length taken before any deletion, so the icon is hidden only when the
                // field was already empty.
                if (len == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        edit_dt_validade_produto.setOnFocusChangeListener((view13, b) -> {
            if (b) {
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

        // Returns false so the delete key still edits the text; the listener only records that a
        // deletion happened.
        edit_dt_validade_produto.setOnKeyListener((view14, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                KeyCodeDel = true;
            }
            return false;
        });

        // Masks and checks the expiry date. Non-digits are stripped; when exactly eight digits
        // remain they are written back as dd/MM/yyyy, validated, and focus moves on to the lot
        // field. The write-back calls this watcher again, and isUpdating turns that nested call
        // into a no-op that only records oldValue.
        edit_dt_validade_produto.addTextChangedListener(new TextWatcher() {

            // Digits last seen by the watcher. They decide whether separators are added and where
            // the cursor goes after a deletion.
            private String oldValue = "";
            // A single filter array reused for the field. It allows 8 characters while plain
            // digits are typed and 10 once the slashes are inserted.
            final InputFilter[] fArray = new InputFilter[1];
            private boolean isUpdating;
            private int position;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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

            // Walks through the steps: empty text resets the state; eight digits are masked and
            // validated; text of 8 to 10 characters without eight digits is turned back into plain
            // digits.
            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();

                if (str.length() == 0) {
                    oldValue = "";
                    fArray[0] = new InputFilter.LengthFilter(8);
                    image_view_limpar_dt.setVisibility(View.GONE);
                } else {

                    // Keeps digits only, so "25/12/2030" and "25122030" both give the same eight
                    // digits.
                    String userInput = s.toString().replaceAll("[^0-9]*", "");

                    if (userInput.length() == 8) {

                        StringBuilder dataAux = new StringBuilder();

                        // Second pass triggered by setText below. It stores the new digits and
                        // leaves without re-validating.
                        if (isUpdating) {
                            oldValue = userInput;
                            isUpdating = false;
                            return;
                        }

                        int index = 0;
                        char[] mask = "##/##/####".toCharArray();

                        for (char m : mask) {

                            // Separators are inserted when the digit count has not shrunk since
                            // oldValue. Example: oldValue "" and digits "25122030" give
                            // "25/12/2030". The catch below ends the loop once the digits run out.
                            if ((m != '#' && userInput.length() >= oldValue.length()) || (m != '#' && userInput.length() < oldValue.length() && userInput.length() != index)) {
                                dataAux.append(m);
                                continue;
                            }

                            try {
                                dataAux.append(userInput.charAt(index));
                                index++;
                            } catch (Exception e) {
                                break;
                            }
                        }

                        // Set before the setText call further down, so the nested watcher call
                        // returns at the isUpdating check above.
                        isUpdating = true;


                        String dataMascarada = dataAux.toString();

                        // Only a complete ten-character mask is validated; shorter results wait
                        // for more input.
                        if (dataMascarada.length() == 10) {
                            try {
                                if (Pattern.matches(PrefsUtil.regexData, dataMascarada)) {

                                    // The typed date parses to midnight, so a date equal to today
                                    // is also before the current moment and gets rejected together
                                    // with past dates.
                                    if (new SimpleDateFormat("dd/MM/yyyy").parse(dataMascarada).before(new Date())) {
                                        isUpdating = false;
                                        isDataInvalidade = true;
                                        isDataPreenchida = false;
                                        inicializarDialogDefault(getString(R.string.message_data_incorreta));
                                        return;
                                    }

                                    isDataPreenchida = true;

                                    Calendar data = Calendar.getInstance();
                                    Calendar data_digitada = Calendar.getInstance();

                                    data_digitada.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(dataMascarada));

                                    // The filter is widened to 10 before setText, so the two
                                    // slashes fit and the masked text is not cut.
                                    fArray[0] = new InputFilter.LengthFilter(10);
                                    edit_dt_validade_produto.setFilters(fArray);
                                    edit_dt_validade_produto.setText(dataMascarada);
                                    edit_dt_validade_produto.setSelection(dataMascarada.length());
                                    // A date typed here means the item is back to a single date,
                                    // so multi-date mode is turned off.
                                    isMultiData = false;

                                    // With no days configured for the item, the limit is two days
                                    // from now and breaking it only asks for confirmation. With N
                                    // days configured, a date earlier than now plus N days is
                                    // refused and the form is cleared. Example: N = 30 and a date
                                    // 10 days ahead gives compareTo < 0, so isBloquear is set and
                                    // the OK button resets everything.
                                    if (itemPedidoselecionado.getQuantidadeDiasValidos() == 0) {

                                        data.add(Calendar.DATE, 2);

                                        if (data_digitada.compareTo(data) < 0) {
                                            inicializarDialogPergunta(getString(R.string.message_data_proxima_validade));
                                            return;
                                        }

                                        isDataInvalidade = false;
                                        edit_lote.requestFocus();
                                        // The keyboard is shown 20 ms after the focus request,
                                        // once focus has actually moved to the lot field.
                                        edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);

                                    } else {

                                        data.add(Calendar.DATE, itemPedidoselecionado.getQuantidadeDiasValidos());

                                        if (data_digitada.compareTo(data) < 0) {
                                            isBloquear = true;
                                            inicializarDialogDefault(getString(R.string.message_data_proxima_validade_hipco));
                                            return;
                                        }

                                        isDataInvalidade = false;

                                        edit_lote.requestFocus();
                                        edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);
                                    }
                                } else {
                                    // The mask is full but does not match the date pattern, so the
                                    // date is marked invalid and OK on the dialog clears the
                                    // field.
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

                        // The filter goes back to 8 because the field returns to plain digits
                        // until the mask can be applied again.
                        fArray[0] = new InputFilter.LengthFilter(8);
                        edit_dt_validade_produto.setFilters(fArray);

                        for (int i = 0; i < userInput.length() && i < oldValue.length(); i++) {

                            if (oldValue.charAt(i) != userInput.charAt(i)) {
                                this.position = i;
                                break;
                            }

                        }

                        // Clearing oldValue makes the next eight-digit input insert every
                        // separator again.
                        oldValue = "";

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
            }
        });

        // When dates are required, the code came from an Enter key and no date is filled yet,
        // focus is sent back to the date field; otherwise the quantity's clear icon is shown.
        edit_quantidade_contada.setOnFocusChangeListener((view15, b) -> {
            if (b) {

                if (isDataOn && isLeitor && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else if (isDataPreenchida) {

                    edit_quantidade_contada.requestFocus();
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
                } else {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd.setVisibility(View.VISIBLE);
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
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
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

            // The quantity allows up to 7 integer digits and an optional dot with up to 3
            // decimals. Example: "1234567.125" is kept, while typing an eighth integer digit
            // removes it. Only the last character is removed, so the check assumes typing at the
            // end.
            @Override
            public void afterTextChanged(Editable s) {

                int len = s.length();

                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(len - 1, len);
                }

                if (len == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        // The Done action, or the scan code checked here, saves only when verificarCampos accepts
        // the form. Otherwise false is returned so the event is handled normally.
        edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
            }
            return false;
        });

        // Moves from the package count to the units-per-package field, waiting 20 ms before
        // showing the keyboard.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getScanCode() == 28)) {

                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return true;
            }
            return false;
        });

        // Uses the same redirect to the date field as the unit quantity, but for the package
        // count.
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view16, b) -> {
            if (b) {
                if (isDataOn && isLeitor && !isDataPreenchida) {
                    edit_dt_validade_produto.requestFocus();
                } else if (isDataPreenchida) {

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
                    image_view_limpar_lote.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
                }
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_dt.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_lote.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            // Uses the same quantity pattern as the unit field, and also records whether the
            // package count is filled for the units-per-package focus check.
            @Override
            public void afterTextChanged(Editable s) {

                int len = s.length();

                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$", s)) {
                    s.delete(len - 1, len);
                }

                if (len == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    isQtdContadaPreenchida = false;
                } else {
                    isQtdContadaPreenchida = true; // Campo preenchido, habilitar a condição
                }
            }
        });


        // The units-per-package field cannot be entered while the package count is empty; focus is
        // sent back to the package count.
        edit_qtd_embalagem.setOnFocusChangeListener((view17, b) -> {
            if (b) {
                if (!isQtdContadaPreenchida) {
                    edit_quantidade_contada_embalagem.requestFocus();
                } else {
                    edit_qtd_embalagem.requestFocus();
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                    image_view_limpar_lote.setVisibility(View.GONE);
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

            // Units per package must be 1 to 4 digits with no decimals. For example, a fifth digit
            // typed after "1000" is removed.
            @Override
            public void afterTextChanged(Editable s) {

                int len = s.length();

                if (len > 0 && !Pattern.matches("^([0-9][0-9]{0,3})?$", s)) {
                    s.delete(len - 1, len);
                }

                if (len == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        // Confirming the units-per-package field saves after validation, like the unit quantity
        // field.
        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                if (verificarCampos()) {
                    salvar();
                    return true;
                }
            }
            return false;
        });

        // The unit layout becomes focusable in unit mode, and when it receives focus it passes it
        // on to the date or the quantity input using the same rules as the inputs themselves.
        layout_unitario.setOnFocusChangeListener((view1, b) -> {
            if (isDataOn && isLeitor && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else if (isDataPreenchida) {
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
        });

        // Package-mode counterpart of the unit layout listener: focus goes to the date or to the
        // package count.
        layout_embalagem.setOnFocusChangeListener((view1, b) -> {
            if (isDataOn && isLeitor && !isDataPreenchida) {
                edit_dt_validade_produto.requestFocus();
            } else if (isDataPreenchida) {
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
        });

        // Switching mode changes which layout is visible and focusable. If a product is already
        // selected, focus goes to the quantity inputs of the new mode when a date is filled, or to
        // the date otherwise.
        rgRecebimento.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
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
                case R.id.rb_recebimento_mercadoria_unitario:
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);

                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);
                    layout_embalagem.setFocusableInTouchMode(false);

                    if (produtoSelecionando != null) {
                        if (isDataPreenchida) {
                            edit_quantidade_contada.setEnabled(true);
                            edit_quantidade_contada.requestFocus();
                        } else {
                            edit_dt_validade_produto.requestFocus();
                        }
                    }
                    break;
            }
        });

        // Reacts to touch-mode clicks only. Checking hides and clears the date and lot, marks the
        // item as having no date and goes to the quantity. Unchecking restores the date inputs and
        // focuses the date.
        cb_data_inderminada.setOnClickListener(view1 -> {

            if (view1.isInTouchMode()) {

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

        // The date row and the isDataOn flag follow the expiry-date preference, which is stored as
        // text and read with Boolean.parseBoolean.
        if (Boolean.parseBoolean(PrefsUtil.getValidadeData(getContext()))) {
            layout_validade_data_produto.setVisibility(View.VISIBLE);
            layout_insere_validade_data_produto.setVisibility(View.VISIBLE);
            image_view_limpar_dt.setVisibility(View.GONE);
            isDataOn = true;
        } else {
            layout_insere_validade_data_produto.setVisibility(View.GONE);
            layout_validade_data_produto.setVisibility(View.GONE);
        }

        // Package mode is offered only when the preference enables it; otherwise the form stays in
        // unit mode with the radio group hidden.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            rgRecebimento.setVisibility(View.VISIBLE);
            rbUnitario.setChecked(true);
        } else {
            rgRecebimento.setVisibility(View.GONE);
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The list of items without a barcode is built once and kept in MainActivity, so it
        // survives re-creating this fragment. Duplicates are skipped and the list is sorted by
        // ascending PLU. salvar removes items from it as they are counted.
        if (getMainActivity().itemPedidosPesados == null) {

            getMainActivity().itemPedidosPesados = new ArrayList<>();

            for (ItemPedido itemPedido1 : getMainActivity().itemPedidos) {
                if (!itemPedido1.isTemCodBar() && !getMainActivity().itemPedidosPesados.contains(itemPedido1))
                    getMainActivity().itemPedidosPesados.add(itemPedido1);
            }

            Collections.sort(getMainActivity().itemPedidosPesados, (o1, o2) -> Integer.compare(o1.getCodigoPlu(), o2.getCodigoPlu()));

        }

        return view;
    }

    /**
     * Refreshes the button for items without a barcode, then decides whether to keep the form. It
     * is cleared unless the camera scanner was used (scan flag not 0) or the user is returning
     * from MultiDataActivity.
     */
    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();

        if (getMainActivity().itemPedidosPesados != null && getMainActivity().itemPedidosPesados.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        } else {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        }

        getMainActivity().desabilitaLoading(true);

        if (getMainActivity().getScan_usado() == 0) {

            if (!isMultiData) {

                limparCampos(true);

            } else {

                // On return from MultiDataActivity, more than one date keeps the single-date row
                // hidden and sends focus to the quantity. One date is shown as fixed, read-only
                // values. No dates reopens manual date entry.
                if (itemPedidoselecionado.getValidades().size() > 1) {
                    layout_insere_validade_data_produto.setVisibility(View.GONE);
                    image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                    image_view_incluir_data.setEnabled(true);
                    text_multi_data.setEnabled(true);
                    text_multi_data.setClickable(true);
                    cb_data_inderminada.setEnabled(false);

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
                    habilitaMultiData(isMultiData);

                    edit_dt_validade_produto.setEnabled(true);
                    edit_dt_validade_produto.requestFocus();
                    edit_dt_validade_produto.setFocusable(true);
                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);

                    if (itemPedidoselecionado.getValidades().size() == 1) {

                        // The date is written as eight plain digits, so it goes through the date
                        // watcher, which masks it and checks it again.
                        edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy")
                                .format(itemPedidoselecionado
                                        .getValidades().get(0)
                                        .getDataValidade()).replaceAll("/", ""));

                        edit_lote.setText(itemPedidoselecionado.getValidades().get(0).getLote());

                        edit_dt_validade_produto.setEnabled(false);
                        edit_lote.setEnabled(false);
                        cb_data_inderminada.setEnabled(false);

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
                    }
                }
            }
        }

        // Always repopulates the last-reading summary, whatever branch ran above.
        mostraUltimo();
    }

    /**
     * On success the returned item replaces the current one. If it still has dates, salvar records
     * it using its own quantity, since isMultiData is true. If every date was removed, the stored
     * dates are deleted through PedidoDAO and the date inputs are reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {

            case (MultiData):

                if (resultCode == RESULT_OK) {

                    itemPedidoselecionado = (ItemPedido) data.getExtras().get("itemPedido");

                    if (itemPedidoselecionado.getValidades().size() > 0) {
                        salvar();
                    } else {
                        pedidoDAO.deletarDataValidade(getMainActivity().loja.getCod(), itemPedidoselecionado);
                        habilitaMultiData(isMultiData);
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Copies the activity's last-reading record into the summary texts. A null code shows as empty
     * text, and the quantity is formatted through the string resource with dots turned into
     * commas.
     */
    private void mostraUltimo() {
        if (getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.getQuantidade()).replace(".", ","));
        }
    }

    /**
     * Needs a successful procurarProduto and a true verificarCampos first. In single-date mode the
     * new total is the entered quantity plus the recorded one (for example 3 + "5,000" gives 8.0),
     * and it is stored on the item and on its date entry. In multi-date mode the item's existing
     * quantity is used. The item is then persisted, moved to the end of the activity's list, and
     * the form is reset.
     */
    private void salvar() {

        if (!isMultiData) {

            itemPedidoselecionado.setQuantidadeConferida(calculaQuantidade());

            if (Boolean.parseBoolean(PrefsUtil.getValidadeData(getContext()))) {

                try {

                    boolean isAchouValidade = false;

                    // An existing date entry is updated only when the item has exactly one, with
                    // the same date and the same lot ignoring case. In every other case a new date
                    // entry is appended.
                    if (itemPedidoselecionado.getValidades().size() == 1) {

                        for (Validade ultimaValidade : itemPedidoselecionado.getValidades()) {

                            if (ultimaValidade.getDataValidade().equals(new SimpleDateFormat("dd/MM/yyyy").parse(edit_dt_validade_produto.getText().toString()))
                                    && edit_lote.getText().toString().trim().equalsIgnoreCase(ultimaValidade.getLote())) {
                                itemPedidoselecionado.getValidades().get(itemPedidoselecionado.getValidades().indexOf(ultimaValidade)).setQtdEntrada(calculaQuantidade());
                                isAchouValidade = true;
                                break;
                            }
                        }
                    }

                    // When the no-date checkbox is used the date field is empty, so parse throws
                    // ParseException and no date entry is added.
                    if (!isAchouValidade) {
                        itemPedidoselecionado.getValidades().add(new Validade(new SimpleDateFormat("dd/MM/yyyy")
                                .parse(edit_dt_validade_produto.getText().toString()), edit_lote.getText().toString().trim(), calculaQuantidade()));
                    }


                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The activity's last-reading object must already exist, because it is written to here
            // without a null check.
            getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.setQuantidade(calculaQuantidade());

        } else {
            getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.setQuantidade(itemPedidoselecionado.getQuantidadeConferida());
        }

        // Items that belong to more than one order number are saved through the multi-order DAO
        // method; the others through the single-order one.
        if (itemPedidoselecionado.getNumerosPedidos().size() > 1) {
            pedidoDAO.contarItemPedidos(getMainActivity().loja.getCod(), itemPedidoselecionado);
        } else {
            pedidoDAO.contarItemPedido(getMainActivity().loja.getCod(), itemPedidoselecionado);
        }

        // Finds the list entry with the same PLU. Remove followed by add moves the item to the end
        // of itemPedidos, and removing it from itemPedidosPesados takes it out of the list of
        // items without a barcode. Items with no date lose their date entries before this step.
        for (ItemPedido itemPedido1 : getMainActivity().itemPedidos) {
            if (itemPedido1.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {

                if (itemPedidoselecionado.isDataInderminada()) {
                    itemPedidoselecionado.setValidade(null);
                    itemPedidoselecionado.getValidades().clear();
                }

                itemPedidoselecionado.setTemCodBar(itemPedido1.isTemCodBar());
                getMainActivity().itemPedidos.remove(itemPedidoselecionado);
                getMainActivity().itemPedidosPesados.remove(itemPedidoselecionado);
                getMainActivity().itemPedidos.add(itemPedidoselecionado);
                break;
            }
        }

        // The code is parsed as a long, so the last-reading record stores it without leading
        // zeros.
        getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
        getMainActivity().ultimaLeituraRecebimentoMercadoriaContagem.setDescricao(produtoSelecionando.getDescricao());

        mostraUltimo();
        // Showing the summary first and then clearing keeps the saved reading visible while the
        // form is ready for the next code.
        limparCampos(true);
    }

    /**
     * Empty codes are ignored. A code starting with "2", of an allowed scale length and with a
     * non-zero scale digit setting, is read as a scale barcode and looked up by the PLU cut out of
     * it. Otherwise 7 to 14 characters are looked up as a barcode and up to 6 as a PLU. A product
     * found here must also be in the order, or a dialog is shown and the form is cleared.
     */
    private void procurarProduto(String code) {

        if (!code.isEmpty()) {

            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

            if (Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && code.startsWith("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(code.length())) {

                // codigoBarraBalanca runs only after the scale-code check passes, and it fills
                // codigoBarrasDigitado, which the PLU lookup next uses.
                if (PrefsUtil.validacaoCodigoBalanca(code) && codigoBarraBalanca(code)) {

                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));

                    // Outside price mode, a product sold by unit that is also weighed takes the
                    // raw value digits as its quantity, without dividing by 1000. Example: scale
                    // digit 7 and value digits "00015" give "15".
                    if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                        if (produtoSelecionando != null && produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                            quantidadeDigitado = new BigDecimal(code.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())),12)).toString();
                        }
                    }
                }

            } else {

                if (code.length() >= 7 && code.length() <= 14) {
                    produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(code));
                } else if (code.length() <= 6) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(code));
                }
            }

            if (produtoSelecionando != null) {

                // In price mode the quantity is derived from the unit price, so a unit price of
                // zero or below ends the search.
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())) && produtoSelecionando.getValorUn() <= 0.0) {
                    getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                    inicializarDialogDefault(getString(R.string.produtosemvlun));
                    limparCampos(true);
                    return;
                }

                boolean isBateuCodigoPedido = false;

                // Takes the first order item with the same PLU; that list object becomes
                // itemPedidoselecionado.
                for (ItemPedido itemPedido1 : getMainActivity().itemPedidos) {
                    if (itemPedido1.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                        itemPedidoselecionado = itemPedido1;
                        isBateuCodigoPedido = true;
                        break;
                    }
                }

                if (isBateuCodigoPedido) {

                    text_descricao_produto.setText(produtoSelecionando.getDescricao());

                    // Quantity already recorded for this item; it is shown below and later added
                    // to the new count.
                    double qtdProdutoPedido = pedidoDAO.quantidadeProdutoPedido(getMainActivity().loja.getCod(), itemPedidoselecionado);

                    // 9999999.999 marks an item whose quantity can no longer be counted
                    if (qtdProdutoPedido == 9999999.999) {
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

                    text_qtd_atual_app.setText(getString(R.string.quantidade, qtdProdutoPedido).replace(".", ","));

                    // Pre-fills the quantity only after a scale barcode. In price mode the
                    // quantity is price divided by unit price, for example "12.50" / 5.0 = 2.5,
                    // formatted by the string resource with any comma turned into a dot so the
                    // quantity pattern accepts it.
                    if (!"".equals(codigoBarrasDigitado)) {
                        if (isUnitario) {
                            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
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

                    // When enabled by preference, units per package come from the product record
                    // and are also stored on the item.
                    if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                        edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                        itemPedidoselecionado.setQuantidadeEmbalagem(produtoSelecionando.getQuantidadeEmbalagem());
                    }

                    // An item whose quantity is blocked sends focus back to the code field for the
                    // next reading.
                    if (qtdProdutoPedido == 9999999.999) {
                        edit_codigo.requestFocus();
                        edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
                    } else {

                        if (isUnitario) {

                            if (isDataOn) {

                                // No dates but a quantity already counted means the item was saved
                                // before without a date, so the checkbox starts checked. One date
                                // is shown read-only, while several dates leave only the
                                // multi-date link active.
                                if (itemPedidoselecionado.getValidades().size() == 0 && itemPedidoselecionado.getQuantidadeConferida() > 0) {
                                    cb_data_inderminada.setChecked(true);
                                    cb_data_inderminada.setEnabled(true);
                                } else if (itemPedidoselecionado.getValidades().size() > 0) {

                                    habilitaMultiData(false);

                                    if (itemPedidoselecionado.getValidades().size() == 1) {

                                        edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy")
                                                .format(itemPedidoselecionado
                                                        .getValidades().get(0)
                                                        .getDataValidade()).replaceAll("/", ""));

                                        edit_lote.setText(itemPedidoselecionado.getValidades().get(0).getLote());

                                        edit_dt_validade_produto.setEnabled(false);
                                        edit_lote.setEnabled(false);
                                        cb_data_inderminada.setEnabled(false);
                                    } else {
                                        layout_insere_validade_data_produto.setVisibility(View.GONE);
                                        image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                                        image_view_incluir_data.setEnabled(true);
                                        text_multi_data.setEnabled(true);
                                        text_multi_data.setClickable(true);
                                        cb_data_inderminada.setEnabled(false);
                                    }

                                } else {
                                    habilitaMultiData(false);
                                    cb_data_inderminada.setEnabled(true);
                                }

                                // Focus goes to the quantity when no date is needed or the dates
                                // are already known, and to the date input otherwise.
                                if (cb_data_inderminada.isChecked()) {

                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                    edit_quantidade_contada.setFocusable(true);
                                    edit_quantidade_contada.setFocusableInTouchMode(true);
                                } else if (itemPedidoselecionado.getValidades().size() > 0) {

                                    edit_quantidade_contada.requestFocus();
                                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                    edit_quantidade_contada.setFocusable(true);
                                    edit_quantidade_contada.setFocusableInTouchMode(true);

                                } else {

                                    edit_dt_validade_produto.setEnabled(true);
                                    edit_dt_validade_produto.requestFocus();
                                    edit_dt_validade_produto.setFocusable(true);
                                    edit_dt_validade_produto.setFocusableInTouchMode(true);
                                    edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
                                }
                            } else {

                                edit_quantidade_contada.requestFocus();
                                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                                edit_quantidade_contada.setFocusable(true);
                                edit_quantidade_contada.setFocusableInTouchMode(true);
                            }
                        } else {

                            // Package-mode counterpart of the unit branch above. In this mode a
                            // pre-checked checkbox also sets isDataPreenchida, so the focus
                            // listeners accept the package count.
                            if (isDataOn) {

                                if (itemPedidoselecionado.getValidades().size() == 0 && itemPedidoselecionado.getQuantidadeConferida() > 0) {
                                    cb_data_inderminada.setChecked(true);
                                    cb_data_inderminada.setEnabled(true);
                                } else if (itemPedidoselecionado.getValidades().size() > 0) {

                                    habilitaMultiData(false);

                                    if (itemPedidoselecionado.getValidades().size() == 1) {

                                        edit_dt_validade_produto.setText(new SimpleDateFormat("dd/MM/yyyy")
                                                .format(itemPedidoselecionado
                                                        .getValidades().get(0)
                                                        .getDataValidade()).replaceAll("/", ""));

                                        edit_lote.setText(itemPedidoselecionado.getValidades().get(0).getLote());

                                        edit_dt_validade_produto.setEnabled(false);
                                        edit_lote.setEnabled(false);
                                        cb_data_inderminada.setEnabled(false);

                                    } else {
                                        layout_insere_validade_data_produto.setVisibility(View.GONE);
                                        image_view_incluir_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.ic_incluir_data));
                                        image_view_incluir_data.setEnabled(true);
                                        text_multi_data.setEnabled(true);
                                        text_multi_data.setClickable(true);
                                        cb_data_inderminada.setEnabled(false);
                                    }

                                } else {

                                    habilitaMultiData(false);
                                    cb_data_inderminada.setEnabled(true);
                                }

                                if (cb_data_inderminada.isChecked()) {

                                    isDataPreenchida = true;
                                    edit_quantidade_contada_embalagem.requestFocus();
                                    edit_quantidade_contada_embalagem.setFocusable(true);
                                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                                    edit_quantidade_contada_embalagem.postDelayed(()-> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem,0),20);
                                } else if (itemPedidoselecionado.getValidades().size() > 0) {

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

                                edit_quantidade_contada_embalagem.requestFocus();
                                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                                edit_quantidade_contada_embalagem.setFocusable(true);
                                edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                            }
                        }
                    }

                    // Shows the button for items without a barcode while any remain, but makes it
                    // unfocusable so key navigation stays in the form.
                    if (getMainActivity().itemPedidosPesados.size() > 0) {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                        getMainActivity().float_produto_sem_barra.clearFocus();
                        getMainActivity().float_produto_sem_barra.setFocusable(false);
                        getMainActivity().float_produto_sem_barra.setFocusableInTouchMode(false);
                    } else {
                        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
                    }
                } else {
                    // The product exists but is not in this order: its description goes into the
                    // dialog and the form is reset.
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
     * Returns the new total, not just the entered amount. Example in package mode: 4 packages × 12
     * units plus a recorded "5,000" gives 48 + 5 = 53. Every field it reads must hold a number,
     * which verificarCampos and procurarProduto make sure of before a save.
     */
    private double calculaQuantidade() {

        double valorNovo = 0;
        double valorAtual = 0;

        if (isUnitario) {
            valorNovo = Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
            valorAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));
        } else {
            valorNovo = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim())
                    * Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
            valorAtual = Double.parseDouble(text_qtd_atual_app.getText().toString().trim().replace(",", "."));
        }

        return  valorNovo + valorAtual;
    }

    /**
     * Counts valid fields and compares the count with what the mode needs: unit with date 3,
     * package with date 4, unit only 2, package only 3. A number that fails to parse shows a
     * dialog but does not return, so the count stays short and the result is false.
     */
    protected boolean verificarCampos() {

        if (!edit_codigo.getText().toString().trim().isEmpty()) {

            // the filled product code already counts as one valid field
            int size = 1;

            if (isUnitario) {
                if (edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    return false;
                } else {

                    boolean isValido = false;

                    try {
                        Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                        isValido = true;
                    } catch (NumberFormatException ex) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada.requestFocus();
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                    }

                    if (isValido) {
                        size++;
                    }
                }
            } else {

                if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    return false;
                } else {

                    boolean isValido = false;

                    try {
                        Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                        isValido = true;
                    } catch (NumberFormatException ex) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_quantidade_contada_embalagem.requestFocus();
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                    }

                    if (isValido) {
                        size++;
                    }
                }

                if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                    inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                    edit_qtd_embalagem.requestFocus();
                    edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    return false;
                } else {

                    boolean isValido = false;

                    try {
                        Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                        isValido = true;
                    } catch (NumberFormatException ex) {
                        inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                        edit_qtd_embalagem.requestFocus();
                        edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                    }

                    if (isValido) {
                        size++;
                    }
                }
            }

            // When dates are required, a filled date must match the date pattern, and an empty one
            // is accepted only if the no-date checkbox is checked. Either way it adds one to the
            // count.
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

                size++;
            }

            if (isUnitario && isDataOn) {
                return size == 3;
            } else if (!isUnitario && isDataOn) {
                return size == 4;
            } else if (isUnitario && !isDataOn) {
                return size == 2;
            } else if (!isUnitario && !isDataOn) {
                return size == 3;
            }

        } else {
            inicializarDialogDefault(getString(R.string.message_erro_produto));
            return false;
        }
        return false;
    }

    /**
     * Resets every input, flag and cached barcode value. With isSave false the code text stays as
     * typed, so this version can run while the user is still editing the code. With true the code
     * is also cleared and focused.
     */
    private void limparCampos(boolean isSave) {

        if(isSave) {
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
        itemPedidoselecionado = null;
        isDataPreenchida = false;
        isQtdContadaPreenchida = false;
        isMultiData = false;
        codigoBarrasDigitado = "";
        quantidadeDigitado = "";
        preco = "";

        // Relies on itemPedidosPesados having been built in onCreateView, since its size is read
        // without a null check.
        if (getMainActivity().itemPedidosPesados.size() > 0) {
            getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
        } else {
            getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        }
    }

    /**
     * true hides the single-date row, disables the add-date controls and clears the date and lot.
     * false shows and enables them again but clears only the date, so a typed lot is kept. The
     * parameter hides the field of the same name and does not change it.
     */
    private void habilitaMultiData(boolean isMultiData) {

        if (isMultiData) {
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

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The scale digit setting is where the value starts; the value runs up to index 12, and the
     * PLU runs from index 1 to that start, one digit shorter when the check-digit preference is
     * on. Example with setting 7 and "2012345001500": value "00150" gives price 1.50 (÷100,
     * HALF_EVEN) or weight 0.150 (÷1000, FLOOR), and the PLU is "012345". Any exception, such as a
     * code that is too short, returns false.
     */
    private boolean codigoBarraBalanca(String codigo) {

        int tamanhoCorteFinal =  Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));

        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            tamanhoCorteFinal--;
        }

        try {

            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                preco = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())),12)).divide(new BigDecimal(100),2,RoundingMode.HALF_EVEN).toString();
            } else {
                quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())),12)).divide(new BigDecimal(1000),3,RoundingMode.FLOOR).toString();
            }

            codigoBarrasDigitado = codigo.substring(1,tamanhoCorteFinal);

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * A non-cancelable yes/no dialog. Yes accepts the close date and moves to the lot field; no
     * clears the date and asks for it again.
     */
    private void inicializarDialogPergunta(String message) {

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();

        ((TextView) view.findViewById(R.id.text_message_default_question)).setText(message);

        // On devices at or below LOLLIPOP_MR1 the dialog's icon view is made visible.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        Button btn_sim = view.findViewById(R.id.btn_sim);
        btn_sim.setText(getString(R.string.sim));
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_nao.setText(getString(R.string.nao));

        btn_sim.setOnClickListener(v -> {

            isDataInvalidade = false;

            edit_lote.requestFocus();
            edit_lote.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_lote, 0), 20);

            alertDialog.dismiss();
        });

        btn_nao.setOnClickListener(v -> {
            edit_dt_validade_produto.setText("");
            edit_dt_validade_produto.requestFocus();
            edit_dt_validade_produto.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_dt_validade_produto, 0), 20);
            alertDialog.dismiss();
        });

    }

    /**
     * A non-cancelable warning dialog that switches the window to pan mode while the keyboard is
     * open. OK also acts on the isBloquear and isDataInvalidade flags set before it was shown,
     * clearing the form or the date.
     */
    private void inicializarDialogDefault(String message) {

        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(message);

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {

            // If the activity reports a task running, OK also switches its loading state back on.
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
            }

            alertDialog.dismiss();
        });

    }

    /**
     * Selects an item without a barcode by its PLU, which takes the PLU branch of procurarProduto
     * as if it had been typed.
     */
    public void populaItemPedidoPesado(ItemPedido itemPedido) {
        edit_codigo.setText(String.valueOf(itemPedido.getCodigoPlu()));
        procurarProduto(String.valueOf(itemPedido.getCodigoPlu()));
    }

    /**
     * Starts the camera scanner for one-dimensional barcodes with the custom capture activity,
     * camera id 0, no beep and barcode images kept. The scan flag is set to 1 so onResume skips
     * its form reset while that flag is not 0.
     */
    public void montaScan(){
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        getMainActivity().setScan_usado(1);
    }
}
