/*
 * Drives the screen where a user counts the items of the separation order held by MainActivity. A
 * code that is typed, scanned or picked from the list is resolved to a product and matched to an
 * order item by PLU, and the counted quantity is added to that item and saved. procurarProduto
 * reads the code, decoding scale barcodes through codigoBarraBalanca, and fills in the item's
 * totals and the quantity fields. salvarDados validates those fields through verificarCampos,
 * persists the item through PedidoSeparacaoDAO and records the last reading. Unit or package mode,
 * chosen with the radio group, decides which quantity fields are used, and state is shared with
 * MainActivity: the selected order, the sorted list of items still to count, the last reading and
 * the scan flag.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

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
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * The product and order item from the last search are kept between the lookup and the save, so
 * salvarDados only has something to update after procurarProduto has found an item. Whenever no
 * product is selected, the quantity fields are disabled.
 */
public class ContagemSeparacaoFragment extends Fragment {

    public EditText edit_codigo, edit_quantidade_contada, edit_quantidade_contada_embalagem, edit_qtd_embalagem;
    private LinearLayout layout_unitario,layout_embalagem;
    private TextView text_descricao_produto, text_descricao, text_codigo_digitado, text_qtd_digitada, text_qtd_separada,
    text_qtd_embalagem_separada, text_qtd_separada_unicadade;
    private ImageView image_view_limpar_codigo, image_view_limpar_qtd,image_view_limpar_quantidade_contagem
            ,image_view_limpar_qtd_embalagem;
    /**
     * Product resolved by the last search. limparCampos sets it back to null, and the code field's
     * watcher calls limparCampos on every edit.
     */
    private Produto produtoSelecionando = null;
    /**
     * Order item whose PLU matches the selected product; salvarDados adds the counted amounts to
     * it. limparCampos does not reset it.
     */
    private ProdutoSeparacao itemPedidoselecionado;
    private PedidoSeparacaoDAO pedidoDAO;
    private ProdutoDAO produtoDAO;
    /**
     * True for unit counting, false for package counting. The radio group's listener sets it, and
     * it picks which fields verificarCampos, salvarDados and calculaQuantidade read.
     */
    private boolean isUnitario = true;
    /**
     * PLU digits taken from a scale barcode by codigoBarraBalanca. procurarProduto empties it
     * first, so a non-empty value later means the current code was a parsed scale code and the
     * quantity field gets prefilled.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Quantity text decoded from a scale barcode, used to prefill the quantity field when the
     * barcode does not carry a price.
     */
    private String quantidadeDigitado = "";
    /**
     * Price text decoded from a scale barcode in price mode; it is divided by the product's unit
     * value to get a quantity.
     */
    private String preco = "";

    /**
     * Shows the code without leading zeros but searches the string as given: "00123" appears as
     * 123 and, being five characters long, is looked up as PLU 123. The text is set before the
     * search because the code field's watcher clears the selected product, so setting it
     * afterwards would wipe what was found. A non-numeric string makes parseLong throw.
     */
    public void setEdit_codigo(String edit_codigo) {
        this.edit_codigo.setText(String.valueOf(Long.parseLong(edit_codigo)));
        procurarProduto(edit_codigo);
    }


