/*
 * Sends work stored on the device to a REST service and shows the result, choosing the flow from
 * the host activity's option code. Each time the screen resumes, a TaskDAOVerificar check decides
 * whether the send button and the list button appear. A send click usually first runs a DAO task
 * that loads the payload into a field. That task's handler either posts the payload through
 * TaskRest or, when the list button started it, shows the items in a dialog. After a post, the
 * REST handler records history, deletes local rows and calls inicializarDialogDefault. That
 * dialog's OK button then navigates according to the shared flags envioSucesso, isErro, isPLUs and
 * isBalancoFechado.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterProduto;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoDAO;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.ContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoColetaDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoDavDAO;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.PreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.PreContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;
import br.com.zenrebex.hipcontagem.model.HistoricoPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterColetaDadoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterPreContagemDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskColetaDadoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskColetaDadoDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskPreContagemDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRecibementoMercadoriaDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ComunicacaoFragment extends Fragment {

    /**
     * Outcome of the last send or load, set by every handler just before it calls
     * inicializarDialogDefault. It picks the success or error layout there, and decides whether OK
     * navigates forward or re-runs onResume.
     */
    private boolean envioSucesso;
    private TextView text_message_comunicacao;
    private LottieAnimationView progressbar_comunicacao;
    private Button btn_comunicacao;
    private AlertDialog dialogMessage;
    /**
     * Three-state flag: null means no partial rejection. Handlers set it to true when the server
     * body lists rejected items, and inicializarDialogDefault then uses the warning layout even
     * though envioSucesso is true. The OK button and the error catch set it back to null.
     */
    private Boolean isErro;
    /**
     * Set to true by handlerListarItensBalanco when the server returns no PLUs for the balance,
     * and to null when every local PLU is known. When it is true, the dialog's OK button unlinks
     * the balance instead of following the envioSucesso branches.
     */
    private Boolean isPLUs;
    /**
     * Set by handlerEnviarContagem.onError when the server reports the selected balance as closed.
     * On a failed send, OK then deletes the local count for that balance and opens the balance
     * screen instead of re-running onResume.
     */
    private boolean isBalancoFechado = false;
    private BalancoDAO balancoDAO;
    private ContagemProdutoDAO contagemProdutoDAO;
    /**
     * Payload for options 1 and 2. Null means it has not been loaded yet, so the send click first
     * runs the DAO task. Non-null means the click posts it as is, for example after a failed post,
     * where onError keeps it, or after viewing the list.
     */
    private ContagemProduto contagemProduto;
    private PreContagemDAO preContagemDAO;
    private PreContagemProdutoDAO preContagemProdutoDAO;
    private LinearLayout layout_desvincula_balanco_pre_contagem;
    private LinearLayout layout_separacao;
    private ImageView image_view_icone_separacao;
    /**
     * PLUs found in the local pre-count that are missing from the server's item list for the
     * balance. handlerListarItensBalanco fills it, and the No button of inicializarDialogPergunta
     * deletes each one locally. Both answers clear it.
     */
    private final List<Integer> diferentePLUs = new ArrayList<>();
    /**
     * Shared by both dialog builders and set to null when a dialog closes, so each dialog is built
     * from scratch.
     */
    private AlertDialog.Builder builder;
    /**
     * Read once in onCreateView. When it is true, the price-survey flow exports a CSV through the
     * activity instead of posting, and also works while offline.
     */
    private boolean isExportaCSVPesquisaPreco;
    private PesquisaPrecoDAO pesquisaPrecoDAO;
    private PedidoDAO pedidoDAO;
    private ColetaDadoProdutoDAO coletaDadoProdutoDAO;
    /**
     * Payload for option 3, loaded by handlerRecibementoMercadoriaDAO. It follows the same null
     * rule as contagemProduto.
     */
    private ProdutoRecebido produtoRecebido;
    /**
     * Payload for option 6, loaded by handlerColetaDadoDAO. It is kept after a failed post and set
     * to null after a successful one or when there is no network.
     */
    private Coleta coleta;
    /**
     * Payload for option 7, loaded by handlerPesquisaPrecoDAO and consumed either by the POST or
     * by gerarHistoricoCSV.
     */
    private ProdutoConcorrente pesquisaProduto;
    private FloatingActionButton fab_list_enviado;
    /**
     * True between a list-button click and the list dialog closing. While it is set, the DAO
     * handlers open inicializarDialogListarEnvio instead of posting the payload they just loaded.
     */
    private boolean isListEnviado = false;

    /**
     * Inflates the layout, hides activity buttons that do not belong to this screen, and builds
     * the DAOs that the tasks and handlers share. It then wires three click flows: list, send and
     * unlink balance. The send button starts hidden, and onResume's check decides whether to show
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comunicacao, container, false);

        btn_comunicacao = view.findViewById(R.id.btn_comunicacao);
        // These activity floating buttons belong to other screens, so they are hidden while this
        // one is shown.
        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);
        getMainActivity().float_menu_auditoria.setVisibility(View.GONE);
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);

        text_message_comunicacao = view.findViewById(R.id.text_message_comunicacao);
        progressbar_comunicacao = view.findViewById(R.id.progressbar_comunicacao);
        Button btnDesvincula = view.findViewById(R.id.btn_desvincula_balanco_pre_contagem);
        fab_list_enviado = view.findViewById(R.id.fab_list_enviado);
        image_view_icone_separacao = view.findViewById(R.id.image_view_icone);

        /*Inicializando as DAO*/
        balancoDAO = new BalancoDAO(getMainActivity());
        contagemProdutoDAO = new ContagemProdutoDAO(getMainActivity());
        preContagemProdutoDAO = new PreContagemProdutoDAO(getMainActivity());
        preContagemDAO = new PreContagemDAO(getMainActivity());
        pesquisaPrecoDAO = new PesquisaPrecoDAO(getMainActivity());
        pedidoDAO = new PedidoDAO(getMainActivity());
        coletaDadoProdutoDAO = new ColetaDadoProdutoDAO(getMainActivity());

        layout_desvincula_balanco_pre_contagem = view.findViewById(R.id.layout_desvincula_balanco_pre_contagem);
        layout_separacao = view.findViewById(R.id.layout_separacao);
        // Boolean.parseBoolean gives true only for the text "true" in any case, so a missing or
        // other value turns the export mode off.
        isExportaCSVPesquisaPreco = Boolean.parseBoolean(PrefsUtil.getExportaCSVPesquisaPreco(getMainActivity()));

        // The list button runs the same load as the send button for the current option. Because
        // isListEnviado is set, the load's handler shows the items instead of posting them.
        // Options 8 and 9 already hold their data in the activity, so they open the dialog
        // directly.
        fab_list_enviado.setOnClickListener(view1 -> {
            isListEnviado = true;
            // The send button stays hidden while the list is open. The dialog's exit button, or
            // the no-adapter path, shows it again.
            btn_comunicacao.setVisibility(View.GONE);
            switch (getMainActivity().option) {
                case 1: //Pre Contagem
                    new TaskPreContagemDAO(handlerPreContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                            .execute(preContagemProdutoDAO);
                    break;
                case 2: //Contagem
                    new TaskDAO(handlerContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                            .execute(contagemProdutoDAO);
                    break;
                case 3: //Recebimento Mercadoria
                    new TaskRecibementoMercadoriaDAO(handlerRecibementoMercadoriaDAO, getMainActivity().pedidosSelecionado)
                            .execute(pedidoDAO);
                    break;
                case 6://Coleta dado
                    new TaskColetaDadoDAO(handlerColetaDadoDAO, getMainActivity().coletaDado)
                            .execute(coletaDadoProdutoDAO);
                    break;
                case 7://Pesquisa de Preço
                    new TaskPesquisaPrecoDAO(handlerPesquisaPrecoDAO, getMainActivity().pesquisaPreco, isExportaCSVPesquisaPreco).execute(pesquisaPrecoDAO);
                    break;
                case 8://Separacao
                case 9://SeparacaoDav
                    inicializarDialogListarEnvio();
                    break;
            }
        });

        // Sets the button caption for the current flow. For option 7 the caption depends on
        // whether the survey is exported or sent. Other codes keep the layout's default text.
        switch (getMainActivity().option) {
            case 1://Preparação de contagem
                btn_comunicacao.setText(getString(R.string.enviar_pre_contagem));
                break;
            case 2://Contagem (dashboard)
                btn_comunicacao.setText(getString(R.string.enviar_contagem));
                break;
            case 3://Recebimento Mercadoria
                btn_comunicacao.setText(getString(R.string.enviar_recbimento_mercadoria));
                break;
            case 6://Coleta dado
                btn_comunicacao.setText(getString(R.string.enviar_coleta_dado));
                break;
            case 7://Pesquisa de Preço
                if (isExportaCSVPesquisaPreco)
                    btn_comunicacao.setText(getString(R.string.exportar_pesquisa_preco));
                else
                    btn_comunicacao.setText(getString(R.string.enviar_pesquisa_preco));
                break;
            case 8://Separacao
                btn_comunicacao.setText(getString(R.string.enviar_separacao));
                break;
            case 9://SeparacaoDav
                btn_comunicacao.setText(getString(R.string.enviar_separacao_dav));
                break;
        }

        // Locks the drawer for the whole send. inicializarDialogDefault's OK button unlocks it
        // again, as do the verification handler for some options and the No answer for option 9.
        btn_comunicacao.setOnClickListener(view12 -> {
            getMainActivity().drawerLOCKED();
            fab_list_enviado.setVisibility(View.GONE);
            switch (getMainActivity().option){
                case 1: //Pre Contagem
                    // With no pre-count loaded and a non-zero balance code, the server's item list
                    // for the balance is fetched first, so local PLUs it does not know can be
                    // detected. A balance code of 0 skips that check and loads the local pre-count
                    // at once.
                    if (contagemProduto == null){
                        if (getMainActivity().getBalancoSelecionado().getCodigo() != 0) {
                            // Store, balance code and device identifiers go as query parameters.
                            // handlerListarItensBalanco receives the JSON list of PLUs.
                            new TaskRest(TaskRest.RequestMethod.GET, handlerListarItensBalanco, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                    .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                            String.format("/api/Balanco/GetDetails?loja=%s&codigo=%s&macaddress=%s&serial=%s",
                                                    getMainActivity().loja.getCod(),
                                                    getMainActivity().getBalancoSelecionado().getCodigo(),
                                                    getMainActivity().androidInformation.getMacAddress(),
                                                    getMainActivity().androidInformation.getSerial()));
                        }else {
                            new TaskPreContagemDAO(handlerPreContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                                    .execute(preContagemProdutoDAO);
                        }
                    }else {
                        if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                            new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPreContagem, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                    .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                    String.format("/api/Contagem/Contagem?macaddress=%s&serial=%s",
                                                            getMainActivity().androidInformation.getMacAddress(),
                                                            getMainActivity().androidInformation.getSerial()),
                                            (new JsonParser<>(ContagemProduto.class).fromObject(contagemProduto)
                                            ));
                        }else {
                            // Without a network the held payload is dropped, so the next click
                            // reloads it from the database.
                            contagemProduto = null;
                            inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                        }
                    }
                    break;
                case 2: //Contagem (dashboard)
                    // Counting has no server-side item check. It loads the local count, and the
                    // handler posts it.
                    if (contagemProduto == null){
                        new TaskDAO(handlerContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                                .execute(contagemProdutoDAO);
                    }else {
                        if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                            new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarContagem, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                    .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                    String.format("/api/Contagem/Contagem?macaddress=%s&serial=%s",
                                                            getMainActivity().androidInformation.getMacAddress(),
                                                            getMainActivity().androidInformation.getSerial()),
                                            (new JsonParser<>(ContagemProduto.class).fromObject(contagemProduto)
                                            ));
                        }else {
                            contagemProduto = null;
                            inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                        }
                    }
                    break;
                case 3: //Recebimento Mercadoria
                    // Receipts load the selected orders' checked items through pedidoDAO, unless a
                    // payload from an earlier attempt is still held.
                    if (produtoRecebido == null){
                        new TaskRecibementoMercadoriaDAO(handlerRecibementoMercadoriaDAO, getMainActivity().pedidosSelecionado)
                                .execute(pedidoDAO);
                    }else {
                        if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                            new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarRecebimentoMercadoria, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                    .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                    String.format("/api/Pedido/PedidoConferido?macaddress=%s&serial=%s",
                                                            getMainActivity().androidInformation.getMacAddress(),
                                                            getMainActivity().androidInformation.getSerial()),
                                            (new JsonParser<>(ProdutoRecebido.class).fromObject(produtoRecebido)
                                            ));
                        }else {
                            produtoRecebido = null;
                            inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                        }
                    }
                    break;
                case 6://Coleta dado
                    // Data collection follows the same load-then-post pattern, using the
                    // activity's selected collection.
                    if (coleta == null){
                        new TaskColetaDadoDAO(handlerColetaDadoDAO, getMainActivity().coletaDado)
                                .execute(coletaDadoProdutoDAO);
                    }else {
                        if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                            new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarColetaDado, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                    .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                    String.format("/api/Coleta/Coleta?macaddress=%s&serial=%s",
                                                            getMainActivity().androidInformation.getMacAddress(),
                                                            getMainActivity().androidInformation.getSerial()),
                                            (new JsonParser<>(Coleta.class).fromObject(coleta)
                                            ));
                        }else {
                            coleta = null;
                            inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                        }
                    }
                    break;
                case 7://Pesquisa de Preço
                    if (pesquisaProduto == null){
                        new TaskPesquisaPrecoDAO(handlerPesquisaPrecoDAO, getMainActivity().pesquisaPreco, isExportaCSVPesquisaPreco).execute(pesquisaPrecoDAO);
                    }else {
                        // In export mode the held survey goes to the activity for CSV export.
                        // gerarHistoricoCSV holds the matching history and cleanup steps for that
                        // path.
                        if (isExportaCSVPesquisaPreco) {
                            getMainActivity().concorrente = pesquisaProduto;
                            getMainActivity().exportarCSV();
                        }else {
                            if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                                new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPesquisapreco, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                        .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                        String.format("/api/PesquisaPreco/SubmetePesquisa?macaddress=%s&serial=%s",
                                                                getMainActivity().androidInformation.getMacAddress(),
                                                                getMainActivity().androidInformation.getSerial()),
                                                (new JsonParser<>(ProdutoConcorrente.class).fromObject(pesquisaProduto)
                                                ));
                            }else {
                                pesquisaProduto = null;
                                inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                            }
                        }
                    }
                    break;
                case 8://Separacao
                    // Separation has no DAO load step: the activity's selected order is posted
                    // directly. First it copies the store's two-step setting onto the separation,
                    // and in two-step mode marks it for conference.
                    getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setHabilitaDuasEtapas(getMainActivity().loja.isHabilitaSeparacaoDuasEtapas());
                    if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()) {
                        getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setConferir(true);
                    }

                    // The order is flagged as released only when the separation is neither
                    // divergent nor waiting for a recount.
                    if (!getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isDiverge() && !getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                        getMainActivity().pedidoSelecionadaSeparacao.setPedidoLiberado(true);
                    }
                    new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarSeparacao, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                            .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                            String.format("/api/Separacao/EnviarSeparacao?macaddress=%s&serial=%s",
                                                    getMainActivity().androidInformation.getMacAddress(),
                                                    getMainActivity().androidInformation.getSerial()),
                                    (new JsonParser<>(PedidoSelecionadaSeparacao.class).fromObject(getMainActivity().pedidoSelecionadaSeparacao)
                                    ));
                    break;
                case 9://SeparacaoDav
                    // Counts items up to the first one that has a zero typed quantity or a zero
                    // typed package quantity (so the product is 0) and is not marked for
                    // exclusion. That item opens the question dialog, and the break leaves cont
                    // below the list size, so no direct send happens here. Example: three items
                    // where the second has quantity 0 give cont 1, not 3, and the dialog's Yes
                    // button sends instead.
                    int cont = 0;
                    for (ItemPedidoDav item : getMainActivity().pedidoDavSelecionado.getItemPedidoDavs()) {
                        if ((item.getQuantiadeDigitada() * item.getQuantidadeEmbalagemDigitada() == 0 ) && !item.isExcluirItem()) {
                            inicializarDialogPergunta(getString(R.string.message_separacao_dav_divergente));
                            break;
                        }
                        cont++;
                    }

                    // Reached with cont equal to the size only when no item triggered the
                    // question, including an empty item list.
                    if (cont == getMainActivity().pedidoDavSelecionado.getItemPedidoDavs().size()){
                        enviarSeparacaoDav();
                    }
                    break;
            }

        });

        // Unlinks the selected balance and hides the activity's secondary info panel. It then goes
        // to the pre-count screen when the activity's isReenviaPreContagem is set, or reselects
        // the current menu item otherwise.
        btnDesvincula.setOnClickListener(view13 -> {
            getMainActivity().setBalancoSelecionado(null);
            getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
            if (getMainActivity().isReenviaPreContagem) {
                getMainActivity().mudarFragmentPrecContagem(2);
            }else {
                getMainActivity().onNavigationItemSelected(getMainActivity().getItem());
            }
        });

        // Hidden until onResume's verification handler confirms there is something to send.
        btn_comunicacao.setVisibility(View.GONE);

        return view;
    }

    /**
     * Rebuilds the screen state on every return. With no network, or when the activity flags a
     * wrong address, only the CSV price-survey flow goes on. Otherwise it starts a
     * TaskDAOVerificar whose numeric code handlerTaskDAOVerificar uses to decide which controls to
     * show.
     */
    @Override
    public void onResume() {
        // Passes 0 to the activity's menu-button toggle and hides the product floating button
        // again, because other screens may have shown it.
        getMainActivity().mostraBotaoMenu(0);
        getMainActivity().float_produto_sem_barra.setVisibility(View.GONE);

        /* Inicializando os metodos quando volta ao fragment */
        if (!PrefsUtil.isNetworkAvailable(getMainActivity()) || getMainActivity().isIpIncorreto) {
            // CSV export needs no connection, so this one case still checks for local survey data
            // while offline.
            if (getMainActivity().option == 7 && isExportaCSVPesquisaPreco){
                new TaskDAOVerificar(handlerTaskDAOVerificar, 4, getMainActivity().pesquisaPreco)
                        .execute(getMainActivity());
            }else {
                // Every other flow needs the server, so both buttons are hidden and the offline
                // text is shown.
                btn_comunicacao.setVisibility(View.GONE);
                fab_list_enviado.setVisibility(View.GONE);
                text_message_comunicacao.setVisibility(View.VISIBLE);
                progressbar_comunicacao.setVisibility(View.GONE);
                text_message_comunicacao.setText(getString(R.string.internet_off));
            }
        } else {
            text_message_comunicacao.setVisibility(View.GONE);
            switch (getMainActivity().option){
                case 1: //Pre Contagem
                    layout_desvincula_balanco_pre_contagem.setVisibility(View.VISIBLE);
                    // Pre-count checks for local data only when a balance is selected. Otherwise
                    // it asks the user to select one and leaves the buttons hidden.
                    if (getMainActivity().getBalancoSelecionado() != null) {
                        new TaskDAOVerificar(handlerTaskDAOVerificar, 0, getMainActivity().loja, getMainActivity().getBalancoSelecionado())
                                .execute(getMainActivity());
                    }else {
                        text_message_comunicacao.setVisibility(View.VISIBLE);
                        text_message_comunicacao.setText(getString(R.string.balanco_nao_selecionado));
                    }
                    break;
                case 2: //Contagem (dashboard)
                    // Codes 1 to 4 select which local data the verification task looks for. The
                    // handler itself branches on the activity's option and only reads the code for
                    // option 8.
                    new TaskDAOVerificar(handlerTaskDAOVerificar, 1, getMainActivity().loja, getMainActivity().getBalancoSelecionado())
                            .execute(getMainActivity());
                    break;
                case 3: //Recebimento Mercadoria
                    new TaskDAOVerificar(handlerTaskDAOVerificar, 2, getMainActivity().loja, getMainActivity().pedidosSelecionado)
                            .execute(getMainActivity());
                    break;
                case 6://Coleta dado
                    new TaskDAOVerificar(handlerTaskDAOVerificar, 3, getMainActivity().coletaDado)
                            .execute(getMainActivity());
                    break;
                case 7://Pesquisa de Preço
                    new TaskDAOVerificar(handlerTaskDAOVerificar, 4, getMainActivity().pesquisaPreco)
                            .execute(getMainActivity());
                    break;
                case 8://Separacao
                    // Two-step separation has three states. A conference stage that is not a
                    // recount starts check 14, and the handler chains check 15 from it. A first
                    // stage with no server id yet starts check 12. Any other state, such as a
                    // recount, decides here from the items' quantities.
                    if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()) {
                        if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir() && !getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                            new TaskDAOVerificar(handlerTaskDAOVerificar, 14, getMainActivity().pedidoSelecionadaSeparacao)
                                    .execute(getMainActivity());
                        }else if (!getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir() && !getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar() && !getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isDiverge() && getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().getIdSeparacaoSevico() == 0) {
                            new TaskDAOVerificar(handlerTaskDAOVerificar, 12, getMainActivity().pedidoSelecionadaSeparacao)
                                    .execute(getMainActivity());

                        }else {
                            // Counts items whose separated quantity times separated package
                            // quantity is positive. Example: quantity 2 with package 6 gives 12
                            // and counts, while quantity 0 gives 0 and is skipped.
                            int cont = 0;
                            for (ProdutoSeparacao item : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                                if (item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada() > 0) {
                                    cont++;
                                }
                            }
                            if (cont > 0) {
                                    // At least one separated item is enough to release the order
                                    // and offer the send. The divergence panel stays hidden in
                                    // this two-step path.
                                    getMainActivity().pedidoSelecionadaSeparacao.setPedidoLiberado(true);
                                    layout_separacao.setVisibility(View.GONE);
                                    btn_comunicacao.setVisibility(View.VISIBLE);
                                    fab_list_enviado.setVisibility(View.VISIBLE);
                                    text_message_comunicacao.setVisibility(View.GONE);
                            }else {
                                btn_comunicacao.setVisibility(View.GONE);
                                fab_list_enviado.setVisibility(View.GONE);
                                text_message_comunicacao.setVisibility(View.VISIBLE);
                                text_message_comunicacao.setText(getString(R.string.produto_separacao_vazio));
                            }
                        }
                    }else {
                        // Single-step separation always uses check 12. The handler then decides
                        // from the item quantities whether to show the divergence panel.
                        new TaskDAOVerificar(handlerTaskDAOVerificar, 12, getMainActivity().pedidoSelecionadaSeparacao)
                                .execute(getMainActivity());
                    }
                    break;
                case 9://SeparacaoDav
                    // A DAV order offers sending only once its separation has started. Otherwise
                    // the empty-separation message is shown.
                    if (getMainActivity().pedidoDavSelecionado.isSeparacaoiniciada()) {
                        layout_separacao.setVisibility(View.GONE);
                        btn_comunicacao.setVisibility(View.VISIBLE);
                        text_message_comunicacao.setVisibility(View.GONE);
                        fab_list_enviado.setVisibility(View.VISIBLE);
                    }else {
                        btn_comunicacao.setVisibility(View.GONE);
                        fab_list_enviado.setVisibility(View.GONE);
                        text_message_comunicacao.setVisibility(View.VISIBLE);
                        text_message_comunicacao.setText(getString(R.string.produto_separacao_vazio));
                    }
                    break;
            }
        }

        // Stops any pull-to-refresh spinner the activity left running when this screen took over.
        getMainActivity().swipeView.setRefreshing(false);

        // inicializarDialogDefault also calls onResume directly to redo these checks after an
        // error, and that call reaches this super call as well.
        super.onResume();
    }

    /**
     * Yes/no dialog used by two flows. Option 9 uses it for a DAV with untyped items. Pre-count
     * uses it when local PLUs are missing from the server's list in diferentePLUs. The activity's
     * option decides what each answer does.
     */
    private void inicializarDialogPergunta(String messagem){
        builder = new AlertDialog.Builder(getMainActivity());
        builder.setCancelable(false);
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        TextView textMessage = view.findViewById(R.id.text_message_default_question);
        // On API 22 and below an extra icon view in the layout is made visible.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView img = view.findViewById(R.id.image_view_icone);
            img.setVisibility(View.VISIBLE);
        }
        textMessage.setText(messagem);

        Button btnSim = view.findViewById(R.id.btn_sim);
        Button btnNao = view.findViewById(R.id.btn_nao);

        // Yes: option 9 sends the DAV as it is. For pre-count it keeps the unknown PLUs and loads
        // the pre-count to post it. The handling runs only when the view is in touch mode, so
        // non-touch activation does nothing.
        btnSim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                if (getMainActivity().option == 9){
                    enviarSeparacaoDav();
                }else {
                    new TaskPreContagemDAO(handlerPreContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                            .execute(preContagemProdutoDAO);
                    diferentePLUs.clear();
                }
                // The dialog and builder references are cleared so the next question dialog is
                // built from scratch.
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
            }
        });
        // No: for option 9 it cancels the send and unlocks the drawer locked by the send click.
        // For pre-count it deletes each unknown PLU from the local pre-count of the selected store
        // and balance, then loads and posts what remains.
        btnNao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                if (getMainActivity().option == 9){
                    getMainActivity().drawerUNLOCKED();
                }else {
                    for (int i : diferentePLUs) {
                        preContagemDAO.deletaPLU(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo(), i);
                    }
                    new TaskPreContagemDAO(handlerPreContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                            .execute(preContagemProdutoDAO);
                    diferentePLUs.clear();
                }
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
            }

        });

        builder.setView(view);

        dialogMessage = builder.create();
        dialogMessage.show();
    }

    /**
     * Posts the selected DAV order as JSON, with device identifiers in the query.
     * handlerEnviarSeparacaoDav deletes it locally on success.
     */
    private void enviarSeparacaoDav(){
        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarSeparacaoDav, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                .execute(String.format("%s%s?macaddress=%s&serial=%s", PrefsUtil.getEndereco(getMainActivity()), "/api/SeparacaoDav/EnviarSeparacaoDav", getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()),
                        (new JsonParser<>(PedidoDav.class).fromObject(getMainActivity().pedidoDavSelecionado)
                        ));
    }

    /**
     * Shows a one-button result dialog. The layout is warning when isErro is set, and otherwise
     * success or error according to envioSucesso. Example: a count accepted with two rejected
     * items has envioSucesso true and isErro true, so it shows the warning layout. The OK button
     * reads the same flags, and the balance-closed flags, to decide where to go next.
     */
    private void inicializarDialogDefault(String message){
        /*Prerando e exibindo o dialog*/
        try {
            builder = new AlertDialog.Builder(getMainActivity());
            builder.setCancelable(false);
            View view;
            if (isErro == null){
                if (envioSucesso){
                    view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);
                }else {
                    view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);
                }
            }else {
                view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_warning, null);
            }

            if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
                ImageView img = view.findViewById(R.id.image_view_icone);
                img.setVisibility(View.VISIBLE);
            }

            TextView textMessage = view.findViewById(R.id.text_message_default_alert);
            textMessage.setText(message);

            Button btnOk = view.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                // An empty server item list for the balance counts as a closed balance. The
                // balance is unlinked, the activity's isBalancoFechado is set, and navigation
                // matches the unlink button.
                if (isPLUs != null && isPLUs){
                    getMainActivity().setBalancoSelecionado(null);
                    getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                    getMainActivity().isBalancoFechado = true;
                    if (getMainActivity().isReenviaPreContagem) {
                        getMainActivity().mudarFragmentPrecContagem(2);
                    }else {
                        getMainActivity().onNavigationItemSelected(getMainActivity().getItem());
                    }
                }else {
                    // After a successful send each flow moves to its next screen. Pre-count also
                    // clears the selected balance first.
                    if (envioSucesso) {
                        switch (getMainActivity().option) {
                            case 1://Preparação de contagem
                                getMainActivity().setBalancoSelecionado(null);
                                getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                                getMainActivity().mudarFragmentPrecContagem(1);
                                break;
                            case 2://Contagem (dashboard)
                                getMainActivity().mudarFragmentBalanco(1);
                                break;
                            case 3://Recebimento Mercadoria
                                getMainActivity().mudarFragmentRecebimentoMercadoria(2);
                                break;
                            case 6://Coleta dado
                                getMainActivity().mudarFragmentColetaDado(3);
                                break;
                            case 7://Pesquisa de Preço
                                getMainActivity().mudarFragmentPesquisaPreco(3);
                                break;
                            case 8://Separacao
                                // Clears the separation conference state. In two-step mode it then
                                // reloads pending separations from the server, starting from today
                                // minus the configured number of days. Example: a setting of 3
                                // moves the calendar back three days and sends that date as
                                // yyyy-MM-dd. Integer.parseInt throws NumberFormatException if the
                                // setting is not a whole number.
                                getMainActivity().limparConferenciaSeparacao();
                                if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()){
                                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                                    Calendar c = Calendar.getInstance();
                                    c.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));
                                    new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerBuscarSeparacao, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                            .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                    String.format("/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), getMainActivity().androidInformation.getMacAddress(),  getMainActivity().androidInformation.getSerial()));

                                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                                }else {
                                    // Single-step mode: a divergent separation reloads the
                                    // activity's list through TaskGetListDAO with code 19.
                                    // Otherwise the activity opens the separation screen with -1.
                                    if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isDiverge()){
                                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                                        new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 19, getMainActivity().loja.getCod()).execute(getContext());
                                    }else {
                                        getMainActivity().mudarFragmenteSeparacao(-1);
                                    }
                                }
                                break;
                            case 9://SeparacaoDav
                                getMainActivity().mudarFragmenteSeparacaoDav(1);
                                break;
                        }
                    }else {
                        // On failure, a balance reported as closed leads to deleting the local
                        // count for that store and balance. Any other failure resets the status
                        // views and re-runs the resume checks so the buttons match the data that
                        // is left.
                        if (isBalancoFechado) { //Se o balanço foi fechado
                            balancoDAO.excluirContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                            getMainActivity().mudarFragmentBalanco(2);
                        }else {
                            text_message_comunicacao.setVisibility(View.GONE);
                            progressbar_comunicacao.setVisibility(View.GONE);
                            onResume();
                        }
                    }
                }

                // Runs for every outcome: hides the divergence panel, closes and forgets the
                // dialog, clears isErro so the next dialog uses the envioSucesso layouts, and
                // unlocks the drawer.
                layout_separacao.setVisibility(View.GONE);
                dialogMessage.dismiss();
                dialogMessage = null;
                builder = null;
                isErro = null;
                getMainActivity().drawerUNLOCKED();
            });

            builder.setView(view);

            dialogMessage = builder.create();
            dialogMessage.show();
        }catch (Exception e){
            Log.w("AAA", "handlerEnviarContagem" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarContagem", e.getMessage(), sw.toString());
            text_message_comunicacao.setVisibility(View.GONE);
            progressbar_comunicacao.setVisibility(View.GONE);
            onResume();
            isErro = null;
            getMainActivity().drawerUNLOCKED();
        }
    }

    /*ASYNC*/
    /*Handler - Inicio*/
    private HandlerTask handlerEnviarContagem = new HandlerTaskAdapter(){

        // Shows sending progress for the count POST. On success the handler records history and
        // zeroes the local count. On failure it keeps contagemProduto so the next click resends
        // the same payload.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_contagem_enviando));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        // An empty body means every item was accepted. Otherwise the body is a flat JSON object
        // keyed by item code. Braces and quotes are removed and commas turned into colons, so
        // splitting on colons puts the keys at even indices. Example: {"12":"a","34":"b"} becomes
        // [12, a, 34, b], which gives erroProdutos "12,34".
        @Override
        public void onSuccess(String valueRead) {
            String erroProdutos= "";
            int qtdProdutoErrado = 0;
            if (!"".equals(valueRead)){
                valueRead = valueRead.replace("{", "");
                valueRead = valueRead.replace("}", "");
                valueRead = valueRead.replaceAll("\"", "");
                valueRead = valueRead.replace(",", ":");
                String []splitErro = valueRead.split(":");

                for (int i = 0; i < splitErro.length; i = i +2) {
                    if (!"".equals(erroProdutos)){
                        erroProdutos = erroProdutos + "," + splitErro[i];
                    }else {
                        erroProdutos = erroProdutos + splitErro[i];
                    }
                    // Each key must parse as an int. The item is found with indexOf on a
                    // ProdutoContagem built from that code, so the lookup depends on that class's
                    // equals, and a code absent from the payload makes get throw.
                    ProdutoContagem produtoContagem = new ProdutoContagem(Integer.parseInt(splitErro[i]));
                    produtoContagem = contagemProduto.getProdutoContagens().get(contagemProduto.getProdutoContagens().indexOf(produtoContagem));
                    produtoContagem.setEnviado(false);
                    // Holds the last even index, not a count. It stays 0 when one item is rejected
                    // and becomes 2 or more when several are, which is how the singular or plural
                    // message is chosen below.
                    qtdProdutoErrado = i;
                }

                isErro = true;
            }

            progressbar_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.GONE);

            // History is recorded and the local count zeroed even when some items were rejected.
            // The rejected items were marked setEnviado(false) before the history insert.
            HistoricoDAO historicoDAO = new HistoricoDAO(getMainActivity());
            historicoDAO.inserirHistorico(contagemProduto);
            contagemProduto = null;

            // Uses the selected balance after the payload is cleared. envioSucesso is true for
            // both full and partial acceptance.
            balancoDAO.zerarContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
            envioSucesso = true;

            if (!"".equals(erroProdutos)){
                if (qtdProdutoErrado > 0){
                    inicializarDialogDefault(getString(R.string.sucesso_contagem_erros, erroProdutos));
                }else {
                    inicializarDialogDefault(getString(R.string.sucesso_contagem_erro, erroProdutos));
                }
            }else {
                inicializarDialogDefault(getString(R.string.sucesso_contagem));
            }
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarContagem" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
            errorMessage = "Perda de conexão com o servidor";
        }else if ("Network is unreachable".equals(erroMessage.getMessage())){
            errorMessage = getString(R.string.message_sem_conexao);
        }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
        }else if (("O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " está fechado.").equals(erroMessage.getMessage())){
                isBalancoFechado = true;
                errorMessage = "O balanço " + getMainActivity().getBalancoSelecionado().getCodigo() + " foi finalizado e a contagem será apagada.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarContagem", erroMessage.getMessage(), sw.toString());

            // Only the error dialog and button change here. contagemProduto is still held, so
            // pressing send again posts the same payload without reloading it.
            envioSucesso = false;
            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTask handlerEnviarPreContagem = new HandlerTaskAdapter() {

        // Only changes the status text. Pre-count's DAO handler has already shown the progress
        // views and hidden the buttons.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setText(getString(R.string.message_contagem_enviando));
        }

        @Override
        public void onSuccess(String valueRead) {
            String erroProdutos= "";
            int qtdProdutoErrado = 0;
            // A body containing "id:" carries a balance id and no rejections. It is stored only
            // when the payload's balance is still 0. Example: "id: 57" after the replacements and
            // trim parses to 57.
            if (valueRead.contains("id:")){
                if (contagemProduto.getBalanco() == 0) {
                    contagemProduto.setBalanco(Integer.parseInt(valueRead.replace("id:", "").replaceAll("\"", "").trim()));
                }
            }else if (!valueRead.equals("")){
                valueRead = valueRead.replace("{", "");
                valueRead = valueRead.replace("}", "");
                valueRead = valueRead.replaceAll("\"", "");
                valueRead = valueRead.replace(",", ":");
                String []splitErro = valueRead.split(":");

                for (int i = 0; i < splitErro.length; i = i +2) {
                    if (!"".equals(erroProdutos)){
                        erroProdutos = erroProdutos + "," + splitErro[i];
                    }else {
                        erroProdutos = erroProdutos + splitErro[i];
                    }
                    ProdutoContagem produtoContagem = new ProdutoContagem(Integer.parseInt(splitErro[i]));
                    produtoContagem = contagemProduto.getProdutoContagens().get(contagemProduto.getProdutoContagens().indexOf(produtoContagem));
                    produtoContagem.setEnviado(false);
                    qtdProdutoErrado = i;
                }

                isErro = true;
            }

            // History is written and the store's local pre-count items for the balance are deleted
            // before the views reset. Rejected items stay in the history marked as not sent.
            new HistoricoPreContagemDAO(getMainActivity()).inserirHistorico(contagemProduto);
            preContagemDAO.excluirIntesPreContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());

            progressbar_comunicacao.setVisibility(View.GONE);
            envioSucesso = true;
            contagemProduto = null;
            btn_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);

            if (!"".equals(erroProdutos)){
                if (qtdProdutoErrado > 0){
                    inicializarDialogDefault(getString(R.string.sucesso_pre_contagem_erros, erroProdutos));
                }else {
                    inicializarDialogDefault(getString(R.string.sucesso_pre_contagem_erro, erroProdutos));
                }
            }else {
                inicializarDialogDefault(getString(R.string.sucesso_pre_contagem));
            }
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarPreContagem" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";

            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarPreContagem", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };

    private HandlerTask handlerEnviarPesquisapreco = new HandlerTaskAdapter(){
        // Shows sending progress for the price-survey POST. Rejected products come back in the
        // same flat key/value body as the counts.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_pesquisa_preco_enviando));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            String erroProdutos= "";
            int qtdProdutoErrado = 0;
            if (!"".equals(valueRead)){
                valueRead = valueRead.replace("{", "");
                valueRead = valueRead.replace("}", "");
                valueRead = valueRead.replaceAll("\"", "");
                valueRead = valueRead.replace(",", ":");
                String []splitErro = valueRead.split(":");

                for (int i = 0; i < splitErro.length; i = i +2) {
                    if (!"".equals(erroProdutos)){
                        erroProdutos = erroProdutos + "," + splitErro[i];
                    }else {
                        erroProdutos = erroProdutos + splitErro[i];
                    }
                    ProdutoPesquisa produtoPesquisa = new ProdutoPesquisa(Integer.parseInt(splitErro[i]));
                    produtoPesquisa = pesquisaProduto.getPesquisas().get(pesquisaProduto.getPesquisas().indexOf(produtoPesquisa));
                    produtoPesquisa.setEnviado(false);
                    qtdProdutoErrado = i;
                }

                isErro = true;
            }

            // History is recorded, then the survey id is copied onto the payload before the
            // activity gets it as its current survey. After that the local survey and its products
            // are deleted.
            HistoricoPesquisaPrecoDAO historicoPesquisaPrecoDAO = new HistoricoPesquisaPrecoDAO(getMainActivity());
            historicoPesquisaPrecoDAO.inserirHistorico(pesquisaProduto);
            pesquisaProduto.setIdPesquisaPreco(getMainActivity().pesquisaPreco.getIdPesquisaPreco());
            getMainActivity().concorrente = pesquisaProduto;

            pesquisaPrecoDAO.excluirPesquisa(getMainActivity().pesquisaPreco);
            pesquisaPrecoDAO.excluirProdutoPesquisado(getMainActivity().pesquisaPreco);

            envioSucesso = true;
            pesquisaProduto = null;

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);

            if (!"".equals(erroProdutos)){
                if (qtdProdutoErrado > 0){
                    inicializarDialogDefault(getString(R.string.sucesso_pesquisa_preco_erros, erroProdutos));
                }else {
                    inicializarDialogDefault(getString(R.string.sucesso_pesquisa_preco_erro, erroProdutos));
                }
            }else {
                inicializarDialogDefault(getString(R.string.sucesso_pesquisa_preco));
            }

        }

        @Override
        public void onError(Exception erroMessage) {
            String errorMessage = "Problema no servidor";

            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarPesquisapreco", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;
            inicializarDialogDefault(errorMessage);
            Toast.makeText(getMainActivity(), erroMessage.getMessage(), Toast.LENGTH_SHORT).show();
            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setVisibility(View.GONE);
        }
    };

    private HandlerTask handlerEnviarColetaDado = new HandlerTaskAdapter(){

        // Shows sending progress for the data-collection POST. The response body is not read, so
        // any successful response counts as fully accepted.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_coleta_dado_enviando));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            HistoricoColetaDAO historicoColetaDAO = new HistoricoColetaDAO(getMainActivity());

            coleta.setIdColetaDado(getMainActivity().coletaDado.getIdColetaDado());
            historicoColetaDAO.inserirHistorico(coleta, getMainActivity().coletaDado.getIdColetaDado());
            coleta.setContagens(historicoColetaDAO.listarProdutosHistorico(coleta));
            getMainActivity().coleta = coleta;

            ColetaDadoDAO coletaDadoDAO = new ColetaDadoDAO(getMainActivity());
            coletaDadoDAO.excluirColetaDado(coleta);

            coletaDadoProdutoDAO.excluirTodosProdutoColetado(getMainActivity().coletaDado);

            envioSucesso = true;
            coleta = null;

            inicializarDialogDefault(getString(R.string.sucesso_coleta_dado));
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarColetaDado" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarColetaDado", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTask handlerEnviarRecebimentoMercadoria = new HandlerTaskAdapter(){

        // Shows sending progress for the goods-receipt POST of the checked orders.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_enviando_recebimento_mercadoria));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            String erroProdutos= "";
            int qtdProdutoErrado = 0;
            if (!"".equals(valueRead)){
                if (!"Pedido enviado com divergência".equalsIgnoreCase(new JsonParser<>(String.class).toObject(valueRead))) {
                    String retorno = valueRead.replace("{", "");
                    retorno = retorno.replace("}", "");
                    retorno = retorno.replaceAll("\"", "");
                    retorno = retorno.replace(",", ":");
                    String[] splitErro = retorno.split(":");

                    for (int i = 0; i < splitErro.length; i = i + 2) {
                        if (!"".equals(erroProdutos)) {
                            erroProdutos = erroProdutos + "," + splitErro[i];
                        } else {
                            erroProdutos = erroProdutos + splitErro[i];
                        }
                        // Rejected codes are matched with indexOf on an ItemPedido built from the
                        // code, and each match is marked as not sent.
                        ItemPedido itemPedido = new ItemPedido(Integer.parseInt(splitErro[i]));
                        itemPedido = produtoRecebido.getItemPedidos().get(produtoRecebido.getItemPedidos().indexOf(itemPedido));
                        itemPedido.setEnviado(false);
                        qtdProdutoErrado = i;
                    }
                }

                isErro = true;
            }

            // Builds the history entry that the activity keeps as its selected received-orders
            // record. Its id is the value returned by the insert.
            HistoricoPedido historicoPedido = new HistoricoPedido();

            HistoricoRecibementoMercadoriaDAO historicoRecibementoMercadoriaDAO = new HistoricoRecibementoMercadoriaDAO(getMainActivity());

            // Starts from the text form of the selected orders' display numbers. The next step
            // keeps only digits, commas and hyphens.
            StringBuilder numerosPedidoFormatado = new StringBuilder(getMainActivity().pedidosSelecionado.getNumerosPedidosExbicao().toString());
            // Keeps only digits, commas and hyphens. Example: "[12-3, 34-1]" becomes "12-3,34-1".
            numerosPedidoFormatado = new StringBuilder(numerosPedidoFormatado.toString().replaceAll("[^0-9,-]",""));
            produtoRecebido.setNumerosPedidos(numerosPedidoFormatado.toString());
            produtoRecebido.setData_envio(Calendar.getInstance());
            historicoPedido.setIdHistoricoPedido(historicoRecibementoMercadoriaDAO.inserirHistoricoRecibementoMercadoria(produtoRecebido));
            historicoPedido.setDataEnvio(produtoRecebido.getData_envio());
            historicoPedido.setLoja(produtoRecebido.getLoja());
            historicoPedido.setNumerosPedidos(produtoRecebido.getNumerosPedidos());
            historicoPedido.setQuantidadeProdutoEnviado(produtoRecebido.getItemPedidos().size());
            historicoPedido.setItemPedidos(produtoRecebido.getItemPedidos());

            // Clears the started-receipt mark for the sent orders, and the activity flag is also
            // reset below, so they are no longer treated as in progress.
            pedidoDAO.limparRecebimentoIniciado(getMainActivity().loja.getCod(), getMainActivity().pedidosSelecionado.getNumerosPedidos());

            getMainActivity().historicoPedidosRecebidoSelecionado = historicoPedido;

            produtoRecebido = null;
            envioSucesso = true;
            getMainActivity().isRecebimentoIniciado = false;
            btn_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);
            progressbar_comunicacao.setVisibility(View.GONE);

            // With rejected items, the divergence text is compared with the raw body, and the
            // plural message needs qtdProdutoErrado above 1. Example: one rejected code leaves it
            // at 0 and two leave it at 2. A divergence body leaves erroProdutos empty, so it is
            // handled in the next branch.
            if (!"".equals(erroProdutos)){
                if ("Pedido enviado com divergência".equalsIgnoreCase(valueRead)) {
                    if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 1) {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_divergente));
                    } else {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_divergentes));
                    }
                }else if (qtdProdutoErrado > 1){
                    inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_erros, erroProdutos));
                }else {
                    inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_erro, erroProdutos));
                }
            }else {
                // Without rejected items, the parsed divergence text comes first, then the
                // automatic-release setting. Each of those picks a singular or plural message from
                // the number of selected orders.
                if ("Pedido enviado com divergência".equalsIgnoreCase(new JsonParser<>(String.class).toObject(valueRead))) {
                    if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 1) {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_divergente));
                    } else {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_divergentes));
                    }
                }else if (Boolean.parseBoolean(PrefsUtil.getLiberacaoAutomoticaPedidos(getContext()))){
                    if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 1) {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_liberacao));
                    } else {
                        inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria_liberacoes));
                    }
                }else {
                    inicializarDialogDefault(getString(R.string.sucesso_recbimento_mercadoria));
                }
            }
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarRecebimentoMercadoria" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarRecebimentoMercadoria", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTask handlerEnviarSeparacao = new HandlerTaskAdapter(){

        // Shows sending progress for the separation POST and hides the divergence panel while it
        // runs.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_separacao_enviando));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
            layout_separacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            PedidoSeparacaoDAO pedidoSeparacaoDAO = new PedidoSeparacaoDAO(getMainActivity());
            pedidoSeparacaoDAO.excluirPedidoItem(getMainActivity().pedidoSelecionadaSeparacao);

            if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()) {
                if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir() && !getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                    if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().getIdSeparacaoSevico() != 0) {
                        SeparacaoDAO separacaoDAO = new SeparacaoDAO(getMainActivity());
                        separacaoDAO.excluirSeparacao(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());

                        getMainActivity().separacoes.remove(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());
                    } else {
                        getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setIdSeparacaoSevico((new JsonParser<>(Long.class)).toObject(valueRead));
                        SeparacaoDAO separacaoDAO = new SeparacaoDAO(getMainActivity());
                        separacaoDAO.atualizarSeparacao(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());
                    }
                } else {
                    // Any non-conference two-step send (first stage or recount) ends the recount
                    // and stores the server id, so the next resume starts the conference checks.
                    if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar()) {
                        getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setRecontar(false);
                    }
                    getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setIdSeparacaoSevico((new JsonParser<>(Long.class)).toObject(valueRead));
                    SeparacaoDAO separacaoDAO = new SeparacaoDAO(getMainActivity());
                    separacaoDAO.atualizarSeparacao(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());
                }
            } else {
                // Single-step mode always clears the recount flag. Whether the separation is
                // deleted or kept depends only on divergence.
                if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isRecontar())
                    getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setRecontar(false);

                if (getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isDiverge()) {
                    getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setIdSeparacaoSevico((new JsonParser<>(Long.class)).toObject(valueRead));
                    SeparacaoDAO separacaoDAO = new SeparacaoDAO(getMainActivity());
                    separacaoDAO.atualizarSeparacao(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());
                } else {
                    SeparacaoDAO separacaoDAO = new SeparacaoDAO(getMainActivity());
                    separacaoDAO.excluirSeparacao(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());

                    getMainActivity().separacoes.remove(getMainActivity().pedidoSelecionadaSeparacao.getSeparacao());
                }
            }

            envioSucesso = true;
            btn_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);
            progressbar_comunicacao.setVisibility(View.GONE);

            inicializarDialogDefault(getString(R.string.sucesso_separacao_enviado));
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarSeparacao" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarSeparacao", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;
            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTask handlerEnviarSeparacaoDav = new HandlerTaskAdapter(){

        @Override
        public void onPreHandle() {
            // Shows sending progress for the DAV POST and hides the divergence panel.
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_separacao_enviando));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
            layout_separacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            PedidoDavDAO pedidoDavDAO = new PedidoDavDAO(getMainActivity());
            pedidoDavDAO.deletarPedidoDav(getMainActivity().pedidoDavSelecionado);

            getMainActivity().pedidoDavSelecionado = null;
            envioSucesso = true;
            btn_comunicacao.setVisibility(View.GONE);
            text_message_comunicacao.setVisibility(View.GONE);
            progressbar_comunicacao.setVisibility(View.GONE);

            inicializarDialogDefault(getString(R.string.sucesso_dav_enviado));
        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerEnviarSeparacao" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage()) ||
                    "Erro no POST, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerEnviarSeparacao", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;
            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };

    /*Pre Contagem*/
    private HandlerTask handlerListarItensBalanco = new HandlerTaskAdapter(){

        // Shows a wait message while the server's PLU list for the balance is fetched, and hides
        // the unlink panel.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_aguarde));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
            layout_desvincula_balanco_pre_contagem.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String valueRead) {
            List<Integer> listaPLUServidor;
            listaPLUServidor = (new JsonParser<>(Integer.class).toList(valueRead, Integer[].class));

            if (listaPLUServidor.size() > 0) {
                List<Integer> listaPLU = preContagemDAO.listaPlus(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());

                diferentePLUs.clear();
                for (int plu : listaPLU) {
                    if (!listaPLUServidor.contains(plu)) {
                        diferentePLUs.add(plu);
                    }
                }

                if (diferentePLUs.size() > 0) {
                    text_message_comunicacao.setVisibility(View.GONE);
                    progressbar_comunicacao.setVisibility(View.GONE);
                    inicializarDialogPergunta(getString(R.string.message_incluir_itens));
                } else {
                    isPLUs = null;
                    new TaskPreContagemDAO(handlerPreContagemProdutoDAO, getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo())
                            .execute(preContagemProdutoDAO);
                }
            }else {
                envioSucesso = false;
                isPLUs = true;
                inicializarDialogDefault(getString(R.string.balanco_fechado));
            }

        }

        @Override
        public void onError(Exception erroMessage) {
            Log.w("AAA", "handlerListarItensBalanco" + "\n"  + erroMessage.getMessage());
            String errorMessage = "Problema no servidor";
            if ("failed to connect to".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Não foi possível conectar-se ao servidor";
            }else if ("connect timed out".equalsIgnoreCase(erroMessage.getMessage()) || "timeout".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Tempo de conexão excedido";
            }else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Refaça o login no aplicativo";
            }else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Problema no servidor";
            }else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "Perda de conexão com o servidor";
            }else if ("Network is unreachable".equals(erroMessage.getMessage())){
                errorMessage = getString(R.string.message_sem_conexao);
            }else if (erroMessage.getMessage() != null && erroMessage.getMessage().contains("Unknown column")){
                errorMessage = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
            }else if ("Authorization has been denied for this request.".equalsIgnoreCase(erroMessage.getMessage())){
                errorMessage = "autorização negada pelo serviço";
            }else if ("Hipcow não atualizado".equalsIgnoreCase(erroMessage.getMessage())){
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            }else {
                errorMessage = "" + erroMessage.getMessage();
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            erroMessage.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarItensBalanco", erroMessage.getMessage(), sw.toString());

            envioSucesso = false;
            inicializarDialogDefault(errorMessage);

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };

    /*Task DAO*/
    private HandlerTaskPesquisaPrecoDAO handlerPesquisaPrecoDAO = new HandlerTaskAdapterPesquisaPrecoDAO(){
        // Shows a preparing message while the local price survey is read into a
        // ProdutoConcorrente.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_pesquisa_preco_preparacao));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }


        @Override
        public void onSuccess(ProdutoConcorrente produtoConcorrente) {
            if (produtoConcorrente != null) {
                pesquisaProduto = produtoConcorrente;
                if (isExportaCSVPesquisaPreco){
                    getMainActivity().concorrente = pesquisaProduto;
                    getMainActivity().exportarCSV();
                }else if (isListEnviado){
                    text_message_comunicacao.setVisibility(View.GONE);
                    progressbar_comunicacao.setVisibility(View.GONE);
                    fab_list_enviado.setVisibility(View.GONE);
                    inicializarDialogListarEnvio();
                }else {

                    if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPesquisapreco, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                String.format("/api/PesquisaPreco/SubmetePesquisa?macaddress=%s&serial=%s",
                                                        getMainActivity().androidInformation.getMacAddress(),
                                                        getMainActivity().androidInformation.getSerial()),
                                        (new JsonParser<>(ProdutoConcorrente.class).fromObject(pesquisaProduto)
                                        ));
                    }else {
                        pesquisaProduto = null;
                        inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                    }
                }
            }else {
                inicializarDialogDefault(getString(R.string.message_envio_interrompido));
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerPesquisaPrecoDAO" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerPesquisaPrecoDAO", e.getMessage(), sw.toString());

            envioSucesso = false;
            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTaskDAO handlerContagemProdutoDAO = new HandlerTaskAdapterDAO() {
        // Shows a preparing message while the local count is read for the selected store and
        // balance.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_contagem_preparacao));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(ContagemProduto contProduto) {
            contagemProduto = contProduto;

            if (Boolean.parseBoolean(PrefsUtil.getEnvioPreContagem(getMainActivity()))){
                contagemProduto.setSubstituir('S');
            }else {
                contagemProduto.setSubstituir('N');
            }

            if (isListEnviado){
                text_message_comunicacao.setVisibility(View.GONE);
                progressbar_comunicacao.setVisibility(View.GONE);
                fab_list_enviado.setVisibility(View.GONE);
                inicializarDialogListarEnvio();
            }else {
                if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                    new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarContagem, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                            .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                            String.format("/api/Contagem/Contagem?macaddress=%s&serial=%s",
                                                    getMainActivity().androidInformation.getMacAddress(),
                                                    getMainActivity().androidInformation.getSerial()),
                                    (new JsonParser<>(ContagemProduto.class).fromObject(contagemProduto)
                                    ));
                }else {
                    contagemProduto = null;
                    inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                }
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerContagemProdutoDAO" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerContagemProdutoDAO", e.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTaskDAO handlerPreContagemProdutoDAO = new HandlerTaskAdapterPreContagemDAO() {
        // Shows a preparing message and hides the unlink panel while the local pre-count is read.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_contagem_preparacao));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
            layout_desvincula_balanco_pre_contagem.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(ContagemProduto contProduto) {
            if (contProduto.getProdutoContagens().size() > 0) {
                contagemProduto = contProduto;
                contagemProduto.setDescricaoBalanco(getMainActivity().getBalancoSelecionado().getDescricao());

                if (Boolean.parseBoolean(PrefsUtil.getEnvioPreContagem(getMainActivity()))){
                    contagemProduto.setSubstituir('S');
                }else {
                    contagemProduto.setSubstituir('N');
                }

                if (isListEnviado){
                    text_message_comunicacao.setVisibility(View.GONE);
                    progressbar_comunicacao.setVisibility(View.GONE);
                    fab_list_enviado.setVisibility(View.GONE);
                    inicializarDialogListarEnvio();
                }else {
                    if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarPreContagem, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                String.format("/api/Contagem/Contagem?macaddress=%s&serial=%s",
                                                        getMainActivity().androidInformation.getMacAddress(),
                                                        getMainActivity().androidInformation.getSerial()),
                                        (new JsonParser<>(ContagemProduto.class).fromObject(contagemProduto)
                                        ));
                    }else {
                        contagemProduto = null;
                        inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                    }
                }
            }else{
                envioSucesso = false;
                inicializarDialogDefault(getString(R.string.message_item_vazio));

                preContagemDAO.excluirIntesPreContagem(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());
                progressbar_comunicacao.setVisibility(View.GONE);
                btn_comunicacao.setVisibility(View.GONE);
                text_message_comunicacao.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerPreContagemProdutoDAO" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerPreContagemProdutoDAO", e.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTaskColetaDadoDAO handlerColetaDadoDAO = new HandlerTaskAdapterColetaDadoDAO() {
        // Shows a preparing message while the selected collection's products are read.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_contagem_preparacao));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(Coleta col) {
            if (col != null) {
                coleta = col;
                if (isListEnviado){
                    text_message_comunicacao.setVisibility(View.GONE);
                    progressbar_comunicacao.setVisibility(View.GONE);
                    fab_list_enviado.setVisibility(View.GONE);
                    inicializarDialogListarEnvio();
                }else {
                    if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarColetaDado, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                String.format("/api/Coleta/Coleta?macaddress=%s&serial=%s",
                                                        getMainActivity().androidInformation.getMacAddress(),
                                                        getMainActivity().androidInformation.getSerial()),
                                        (new JsonParser<>(Coleta.class).fromObject(coleta)
                                        ));
                    }else {
                        coleta = null;
                        inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                    }
                }
            }else {
                inicializarDialogDefault(getString(R.string.message_envio_interrompido));
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerColetaDadoDAO" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerColetaDadoDAO", e.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };
    private HandlerTaskRecibementoMercadoriaDAO handlerRecibementoMercadoriaDAO = new HandlerTaskAdapterRecibementoMercadoriaDAO() {
        // Shows a preparing message while the selected orders' checked items are read.
        @Override
        public void onPreHandle() {
            text_message_comunicacao.setVisibility(View.VISIBLE);
            text_message_comunicacao.setText(getString(R.string.message_contagem_preparacao));
            progressbar_comunicacao.setVisibility(View.VISIBLE);
            btn_comunicacao.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(ProdutoRecebido produto) {
            if (produto != null) {
                produtoRecebido = produto;
                produtoRecebido.setUsuario(getMainActivity().usuario);
                produtoRecebido.setLiberacaoAutomatico(Boolean.parseBoolean(PrefsUtil.getLiberacaoAutomoticaPedidos(getContext())));
                if (isListEnviado) {
                    text_message_comunicacao.setVisibility(View.GONE);
                    progressbar_comunicacao.setVisibility(View.GONE);
                    fab_list_enviado.setVisibility(View.GONE);
                    inicializarDialogListarEnvio();
                }else {
                    if (PrefsUtil.isNetworkAvailable(getMainActivity())) {
                        new TaskRest(TaskRest.RequestMethod.POST, handlerEnviarRecebimentoMercadoria, getMainActivity(), PrefsUtil.getToken(getMainActivity()))
                                .execute(PrefsUtil.getEndereco(getMainActivity()) +
                                                String.format("/api/Pedido/PedidoConferido?macaddress=%s&serial=%s",
                                                        getMainActivity().androidInformation.getMacAddress(),
                                                        getMainActivity().androidInformation.getSerial()),
                                        (new JsonParser<>(ProdutoRecebido.class).fromObject(produtoRecebido)
                                        ));
                    }else {
                        produtoRecebido = null;
                        inicializarDialogDefault(getString(R.string.message_envio_interrompido));
                    }
                }
            }else {
                inicializarDialogDefault(getString(R.string.message_envio_interrompido));
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerRecibementoMercadoriaDAO" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerRecibementoMercadoriaDAO", e.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };

    /*Task DAO*/
    private HandlerTaskDAOVerificar handlerTaskDAOVerificar = new HandlerTaskAdapterDAOVerificar() {
        @Override
        public void onPreHandle() {

        }

        @Override
        public void onSuccess(Boolean existe, int opcao) {
            if (getMainActivity() != null) {
                if (existe) {
                    switch (getMainActivity().option) {
                        case 1:
                            layout_desvincula_balanco_pre_contagem.setVisibility(View.VISIBLE);
                            btn_comunicacao.setVisibility(View.VISIBLE);
                            fab_list_enviado.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setVisibility(View.GONE);
                            break;
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            btn_comunicacao.setVisibility(View.VISIBLE);
                            fab_list_enviado.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setVisibility(View.GONE);
                            progressbar_comunicacao.setVisibility(View.GONE);
                            getMainActivity().drawerUNLOCKED();
                            break;
                        case 8:
                            if (opcao == 14) {
                                new TaskDAOVerificar(handlerTaskDAOVerificar, 15, getMainActivity().pedidoSelecionadaSeparacao)
                                        .execute(getMainActivity());
                            }else {
                                getMainActivity().pedidoSelecionadaSeparacao.setPedidoLiberado(true);
                                getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setDiverge(false);
                                btn_comunicacao.setVisibility(View.VISIBLE);
                                fab_list_enviado.setVisibility(View.VISIBLE);
                                text_message_comunicacao.setVisibility(View.GONE);
                            }
                            break;
                    }
                }else {
                    // No data hides both buttons and shows the message for the flow. Option 8
                    // reads the check code: 12 counts separated items, 15 marks the separation
                    // divergent but still offers the send, and any other code, such as 14, reports
                    // no checked items.
                    switch (getMainActivity().option){
                        case 1:
                            layout_desvincula_balanco_pre_contagem.setVisibility(View.VISIBLE);
                            btn_comunicacao.setVisibility(View.GONE);
                            fab_list_enviado.setVisibility(View.GONE);
                            text_message_comunicacao.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setText(getString(R.string.contagem_vazio));
                            break;
                        case 2:
                        case 3:
                            btn_comunicacao.setVisibility(View.GONE);
                            fab_list_enviado.setVisibility(View.GONE);
                            text_message_comunicacao.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setText(getString(R.string.contagem_vazio));
                            break;
                        case 6:
                            btn_comunicacao.setVisibility(View.GONE);
                            fab_list_enviado.setVisibility(View.GONE);
                            text_message_comunicacao.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setText(getString(R.string.coleta_dado_vazio));
                            break;
                        case 7:
                            btn_comunicacao.setVisibility(View.GONE);
                            fab_list_enviado.setVisibility(View.GONE);
                            text_message_comunicacao.setVisibility(View.VISIBLE);
                            text_message_comunicacao.setText(getString(R.string.pesquisar_preco_vazio));
                            break;
                        case 8:
                            if (opcao == 12) {
                                // Same positive-product count as onResume. In single-step mode a
                                // non-zero count shows the divergence panel and marks the
                                // separation divergent before offering the send.
                                int cont = 0;
                                for (ProdutoSeparacao item : getMainActivity().pedidoSelecionadaSeparacao.getItens()) {
                                    if (item.getQuantidadeSeparada() * item.getQuantidadeEmbalagemSeparada() > 0) {
                                        cont++;
                                    }
                                }
                                if (cont > 0) {
                                    if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        image_view_icone_separacao.setVisibility(View.VISIBLE);
                                    }

                                    if (!getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()) {
                                        layout_separacao.setVisibility(View.VISIBLE);
                                        getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setDiverge(true);
                                    }
                                    btn_comunicacao.setVisibility(View.VISIBLE);
                                    fab_list_enviado.setVisibility(View.VISIBLE);
                                    text_message_comunicacao.setVisibility(View.GONE);
                                }else {
                                    btn_comunicacao.setVisibility(View.GONE);
                                    fab_list_enviado.setVisibility(View.GONE);
                                    text_message_comunicacao.setVisibility(View.VISIBLE);
                                    text_message_comunicacao.setText(getString(R.string.produto_separacao_vazio));
                                }
                            }else if (opcao == 15){
                                getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().setDiverge(true);
                                btn_comunicacao.setVisibility(View.VISIBLE);
                                fab_list_enviado.setVisibility(View.VISIBLE);
                                text_message_comunicacao.setVisibility(View.GONE);
                            } else {
                                btn_comunicacao.setVisibility(View.GONE);
                                fab_list_enviado.setVisibility(View.GONE);
                                text_message_comunicacao.setVisibility(View.VISIBLE);
                                text_message_comunicacao.setText(getString(R.string.produto_conferido_separacao_vazio));
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w("AAA", "handlerTaskDAOVerificar" + "\n"  + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskDAOVerificar", e.getMessage(), sw.toString());

            envioSucesso = false;

            inicializarDialogDefault(e.getMessage());

            progressbar_comunicacao.setVisibility(View.GONE);
            btn_comunicacao.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Host activity cast. getActivity returns null while the fragment is detached, which only the
     * verification handler checks.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Post-export counterpart of the price-survey success handler. It records history, tags and
     * hands over the survey, deletes the local survey and its products, opens the next screen and
     * deletes the CSV file. It needs pesquisaProduto to be set, which the send click or the survey
     * DAO handler does.
     */
    public void gerarHistoricoCSV(){
        HistoricoPesquisaPrecoDAO historicoPesquisaPrecoDAO = new HistoricoPesquisaPrecoDAO(getMainActivity());
        historicoPesquisaPrecoDAO.inserirHistorico(pesquisaProduto);
        pesquisaProduto.setIdPesquisaPreco(getMainActivity().pesquisaPreco.getIdPesquisaPreco());
        getMainActivity().concorrente = pesquisaProduto;

        pesquisaPrecoDAO.excluirPesquisa(getMainActivity().pesquisaPreco);
        pesquisaPrecoDAO.excluirProdutoPesquisado(getMainActivity().pesquisaPreco);

        envioSucesso = true;
        pesquisaProduto = null;

        progressbar_comunicacao.setVisibility(View.GONE);
        btn_comunicacao.setVisibility(View.GONE);
        text_message_comunicacao.setVisibility(View.GONE);

        getMainActivity().mudarFragmentPesquisaPreco(3);

        getMainActivity().deletarCSV();
    }

    /**
     * Shows a read-only list of the items about to be sent, taken from the held payload or the
     * activity's selection for the current option. Only separation passes its conference flag to
     * the adapter, and every other option passes false. The dialog cannot be cancelled, so its
     * exit button is the only way back.
     */
    private void inicializarDialogListarEnvio() {
        View view = getLayoutInflater().inflate(R.layout.dialog_lista_envio, null);

        AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView img = view.findViewById(R.id.image_view_icone);
            img.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_produto);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        RVCardAdapterProduto adapterProduto = null;

        switch (getMainActivity().option){
            case 1:
            case 2: //Contagem
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, false, contagemProduto.getProdutoContagens());
                break;
            case 3://Recebimento Mercadoria
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, false, produtoRecebido.getItemPedidos());
                break;
            case 6://Coleta dado
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, false, coleta.getContagens());
                break;
            case 7://Pesquisa de preço
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, false, pesquisaProduto.getPesquisas());
                break;
            case 8://Separação
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, getMainActivity().pedidoSelecionadaSeparacao.getSeparacao().isConferir(), getMainActivity().pedidoSelecionadaSeparacao.getItens());
                break;
            case 9://SeparacaoDav
                adapterProduto = new RVCardAdapterProduto(getMainActivity(), getMainActivity().option, false, getMainActivity().pedidoDavSelecionado.getItemPedidoDavs());
                break;
        }

        // No adapter for the option: the dialog is closed and the screen restored as if the user
        // had left it.
        if (adapterProduto == null){
            dialog.dismiss();
            if (getMainActivity().option == 1) {
                layout_desvincula_balanco_pre_contagem.setVisibility(View.VISIBLE);
            }else {
                layout_desvincula_balanco_pre_contagem.setVisibility(View.GONE);
            }
            btn_comunicacao.setVisibility(View.VISIBLE);
            fab_list_enviado.setVisibility(View.VISIBLE);
            isListEnviado = false;
        }

        recyclerView.setAdapter(adapterProduto);

        Button btnSair = view.findViewById(R.id.btn_sair);
        // Leaving the list restores the buttons and ends list mode. Pre-count drops its payload so
        // the next send re-runs the server PLU check. The other flows keep theirs, so the next
        // send posts it without reloading.
        btnSair.setOnClickListener(v -> {
            dialog.dismiss();
            if (getMainActivity().option == 1) {
                contagemProduto = null;
                layout_desvincula_balanco_pre_contagem.setVisibility(View.VISIBLE);
            }else {
                layout_desvincula_balanco_pre_contagem.setVisibility(View.GONE);
            }
            btn_comunicacao.setVisibility(View.VISIBLE);
            fab_list_enviado.setVisibility(View.VISIBLE);
            isListEnviado = false;
        });
    }
}
