/*
 * Lets an operator re-check the separated quantities of one order's items. A code that is typed,
 * scanned by camera, read by a Bluetooth scanner or picked from the list is resolved to a product
 * and matched by PLU to an item of the order held by MainActivity. The count entered in unit or
 * package mode is then written back through PedidoSeparacaoDAO. Scale labels starting with 2 are
 * split by codigoBarraBalanca into a PLU plus a weight or a price, which procurarProduto turns
 * into a prefilled quantity through the fields preco, quantidadeDigitado and codigoBarrasDigitado.
 * Text watchers limit each input by regex and show only the clear icon of the active field. Much
 * of the state lives in the host MainActivity, and salvarDados depends on procurarProduto having
 * first set the product and the order item.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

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
import android.widget.Button;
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
 * Every call to getMainActivity() casts the host, so this fragment only works inside MainActivity,
 * whose fields it reads and writes directly.
 */
public class AlterarContagemSeparacaoFragment extends Fragment {


    /**
     * Both DAOs are created in onCreateView from the current Context, so they exist only once the
     * view has been built.
     */
    private ProdutoDAO produtoDAO;
    private PedidoSeparacaoDAO pedidoDAO;
    private TextView text_qtd_separada_unicadade, text_qtd_embalagem_separada, text_qtd_separada, text_qtd_digitada, text_codigo_digitado, text_descricao_produto, text_descricao;
    public EditText edit_codigo, edit_quantidade_contada, edit_qtd_embalagem, edit_quantidade_contada_embalagem;
    /**
     * Order item whose PLU matches the looked-up product; salvarDados sets its counted quantities
     * in place, persists it and puts it back into the order's item list.
     */
    private ProdutoSeparacao itemPedidoselecionado;
    /**
     * Product found by the last lookup. It is null when nothing is selected: limparCampos resets
     * it, and the mode switch enables the quantity fields only when it is set.
     */
    private Produto produtoSelecionando = null;
    /**
     * True for unit mode (edit_quantidade_contada), false for package mode (number of packages
     * times package size); it decides which fields are validated, saved and prefilled.
     */
    private boolean isUnitario = true;
    private LinearLayout layout_unitario, layout_embalagem;
    /**
     * Set by codigoBarraBalanca to the PLU digits of a scale label. procurarProduto resets it to
     * empty on each search, so a non-empty value means the current code went through the scale
     * branch, and only then is the quantity prefilled.
     */
    private String codigoBarrasDigitado = "";
    /**
     * Weight taken from a scale label, in units of 1/1000 (for example "1.500"), or the raw digits
     * for products sold by unit and weighed; it is used to prefill the count.
     */
    private String quantidadeDigitado = "";
    /**
     * Price taken from a scale label in price mode, in units of 1/100 (digits "01500" give
     * "15.00"); it is divided by the product's unit value to get the quantity.
     */
    private String preco = "";
    //Área do Código de Barras
    @SuppressLint("SetTextI18n")
    public void setEdit_codigo(String edit_codigo) {
        // Long.parseLong drops leading zeros before the code is shown, so "0789" is displayed as
        // "789". The search below still receives the original string, which is 4 characters long
        // and therefore goes to the PLU lookup as 789. Text that is not numeric throws
        // NumberFormatException here.
        this.edit_codigo.setText(String.valueOf(Long.parseLong(edit_codigo)));
        procurarProduto(edit_codigo);
    }

    /**
     * Each of these four icons clears one input. The focus and text listeners below keep at most
     * the icon of the field being edited visible.
     */
    private ImageView image_view_limpar_codigo, image_view_limpar_qtd, image_view_limpar_quantidade_contagem, image_view_limpar_qtd_embalagem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View top = inflater.inflate(R.layout.fragment_conferir_separacao, container, false);

