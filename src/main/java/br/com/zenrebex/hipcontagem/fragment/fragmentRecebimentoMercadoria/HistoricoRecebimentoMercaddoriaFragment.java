/*
 * Shows the history of received goods orders for the current store as a list, and as a detail view
 * of one entry whose items are split into sent and unsent tabs. The shared postion field picks the
 * view: 0 draws the list and 1 draws the detail, and onResume redraws whichever is set. The loaded
 * histories and the selected entry live on MainActivity and are filled by TaskGetListDAO runs
 * whose results go to the activity's handler. In the detail view a code typed, scanned or passed
 * in is looked up as a barcode, a PLU or a scale barcode to narrow the item list. The share icon
 * builds a plain-text summary of the selected receipt for any app that accepts ACTION_SEND.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.CustomScannerActivity;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoRecebimentoMercadoria;
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoRecebimentoMercadoriaDetalhe;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.HistoricoPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.google.zxing.integration.android.IntentIntegrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Receives row taps from RVAdapterHistoricoRecebimentoMercadoria and opens the detail of the
 * tapped entry.
 */
public class HistoricoRecebimentoMercaddoriaFragment extends Fragment implements RVAdapterHistoricoRecebimentoMercadoria.HistoricoRecebimentoMercadoriaOnClickListener {

    private LinearLayout layout_recycler_vazio;
    private RecyclerView recyclerview_historicos;
    private LinearLayout layout_historico_recebimento_mercadoria_detalhe;
    private LinearLayout layout_historico;
    private RecyclerView recyclerview_historico_recebimento_mercadoria_detalhe;
    /**
     * Last product found by procurarProduto, or null after limparCampos; its PLU is matched
     * against the selected entry's items.
     */
    private Produto produtoSelecionando = null;
    /**
     * Public so that setEdit_codigo can fill it from outside the fragment.
     */
    public EditText edit_codigo_consulta;
    private TextView text_produto_consulta_historico;
    /**
     * 0 means the list view and 1 means the detail view; onResume, voltar and the row listener
     * read and switch it.
     */
    public int postion = 0;
    private ImageView image_view_limpar_codigo;
    private RadioGroup rg_produto;
    private RadioButton rb_nao_enviados;
    private RadioButton rb_enviados;

    /**
     * Item lists of the selected entry, split by isEnviado; they are cleared and refilled in place
     * and handed to each new detail adapter.
     */
    private final List<ItemPedido> produtoContagemsEnviados = new ArrayList<>();
    private final List<ItemPedido> produtoContagemsNaoEnviados = new ArrayList<>();
    private RVAdapterHistoricoRecebimentoMercadoriaDetalhe adapter;
    TextView text_data_envio;
    TextView text_numero_pedido;
    TextView text_qtd_produto_enviado;

    /**
     * Takes a code from outside the fragment, such as a scan result, writes it to the search field
     * and searches at once; an empty string is ignored.
     */
    public void setEdit_codigo(String edit_codigo) {
        if (!edit_codigo.isEmpty()) {
            // Parsing to long drops leading zeros, so "0007891" becomes "7891"; input that is not
            // digits, or that exceeds the long range, throws NumberFormatException.
            edit_codigo_consulta.setText(String.valueOf(Long.parseLong(edit_codigo))); // clear leading zeros
            procurarProduto(edit_codigo_consulta.getText().toString());
        }
    }