    /**
     * Inflates the counting layout, wires every listener and, on first entry, builds the
     * activity's list of items still to count. The radio group's listener is attached before the
     * radio button is checked, so that the check applies the unit layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getMainActivity().desabilitaLoading(false);

        View view = inflater.inflate(R.layout.fragment_conferir_separacao, container, false);
        layout_unitario = view.findViewById(R.id.layout_unitario);
        layout_embalagem = view.findViewById(R.id.layout_embalagem);
        edit_codigo = view.findViewById(R.id.edit_codigo);
        edit_quantidade_contada = view.findViewById(R.id.edit_quantidade_contada);
        edit_qtd_embalagem = view.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = view.findViewById(R.id.edit_quantidade_contada_embalagem);
        text_descricao_produto = view.findViewById(R.id.text_descricao_produto);
        text_descricao = view.findViewById(R.id.text_descricao);
        text_codigo_digitado = view.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = view.findViewById(R.id.text_qtd_digitada);
        text_qtd_separada = view.findViewById(R.id.text_qtd_separada);
        text_qtd_embalagem_separada = view.findViewById(R.id.text_qtd_embalagem_separada);
        text_qtd_separada_unicadade = view.findViewById(R.id.text_qtd_separada_unicadade);
        ImageButton btn_scan = view.findViewById(R.id.btn_scan_barcode);
        RadioButton radioButton = view.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        RadioGroup radioGroup = view.findViewById(R.id.rg_recebimento_mercadoria);
        LinearLayout layoutScan = view.findViewById(R.id.layout_scan_barcode);

        // Without a camera the scan row is hidden, leaving the code field and the item list as the
        // only inputs.
        if(!getMainActivity().celularTemCamera)
            layoutScan.setVisibility(View.GONE);

        produtoDAO = new ProdutoDAO(getContext());
        pedidoDAO = new PedidoSeparacaoDAO(getContext());
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = view.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_qtd_embalagem = view.findViewById(R.id.image_view_limpar_qtd_embalagem);
        image_view_limpar_quantidade_contagem = view.findViewById(R.id.image_view_limpar_quantidade_contagem);

        // Each small clear icon empties only its own field, while the code field's icon resets the
        // whole form through limparCampos(true).
        image_view_limpar_quantidade_contagem.setOnClickListener(view1 -> {

            edit_quantidade_contada_embalagem.setText("");
        });

        image_view_limpar_qtd.setOnClickListener(view1 -> {

            edit_quantidade_contada.setText("");
        });

        image_view_limpar_qtd_embalagem.setOnClickListener(view1 -> {

            edit_qtd_embalagem.setText("");
        });

        image_view_limpar_codigo.setOnClickListener(view1 -> {
            limparCampos(true);
        });

        // The scanner opens directly only when the informative-message preference reads true;
        // otherwise the activity's informative dialog is shown instead.
        btn_scan.setOnClickListener(view1 -> {

            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext())))
                montaScan();
            else
                getMainActivity().inicializarDialoInformativo();

        });
        // The code field gets focus first, so the first typed or scanned code lands there.
        edit_codigo.requestFocus();
        // With Bluetooth on, a click on the code field that arrives outside touch mode (from a key
        // rather than a tap) searches the typed code and moves focus to the unit quantity.
        // getDefaultAdapter returns null on devices without Bluetooth, hence the null check.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(view1 -> {
                if (!view1.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                    edit_quantidade_contada.requestFocus();
                }
            });
        }
        // Next on the soft keyboard, or an Enter key event, searches the code. keyEvent is null
        // for soft-keyboard actions, so it is checked before use.
        edit_codigo.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_NEXT == i || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
        });

        // The focus and text listeners of the four fields all follow one pattern: only the clear
        // icon of the field being edited or focused is visible, and losing focus or becoming empty
        // hides it.
        edit_codigo.setOnFocusChangeListener((view1, b) -> {
            if (b) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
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
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every length passes one of these tests (below 7, or above 6). Each edit of the
                // code therefore clears the product, totals and quantities while keeping the code
                // text, so a code has to be searched again after any change.
                if (s.length() < 7 || s.length() > 14
                        || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int i = s.length();
                // Accepts empty text, or one to fifteen digits with a non-zero first digit. On a
                // mismatch only the last character is deleted, for example a leading 0 or a
                // sixteenth digit, and that deletion fires this watcher again, which rechecks the
                // shorter text.
                Pattern p = Pattern.compile("^([1-9][0-9]{0,14})?$");

                if (i > 0 && !p.matcher(s).matches()) {
                    s.delete(i - 1, i);
                }

                if (i == 0)
                    image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada.setOnFocusChangeListener((view1, b) -> {
            if (b) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_qtd.setVisibility(View.GONE);
            }

        });
        edit_quantidade_contada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int i = s.length();
                // Allows up to seven integer digits with an optional dot and up to three decimals:
                // 1234567.125 passes, and typing a fourth decimal after 1.125 removes it. A lone
                // "." also matches, so verificarCampos still has to catch the parse failure.
                Pattern p = Pattern.compile("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$");

                if (i > 0 && !p.matcher(s).matches()) {
                    s.delete(i - 1, i);
                }

                if (i == 0)
                    image_view_limpar_qtd.setVisibility(View.GONE);

            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((view1, b) -> {
                if (b) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
                } else {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }

        });
        edit_qtd_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int i = s.length();
                // The package size accepts at most four digits, so Integer.parseInt in salvarDados
                // cannot overflow once the field is non-empty.
                Pattern p = Pattern.compile("^([0-9][0-9]{0,3})?$");

                if (i > 0 && !p.matcher(s).matches()) {
                    s.delete(i - 1, i);
                }

                if (i == 0)
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);

            }
        });

        // Done, or a key event with hardware scan code 28, saves the count. The scan-code test is
        // only reached when the action is not Done.
        edit_quantidade_contada.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == i || 28 == keyEvent.getScanCode()) {
                salvarDados();
                return true;
            }
            return false;
        });

        // In package mode, confirming this field moves focus to edit_qtd_embalagem and asks for
        // the keyboard 20 ms later.
        edit_quantidade_contada_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_NEXT == i || 28 == keyEvent.getScanCode()) {
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);
                return true;
            }
            return false;
        });
        edit_quantidade_contada_embalagem.setOnFocusChangeListener((view1, b) -> {

            if (b) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }

        });
        edit_quantidade_contada_embalagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int i = s.length();
                Pattern p = Pattern.compile("^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$");

                if (i > 0 && !p.matcher(s).matches()) {
                    s.delete(i - 1, i);
                }

                if (i == 0)
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);

            }
        });

        // Done, or scan code 28, in edit_qtd_embalagem (the last package-mode field) saves the
        // count.
        edit_qtd_embalagem.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == i || 28 == keyEvent.getScanCode()){
                salvarDados();
                return  true;
            }
            return false;
            });



        // Switching mode toggles the two layouts and their focusability. With a product selected
        // it also enables the matching inputs, focuses the first one and reformats the counted
        // total; package mode adds a CX suffix and shows the package total.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_recebimento_mercadoria_unitario: {
                    isUnitario = true;
                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);
                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);
                    layout_embalagem.setFocusableInTouchMode(false);
                    if(produtoSelecionando != null){
                        edit_quantidade_contada.setEnabled(true);
                        edit_quantidade_contada.requestFocus();
                        // A fractional part selects three decimals and a whole value selects none,
                        // then dots become commas: 2.5 with type KG shows as "2,500 KG", and 3.0
                        // as "   3 KG", padded to width 4.
                        if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0.0) {
                            text_qtd_separada.setText(String.format("%4.3f %s", itemPedidoselecionado.getQuantidadeConferida(),
                                    itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                        } else {
                            text_qtd_separada.setText(String.format("%4.0f %s", itemPedidoselecionado.getQuantidadeConferida(),
                                    itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                        }
                        text_qtd_embalagem_separada.setVisibility(View.GONE);
                    }
                    break;
                }

                case R.id.rb_recebimento_mercadoria_embalagem: {
                    isUnitario = false;
                    layout_unitario.setVisibility(View.GONE);
                    layout_unitario.setFocusable(false);
                    layout_unitario.setFocusableInTouchMode(false);
                    layout_embalagem.setVisibility(View.VISIBLE);
                    layout_embalagem.setFocusable(true);
                    layout_embalagem.setFocusableInTouchMode(true);
                    if(produtoSelecionando != null){
                        // The unit quantity is disabled here; switching back to unit mode leaves
                        // the package fields enabled, and they are only hidden along with their
                        // layout.
                        edit_quantidade_contada.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();

                        if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0.0) {
                            text_qtd_separada.setText(String.format("%4.3f CX", itemPedidoselecionado.getQuantidadeConferida()).
                                    replace(".", ","));
                        } else
                            text_qtd_separada.setText(String.format("%4.0f CX", itemPedidoselecionado.getQuantidadeConferida()).
                                    replace(".", ","));

                        text_qtd_embalagem_separada.setText(getString(R.string.lbl_embalagem, itemPedidoselecionado.getQuantidadeEmbalagemSeparada()));
                        text_qtd_embalagem_separada.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

        });


        // With the package option enabled, the group is shown and checking the unit button fires
        // the listener above, which applies the unit layout. Without it, the unit layout is forced
        // and isUnitario keeps its default of true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            radioGroup.setVisibility(View.VISIBLE);
            radioButton.setChecked(true);
        } else {
            radioGroup.setVisibility(View.GONE);
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }
        // Built only once per activity list: order items are copied without duplicates (by equals)
        // and sorted by ascending PLU. salvarDados removes items as they are counted, and the
        // floating list button is visible only while items remain. The list has to exist before
        // limparCampos runs, because limparCampos reads its size.
        if (getMainActivity().itemSeparacaoPedidosPesados == null) {
            getMainActivity().itemSeparacaoPedidosPesados = new ArrayList<>();

            for (ProdutoSeparacao i : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                if (!getMainActivity().itemSeparacaoPedidosPesados.contains(i))
                    getMainActivity().itemSeparacaoPedidosPesados.add(i);
            }

            Collections.sort(getMainActivity().itemSeparacaoPedidosPesados,
                    (itemPedido1, itemPedido2) -> Integer.compare(itemPedido1.getCodigoPlu(), itemPedido2.getCodigoPlu()));
        }

        return view;
    }





    /**
     * Refreshes the list button and the last-reading panel each time the screen returns. While the
     * scan flag is 0 the form is cleared; montaScan sets the flag to 2, which skips the clear on
     * the resume that follows a scan.
     */
    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(0);
        super.onResume();
        if (getMainActivity().itemSeparacaoPedidosPesados != null && getMainActivity().itemSeparacaoPedidosPesados.size() > 0)
            getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
        else
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);

        getMainActivity().desabilitaLoading(true);

        if (getMainActivity().getScan_usado() == 0)
            limparCampos(true);

        popularUltimo();
    }

    /**
     * Copies the activity's last reading into the summary labels, showing an empty code when none
     * was stored and turning dots in the formatted quantity into commas. Nothing changes when
     * there is no reading object.
     */
    private void popularUltimo() {
        if (getMainActivity().ultimaLeituraSeparacaoContagem != null) {
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraSeparacaoContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraSeparacaoContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraSeparacaoContagem.getDescricao());
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraSeparacaoContagem.getQuantidade()).replace(".", ","));
        }
    }


    /**
     * Runs only when verificarCampos accepts the visible inputs. Unit mode adds the typed quantity
     * to the item's counted total and sets its package count to 1. Package mode adds
     * edit_quantidade_contada_embalagem to the total and edit_qtd_embalagem to the package count,
     * so a total of 10 with inputs 2 and 12 becomes 12, and the package count grows by 12.
     */
    private void salvarDados() {
        if (verificarCampos()) {
            if (isUnitario) {
                itemPedidoselecionado.setQuantidadeConferida(itemPedidoselecionado.getQuantidadeConferida() + Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                itemPedidoselecionado.setQuantidadeEmbalagemConferida(1);

            }else {
                itemPedidoselecionado.setQuantidadeConferida(itemPedidoselecionado.getQuantidadeConferida() + Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                itemPedidoselecionado.setQuantidadeEmbalagemConferida(itemPedidoselecionado.getQuantidadeEmbalagemConferida() + Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));

            }

            // The updated item is persisted with the activity's loja code and the order's
            // destination code before the in-memory lists change.
            pedidoDAO.contarItemPedido(getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino(), itemPedidoselecionado);
            // The matching order item is removed from the order and from the list still to count,
            // and the updated item is appended to the order. Breaking right after the removal
            // stops the for-each loop from iterating over a list it has just modified, which would
            // throw ConcurrentModificationException.
            for (ProdutoSeparacao i : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                if (i.getCodigoPlu() == (produtoSelecionando.getCodigoPlu())) {

                    getMainActivity().pedidoSelecionadaSeparacao.getItens().remove(i);
                    getMainActivity().itemSeparacaoPedidosPesados.remove(i);
                    getMainActivity().pedidoSelecionadaSeparacao.getItens().add(itemPedidoselecionado);
                    break;
                }
            }

            // The last reading is filled from the code field and calculaQuantidade before
            // limparCampos empties those fields and labels; clearing earlier would leave nothing
            // to parse.
            getMainActivity().ultimaLeituraSeparacaoContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString().trim()));
            getMainActivity().ultimaLeituraSeparacaoContagem.setDescricao(produtoSelecionando.getDescricao());
            getMainActivity().ultimaLeituraSeparacaoContagem.setQuantidade(calculaQuantidade());
            popularUltimo();
            limparCampos(true);
        }
    }

    /**
     * Resolves the code in one of three ways: a scale barcode (first character 2, a non-zero scale
     * digit setting and a length listed in PrefsUtil) is split into PLU and value, 7 to 14
     * characters are read as a barcode, and up to 6 as a PLU. It then checks that the product
     * exists, has a unit value in price mode and belongs to the order, and fills in totals,
     * quantity fields and focus. Each failure shows a dialog and clears the form.
     */
    private void procurarProduto(String s) {
        if (!s.isEmpty()) {
            codigoBarrasDigitado = "";
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
            // The scale digit setting works both as a switch (0 disables scale parsing) and as the
            // index where the encoded value starts.
            if (Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0 && s.substring(0, 1).equals("2")
                    && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(s.length())) {

                // Both checks must pass: validacaoCodigoBalanca, then codigoBarraBalanca, which
                // fills codigoBarrasDigitado and either preco or quantidadeDigitado. The PLU
                // digits are then looked up as an int.
                if (PrefsUtil.validacaoCodigoBalanca(s) && codigoBarraBalanca(s)) {

                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                    if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                        if (produtoSelecionando != null) {

                            // Outside price mode, a product sold by unit and weighed takes the
                            // encoded digits as a whole number instead of dividing them by 1000:
                            // digits 00500 give "500" rather than "0.500".
                            if (produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                                quantidadeDigitado = new BigDecimal(s.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).toString();
                            }
                        }
                    }
                }

            } else {

                // Non-scale codes of 7 to 14 characters are searched by barcode as a long, and
                // codes of up to 6 characters by PLU.
                if (s.length() >= 7 && s.length() <= 14) {
                    produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(s));
                } else if (s.length() <= 6) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(s));

                }

            }

            if (produtoSelecionando == null) {
                getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                limparCampos(true);

                return;
            }

            // In price mode a product with a unit value of 0 is refused, since the prefilled
            // quantity below divides the price by that value.
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())) && produtoSelecionando.getValorUn() == 0) {
                getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                inicializarDialogDefault(getString(R.string.produtosemvlun));
                limparCampos(true);
                return;
            }


            boolean produtoEncontrado = false;
            // The order item is matched by PLU, and the first match wins.
            for (ProdutoSeparacao i : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                if (i.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                    itemPedidoselecionado = i;
                    produtoEncontrado = true;
                    break;
                }
            }
            if (produtoEncontrado) {
                text_descricao_produto.setText(produtoSelecionando.getDescricao());
                // The balance shown in UN comes from the DAO. The exact value 9999999.999 disables
                // every quantity input and later sends focus back to the code field.
                double saldo = pedidoDAO.quantidadeProdutoPedido(getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino(), itemPedidoselecionado);


                if (saldo == 9999999.999) {
                    edit_quantidade_contada.setEnabled(false);
                    edit_qtd_embalagem.setEnabled(false);
                    edit_quantidade_contada_embalagem.setEnabled(false);
                } else if (isUnitario){
                    edit_quantidade_contada.setEnabled(true);
                }else {
                    edit_quantidade_contada_embalagem.setEnabled(true);
                    edit_qtd_embalagem.setEnabled(true);
                }
                if(isUnitario) {
                    if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0.0) {
                        text_qtd_separada.setText(String.format("%4.3f %s", itemPedidoselecionado.getQuantidadeConferida(),
                                itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                    } else {
                        text_qtd_separada.setText(String.format("%4.0f %s", itemPedidoselecionado.getQuantidadeConferida(),
                                itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                    }
                    text_qtd_embalagem_separada.setVisibility(View.GONE);
                }else{

                    if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0.0) {
                        text_qtd_separada.setText(String.format("%4.3f CX", itemPedidoselecionado.getQuantidadeConferida()).
                                replace(".", ","));
                    } else
                        text_qtd_separada.setText(String.format("%4.0f CX", itemPedidoselecionado.getQuantidadeConferida()).
                                replace(".", ","));

                    text_qtd_embalagem_separada.setText(getString(R.string.lbl_embalagem, itemPedidoselecionado.getQuantidadeEmbalagemSeparada()));
                    text_qtd_embalagem_separada.setVisibility(View.VISIBLE);
                }


                // The balance is shown with three decimals and a comma when fractional, and as a
                // whole number otherwise. It is hidden for KG items but still filled, because
                // calculaQuantidade reads it back from the label.
                if(saldo % 1 > 0.0){
                    text_qtd_separada_unicadade.setText(String.format("%4.3f UN",
                            saldo).replace(".", ","));
                }else {
                    text_qtd_separada_unicadade.setText(String.format("%4.0f UN",
                            saldo));
                }
                if(!"KG".equalsIgnoreCase(itemPedidoselecionado.getTipoProduto())){
                    text_qtd_separada_unicadade.setVisibility(View.VISIBLE);
                }else {
                    text_qtd_separada_unicadade.setVisibility(View.GONE);
                }

                // Only a parsed scale code prefills the active quantity field. In price mode the
                // quantity is the price over the unit value (5.00 over 2.50 gives 2), formatted
                // through R.string.quantidade; commas become dots so the text satisfies the
                // quantity field's pattern, and the cursor moves to the end.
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
                // When the import-package setting is true, the product's package quantity fills
                // edit_qtd_embalagem.
                if(Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))){
                    edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                }

                // Focus goes to the field to fill next, and the keyboard is requested 20 ms later
                // through the activity's input method manager.
                if(saldo == 9999999.999){
                    edit_codigo.requestFocus();
                    edit_codigo.postDelayed(() -> {
                        getMainActivity().methodManager.showSoftInput(edit_codigo,0);
                    },20);
                }
                else if(isUnitario){
                    edit_quantidade_contada.requestFocus();
                    edit_quantidade_contada.postDelayed(() ->{
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada,0);
                    },20);
                    edit_quantidade_contada.setFocusable(true);
                    edit_quantidade_contada.setFocusableInTouchMode(true);
                }else{
                    edit_quantidade_contada_embalagem.requestFocus();
                    edit_quantidade_contada_embalagem.postDelayed(() ->{
                        getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem,0);
                    },20);
                    edit_quantidade_contada_embalagem.setFocusable(true);
                    edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                }

                // The list button stays visible while items remain but is made non-focusable, so
                // keyboard focus stays on the form.
                if (getMainActivity().itemSeparacaoPedidosPesados.size() > 0) {
                    getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
                    getMainActivity().fab_list_Separacao.clearFocus();
                    getMainActivity().fab_list_Separacao.setFocusable(false);
                    getMainActivity().fab_list_Separacao.setFocusableInTouchMode(false);
                } else {
                    getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
                }

            } else {
                // A product that exists but is not in the order shows its description in the
                // warning.
                getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
                inicializarDialogDefault(getString(R.string.produto_nao_encontrado_pedido, produtoSelecionando.getDescricao()));
                limparCampos(true);

            }
        }

    }

    /**
     * Computes the quantity stored as the last reading. It takes the typed amount (unit mode) or
     * the product of the two package inputs (package mode), then adds the balance parsed back from
     * its label after turning commas into dots and dropping every character that is not a digit or
     * dot. In unit mode, 3 typed with the label "   5 UN" gives 8; in package mode, 2 and 12 with
     * the same label give 24 + 5 = 29.
     */
    private double calculaQuantidade(){
        double qtdCaixa = 0.0;
        double qtdUni = 0.0;

        if(isUnitario) {
            qtdCaixa = Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
            qtdUni = Double.parseDouble(text_qtd_separada_unicadade.getText().toString().trim().replace(",",".").
                    replaceAll("[^0-9.]", ""));

        }else {
            qtdCaixa = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()) *
                    Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
            qtdUni = Double.parseDouble(text_qtd_separada_unicadade.getText().toString().trim().replace(",",".").
                    replaceAll("[^0-9.]", ""));
        }
        return (qtdCaixa + qtdUni);
    }

    /**
     * Counts the inputs that parse as numbers and requires one in unit mode and two in package
     * mode. An empty field shows a dialog, focuses that field and returns false at once. A parse
     * failure shows a dialog but lets the other checks run, so package inputs "." and "12" end
     * with a count of 1 and return false.
     */
    protected boolean verificarCampos() {
        int valido = 0;
        if (isUnitario) {
            if (edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_quantidade_contada.requestFocus();
                edit_quantidade_contada.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                }, 20);
                return false;
            }
            try {
                Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                valido = 1;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_quantidade_contada.requestFocus();
                edit_quantidade_contada.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0);
                }, 20);
            }

        }else {

            if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                }, 20);
                return false;
            }
            try {
                Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                valido++;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0);
                }, 20);
            }
            if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);
                return false;
            }
            try {
                Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                valido++;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> {
                    getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0);
                }, 20);

            }

        }
        if (isUnitario) {
            return valido == 1;
        } else {
            return valido == 2;
        }
    }

    /**
     * Empties the product details, totals and quantity inputs, disables the inputs and drops the
     * selected product; the code field is emptied and focused only when limparCodigo is true.
     * Emptying the code field fires its watcher, which calls this method again with false, and
     * that call leaves the code field alone, so the nesting stops after one level.
     */
    private void limparCampos(boolean limparCodigo) {
        if (limparCodigo) {
            edit_codigo.setText("");
            edit_codigo.requestFocus();
        }
        text_descricao_produto.setText("");
        edit_qtd_embalagem.setText("");
        edit_quantidade_contada.setText("");
        edit_quantidade_contada_embalagem.setText("");
        text_qtd_separada.setText("");
        text_qtd_embalagem_separada.setText("");
        text_qtd_separada_unicadade.setText("");
        edit_quantidade_contada.setEnabled(false);
        edit_quantidade_contada_embalagem.setEnabled(false);
        edit_qtd_embalagem.setEnabled(false);
        produtoSelecionando = null;

        // The list button is shown only while items remain to be counted.
        if (getMainActivity().itemSeparacaoPedidosPesados.size() > 0)
            getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
        else
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
    }

    /**
     * Casts the host activity, so the fragment must be hosted by MainActivity. getActivity returns
     * null once the fragment is detached, so every caller needs it attached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    // Extrai do código de balança o PLU e o preço ou a quantidade
    private boolean codigoBarraBalanca(String codeBar) {
        // The PLU digits run from index 1 up to the scale digit setting, one position shorter when
        // getCodBarBalancaDigito reads true. For the 13-character code 2001234005000 with setting
        // 7, the PLU text is 001234 and the value digits at indexes 7 to 11 are 00500. That value
        // becomes quantity 0.500 (divided by 1000, floored to three places), or price 5.00 in
        // price mode (divided by 100, rounded half-even to two places); with the
        // getCodBarBalancaDigito flag set, the PLU text becomes 00123.
        int retorno = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));

        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            retorno -= 1;
        }
        try {
            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                preco = new BigDecimal(codeBar.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();

            } else {
                quantidadeDigitado = new BigDecimal(codeBar.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();

            }
            codigoBarrasDigitado = codeBar.substring(1, retorno);
            return true;
        } catch (Exception ex) {
            // Any exception, such as a code shorter than index 12, non-digit characters, or a
            // setting that makes a substring range invalid, returns false, and procurarProduto
            // then skips the PLU lookup.
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Shows a non-cancelable warning with the given message, switches the window to pan mode for
     * the keyboard and shows the icon only on API 22 and below. On OK it calls
     * desabilitaLoading(true) when the activity's isTaskOn flag is set, then dismisses the dialog.
     */
    private void inicializarDialogDefault(String message) {
        View viewDialogError = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialogError = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(viewDialogError)
                .show();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ((TextView) viewDialogError.findViewById(R.id.text_message_default_alert)).setText(message);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1)
            viewDialogError.findViewById(R.id.image_view_icone).setVisibility(View.VISIBLE);

        viewDialogError.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            if (getMainActivity().isTaskOn)
                getMainActivity().desabilitaLoading(true);
            dialogError.dismiss();
        });
    }

    /**
     * Loads an item picked from the list. It writes the item's PLU to the code field before
     * searching, in the same order as setEdit_codigo, because the field's watcher clears the
     * selection.
     */
    public void populaItemSeparacao(ProdutoSeparacao item) {
        edit_codigo.setText(String.valueOf(item.getCodigoPlu()));
        procurarProduto(String.valueOf(item.getCodigoPlu()));
    }

    /**
     * Starts the ZXing scanner with the custom capture activity, 1-D formats, camera 0, no beep,
     * unlocked orientation and barcode image saving. Because the integrator is built from the
     * activity, the scan result is delivered to the activity. Setting the scan flag to 2 keeps
     * onResume from clearing the form when the scanner closes.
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