        layout_unitario = top.findViewById(R.id.layout_unitario);
        layout_embalagem = top.findViewById(R.id.layout_embalagem);
        edit_codigo = top.findViewById(R.id.edit_codigo);
        edit_quantidade_contada = top.findViewById(R.id.edit_quantidade_contada);
        edit_qtd_embalagem = top.findViewById(R.id.edit_qtd_embalagem);
        edit_quantidade_contada_embalagem = top.findViewById(R.id.edit_quantidade_contada_embalagem);
        text_descricao_produto = top.findViewById(R.id.text_descricao_produto);
        text_descricao = top.findViewById(R.id.text_descricao);
        text_codigo_digitado = top.findViewById(R.id.text_codigo_digitado);
        text_qtd_digitada = top.findViewById(R.id.text_qtd_digitada);
        text_qtd_separada = top.findViewById(R.id.text_qtd_separada);
        text_qtd_embalagem_separada = top.findViewById(R.id.text_qtd_embalagem_separada);
        text_qtd_separada_unicadade = top.findViewById(R.id.text_qtd_separada_unicadade);
        ImageButton btn_scan = top.findViewById(R.id.btn_scan_barcode);
        RadioButton rb_unitario = top.findViewById(R.id.rb_recebimento_mercadoria_unitario);
        RadioGroup rg_tipo_recebimento_mercadoria = top.findViewById(R.id.rg_recebimento_mercadoria);

        produtoDAO = new ProdutoDAO(getContext());
        pedidoDAO = new PedidoSeparacaoDAO(getContext());

        image_view_limpar_codigo = top.findViewById(R.id.image_view_limpar_codigo);
        image_view_limpar_qtd = top.findViewById(R.id.image_view_limpar_qtd);
        image_view_limpar_qtd_embalagem = top.findViewById(R.id.image_view_limpar_qtd_embalagem);
        image_view_limpar_quantidade_contagem = top.findViewById(R.id.image_view_limpar_quantidade_contagem);

        // This icon belongs to the package-count field even though its name suggests the general
        // quantity; the icon named limpar_qtd clears the unit count.
        image_view_limpar_quantidade_contagem.setOnClickListener(view -> edit_quantidade_contada_embalagem.setText(""));
        image_view_limpar_qtd.setOnClickListener(view -> edit_quantidade_contada.setText(""));
        image_view_limpar_qtd_embalagem.setOnClickListener(view -> edit_qtd_embalagem.setText(""));
        // Clearing the code also resets the product, the quantities and the enabled state through
        // limparCampos, not only the text.
        image_view_limpar_codigo.setOnClickListener(view -> limparCampos(true));


        // The preference is stored as a string, so only a value that parses as "true" opens the
        // scanner directly; any other value first shows the activity's informative dialog.
        btn_scan.setOnClickListener(v -> {
            //Verifica se está marcado para exibir a mensagem informativa antes do scan
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();

            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });

        LinearLayout linearLayout = top.findViewById(R.id.layout_scan_barcode);

        // Devices without a camera get no scan row, leaving typed or Bluetooth-read codes as the
        // only input paths.
        if (!getMainActivity().celularTemCamera) {
            linearLayout.setVisibility(View.GONE);
        }