    /**
     * Inflates the layout, binds the views and wires the listeners; what is visible is decided
     * later in onResume, not here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historico_recebimento_mercadoria, container, false);
        getMainActivity().drawerLOCKEDSemToobar();
        recyclerview_historicos = view.findViewById(R.id.recyclerview_historicos);
        recyclerview_historicos.setLayoutManager(new LinearLayoutManager(view.getContext()));
        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);

        layout_historico_recebimento_mercadoria_detalhe = view.findViewById(R.id.layout_historico_recebimento_mercadoria_detalhe);
        layout_historico = view.findViewById(R.id.layout_historico);
        edit_codigo_consulta = view.findViewById(R.id.edit_codigo_consulta);
        text_produto_consulta_historico = view.findViewById(R.id.text_produto_consulta_historico);
        ImageView image_view_share = view.findViewById(R.id.image_view_share);


        text_data_envio = view.findViewById(R.id.text_data_envio);
        text_numero_pedido = view.findViewById(R.id.text_numero_pedido);
        text_qtd_produto_enviado = view.findViewById(R.id.text_qtd_produto_enviado);

        recyclerview_historico_recebimento_mercadoria_detalhe = view.findViewById(R.id.recyclerview_historico_recebimento_mercadoria_detalhe);
        recyclerview_historico_recebimento_mercadoria_detalhe.setLayoutManager(new LinearLayoutManager(view.getContext()));

        rg_produto = view.findViewById(R.id.rg_produto);
        rb_nao_enviados = view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = view.findViewById(R.id.rb_enviados);

        LinearLayout layout_scan_barcode = view.findViewById(R.id.layout_scan_barcode);

        // Devices without a camera get no scan button; the code can still be typed.
        if (!getMainActivity().celularTemCamera) {
            layout_scan_barcode.setVisibility(View.GONE);
        }


        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);


        image_view_limpar_codigo.setOnClickListener(view22 -> limparCampos(true));

        ImageButton btn_scan_barcode_consulta = view.findViewById(R.id.btn_scan_barcode_consulta);
        btn_scan_barcode_consulta.setOnClickListener(v -> {
            // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
            // preference value shows the activity's information dialog instead of the scanner.
            if (Boolean.parseBoolean(PrefsUtil.getExibiMessageInformativo(getContext()))) {
                montaScan();
            } else {
                getMainActivity().inicializarDialoInformativo();
            }
        });
        edit_codigo_consulta.setOnEditorActionListener((arg0, actionId, arg2)
                -> {
            // Searches on the keyboard's Next action or a hardware Enter key; returning true
            // consumes the event so focus does not move on.
            if (EditorInfo.IME_ACTION_NEXT == actionId || (arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                procurarProduto(edit_codigo_consulta.getText().toString());
                return true;
            }
            return false;
        });

        // The clear icon follows focus, although the TextWatcher below can show it again while
        // typing.
        edit_codigo_consulta.setOnFocusChangeListener((view25, b) -> {
            if (b) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });
        edit_codigo_consulta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < 8 || s.length() > 14 || s.length() < 1 || s.length() > 6) {
                    // Passing false keeps the typed text and only rebuilds both item lists from
                    // the selected entry, undoing any earlier one-item search result.
                    limparCampos(false);
                }
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Accepts only digits that do not start with zero, up to 15 of them. A key that
                // breaks the pattern is removed by deleting the last character, so typing "0"
                // first leaves an empty field and a 16th digit is dropped; the delete triggers
                // this watcher once more.
                int lenght = editable.length();
                if (lenght > 0) {
                    if (!Pattern.matches("^([1-9][0-9]{0,14})?$", editable)) {
                        editable.delete(lenght - 1, lenght);
                    }
                }

                if (lenght == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                }
            }

        });


        // Each tab switch builds a new adapter over the matching list as it stands, so after a
        // search that list may hold only the found item until limparCampos refills it.
        rg_produto.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.rb_enviados) {
                adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsEnviados, getContext());
                adapter.notifyDataSetChanged();
                recyclerview_historico_recebimento_mercadoria_detalhe.setAdapter(adapter);
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            } else if (i == R.id.rb_nao_enviados) {
                adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsNaoEnviados, getContext());
                adapter.notifyDataSetChanged();
                recyclerview_historico_recebimento_mercadoria_detalhe.setAdapter(adapter);
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            }
        });

        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

        // Builds the share text from the selected entry in historicoPedidosRecebidoSelecionado, so
        // it relies on a selection being present while the detail view is open.
        image_view_share.setOnClickListener(view1 -> {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            StringBuilder mensagem = new StringBuilder();

            String titulo = "";

            mensagem.append("*Recebimento de Mercadoria*");
            mensagem.append("\n\n");

            // A comma in the order numbers is taken as several orders, which switches the subject
            // and the label to plural.
            if (getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos().contains(",")) {
                titulo = String.format("Recebimento dos Pedidos %s finalizado", getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos());
                mensagem.append(String.format("Número dos pedidos conferidos: *%s*", getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos()));
                mensagem.append("\n");
            } else {
                titulo = String.format("Recebimento do Pedido %s finalizado", getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos());
                mensagem.append(String.format("Número do pedido conferido: *%s*", getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos()));
                mensagem.append("\n");
            }
            // Both date and time are formatted in the America/Sao_Paulo zone, regardless of the
            // device setting.
            SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");
            sdfHour.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));

            mensagem.append(String.format("Nome do Conferente: %s", getMainActivity().usuario.getUsername())).append("\n");

            StringBuilder fornecedor = new StringBuilder("Nome do Fornecedor: %s");

            // posicoesPedidosRecebimento holds indexes into the activity's pedidos list; more than
            // one index switches the supplier label to plural and the names are joined with ", ".
            if (getMainActivity().posicoesPedidosRecebimento.size() > 1) {
                fornecedor = new StringBuilder("Nome dos Fornecedores: %s");
            }

            for (int i = 0; i < getMainActivity().posicoesPedidosRecebimento.size(); i++) {
                if (i != 0) {
                    fornecedor.append(", ");
                }
                fornecedor.append(getMainActivity().pedidos.get(getMainActivity().posicoesPedidosRecebimento.get(i)).getRazaoSocial());
            }


            // Removing the first placeholder leaves label plus names. For
            // example, "Nome do Fornecedor: %sACME" becomes "Nome do Fornecedor: ACME".
            mensagem.append(fornecedor.toString().replaceFirst("%s", "")).append("\n");

            mensagem.append(String.format("Data da conferência: %s", sdf.format(getMainActivity().historicoPedidosRecebidoSelecionado.getDataEnvio().getTime()))).append("\n")
                    .append(String.format("Hora da conferência: %s", sdfHour.format(getMainActivity().historicoPedidosRecebidoSelecionado.getDataEnvio().getTime()))).append("\n\n")
                    .append("*Enviado pelo HIPCONTAGEM*");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mensagem.toString());
            // Wrapping in a chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(sendIntent, "Compartilhar..."));


        });
        return view;
    }

    @Override
    public void onResume() {


        // Detail and list both use the main information bar, so the secondary one is hidden on
        // each resume.
        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);


        // Detail branch: the list layout is hidden and mostraDetalheHistorico fills the detail
        // from the activity's selected entry, so that entry must not be null here.
        if (postion == 1) {
            getMainActivity().mostraBotaoMenu(0);
            layout_historico.setVisibility(View.GONE);
            mostraDetalheHistorico();
            layout_historico_recebimento_mercadoria_detalhe.setVisibility(View.VISIBLE);
        } else {

            // No history loaded yet: TaskGetListDAO with code 12 and the store code starts a load
            // and the loading overlay stays on; nothing more is drawn in this pass.
            if (getMainActivity().historicoPedidosRecebidos == null) {
                getMainActivity().habilitaLoading(getString(R.string.message_carregando_histotico_pedido));
                TaskGetListDAO task = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 12,
                        getMainActivity().loja.getCod());
                task.execute(getMainActivity());
            } else {
                // A selection that survived on the activity reopens its detail by setting postion
                // to 1 and running onResume again, which then takes the detail branch.
                if (getMainActivity().historicoPedidosRecebidoSelecionado != null) {
                    getMainActivity().desabilitaLoading(false);
                    postion = 1;
                    onResume();
                } else {
                    getMainActivity().desabilitaLoading(false);
                    // With an empty history the empty-state layout replaces the RecyclerView.
                    if (getMainActivity().historicoPedidosRecebidos.size() > 0) {
                        recyclerview_historicos.setAdapter(new RVAdapterHistoricoRecebimentoMercadoria(getMainActivity().historicoPedidosRecebidos, getMainActivity(), this));
                        recyclerview_historicos.setVisibility(View.VISIBLE);
                        layout_recycler_vazio.setVisibility(View.GONE);
                    } else {
                        recyclerview_historicos.setVisibility(View.GONE);
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                    }
                    layout_historico.setVisibility(View.VISIBLE);
                    layout_historico_recebimento_mercadoria_detalhe.setVisibility(View.GONE);
                    getMainActivity().mostraBotaoMenu(1);
                }
            }
        }
        super.onResume();
    }

    private MainActivity getMainActivity() {
        // Returns null once the fragment is detached, and every method here dereferences it.
        return (MainActivity) getActivity();
    }

    /**
     * Rebuilds both lists from the selected order, splitting items by their sent flag. The radio
     * group is shown only when at least one item is unsent; otherwise it is hidden and the sent
     * tab is selected. If neither radio button is checked, the previous adapter stays in place.
     */
    private void mostraDetalheHistorico() {
        produtoContagemsEnviados.clear();
        produtoContagemsNaoEnviados.clear();
        for (ItemPedido item : getMainActivity().historicoPedidosRecebidoSelecionado.getItemPedidos()) {
            if (item.isEnviado()) {
                produtoContagemsEnviados.add(item);
            } else {
                produtoContagemsNaoEnviados.add(item);
            }
        }
        if(produtoContagemsNaoEnviados.size() > 0){
            rg_produto.setVisibility(View.VISIBLE);
        }else{
            rg_produto.setVisibility(View.GONE);
            // Checking the sent button fires the radio group listener, which installs its own
            // adapter; the checks below then set the adapter again.
            rb_enviados.setChecked(true);
        }
        if(rb_nao_enviados.isChecked()){
            adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsNaoEnviados, getContext());
        }
        if(rb_enviados.isChecked()){
            adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsEnviados, getContext());
        }

        recyclerview_historico_recebimento_mercadoria_detalhe.setAdapter(adapter);
        // This date uses the device's default time zone, while the share text fixes
        // America/Sao_Paulo.
        text_data_envio.setText(new SimpleDateFormat("dd/MM/yyyy").format(getMainActivity().historicoPedidosRecebidoSelecionado.getDataEnvio().getTime()));
        text_numero_pedido.setText(getMainActivity().historicoPedidosRecebidoSelecionado.getNumerosPedidos());
        text_qtd_produto_enviado.setText(String.valueOf(getMainActivity().historicoPedidosRecebidoSelecionado.getQuantidadeProdutoEnviado()));
    }


    /**
     * Codes of 7 to 14 digits are looked up as barcodes and codes of up to 6 digits as PLUs; an
     * empty text does nothing.
     */
    private void procurarProduto(String text) {

        if (!text.isEmpty()) {
            if (text.length() >= 7 && text.length() <= 14) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoCodBarra(getMainActivity().loja.getCod(), Long.parseLong(text));
            } else if (text.length() <= 6) {
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(text));
            }

            // Scale barcode fallback, tried only when no product matched, the scale digit
            // preference is not 0, the code starts with "2", its length is allowed and PrefsUtil
            // validates it.
            if (produtoSelecionando == null &&
                    Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())) != 0
                    && text.startsWith("2") && PrefsUtil.tamanhosPermitidosCodigosBarrasBalanca.contains(text.length())
                    && PrefsUtil.validacaoCodigoBalanca(text)) {
                // The PLU is the substring from index 1 up to, but not including, the preference
                // value. With a value of 7 and code "2001234000152", substring(1, 7) gives
                // "001234", parsed as PLU 1234.
                produtoSelecionando = new ProdutoDAO(getMainActivity()).buscarProdutoPLU(getMainActivity().loja.getCod(), Integer.parseInt(text.substring(1, Integer.parseInt(PrefsUtil.getDigitoBalanca(getContext())))));
            }

            if (produtoSelecionando != null) {

                // List.contains relies on how ItemPedido defines equals for an instance built from
                // the PLU alone.
                if (getMainActivity().historicoPedidosRecebidoSelecionado.getItemPedidos().contains(new ItemPedido(produtoSelecionando.getCodigoPlu()))) {
                    text_produto_consulta_historico.setVisibility(View.GONE);
                    // The matching item replaces the contents of the list for the checked tab only
                    // when its sent flag agrees with that tab; otherwise the adapter in place is
                    // shown again unchanged.
                    for (ItemPedido item : getMainActivity().historicoPedidosRecebidoSelecionado.getItemPedidos()) {
                        if (item.getCodigoPlu() == produtoSelecionando.getCodigoPlu()) {
                            if (rb_enviados.isChecked() && item.isEnviado()) {
                                produtoContagemsEnviados.clear();
                                produtoContagemsEnviados.add(item);
                                adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsEnviados, getContext());
                            } else if (rb_nao_enviados.isChecked() && !item.isEnviado()) {
                                produtoContagemsNaoEnviados.clear();
                                produtoContagemsNaoEnviados.add(item);
                                adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsNaoEnviados, getContext());
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    recyclerview_historico_recebimento_mercadoria_detalhe.setAdapter(adapter);
                    recyclerview_historico_recebimento_mercadoria_detalhe.setVisibility(View.VISIBLE);
                } else {
                    // The product exists but is not part of this receipt, so a message replaces
                    // the item list.
                    text_produto_consulta_historico.setVisibility(View.VISIBLE);
                    recyclerview_historico_recebimento_mercadoria_detalhe.setVisibility(View.GONE);
                }
                // Hides the soft keyboard after any found product, whether or not it belongs to
                // the receipt.
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo_consulta.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // An unknown code shows the error dialog and clears the field with focus, ready
                // for the next code.
                inicializarDialogErro(getString(R.string.produtonaoencontrado));
                limparCampos(true);
            }
        }
    }

    /**
     * Rebuilds both lists from the selected entry and shows the full list for the checked tab;
     * with focus true it also empties the field and focuses it.
     */
    private void limparCampos(boolean focus) {
        if (focus) {
            // Emptying the field fires the TextWatcher, which can call limparCampos(false) before
            // this call goes on, so the work below may run twice.
            edit_codigo_consulta.setText("");
            edit_codigo_consulta.requestFocus();
        }
        produtoContagemsEnviados.clear();
        produtoContagemsNaoEnviados.clear();
        // No selection leaves both lists empty, so the adapters built below show no items.
        if(getMainActivity().historicoPedidosRecebidoSelecionado != null){
            for (ItemPedido item : getMainActivity().historicoPedidosRecebidoSelecionado.getItemPedidos()) {
                if (item.isEnviado()) {
                    produtoContagemsEnviados.add(item);
                } else {
                    produtoContagemsNaoEnviados.add(item);
                }
            }
        }
        // This only ever shows the radio group; hiding it when every item was sent is done by
        // mostraDetalheHistorico.
        if(produtoContagemsNaoEnviados.size() > 0){
            rg_produto.setVisibility(View.VISIBLE);
        }
        if(rb_nao_enviados.isChecked()){
            adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsNaoEnviados, getContext());
        }
        if(rb_enviados.isChecked()){
            adapter = new RVAdapterHistoricoRecebimentoMercadoriaDetalhe(produtoContagemsEnviados, getContext());
        }
        recyclerview_historico_recebimento_mercadoria_detalhe.setAdapter(adapter);
        recyclerview_historico_recebimento_mercadoria_detalhe.setVisibility(View.VISIBLE);
        // Forgets the found product so that the next search starts fresh.
        produtoSelecionando = null;
        text_produto_consulta_historico.setVisibility(View.GONE);
    }

    /**
     * Shows a dialog that cannot be cancelled with the given message, or the generic counting
     * error text when message is null.
     */
    private void inicializarDialogErro(String message) {

        @SuppressLint("InflateParams") View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();
        // Pan mode keeps the focused field visible behind the dialog instead of resizing the
        // window.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        /* Exibe o ícone somente até a versão 5.1 */
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView image_view_icone = view.findViewById(R.id.image_view_icone);
            image_view_icone.setVisibility(View.VISIBLE);
        }
        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(message == null ? getString(R.string.contagem_erro) : message);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        // The OK button closes the dialog only in touch mode, so a click from a hardware key
        // leaves it open.
        btn_ok.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                dialog.dismiss();
            }
        });
    }

    public void voltar() {
        // From the list, back leaves the history for the orders list.
        if (postion != 1) {
            voltarListaPedidos();
            return;
        }
        // From the detail view, back drops the selection and returns to the list; the histories
        // stay loaded on the activity, so onResume redraws the list without a reload.
        getMainActivity().historicoPedidosRecebidoSelecionado = null;
        postion = 0;
        onResume();
    }

    public void voltarListaPedidos() {
        // Passes 1 to the activity, which swaps the fragment out of this history screen.
        getMainActivity().mudarFragmentRecebimentoMercadoria(1);
    }

    /**
     * Starts the ZXing scanner for one-dimensional formats with the custom capture activity, rear
     * camera 0, no beep and the barcode image kept. The activity started it, so the result reaches
     * MainActivity rather than this fragment.
     */
    public void montaScan() {
        IntentIntegrator integratorMultiFormat = new IntentIntegrator(getMainActivity());
        integratorMultiFormat.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integratorMultiFormat.setCaptureActivity(CustomScannerActivity.class);
        integratorMultiFormat.setOrientationLocked(false);
        integratorMultiFormat.setPrompt(getString(R.string.message_sacn));
        integratorMultiFormat.setCameraId(0);
        integratorMultiFormat.setBeepEnabled(false);
        integratorMultiFormat.setBarcodeImageEnabled(true);
        integratorMultiFormat.initiateScan();
        // Tags the activity with 3 after launch, so the activity can tell which screen the next
        // result is for.
        getMainActivity().setScan_usado(3);
    }


    @Override
    public void historicoRecebimentoMercadoriaOnClickListener(HistoricoPedido historicoPedidoSelecionado) {
        // Setting postion first makes the next onResume take the detail branch; TaskGetListDAO
        // with code 23 loads data for the chosen entry, and its result goes to the activity's
        // handler while the wait overlay is shown.
        postion = 1;
        getMainActivity().historicoPedidosRecebidoSelecionado = historicoPedidoSelecionado;
        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
        TaskGetListDAO task = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 23, getMainActivity().historicoPedidosRecebidoSelecionado);
        task.execute(getMainActivity());
    }
}