        edit_codigo.requestFocus();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With Bluetooth on, a click that does not come from touch, such as Enter sent by a
        // hardware scanner, starts the search and moves focus to the unit count. Touch clicks only
        // focus the field.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            edit_codigo.setOnClickListener(v -> {
                if (!v.isInTouchMode()) {
                    procurarProduto(edit_codigo.getText().toString());
                    edit_quantidade_contada.requestFocus();
                }
            });
        }

        edit_codigo.setOnEditorActionListener((v, actionId, event) -> {
            // Either the keyboard's Next action or a hardware Enter key starts the lookup;
            // returning true consumes the event so focus does not move on by default.
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo.getText().toString());
                return true;
            }
            return false;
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

                // Any length is either below 7 or above 6, so this test holds on every edit. Each
                // change to the code therefore clears the product, quantities and description,
                // while keeping the code text itself.
                if (s.length() < 7 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    limparCampos(false);
                }

                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

                int tamanho = s.length();
                // Codes must start with 1–9 and have at most 15 digits. A typed "0" as the first
                // character, a 16th digit or a letter is removed again as the last character. The
                // deletion re-enters this watcher, which then sees the shortened text.
                if (tamanho > 0 && !Pattern.matches("^([1-9][0-9]{0,14})?$", s)) {
                    s.delete(tamanho - 1, tamanho);
                }
                if (tamanho == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }
        });

        // On focus, the code field's clear icon replaces the others; on leaving, it is hidden.
        edit_codigo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.VISIBLE);

            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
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
                // Allows up to 7 integer digits and an optional dot with up to 3 decimals.
                // "1234567.125" passes, while an 8th integer digit or a 4th decimal is removed as
                // the last character. The separator must be a dot; a comma is rejected here.
                String field = "^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$";
                int tamanho = s.length();
                if (tamanho > 0) {

                    if (!Pattern.matches(field, s)) {
                        s.delete(tamanho - 1, tamanho);

                    }
                }
                // The length is measured before any deletion, so the icon is hidden only when the
                // field was already empty on entry.
                if (tamanho == 0) {
                    image_view_limpar_qtd.setVisibility(View.GONE);
                }
            }
        });

        // 28 é o scan code da tecla Enter
        edit_quantidade_contada.setOnEditorActionListener((v, actionId, event) -> {
            // Done on the unit count saves at once, since unit mode has no further field.
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                salvarDados();
                return true;
            }
            return false;
        });

        edit_quantidade_contada_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_qtd.setVisibility(View.GONE);
                image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                image_view_limpar_codigo.setVisibility(View.GONE);
                image_view_limpar_quantidade_contagem.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
            }
        });

        edit_quantidade_contada_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // In package mode the count is followed by the package size, so Next moves there
            // instead of saving.
            if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && event.getScanCode() == 28)) {
                edit_qtd_embalagem.requestFocus();
                //MOstrar teclado na edittext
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
                // Same limit as the unit count, 7 integer digits and up to 3 decimals, because the
                // package count may be fractional.
                String field = "^([0-9][0-9]{0,6})?(\\.[0-9]{0,3}?)?$";
                int tamanho = s.length();
                if (tamanho > 0) {

                    if (!Pattern.matches(field, s)) {
                        s.delete(tamanho - 1, tamanho);
                    }
                }
                if (tamanho == 0) {
                    image_view_limpar_quantidade_contagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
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
                // Package size is a whole number of at most 4 digits, so salvarDados can read it
                // with Integer.parseInt. A dot or a 5th digit is removed.
                String field = "^([0-9][0-9]{0,3})?$";
                int tamanho = s.length();
                if (tamanho > 0) {

                    if (!Pattern.matches(field, s)) {
                        s.delete(tamanho - 1, tamanho);
                    }
                }
                if (tamanho == 0) {
                    image_view_limpar_qtd_embalagem.setVisibility(View.GONE);
                }
            }
        });

        edit_qtd_embalagem.setOnEditorActionListener((v, actionId, event) -> {
            // Done or Enter on the package size, the last package-mode field, saves the count.
            if (EditorInfo.IME_ACTION_DONE == actionId || (event != null && event.getScanCode() == 28)) {
                salvarDados();
                return true;
            }
            return false;
        });

        // Switching modes swaps the visible input block. The quantity fields for the new mode are
        // enabled and focused only when a product is already selected; with none selected, they
        // stay disabled until a lookup succeeds.
        rg_tipo_recebimento_mercadoria.setOnCheckedChangeListener((group, checkedId) -> {

            switch (checkedId) {
                case R.id.rb_recebimento_mercadoria_unitario:
                    isUnitario = true;

                    layout_unitario.setVisibility(View.VISIBLE);
                    layout_unitario.setFocusable(true);
                    layout_unitario.setFocusableInTouchMode(true);

                    layout_embalagem.setVisibility(View.GONE);
                    layout_embalagem.setFocusable(false);

                    if (produtoSelecionando != null) {
                        edit_quantidade_contada.setEnabled(true);
                        edit_quantidade_contada.requestFocus();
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

                    // Leaving unit mode disables the unit count so it cannot take input while
                    // hidden.
                    if (produtoSelecionando != null) {
                        edit_quantidade_contada.setEnabled(false);
                        edit_quantidade_contada_embalagem.setEnabled(true);
                        edit_qtd_embalagem.setEnabled(true);
                        edit_quantidade_contada_embalagem.requestFocus();
                    }
                    break;
            }
        });

        // Package mode is offered only when the preference parses as "true". Otherwise the
        // selector is hidden and the screen stays in unit mode, since isUnitario starts true.
        if (Boolean.parseBoolean(PrefsUtil.getHabilitaEmbalagem(getContext()))) {
            rg_tipo_recebimento_mercadoria.setVisibility(View.VISIBLE);
            rb_unitario.setChecked(true);
        } else {
            rg_tipo_recebimento_mercadoria.setVisibility(View.GONE);
            layout_unitario.setVisibility(View.VISIBLE);
            layout_embalagem.setVisibility(View.GONE);
        }

        // The working copy is built only once, while the activity field is still null, so it
        // survives recreation of this fragment. Items are added only if not already contained, as
        // judged by ProdutoSeparacao's equals.
        if (getMainActivity().itemSeparacaoPedidosPesadosAlterar == null) {
            getMainActivity().itemSeparacaoPedidosPesadosAlterar = new ArrayList<>();
            for (ProdutoSeparacao produtoSeparacao : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                if (!getMainActivity().itemSeparacaoPedidosPesadosAlterar.contains(produtoSeparacao))
                    getMainActivity().itemSeparacaoPedidosPesadosAlterar.add(produtoSeparacao);
            }

            //Ordenando o arraList através do SORT pelo codigo do produto de sua respectiva pk
            Collections.sort(getMainActivity().itemSeparacaoPedidosPesadosAlterar, (itemPedido1, itemPedido2) -> Integer.compare(itemPedido1.getCodigoPlu(), itemPedido2.getCodigoPlu()));
        }
            return top;
    }

    //Valida. e salva os dados
    private void salvarDados() {
        // verificarCampos shows its own dialog and returns false when a field is missing or not a
        // number, so nothing is written in that case.
        if (verificarCampos()) {
            if (isUnitario) {
                itemPedidoselecionado.setQuantidadeConferida(Double.parseDouble(edit_quantidade_contada.getText().toString().trim()));
                // Unit mode records a package size of 1, so the counted quantity equals the units.
                itemPedidoselecionado.setQuantidadeEmbalagemConferida(1);
            } else {
                itemPedidoselecionado.setQuantidadeConferida(Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
                // Package mode stores the number of packages as the counted quantity and the size
                // separately; for 3 packages of 12, 3 and 12 are stored.
                itemPedidoselecionado.setQuantidadeEmbalagemConferida(Integer.parseInt(edit_qtd_embalagem.getText().toString().trim()));
            }

            //Insere a quantidade contada no banco.
            pedidoDAO.contarItemPedido(getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino(), itemPedidoselecionado);

            //Muda o valor do itemPedido ou seja troca as quantidades
            for (ProdutoSeparacao pedido : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                if (pedido.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                    //Removendo o pedido para substituir por esse novo
                    getMainActivity().pedidoSelecionadaSeparacao.getItens().remove(pedido);
                    getMainActivity().itemSeparacaoPedidosPesados.remove(pedido);
                    //Atualizando o pedido com as novas quantidades
                    getMainActivity().pedidoSelecionadaSeparacao.getItens().add(itemPedidoselecionado);
                    // Leaving the loop right after changing the list keeps its iterator from
                    // advancing over the modified list.
                    break;
                }
            }

            //Atualiza o Ultimo Contado
            getMainActivity().ultimaLeituraSeparacaoAletraContagem.setCoidgo(Long.parseLong(edit_codigo.getText().toString()));
            getMainActivity().ultimaLeituraSeparacaoAletraContagem.setDescricao(produtoSelecionando.getDescricao());
            // The last reading holds the total in units: unit mode keeps the typed count, while
            // package mode multiplies, so 3 packages of 12 give 36.
            getMainActivity().ultimaLeituraSeparacaoAletraContagem.setQuantidade(calculaQuantidade());

            popularUltimo();

            // Clearing last also clears the code, which leaves the screen ready for the next item.
            limparCampos(true);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        getMainActivity().mostraBotaoMenu(View.VISIBLE);
        super.onResume();

        // The list button is shown only when the working copy of items exists and is not empty.
        if(getMainActivity().itemSeparacaoPedidosPesadosAlterar != null && getMainActivity().itemSeparacaoPedidosPesadosAlterar.size() > 0) {
            getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
        } else {
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
        }

        getMainActivity().layout_geral.setVisibility(View.VISIBLE);
        getMainActivity().progressbar_geral.setVisibility(View.GONE);

        // montaScan sets this flag to 3 before opening the camera, so returning from the scanner
        // skips the reset and keeps the scanned code and its lookup.
        if (getMainActivity().getScan_usado() == 0) {
            limparCampos(true);
        }

        popularUltimo();
    }

    private void popularUltimo() {
        if (getMainActivity().ultimaLeituraSeparacaoAletraContagem != null) {
            // The getter's null is shown as an empty string, because String.valueOf on a null Long
            // would print "null".
            text_codigo_digitado.setText(String.valueOf(getMainActivity().ultimaLeituraSeparacaoAletraContagem.getCoidgo() == null ? "" : getMainActivity().ultimaLeituraSeparacaoAletraContagem.getCoidgo()));
            text_descricao.setText(getMainActivity().ultimaLeituraSeparacaoAletraContagem.getDescricao());
            // The quantity is formatted by the string resource and its dots are turned into commas
            // for display.
            text_qtd_digitada.setText(getString(R.string.quantidade, getMainActivity().ultimaLeituraSeparacaoAletraContagem.getQuantidade()).replace(".", ","));
        }
    }

    private void procurarProduto(String codigo) {

        // An empty code does nothing; the fields cleared by the text watcher remain empty.
        if (!codigo.isEmpty()) {
            codigoBarrasDigitado = "";
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
            //Primeiro Valida o digito 1, se ele é código de barras, valida o tamanho do codigo
            if ((Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0) && (codigo.substring(0, 1).equals("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(codigo.length()))) {
                if (PrefsUtil.validacaoCodigoBalanca(codigo)) {
                    if (codigoBarraBalanca(codigo)) {
                        // codigoBarraBalanca has just put the PLU digits into
                        // codigoBarrasDigitado, so the product is looked up by PLU, not by the
                        // whole label.
                        produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigoBarrasDigitado));
                        if (!Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                            if (!(this.produtoSelecionando == null)) {
                                if (produtoSelecionando.isVendidoUnidade() && produtoSelecionando.isProdutoPesado()) {
                                    // In weight mode, a product that is both sold by unit and
                                    // weighed gets the raw digits back without the division by
                                    // 1000. With digit setting 7 and label 2001230015007, "01500"
                                    // becomes "1500" instead of "1.500".
                                    quantidadeDigitado = new BigDecimal(codigo.substring(Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).toString();
                                }
                            }
                        }

                    }
                }
            } else {

                // Outside the scale path, codes of 7–14 digits are read as barcodes and codes of
                // up to 6 digits as PLUs. A 15-digit code matches neither branch and leaves
                // produtoSelecionando as it was.
                if (codigo.length() >= 7 && codigo.length() <= 14) {
                    produtoSelecionando = produtoDAO.buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(codigo));
                } else if (codigo.length() <= 6) {
                    produtoSelecionando = produtoDAO.buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(codigo));
                }
            }

            if (produtoSelecionando != null) {

                // In price mode the quantity is price divided by unit value, so a product whose
                // unit value is 0 is refused here before that division.
                if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext())) && produtoSelecionando.getValorUn() == 0) {
                    getMainActivity().float_produto_sem_barra.setVisibility(View.VISIBLE);
                    inicializarDialogDefault(getString(R.string.produtosemvlun));
                    limparCampos(true);
                    return;
                }

                Boolean achou = false;
                // The product is matched to the order by PLU, not by barcode; the first item with
                // the same PLU is taken.
                for (ProdutoSeparacao pedido : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                    if (pedido.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                        itemPedidoselecionado = pedido;
                        achou = true;
                        break;
                    }
                }

                if (achou) {

                    text_descricao_produto.setText(produtoSelecionando.getDescricao());

                    // Reads the quantity stored for this item in the database; the figure shown
                    // below in UN comes from this value.
                    double quantidade = pedidoDAO.quantidadeProdutoPedido(getMainActivity().loja.getCod(), getMainActivity().pedidoSelecionadaSeparacao.getCodigoLojaDestino(), itemPedidoselecionado);

                    // When the stored quantity equals exactly 9999999.999, the quantity inputs are
                    // left disabled and cannot be counted.
                    if (quantidade == 9999999.999) {
                        edit_quantidade_contada.setEnabled(false);
                        edit_qtd_embalagem.setEnabled(false);
                    } else {

                        if (isUnitario) {
                            edit_quantidade_contada.setEnabled(true);
                        } else {
                            edit_quantidade_contada_embalagem.setEnabled(true);
                            edit_qtd_embalagem.setEnabled(true);
                        }
                    }

                    // Shows the count already on the item, with three decimals only when there is
                    // a fractional part: 2.5 gives "2,500 KG" and 3.0 gives "   3 UN".
                    if (isUnitario) {
                        // Three decimals are used when the counted quantity has a fractional
                        // part, otherwise none. The dot is shown as a comma.
                        if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0) {
                            text_qtd_separada.setText(String.format("%4.3f %s", itemPedidoselecionado.getQuantidadeConferida(), itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                        } else {
                            text_qtd_separada.setText(String.format("%4.0f %s", itemPedidoselecionado.getQuantidadeConferida(), itemPedidoselecionado.getTipoProduto()).replace(".", ","));
                        }
                        text_qtd_embalagem_separada.setVisibility(View.GONE);
                    } else {
                        if (itemPedidoselecionado.getQuantidadeConferida() % 1 > 0) {
                            // Package mode labels the counted value in boxes and shows the package
                            // size on a separate line below.
                            text_qtd_separada.setText(String.format("%4.3f CX", itemPedidoselecionado.getQuantidadeConferida()).replace(".", ","));
                        } else {
                            text_qtd_separada.setText(String.format("%4.0f CX", itemPedidoselecionado.getQuantidadeConferida()).replace(".", ","));
                        }
                        text_qtd_embalagem_separada.setText(getString(R.string.lbl_embalagem, itemPedidoselecionado.getQuantidadeEmbalagemSeparada()));
                        text_qtd_embalagem_separada.setVisibility(View.VISIBLE);
                    }

                    if (quantidade % 1 > 0) {
                        text_qtd_separada_unicadade.setText(String.format("%4.3f UN", quantidade).replace(".", ","));
                    } else {
                        // Whole numbers contain no dot, so no comma replacement is needed on this
                        // line.
                        text_qtd_separada_unicadade.setText(String.format("%4.0f UN", quantidade));
                    }

                    // The unit line is hidden for items measured in KG.
                    if (!"KG".equalsIgnoreCase(itemPedidoselecionado.getTipoProduto())) {
                        text_qtd_separada_unicadade.setVisibility(View.VISIBLE);
                    } else {
                        text_qtd_separada_unicadade.setVisibility(View.GONE);
                    }

                    // The quantity is prefilled only for a successful scale label, which is what
                    // leaves codigoBarrasDigitado non-empty.
                    if (!"".equals(codigoBarrasDigitado)) {
                        if (isUnitario) {
                            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                                // Price mode derives the quantity as price divided by unit value:
                                // "15.00" at 10.0 per unit gives 1.5. Commas from the format are
                                // turned into dots because the quantity watcher accepts only a
                                // dot, and the cursor is placed after the text.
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

                    // When this preference is on, the package size is filled from the product
                    // record, so the operator only enters the number of packages.
                    if (Boolean.parseBoolean(PrefsUtil.getImportarEmbalagemHipcow(getContext()))) {
                        edit_qtd_embalagem.setText(String.valueOf(produtoSelecionando.getQuantidadeEmbalagem()));
                    }

                    // Focus goes to the first quantity field of the current mode, and the keyboard
                    // is requested after the focus change.
                    if (isUnitario) {
                        edit_quantidade_contada.requestFocus();
                        //MOstrar teclado na edittext
                        edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                        edit_quantidade_contada.setFocusable(true);
                        edit_quantidade_contada.setFocusableInTouchMode(true);
                    } else {
                        edit_quantidade_contada_embalagem.requestFocus();
                        //MOstrar teclado na edittext
                        edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                        edit_quantidade_contada_embalagem.setFocusable(true);
                        edit_quantidade_contada_embalagem.setFocusableInTouchMode(true);
                    }

                    getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);

                    // The list button stays visible but is made unfocusable, so focus remains on
                    // the quantity field.
                    getMainActivity().fab_list_Separacao.clearFocus();
                    getMainActivity().fab_list_Separacao.setFocusable(false);
                    getMainActivity().fab_list_Separacao.setFocusableInTouchMode(false);

                } else {
                    getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
                    // The product exists but is not part of this order; the dialog names it, and
                    // the fields are reset.
                    inicializarDialogDefault(getString(R.string.produto_nao_encontrado_pedido, produtoSelecionando.getDescricao()));
                    limparCampos(true);
                }

            } else {
                getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
                inicializarDialogDefault(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }

        }

    }

    private double calculaQuantidade() {
        // Gives the total in units: the unit count, or package size times packages (12 × 2.5 =
        // 30). Callers must have validated the fields, because parseDouble throws on empty text.
        return isUnitario ? Double.parseDouble(edit_quantidade_contada.getText().toString().trim()) : (Double.parseDouble(edit_qtd_embalagem.getText().toString().trim()) * Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim()));
    }

    protected boolean verificarCampos() {
        // Counts the fields that parse as numbers. Unit mode needs 1 and package mode needs 2, the
        // package count and the package size.
        int i = 0;
        if (isUnitario) {
            if (edit_quantidade_contada.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_quantidade_contada.requestFocus();
                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
                // An empty field stops the check at once with a message. A field that fails to
                // parse shows its own message but lets the checks continue, so the final count
                // decides.
                return false;
            }
            try {
                // The watcher still lets a lone "." through, and that is the input that fails
                // here; "1." parses to 1.0.
                double quantidade = Double.parseDouble(edit_quantidade_contada.getText().toString().trim());
                i++;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_quantidade_contada.requestFocus();
                edit_quantidade_contada.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada, 0), 20);
            }
        } else {
            if (edit_quantidade_contada_embalagem.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
                return false;
            }

            try {
                double quantidade = Double.parseDouble(edit_quantidade_contada_embalagem.getText().toString().trim());
                i++;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_quantidade_contada_embalagem.requestFocus();
                edit_quantidade_contada_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_quantidade_contada_embalagem, 0), 20);
            }

            if (edit_qtd_embalagem.getText().toString().trim().isEmpty()) {
                inicializarDialogDefault(getString(R.string.message_erro_quantidade));
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
                return false;
            }

            try {
                double quantidade = Double.parseDouble(edit_qtd_embalagem.getText().toString().trim());
                i++;
            } catch (NumberFormatException e) {
                inicializarDialogDefault(getString(R.string.message_invalida_quantidade));
                edit_qtd_embalagem.requestFocus();
                edit_qtd_embalagem.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_qtd_embalagem, 0), 20);
            }

        }

        // Package mode fails if either of its two fields did not parse, even after both were
        // checked.
        return isUnitario ? i == 1 : i == 2;
    }

    /**
     * With limparCodigo false, only the product data and quantities are reset; the code field
     * keeps its text, which is how the code watcher calls it on each keystroke.
     */
    private void limparCampos(boolean limparCodigo) {
        if (limparCodigo) {
            // Clearing the code text also fires the code watcher, which calls this method again
            // with false.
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
        // Quantity inputs stay disabled until procurarProduto finds a product that belongs to the
        // order.
        edit_quantidade_contada.setEnabled(false);
        edit_quantidade_contada_embalagem.setEnabled(false);
        edit_qtd_embalagem.setEnabled(false);
        produtoSelecionando = null;

        // Same visibility rule for the list button as in onResume.
        if (getMainActivity().itemSeparacaoPedidosPesadosAlterar != null && getMainActivity().itemSeparacaoPedidosPesadosAlterar.size() > 0) {
            getMainActivity().fab_list_Separacao.setVisibility(View.VISIBLE);
        } else {
            getMainActivity().fab_list_Separacao.setVisibility(View.GONE);
        }

    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    //Calcular o código de barras gerado pela balança
    private boolean codigoBarraBalanca(String code) {
        // The scale digit setting is both the position where the weight or price digits begin and
        // the end of the PLU digits. With a check digit counted in, the PLU ends one place
        // earlier: setting 7 gives PLU characters 1–5 instead of 1–6.
        int tamanho = Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext()));
        if (Boolean.parseBoolean(PrefsUtil.getCodBarBalancaDigito(getContext()))) {
            tamanho--;
        }
        try {

            if (Boolean.parseBoolean(PrefsUtil.getCodeBarBalanco(getContext()))) {
                // Price mode reads the digits from the setting's position up to index 12 as cents,
                // rounded half-even to 2 decimals: "01500" gives "15.00".
                preco = new BigDecimal(
                        code.substring(
                                Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).toString();
            } else {
                // Weight mode reads the same digits as thousandths, rounded down to 3 decimals:
                // "01500" gives "1.500".
                quantidadeDigitado = new BigDecimal(
                        code.substring(
                                Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())), 12)).divide(new BigDecimal(1000), 3, RoundingMode.FLOOR).toString();
            }
            // For label 2001230015007 with setting 7 and no check digit, this takes characters
            // 1–6, "001230", which the caller reads as PLU 1230.
            codigoBarrasDigitado = code.substring(1, tamanho);

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;

    }

    private void inicializarDialogDefault(String text) {
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog;

        // The dialog cannot be dismissed by back or by tapping outside; only its OK button closes
        // it.
        dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(dialogLayout).show();

        // The window is switched to pan mode while the dialog is shown.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView text_message = dialogLayout.findViewById(R.id.text_message_default_alert);

        // The warning icon is shown only on API 22 and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image = dialogLayout.findViewById(R.id.image_view_icone);
            image.setVisibility(View.VISIBLE);
        }

        text_message.setText(text);
        Button btn_ok = dialogLayout.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(v -> {
            // OK also ends the activity's loading state when a task is running. It then clears the
            // code, which through the watcher also resets the fields, and returns focus to it
            // before closing.
            if (getMainActivity().isTaskOn)
                getMainActivity().desabilitaLoading(true);
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            dialog.dismiss();
        });
    }

    //Metodo para selecionar o item pelo click na lista
    public void populaItemSeparacao(ProdutoSeparacao itemPedido) {
        // Setting the text first fires the code watcher, which clears the old selection. The PLU
        // is then searched; a PLU of up to 6 digits, such as 1234, goes to the PLU lookup.
        edit_codigo.setText(String.valueOf(itemPedido.getCodigoPlu()));
        procurarProduto(String.valueOf(itemPedido.getCodigoPlu()));
    }

    public void montaScan() {
        // The scan is started on the activity, so the result arrives there; the activity decides
        // how the code reaches this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        // Only one-dimensional formats are accepted, in the custom capture activity, without a
        // beep, and with the barcode image kept.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.message_sacn));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();

        // Set after the scanner is launched; onResume sees a value other than 0 on return and does
        // not clear the fields.
        getMainActivity().setScan_usado(3);
    }

}
