/*
 * Downloads the device's working data from the REST server and stores it locally. First it loads
 * the store list into local storage and a spinner. After the user confirms, it fetches barcodes
 * and products, balanços, pedidos, separation lists, DAV orders, price surveys and competitors,
 * and saves each non-empty list through TaskInsertDAO. Each REST handler, or a case of the save
 * handler's operation switch, starts the next request, so steps run one at a time in a fixed
 * order. The six checkboxes choose between the whole chain and a partial run that
 * iniciaPorQualRotina drives from snapshot flags. Failures are logged and end in a dialog; an
 * authorization failure records its step in ondeParo so TentarNovamente can resume there.
 */
package br.com.zenrebex.hipcontagem.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.ConferenciaSeparacao;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.model.PesquisaPrecoHipcow;
import br.com.zenrebex.hipcontagem.model.Produto;
import br.com.zenrebex.hipcontagem.model.ProdutoCodBarra;
import br.com.zenrebex.hipcontagem.tasks.HandlerTask;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapter;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskAdapterInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.HandlerTaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.tasks.TaskRest.RequestMethod;
import br.com.zenrebex.hipcontagem.tasks.TaskRestChecked;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import com.airbnb.lottie.LottieAnimationView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AtualizarDadosFragment extends Fragment {

    /**
     * Each step has three views in the step order produto, balanço, pedidos, separação, separação
     * DAV and concorrente: an image shown when the step ends, a checkbox that selects it and a
     * Lottie animation shown while it runs. Handlers switch the image and animation by hand, so a
     * new step needs all three wired in onCreateView and in both dialogs.
     */
    private ImageView image_view_produto;
    private CheckedTextView checked_produto;
    private LottieAnimationView progressbar_produto;
    private ImageView image_view_balanco;
    private CheckedTextView checked_balanco;
    private LottieAnimationView progressbar_balanco;
    private ImageView image_view_pedido;
    private CheckedTextView checked_pedidos;
    private LottieAnimationView progressbar_pedido;
    private ImageView image_view_separacao;
    private CheckedTextView checked_separacao;
    private LottieAnimationView progressbar_separacao;
    private ImageView image_view_separacao_dav;
    private CheckedTextView checked_separacao_dav;
    private LottieAnimationView progressbar_separacao_dav;
    private ImageView image_view_concorrente;
    private CheckedTextView checked_concorrente;
    private LottieAnimationView progressbar_concorrente;
    private TextView text_message_information;
    private Button btn_atualizar_dados;
    private LinearLayout layout_informacao_atualizar;
    private Spinner spinner_lojas;
    private LinearLayout layout_spinner_loja;
    private LinearLayout layout_atualizar_dados;

    /**
     * Backs the store spinner. After loading, index 0 holds the PERGUNTAR entry with code 0 and
     * the real stores follow; handlerTaskGetListDAO can instead replace it with a one-entry list
     * holding the saved store.
     */
    private List<Loja> lojas;
    /**
     * Filled by the barcode step and read by the product save (operation 1), so in every run
     * products are fetched only after barcodes; TentarNovamente case 3 reuses whatever list the
     * last barcode step left here.
     */
    private List<ProdutoCodBarra> codBarraList;

    /**
     * Snapshots of the six checkboxes taken by verificaQualAtualiza for a partial run. Each step
     * clears its own flag when it ends so iniciaPorQualRotina picks the next one; the full chain
     * never reads them.
     */
    private boolean isCheckedProduto = true;
    private boolean isCheckedBalanco = true;
    private boolean isCheckedPedidos = true;
    private boolean isCheckedSeparacao = true;
    private boolean isCheckedSeparacaoDav = true;
    private boolean isCheckedConcorrente = true;

    /**
     * True makes each step call the next directly (full chain); false makes each step clear its
     * flag and return to iniciaPorQualRotina. It turns false only when Yes is pressed with a box
     * unchecked, and back to true only in boquearDesbloquear(false).
     */
    private boolean isAttTodosDados = true;
    /**
     * Read only by inicializarDialogWarning to choose the error layout (true) over the warning
     * layout (false); handlers set it just before opening a dialog.
     */
    private boolean isErro;
    /**
     * Cleared when a partial run gets an empty product list, which makes the final branch of
     * iniciaPorQualRotina show the products warning instead of success. Nothing in this class sets
     * it back to true.
     */
    private boolean isProdutoInserido = true;

    /**
     * When true, choosing a store in the spinner or loading the saved store starts the full chain
     * without the question dialog; the success dialog clears it, and the warning dialog then
     * finishes the activity instead of opening the menu. It starts false and only those dialogs
     * write it here.
     */
    private Boolean atualizacaoAuto = false;

    /**
     * Becomes true once the server's store list has been saved (operation 0); while true, onResume
     * skips the store request. Only the warning dialog's OK clears it.
     */
    private boolean lojaAtt = false;
    /**
     * Step whose request last failed with an authorization error, read by TentarNovamente: 1
     * stores, 2 barcodes, 3 products, 4 balanço, 5 pedidos, 6 GetSeparacao, 7 separation orders, 8
     * DAV orders, 9 price surveys, 10 competitors. It is never reset, so a later retry uses the
     * last value written.
     */
    private int ondeParo = 0;

    /**
     * Only binds views, wires listeners and sets the first button state; no request is sent here,
     * because the store list is loaded in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_atualizar_dados, container, false);

        spinner_lojas = view.findViewById(R.id.spinner_lojas);

        layout_spinner_loja = view.findViewById(R.id.layout_spinner_loja);
        layout_atualizar_dados = view.findViewById(R.id.layout_atualizar_dados);
        layout_informacao_atualizar = view.findViewById(R.id.layout_informacao_atualizar);

        image_view_produto = view.findViewById(R.id.image_view_produto);
        checked_produto = view.findViewById(R.id.checked_produto);
        progressbar_produto = view.findViewById(R.id.progressbar_produto);

        image_view_balanco = view.findViewById(R.id.image_view_balanco);
        checked_balanco = view.findViewById(R.id.checked_balanco);
        progressbar_balanco = view.findViewById(R.id.progressbar_balanco);

        image_view_pedido = view.findViewById(R.id.image_view_pedido);
        checked_pedidos = view.findViewById(R.id.checked_pedidos);
        progressbar_pedido = view.findViewById(R.id.progressbar_pedido);

        image_view_separacao = view.findViewById(R.id.image_view_separacao);
        checked_separacao = view.findViewById(R.id.checked_separacao);
        progressbar_separacao = view.findViewById(R.id.progressbar_separacao);

        image_view_separacao_dav = view.findViewById(R.id.image_view_separacao_dav);
        checked_separacao_dav = view.findViewById(R.id.checked_separacao_dav);
        progressbar_separacao_dav = view.findViewById(R.id.progressbar_separacao_dav);

        image_view_concorrente = view.findViewById(R.id.image_view_concorrente);
        checked_concorrente = view.findViewById(R.id.checked_concorrente);
        progressbar_concorrente = view.findViewById(R.id.progressbar_concorrente);

        text_message_information = view.findViewById(R.id.text_message_information);
        btn_atualizar_dados = view.findViewById(R.id.btn_atualizar_dados);

        // CheckedTextView does not toggle on click by itself, so each listener flips the state and
        // then rechecks whether at least one box is still selected.
        this.checked_produto.setOnClickListener(v -> {
            this.checked_produto.setChecked(!this.checked_produto.isChecked());
            this.verificarAtualizaTodos();
        });

        this.checked_balanco.setOnClickListener(v -> {
            this.checked_balanco.setChecked(!this.checked_balanco.isChecked());
            this.verificarAtualizaTodos();
        });

        this.checked_pedidos.setOnClickListener(v -> {
            this.checked_pedidos.setChecked(!this.checked_pedidos.isChecked());
            this.verificarAtualizaTodos();
        });

        this.checked_separacao.setOnClickListener(v -> {
            this.checked_separacao.setChecked(!this.checked_separacao.isChecked());
            this.verificarAtualizaTodos();
        });

        this.checked_separacao_dav.setOnClickListener(v -> {
            this.checked_separacao_dav.setChecked(!this.checked_separacao_dav.isChecked());
            this.verificarAtualizaTodos();
        });

        this.checked_concorrente.setOnClickListener(v -> {
            this.checked_concorrente.setChecked(!this.checked_concorrente.isChecked());
            this.verificarAtualizaTodos();
        });

        // Network and the server-address flag are checked again on click because they can change
        // after the view is built. Going ahead disables pull-to-refresh and the store spinner
        // before the question dialog so the store cannot change during a run.
        this.btn_atualizar_dados.setOnClickListener(v -> {
            if (PrefsUtil.isNetworkAvailable(this.getMainActivity()) && !this.getMainActivity().isIpIncorreto) {
                this.getMainActivity().swipeView.setEnabled(false);

                this.spinner_lojas.setEnabled(false);

                this.inicializarDialogQuestion();
            } else {
                // Offline, or with MainActivity's isIpIncorreto set, the button is replaced by the
                // offline text and pull-to-refresh is enabled again so the user can retry from
                // there.
                this.btn_atualizar_dados.setVisibility(View.GONE);
                this.text_message_information.setVisibility(View.VISIBLE);
                this.text_message_information.setText(this.getString(R.string.internet_off));
                this.getMainActivity().swipeView.setEnabled(true);
            }
        });

        // Same test as the click handler, giving the first state: update button when the checks
        // pass, offline text otherwise.
        if (PrefsUtil.isNetworkAvailable(this.getMainActivity()) && !this.getMainActivity().isIpIncorreto) {
            this.btn_atualizar_dados.setVisibility(View.VISIBLE);
            this.text_message_information.setVisibility(View.GONE);
        } else {
            this.btn_atualizar_dados.setVisibility(View.GONE);
            this.text_message_information.setVisibility(View.VISIBLE);
            this.text_message_information.setText(this.getString(R.string.internet_off));
        }

        return view;
    }

    @Override
    public void onResume() {
        // Clears any refresh indicator left running by MainActivity and sets its menu button state
        // before this screen works.
        this.getMainActivity().swipeView.setRefreshing(false);
        this.getMainActivity().mostraBotaoMenu(0);

        // The store request runs on each resume until the list has been saved, e.g. again after a
        // warning dialog cleared lojaAtt. handlerLoja receives the answer and the loading view
        // shown here is hidden once the spinner or saved store is ready.
        if(!lojaAtt) {
            this.getMainActivity().habilitaLoading(getString(R.string.message_carregando_loja));
            new TaskRest(TaskRest.RequestMethod.GET,
                    this.handlerLoja,
                    this.getMainActivity(),
                    PrefsUtil.getToken(getContext()))
                    .execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                            PrefsUtil.getEndereco(this.getContext()),
                            this.getMainActivity().androidInformation.getMacAddress(),
                            this.getMainActivity().androidInformation.getSerial(),
                            getString(R.string.app_name)));
        }
        // super.onResume runs last, after the request has been queued.
        super.onResume();
    }

    /**
     * Must run after lojas has been built with the PERGUNTAR entry at index 0, because the
     * listener reads position 0 as no store chosen. Each call installs a new adapter, so a reload
     * replaces the old entries.
     */
    private void setupSpinnerValues() {

        this.spinner_lojas.setAdapter(new ArrayAdapter<>(this.getMainActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                this.lojas));

        this.spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the update controls and leaves MainActivity.loja as it was. Any
                // other position becomes MainActivity.loja, which every store-scoped request below
                // reads for its loja parameter.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    layout_atualizar_dados.setVisibility(View.VISIBLE);

                    // In automatic mode picking a real store starts the full chain at once.
                    if(atualizacaoAuto)
                        atualizacaoAuto();
                } else
                    layout_atualizar_dados.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * With all six boxes unchecked the button is disabled and hidden, so a run cannot start with
     * nothing to do; checking any single box brings it back.
     */
    private void verificarAtualizaTodos() {
        if (!this.checked_produto.isChecked() && !this.checked_balanco.isChecked() && !this.checked_pedidos.isChecked() && !this.checked_separacao.isChecked() && !this.checked_separacao_dav.isChecked() && !this.checked_concorrente.isChecked()) {
            this.btn_atualizar_dados.setEnabled(false);
            this.btn_atualizar_dados.setVisibility(View.GONE);
        } else {
            this.btn_atualizar_dados.setEnabled(true);
            this.btn_atualizar_dados.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getActivity returns null once the fragment is detached, so handlers that run after a request
     * check getContext before using this cast.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    /**
     * Opens a non-cancelable question dialog. Yes locks the boxes, shows the progress panel, sets
     * isTaskOn and starts either the full chain or a partial run; No re-enables the spinner and
     * closes.
     */
    private void inicializarDialogQuestion() {
        final View view = this.getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog dialog = new AlertDialog.Builder(this.getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);

        // The extra icon view is shown only on API 22 (LOLLIPOP_MR1) and below; the same test
        // appears in every dialog here.
        if (this.getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1)
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);

        text_message_default_question.setText(this.getString(R.string.message_atualizar_todos_dados));

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        btn_sim.setOnClickListener(v -> {
            // Clicks act only in touch mode, so a click raised by a key or D-pad outside touch
            // mode leaves the dialog open and starts nothing.
            if (v.isInTouchMode()) {
                dialog.dismiss();

                this.btn_atualizar_dados.setVisibility(View.GONE);
                this.text_message_information.setText(this.getString(R.string.message_aguarde_atualizando));
                this.text_message_information.setVisibility(View.VISIBLE);
                this.layout_informacao_atualizar.setVisibility(View.VISIBLE);
                // isTaskOn stays true until OK on one of the closing dialogs sets it back to false.
                this.getMainActivity().isTaskOn = true;

                // Locks the six boxes so the selection cannot change while a run is in progress;
                // they are unlocked by boquearDesbloquear(false) from the success dialog.
                this.boquearDesbloquear(true);
                this.layout_informacao_atualizar.setVisibility(View.VISIBLE);

                // All six checked runs the full chain from barcodes, keeping isAttTodosDados true.
                // Any unchecked box makes a partial run: with only balanço and pedidos checked,
                // the run fetches GetBalancosDetails, then GetPedidosDetails, then reaches the
                // final branch of iniciaPorQualRotina.
                if (this.checked_produto.isChecked() && this.checked_balanco.isChecked() && this.checked_pedidos.isChecked() && this.checked_separacao.isChecked() && this.checked_separacao_dav.isChecked() && this.checked_concorrente.isChecked()) {
                    this.progressbar_produto.setVisibility(View.VISIBLE);
                    new TaskRest(TaskRest.RequestMethod.GET,
                            this.handlerListarProdutoCodBarra,
                            this.getMainActivity(),
                            PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Barras/getBarras?macaddress=%s&serial=%s",
                            PrefsUtil.getEndereco(this.getContext()),
                            this.getMainActivity().androidInformation.getMacAddress(),
                            this.getMainActivity().androidInformation.getSerial()));
                } else {
                    // Must be set before the snapshot so every handler of this run takes its
                    // partial-run branch.
                    this.isAttTodosDados = false;
                    this.verificaQualAtualiza();
                }
            }
        });

        // No only re-enables the spinner; the other changes made before the dialog opened are left
        // as they are.
        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                this.spinner_lojas.setEnabled(true);
                dialog.dismiss();
            }
        });

    }

    /**
     * The copies, not the boxes, drive the rest of a partial run, since handlers clear a copy
     * after each step while the boxes stay checked and locked.
     */
    private void verificaQualAtualiza() {
        this.isCheckedProduto = this.checked_produto.isChecked();
        this.isCheckedBalanco = this.checked_balanco.isChecked();
        this.isCheckedPedidos = this.checked_pedidos.isChecked();
        this.isCheckedSeparacao = this.checked_separacao.isChecked();
        this.isCheckedSeparacaoDav = this.checked_separacao_dav.isChecked();
        this.isCheckedConcorrente = this.checked_concorrente.isChecked();

        this.iniciaPorQualRotina();
    }

    /**
     * True disables the six boxes. False enables them, checks all six again and restores
     * isAttTodosDados, so the next run defaults to the full chain.
     */
    private void boquearDesbloquear(boolean valor) {
        if (valor) {
            this.checked_produto.setEnabled(false);
            this.checked_balanco.setEnabled(false);
            this.checked_pedidos.setEnabled(false);
            this.checked_separacao.setEnabled(false);
            this.checked_separacao_dav.setEnabled(false);
            this.checked_concorrente.setEnabled(false);
        } else {
            this.checked_produto.setEnabled(true);
            this.checked_balanco.setEnabled(true);
            this.checked_pedidos.setEnabled(true);
            this.checked_separacao.setEnabled(true);
            this.checked_separacao_dav.setEnabled(true);
            this.checked_concorrente.setEnabled(true);

            // Re-checking all boxes also brings back the update button hidden while the run was in
            // progress, through the visibility set by the success dialog.
            this.checked_produto.setChecked(true);
            this.checked_balanco.setChecked(true);
            this.checked_pedidos.setChecked(true);
            this.checked_separacao.setChecked(true);
            this.checked_separacao_dav.setChecked(true);
            this.checked_concorrente.setChecked(true);

            this.isAttTodosDados = true;
        }
    }

    /**
     * Starts the first step whose flag is still set, in the fixed order produto, balanço, pedidos,
     * separação, separação DAV, concorrente. Each step's handler clears its flag and calls back
     * here, so with produto and separação set the run goes barcodes, products, separation orders,
     * then the final branch. Only the first matching branch runs per call.
     */
    private void iniciaPorQualRotina() {
        if (this.isCheckedProduto) {
            // A product step begins with the barcode request; handlerListarProdutoCodBarra then
            // requests the products themselves.
            this.progressbar_produto.setVisibility(View.VISIBLE);
            new TaskRest(RequestMethod.GET,
                    this.handlerListarProdutoCodBarra,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Barras/getBarras?macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(this.getContext()),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial()));
        } else if (this.isCheckedBalanco) {
            this.progressbar_balanco.setVisibility(View.VISIBLE);
            new TaskRest(RequestMethod.GET,
                    this.handlerListarBalanco,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Balanco/GetBalancosDetails?loja=%s&macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(this.getContext()),
                    this.getMainActivity().loja.getCod(),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial()));
        } else if (this.isCheckedPedidos) {
            this.progressbar_pedido.setVisibility(View.VISIBLE);
            new TaskRest(RequestMethod.GET,
                    this.handlerListarPedidoConferido,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Pedido/GetPedidosDetails?loja=%s&macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(this.getContext()),
                    this.getMainActivity().loja.getCod(),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial()));
        } else if (this.isCheckedSeparacao) {
            // The data parameter is today minus the configured number of days: with a setting of 3
            // it is the date three days before today, written yyyy-MM-dd, and Calendar.add handles
            // month and year changes. A non-numeric setting makes Integer.parseInt throw.
            Calendar cal = Calendar.getInstance();
            this.progressbar_separacao.setVisibility(View.VISIBLE);
            cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(this.getMainActivity())));

            // A partial separação step goes straight to GetPedidosSeparacaoFull; only the full
            // chain runs GetSeparacao before it.
            new TaskRest(RequestMethod.GET,
                    this.handlerPedidosSeparacaoFull,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Separacao/GetPedidosSeparacaoFull?loja=%s&data=%s&macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(this.getContext()),
                    this.getMainActivity().loja.getCod(),
                    new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial()));
        } else if (isCheckedSeparacaoDav) {
            this.progressbar_separacao_dav.setVisibility(View.VISIBLE);
            // Boolean.parseBoolean gives true only for the text true in any letter case; any other
            // value, including null, sends isSeparado=false.
            boolean reposicao = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(this.getContext()));
            new TaskRest(TaskRest.RequestMethod.GET,
                    this.handlerSeparacaoDavFull,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getMainActivity())).execute(String.format("%s/api/SeparacaoDav/GetPedidosSeparacaoDavFull?loja=%s&macaddress=%s&serial=%s&isSeparado=%s",
                    PrefsUtil.getEndereco(this.getMainActivity()),
                    this.getMainActivity().loja.getCod(),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial(),
                    reposicao));
        } else if (this.isCheckedConcorrente) {
            // The concorrente step first fetches price surveys; handlerListaPesquisa always goes
            // on to the competitor request, and that step ends the run with the success dialog.
            this.progressbar_concorrente.setVisibility(View.VISIBLE);
            new TaskRest(TaskRest.RequestMethod.GET,
                    this.handlerListaPesquisa,
                    this.getMainActivity(),
                    PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/PesquisaPreco/GetPesquisas?loja=%s&macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(this.getMainActivity()),
                    this.getMainActivity().loja.getCod(),
                    this.getMainActivity().androidInformation.getMacAddress(),
                    this.getMainActivity().androidInformation.getSerial()));
        } else {
            // Reached only when every flag is clear. isErro is set false first, so the products
            // warning uses the warning layout rather than the error layout.
            if(!isProdutoInserido){
                this.isErro = false;
                this.inicializarDialogWarning("Produtos não foram inceridos");
            } else {
                this.isErro = false;
                this.inicializarDialogDefault(this.getString(R.string.message_sucesso_atulizacao));
            }
        }
    }

    /**
     * Ends an update that did not finish normally. OK hides every step indicator, frees the
     * spinner, sets isTaskOn back to false and saves banco novo as false. It also clears lojaAtt, so
     * the stores are loaded again on the next resume. Then it finishes the activity in automatic
     * mode, or opens the menu fragment otherwise.
     */
    private void inicializarDialogWarning(String message) {
        int layout_alert_dialog;

        // Error layout for request and save failures, warning layout when isErro is false, such as
        // empty products or an outdated server.
        if (this.isErro)
            layout_alert_dialog = R.layout.dialog_default_alert_error;
        else
            layout_alert_dialog = R.layout.dialog_default_alert_warning;

        // Inflated with a null parent because the AlertDialog supplies the window; the root's XML
        // layout params are therefore not applied.
        final View view = this.getMainActivity().getLayoutInflater().inflate(layout_alert_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(this.getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);

        if (this.getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1)
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);

        text_message_default_alert.setText(message);

        Button btn_ok = view.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(v -> {
            this.image_view_produto.setVisibility(View.GONE);
            this.image_view_balanco.setVisibility(View.GONE);
            this.image_view_pedido.setVisibility(View.GONE);
            this.image_view_separacao.setVisibility(View.GONE);
            this.image_view_separacao_dav.setVisibility(View.GONE);
            this.image_view_concorrente.setVisibility(View.GONE);

            this.progressbar_produto.setVisibility(View.GONE);
            this.progressbar_balanco.setVisibility(View.GONE);
            this.progressbar_pedido.setVisibility(View.GONE);
            this.progressbar_separacao.setVisibility(View.GONE);
            this.progressbar_separacao_dav.setVisibility(View.GONE);
            this.progressbar_concorrente.setVisibility(View.GONE);

            this.layout_informacao_atualizar.setVisibility(View.GONE);

            this.spinner_lojas.setEnabled(true);

            this.text_message_information.setVisibility(View.GONE);
            this.btn_atualizar_dados.setVisibility(View.VISIBLE);

            this.getMainActivity().isTaskOn = false;

            PrefsUtil.saveBancoNovo(this.getMainActivity(), false);

            this.lojaAtt = false;

            if(atualizacaoAuto)
                this.getMainActivity().finish();
            else
                this.getMainActivity().mudarFragmentMenu();

            dialog.dismiss();
        });
    }

    /**
     * Shows the success layout with the given text. Besides normal completion, the store and
     * barcode error handlers also end here with their error text, so this OK path runs after those
     * failures too.
     */
    private void inicializarDialogDefault(String message) {
        final View view = this.getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_sucess, null);

        final AlertDialog dialog = new AlertDialog.Builder(this.getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);

        if (this.getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1)
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);

        text_message_default_alert.setText(message);

        Button btn_ok = view.findViewById(R.id.btn_ok);

        // Unlike the warning dialog, OK here leaves the step indicators and lojaAtt as they are;
        // the menu fragment replaces this screen.
        btn_ok.setOnClickListener(v -> {
            this.spinner_lojas.setEnabled(true);

            this.text_message_information.setVisibility(View.GONE);
            this.btn_atualizar_dados.setVisibility(View.VISIBLE);

            this.getMainActivity().isTaskOn = false;

            // Saves banco novo as true, the opposite of the warning dialog.
            PrefsUtil.saveBancoNovo(this.getMainActivity(), true);

            if(atualizacaoAuto)
                atualizacaoAuto = false;

            this.boquearDesbloquear(false);
            this.getMainActivity().mudarFragmentMenu();
            dialog.dismiss();
        });
    }

    private void pegarToken() {
        // Sends a GET to the server's Ping/Test path through TaskRestChecked, with MainActivity's
        // handlerServeConig receiving the answer; this class does not continue the chain from
        // here. The stored address is trimmed before the path is appended, unlike the other
        // requests here.
        new TaskRestChecked(TaskRestChecked.RequestMethod.GET,
                this.getMainActivity().handlerServeConig).execute(PrefsUtil.getEndereco(this.getMainActivity()).trim() + "/api/Ping/Test");
    }

    /**
     * Restarts the run at the step saved in ondeParo, sending the same request to the same handler
     * as the failed step, so the chain goes on in whatever mode isAttTodosDados holds. Values with
     * no case, 0 and 1 included, start nothing.
     */
    public void TentarNovamente() {
        Calendar cal = Calendar.getInstance();

        switch (ondeParo) {
            // productcodbarra
            case 2:
                // Only this case restores the "updating" message, the info panel and isTaskOn. The
                // later cases only switch the step indicators.
                this.text_message_information.setText(this.getString(R.string.message_aguarde_atualizando));
                this.text_message_information.setVisibility(View.VISIBLE);
                this.getMainActivity().isTaskOn = true;

                this.layout_informacao_atualizar.setVisibility(View.VISIBLE);
                this.progressbar_produto.setVisibility(View.VISIBLE);

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListarProdutoCodBarra,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Barras/getBarras?macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            // products
            case 3:
                // Retries products with the barcode list kept from the earlier barcode step; no
                // indicator is changed.
                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListarProduto,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Produto/GetProdutos?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            // balanco
            case 4:
                // Shows produto as done and the balanço animation before retrying
                // GetBalancosDetails.
                this.image_view_produto.setVisibility(View.VISIBLE);
                this.progressbar_produto.setVisibility(View.GONE);
                this.progressbar_balanco.setVisibility(View.VISIBLE);

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListarBalanco,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Balanco/GetBalancosDetails?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            // GetPedidosDetails
            case 5:
                // Shows balanço as done and the pedidos animation before retrying
                // GetPedidosDetails.
                this.image_view_balanco.setVisibility(View.VISIBLE);
                this.progressbar_balanco.setVisibility(View.GONE);
                this.progressbar_pedido.setVisibility(View.VISIBLE);

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListarPedidoConferido,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Pedido/GetPedidosDetails?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            case 6:
                // GetSeparacao is retried with the same indicators as case 7; only the full chain
                // reaches this request.
                this.image_view_pedido.setVisibility(View.VISIBLE);
                this.progressbar_pedido.setVisibility(View.GONE);
                this.progressbar_separacao.setVisibility(View.VISIBLE);

                // Same day window as iniciaPorQualRotina, recomputed from the setting at retry
                // time.
                cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(this.getMainActivity())));

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerBuscarSeparacao,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getMainActivity())).execute(String.format("%s/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getMainActivity()),
                        this.getMainActivity().loja.getCod(),
                        new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            case 7:
                // Separation orders retried; pedidos shown done and the separação animation
                // started.
                this.image_view_pedido.setVisibility(View.VISIBLE);
                this.progressbar_pedido.setVisibility(View.GONE);
                this.progressbar_separacao.setVisibility(View.VISIBLE);

                cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(this.getMainActivity())));

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerPedidosSeparacaoFull,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Separacao/GetPedidosSeparacaoFull?loja=%s&data=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().loja.getCod(),
                        new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            // GetPedidosSeparacaoDavFull
            case 8:
                // Shows separação as done and the DAV animation before retrying with the same
                // isSeparado parsing as iniciaPorQualRotina.
                this.image_view_separacao.setVisibility(View.VISIBLE);
                this.progressbar_separacao.setVisibility(View.GONE);
                this.progressbar_separacao_dav.setVisibility(View.VISIBLE);

                boolean reposicao = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(this.getContext()));

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerSeparacaoDavFull,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getMainActivity())).execute(String.format("%s/api/SeparacaoDav/GetPedidosSeparacaoDavFull?loja=%s&macaddress=%s&serial=%s&isSeparado=%s",
                        PrefsUtil.getEndereco(this.getMainActivity()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial(),
                        reposicao));
                break;
            case 9:
                // Shows separação, not separação DAV, as done, then the competitor animation
                // before retrying price surveys.
                this.image_view_separacao.setVisibility(View.VISIBLE);
                this.progressbar_separacao.setVisibility(View.GONE);
                this.progressbar_concorrente.setVisibility(View.VISIBLE);

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListaPesquisa,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/PesquisaPreco/GetPesquisas?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getMainActivity()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
            case 10:
                // Same indicators as case 9, but retries the competitor request directly.
                this.image_view_separacao.setVisibility(View.VISIBLE);
                this.progressbar_separacao.setVisibility(View.GONE);
                this.progressbar_concorrente.setVisibility(View.VISIBLE);

                new TaskRest(TaskRest.RequestMethod.GET,
                        this.handlerListarConcorrente,
                        this.getMainActivity(),
                        PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/PesquisaPreco/Concorrentes?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(this.getContext()),
                        this.getMainActivity().loja.getCod(),
                        this.getMainActivity().androidInformation.getMacAddress(),
                        this.getMainActivity().androidInformation.getSerial()));
                break;
        }
    }

    /**
     * Starts the full chain without the question dialog: same screen changes as Yes, but the boxes
     * stay enabled and the handlers follow whatever isAttTodosDados holds, which is true unless a
     * partial run ended in a warning dialog.
     */
    private void atualizacaoAuto(){
        this.spinner_lojas.setEnabled(false);

        this.btn_atualizar_dados.setVisibility(View.GONE);
        this.text_message_information.setText(this.getString(R.string.message_aguarde_atualizando));
        this.text_message_information.setVisibility(View.VISIBLE);
        // Set here as in the Yes path; the closing dialogs set it back to false.
        this.getMainActivity().isTaskOn = true;

        this.layout_informacao_atualizar.setVisibility(View.VISIBLE);
        this.progressbar_produto.setVisibility(View.VISIBLE);
        new TaskRest(TaskRest.RequestMethod.GET,
                this.handlerListarProdutoCodBarra,
                this.getMainActivity(),
                PrefsUtil.getToken(this.getContext())).execute(String.format("%s/api/Barras/getBarras?macaddress=%s&serial=%s",
                PrefsUtil.getEndereco(this.getContext()),
                this.getMainActivity().androidInformation.getMacAddress(),
                this.getMainActivity().androidInformation.getSerial()));
    }

    /**
     * Handles the store list. onPreHandle sets isTaskOn before the request runs.
     */
    private HandlerTask handlerLoja = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            getMainActivity().isTaskOn = true;
        }

        @Override
        public void onSuccess(String valueRead) {
            // Returns without touching views when the fragment was detached while the request ran.
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            // The server's list replaces lojas; a non-empty list is saved first (operation 0), and
            // handlerTaskInsertDAO then chooses between the saved store and the spinner.
            lojas = new JsonParser<Loja>(Loja.class).toList(valueRead, Loja[].class);

            if (lojas.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        0,
                        lojas).execute(AtualizarDadosFragment.this.getContext());
            } else {
                // With no stores from the server, the stores already saved on the device are used
                // instead.
                lojas = new LojaDAO(AtualizarDadosFragment.this.getContext()).listarLoja();

                if (lojas.size() > 0) {
                    //Se o Id da loja está com valor 0, a lista fica restrita às lojas do usuário, que deverá escolher a loja

                    if(PrefsUtil.getLoja(getContext()).equalsIgnoreCase("0") && !getMainActivity().usuario.getLojas().equals("0") ){
                        // usuario.getLojas() holds comma-separated store codes. With codes 5,2 and
                        // saved stores 1, 2 and 5, the result keeps the stores for 5 and 2 in that
                        // order, matched through Loja.equals against a Loja built from each code;
                        // codes not found are skipped. Integer.parseInt throws on a code with
                        // spaces, e.g. 5, 2.
                        String[] arrStr = getMainActivity().usuario.getLojas().split(",");
                        List<Loja> listAux = new ArrayList<>();

                        for (String str : arrStr){
                            if(lojas.contains(new Loja(Integer.parseInt(str)))){
                                listAux.add(lojas.get(lojas.indexOf(new Loja(Integer.parseInt(str)))));
                            }
                        }

                        lojas = new ArrayList<>(listAux);
                    }

                    // Rebuilds the list with the PERGUNTAR entry, code 0, at index 0, which the
                    // spinner listener reads as no store chosen.
                    List<Loja> listAux = new ArrayList<>(lojas);
                    lojas = new ArrayList<>();
                    lojas.add(new Loja(0, "PERGUNTAR"));

                    lojas.addAll(listAux);

                    setupSpinnerValues();

                    // Hides the loading view opened in onResume and shows the spinner row.
                    getMainActivity().desabilitaLoading(false);
                    layout_spinner_loja.setVisibility(View.VISIBLE);
                } else {
                    // Neither the server nor the device has stores, so the same request is sent
                    // again with this handler; each empty answer repeats it.
                    getMainActivity().habilitaLoading(getString(R.string.message_carregando_loja));
                    new TaskRest(TaskRest.RequestMethod.GET,
                            handlerLoja,
                            getMainActivity(),
                            PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                            PrefsUtil.getEndereco(getContext()),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial(),
                            getString(R.string.app_name)));
                }
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            // Maps the exception message to user text. The connect test matches a substring, the
            // others match the whole message ignoring case; anything unmatched is shown as the raw
            // message, and a null or empty message shows the server-problem text.
            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // An authorization failure records step 1 and pings the server; the message stays
                // empty but the dialog below still opens.
                ondeParo = 1;
                pegarToken();
                menssagem = "";
            } else if ("Hipcow não atualizado".equalsIgnoreCase(e.getMessage())){
                // An outdated server opens MainActivity's update dialog and returns before any log
                // entry or dialog here.
                getMainActivity().inicializarDialogAtualizar(getString(R.string.message_atualizar_hipcow), true);
                return;
            } else
                menssagem = "" + e.getMessage();

            // Writes the full stack trace into a string so the log entry keeps it next to the
            // message.
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            // The log records this handler's class name, a label for the step, the raw message and
            // the trace.
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerLoja", e.getMessage(), result.toString());

            // isErro is set, but this handler ends in inicializarDialogDefault, whose OK goes to
            // the menu.
            isErro = true;
            AtualizarDadosFragment.this.inicializarDialogDefault(menssagem);
        }
    };

    /**
     * Barcode step, first in both the full chain and a product step.
     */
    private HandlerTask handlerListarProdutoCodBarra = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            // Keeps the barcodes in codBarraList for the product save that follows.
            codBarraList = new JsonParser<ProdutoCodBarra>(ProdutoCodBarra.class).toList(valueRead, ProdutoCodBarra[].class);

            // Without a chosen store the store list is requested instead, and the chain does not
            // go on to products from here.
            if (getMainActivity().loja == null) {
                getMainActivity().habilitaLoading(getString(R.string.message_carregando_loja));

                new TaskRest(TaskRest.RequestMethod.GET,
                        handlerLoja,
                        getMainActivity(),
                        PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                        PrefsUtil.getEndereco(getContext()),
                        getMainActivity().androidInformation.getMacAddress(),
                        getMainActivity().androidInformation.getSerial(),
                        getString(R.string.app_name)));
            } else {
                // With a store set, its products are requested next, handled by
                // handlerListarProduto.
                new TaskRest(TaskRest.RequestMethod.GET,
                        handlerListarProduto,
                        getMainActivity(),
                        PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Produto/GetProdutos?loja=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(getContext()),
                        getMainActivity().loja.getCod(),
                        getMainActivity().androidInformation.getMacAddress(),
                        getMainActivity().androidInformation.getSerial()));
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 2 for TentarNovamente and pings the server.
                ondeParo = 2;
                pegarToken();
                menssagem = "";
            } else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarProdutoCodBarra", e.getMessage(), result.toString());

            // Ends in inicializarDialogDefault, like the store handler, not in the warning dialog
            // used by later steps.
            isErro = true;
            inicializarDialogDefault(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Product step; a non-empty list is saved together with codBarraList.
     */
    private HandlerTask handlerListarProduto = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            List<Produto> produtoList = new JsonParser<Produto>(Produto.class).toList(valueRead, Produto[].class);

            // If products came back, they are stored with the barcodes. An empty list counts as a
            // failure in a full update: the warning is shown and the chain ends. In a partial
            // update the empty list ends the product step, and the products warning is shown once
            // the remaining checked steps end.
            if (produtoList.size() > 0) {
                // Operation 1 passes the current store, the products and the barcodes from the
                // previous step.
                new TaskInsertDAO(handlerTaskInsertDAO,
                        1,
                        getMainActivity().loja,
                        produtoList,
                        codBarraList).execute(AtualizarDadosFragment.this.getContext());
            } else {
                // Empty list: the produto indicator shows done in both modes before the branch.
                image_view_produto.setVisibility(View.VISIBLE);
                progressbar_produto.setVisibility(View.GONE);

                if (!isAttTodosDados) {
                    isProdutoInserido = false;
                    isCheckedProduto = false;
                    iniciaPorQualRotina();
                }else {
                    isErro = false;
                    inicializarDialogWarning("Produtos não foram inceridos");
                }
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 3, whose retry reuses the stored barcode list.
                ondeParo = 3;
                pegarToken();
                menssagem = "";
            } else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarProduto", e.getMessage(), result.toString());

            // Failures here end the run in the warning dialog with the error layout.
            isErro = true;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Balanço step, scoped to MainActivity.loja.
     */
    private HandlerTask handlerListarBalanco = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            List<Balanco> balancoList = new JsonParser<Balanco>(Balanco.class).toList(valueRead, Balanco[].class);

            // A non-empty list is saved as operation 2. An empty one marks balanço done and moves
            // on: a partial run through iniciaPorQualRotina, the full chain straight to
            // GetPedidosDetails, the same request operation 2 sends.
            if (balancoList.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        2,
                        AtualizarDadosFragment.this.getMainActivity().loja,
                        balancoList).execute(AtualizarDadosFragment.this.getContext());
            } else {
                image_view_balanco.setVisibility(View.VISIBLE);
                progressbar_balanco.setVisibility(View.GONE);

                if (!isAttTodosDados) {
                    isCheckedBalanco = false;
                    iniciaPorQualRotina();
                }
                else{
                    // Full chain only: starts the pedidos animation before its request.
                    progressbar_pedido.setVisibility(View.VISIBLE);
                    new TaskRest(RequestMethod.GET,
                            handlerListarPedidoConferido,
                            AtualizarDadosFragment.this.getMainActivity(),
                            PrefsUtil.getToken(AtualizarDadosFragment.this.getContext())).execute(String.format("%s/api/Pedido/GetPedidosDetails?loja=%s&macaddress=%s&serial=%s",
                            PrefsUtil.getEndereco(AtualizarDadosFragment.this.getContext()),
                            getMainActivity().loja.getCod(),
                            AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                            AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));
                }

            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 4 for TentarNovamente.
                ondeParo = 4;
                pegarToken();
                menssagem = "";
            } else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarBalanco", e.getMessage(), result.toString());

            isErro = true;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Pedidos step, scoped to MainActivity.loja.
     */
    private HandlerTask handlerListarPedidoConferido = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            List<Pedido> pedidoList = new JsonParser<Pedido>(Pedido.class).toList(valueRead, Pedido[].class);

            // Saved as operation 3. When empty, the full chain goes to GetSeparacao as operation
            // 3's full branch does, while a partial run returns to iniciaPorQualRotina, which
            // never sends GetSeparacao.
            if (pedidoList.size() != 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        3,
                        getMainActivity().loja,
                        pedidoList).execute(AtualizarDadosFragment.this.getContext());
            } else {
                image_view_pedido.setVisibility(View.VISIBLE);
                progressbar_pedido.setVisibility(View.GONE);

                if (!isAttTodosDados) {
                    isCheckedPedidos = false;
                    iniciaPorQualRotina();
                }
                else{
                    // Same day window as iniciaPorQualRotina, with conferir=0 in the request.
                    progressbar_separacao.setVisibility(View.VISIBLE);

                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));

                    new TaskRest(TaskRest.RequestMethod.GET,
                            handlerBuscarSeparacao,
                            getMainActivity(),
                            PrefsUtil.getToken(getMainActivity())).execute(String.format("%s/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s",
                            PrefsUtil.getEndereco(getMainActivity()),
                            getMainActivity().loja.getCod(),
                            new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial()));
                }
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;
            boolean isMessage = false;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Unknown column 'subgrupo.depdiasvalid' in 'field list'".equalsIgnoreCase(e.getMessage())) {
                // Only this exact database message asks for a server update; isMessage makes the
                // dialog use the warning layout rather than the error layout.
                menssagem = "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
                isMessage = true;
            } else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 5 for TentarNovamente.
                ondeParo = 5;
                pegarToken();
                menssagem = "";
            } else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarPedidoConferido", e.getMessage(), result.toString());

            // Error layout for every failure except the unknown-column case.
            isErro = !isMessage;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * GetSeparacao step, reached from the full chain after pedidos or from TentarNovamente case 6.
     */
    public HandlerTask handlerBuscarSeparacao = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            List<ConferenciaSeparacao> conferenciaSeparacao = new JsonParser<ConferenciaSeparacao>(ConferenciaSeparacao.class).toList(valueRead, ConferenciaSeparacao[].class);

            // Operation 19 saves the list, and its save case decides the next step by mode.
            if (conferenciaSeparacao.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        19,
                        conferenciaSeparacao).execute(getMainActivity());
            } else {
                // Empty list: pedidos is marked done and separation orders are requested directly,
                // with no partial-run check on this path.
                image_view_pedido.setVisibility(View.VISIBLE);
                progressbar_pedido.setVisibility(View.GONE);
                progressbar_separacao.setVisibility(View.VISIBLE);

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));

                new TaskRest(TaskRest.RequestMethod.GET,
                        handlerPedidosSeparacaoFull,
                        getMainActivity(),
                        PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Separacao/GetPedidosSeparacaoFull?loja=%s&data=%s&macaddress=%s&serial=%s",
                        PrefsUtil.getEndereco(getContext()),
                        getMainActivity().loja.getCod(),
                        new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                        getMainActivity().androidInformation.getMacAddress(),
                        getMainActivity().androidInformation.getSerial()));
            }
        }

        @Override
        public void onError(Exception e) {
            // Unlike the earlier handlers, the message starts empty and is appended to; after an
            // authorization failure it stays empty and the dialog still opens.
            String menssagem = "";
            boolean isMessage = false;

            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                if (e.getMessage().contains("failed to connect to"))
                    menssagem += "Não foi possível conectar-se ao servidor";
                else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Tempo de conexão excedido";
                else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Refaça o login no aplicativo";
                else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Problema no servidor";
                else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Perda de conexão com o servidor";
                else if (e.getMessage().contains("Unknown column")) {
                    // Any message containing Unknown column counts here, a wider match than the
                    // exact test in the pedidos handler.
                    menssagem += "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
                    isMessage = true;
                } else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                    // Records step 6 for TentarNovamente.
                    ondeParo = 6;
                    pegarToken();
                } else
                    menssagem += e.getMessage();
            } else
                menssagem += "Problema no servidor";

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            // The log label is passed as written, not the handler's field name.
            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskRecontarSeparaca", e.getMessage(), result.toString());

            isErro = !isMessage;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Sets isTaskOn before the request, like the store and pesquisa handlers.
     */
    private HandlerTask handlerPedidosSeparacaoFull = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            getMainActivity().isTaskOn = true;
        }

        @Override
        public void onSuccess(String valueRead) {
            List<PedidoSeparacao> pedidoSeparacaoList = new JsonParser<PedidoSeparacao>(PedidoSeparacao.class).toList(valueRead, PedidoSeparacao[].class);

            // Operation 15 saves the orders for the store. Empty: separação is marked done, then a
            // partial run returns to iniciaPorQualRotina and the full chain requests DAV orders.
            if (pedidoSeparacaoList.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        15,
                        getMainActivity().loja,
                        pedidoSeparacaoList).execute(getMainActivity());
            } else {
                image_view_separacao.setVisibility(View.VISIBLE);
                progressbar_separacao.setVisibility(View.GONE);

                if (!isAttTodosDados) {
                    isCheckedSeparacao = false;
                    iniciaPorQualRotina();
                }
                else{
                    progressbar_separacao_dav.setVisibility(View.VISIBLE);
                    // Same isSeparado parsing as iniciaPorQualRotina and TentarNovamente case 8.
                    boolean reposicao = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(getContext()));

                    new TaskRest(TaskRest.RequestMethod.GET,
                            handlerSeparacaoDavFull,
                            getMainActivity(),
                            PrefsUtil.getToken(getMainActivity())).execute(String.format("%s/api/SeparacaoDav/GetPedidosSeparacaoDavFull?loja=%s&macaddress=%s&serial=%s&isSeparado=%s",
                            PrefsUtil.getEndereco(getMainActivity()),
                            getMainActivity().loja.getCod(),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial(),
                            reposicao));
                }

            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem = "";
            boolean isMessage = false;

            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                if (e.getMessage().contains("failed to connect to"))
                    menssagem += "Não foi possível conectar-se ao servidor";
                else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Tempo de conexão excedido";
                else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Refaça o login no aplicativo";
                else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Problema no servidor";
                else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Perda de conexão com o servidor";
                else if ("Unknown column 'subgrupo.depdiasvalid' in 'field list'".equalsIgnoreCase(e.getMessage())) {
                    menssagem += "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
                    isMessage = true;
                } else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                    // Records step 7 for TentarNovamente.
                    ondeParo = 7;
                    pegarToken();
                } else
                    menssagem += e.getMessage();
            } else
                menssagem += "Problema no servidor";

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerPedidosSeparacaoFull", e.getMessage(), result.toString());

            isErro = !isMessage;
            inicializarDialogWarning(menssagem);
        }
    };

    /**
     * DAV order step; onPreHandle sets isTaskOn again before the request.
     */
    private HandlerTask handlerSeparacaoDavFull = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            getMainActivity().isTaskOn = true;
        }

        @Override
        public void onSuccess(String valueRead) {
            List<PedidoDav> pedidoDavList = new JsonParser<PedidoDav>(PedidoDav.class).toList(valueRead, PedidoDav[].class);

            // Operation 23 saves the list without the store, unlike operations 1, 2, 3, 15 and 4.
            // Empty: DAV is marked done, then a partial run returns to iniciaPorQualRotina and the
            // full chain requests price surveys.
            if (pedidoDavList.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        23,
                        pedidoDavList).execute(getMainActivity());
            } else {
                image_view_separacao_dav.setVisibility(View.VISIBLE);
                progressbar_separacao_dav.setVisibility(View.GONE);

                if (!isAttTodosDados) {
                    isCheckedSeparacaoDav = false;
                    iniciaPorQualRotina();
                }
                else{
                    progressbar_concorrente.setVisibility(View.VISIBLE);
                    new TaskRest(TaskRest.RequestMethod.GET,
                            handlerListaPesquisa,
                            getMainActivity(),
                            PrefsUtil.getToken(getContext())).execute(String.format("%s/api/PesquisaPreco/GetPesquisas?loja=%s&macaddress=%s&serial=%s",
                            PrefsUtil.getEndereco(getMainActivity()),
                            getMainActivity().loja.getCod(),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial()));
                }
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem = "";
            boolean isMessage = false;

            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                if (e.getMessage().contains("failed to connect to"))
                    menssagem += "Não foi possível conectar-se ao servidor";
                else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Tempo de conexão excedido";
                else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Refaça o login no aplicativo";
                else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Problema no servidor";
                else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                    menssagem += "Perda de conexão com o servidor";
                else if ("Unknown column 'subgrupo.depdiasvalid' in 'field list'".equalsIgnoreCase(e.getMessage())) {
                    menssagem += "Por favor, atualize o sistema Hipcow para acessar esta rotina.";
                    isMessage = true;
                } else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                    // Records step 8 for TentarNovamente.
                    ondeParo = 8;
                    pegarToken();
                } else
                    menssagem += e.getMessage();
            } else
                menssagem += "Problema no servidor";

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerSeparacaoDavFull", e.getMessage(), result.toString());

            // Error layout for every failure except the exact unknown-column message.
            isErro = !isMessage;
            inicializarDialogWarning(menssagem);
        }
    };

    /**
     * Price-survey step that comes before competitors in both modes.
     */
    private HandlerTask handlerListaPesquisa = new HandlerTaskAdapter() {
        @Override
        public void onPreHandle() {
            getMainActivity().isTaskOn = true;
        }

        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            List<PesquisaPrecoHipcow> pesquisaPrecoHipcowList = new JsonParser<PesquisaPrecoHipcow>(PesquisaPrecoHipcow.class).toList(valueRead, PesquisaPrecoHipcow[].class);

            // A non-empty list is saved as operation 10, whose save case then requests
            // competitors; an empty list requests competitors at once. This step clears no flag,
            // because the competitor step ends the run itself.
            if (pesquisaPrecoHipcowList.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        10,
                        pesquisaPrecoHipcowList).execute(AtualizarDadosFragment.this.getContext());
            } else new TaskRest(TaskRest.RequestMethod.GET,
                    handlerListarConcorrente,
                    AtualizarDadosFragment.this.getMainActivity(),
                    PrefsUtil.getToken(AtualizarDadosFragment.this.getContext())).execute(String.format("%s/api/PesquisaPreco/Concorrentes?loja=%s&macaddress=%s&serial=%s",
                    PrefsUtil.getEndereco(AtualizarDadosFragment.this.getContext()),
                    getMainActivity().loja.getCod(),
                    AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                    AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 9 for TentarNovamente.
                ondeParo = 9;
                pegarToken();
                menssagem = "";
            } else menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListaPesquisa", e.getMessage(), result.toString());

            isErro = true;
            inicializarDialogWarning(menssagem);
        }
    };

    /**
     * Competitor step, last in both modes.
     */
    private HandlerTask handlerListarConcorrente = new HandlerTaskAdapter() {
        @Override
        public void onSuccess(String valueRead) {
            if (AtualizarDadosFragment.this.getContext() == null)
                return;

            List<Concorrente> concorrenteList = new JsonParser<Concorrente>(Concorrente.class).toList(valueRead, Concorrente[].class);

            // Operation 4 saves competitors for the store; its save case ends the run with the
            // success dialog.
            if (concorrenteList.size() > 0) {
                new TaskInsertDAO(handlerTaskInsertDAO,
                        4,
                        getMainActivity().loja,
                        concorrenteList).execute(AtualizarDadosFragment.this.getContext());
            } else {
                // With no competitors a partial run clears its flag, and both modes end here with
                // the success dialog.
                if (!isAttTodosDados)
                    isCheckedConcorrente = false;

                image_view_concorrente.setVisibility(View.VISIBLE);
                progressbar_concorrente.setVisibility(View.GONE);

                // isErro is not changed on this path; the success dialog does not read it.
                inicializarDialogDefault(AtualizarDadosFragment.this.getString(R.string.message_sucesso_atulizacao));
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else if ("recvfrom failed: ETIMEDOUT(CONNECTION TIME OUT)".equalsIgnoreCase(e.getMessage()))
                menssagem = "Perda de conexão com o servidor";
            else if ("Authorization has been denied for this request.".equalsIgnoreCase(e.getMessage())) {
                // Records step 10 for TentarNovamente.
                ondeParo = 10;
                pegarToken();
                menssagem = "";
            } else menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerListarConcorrente", e.getMessage(), result.toString());

            isErro = true;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Runs after each local save. The switch keys are the operation numbers passed to
     * TaskInsertDAO in this class; each case marks its step done and starts the next, or in a
     * partial run clears its flag and returns to iniciaPorQualRotina.
     */
    private HandlerTaskInsertDAO handlerTaskInsertDAO = new HandlerTaskAdapterInsertDAO() {
        @Override
        public void onSuccess(int operacao) {
            Calendar cal;
            boolean reposicao;

            switch (operacao) {
                // Stores saved, so onResume no longer requests them.
                case 0:
                    lojaAtt = true;
                    // A saved store preference other than 0 loads that store from the device
                    // through handlerTaskGetListDAO. Integer.parseInt throws if the preference is
                    // not numeric.
                    if(Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0){
                        new TaskGetListDAO(handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
                    } else {

                        // Preference 0 builds the spinner as handlerLoja does for device stores:
                        // filter by the user's codes, then put PERGUNTAR at index 0.
                        if(PrefsUtil.getLoja(getContext()).equalsIgnoreCase("0") && !getMainActivity().usuario.getLojas().equals("0") ){
                            String[] arrStr = getMainActivity().usuario.getLojas().split(",");
                            List<Loja> listAux = new ArrayList<>();

                            for (String str : arrStr){
                                if(lojas.contains(new Loja(Integer.parseInt(str)))){
                                    listAux.add(lojas.get(lojas.indexOf(new Loja(Integer.parseInt(str)))));
                                }
                            }

                            lojas = new ArrayList<>(listAux);
                        }

                        List<Loja> listAux = new ArrayList<>(lojas);
                        lojas = new ArrayList<>();
                        lojas.add(new Loja(0, "PERGUNTAR"));

                        lojas.addAll(listAux);

                        setupSpinnerValues();

                        getMainActivity().desabilitaLoading(false);
                        layout_spinner_loja.setVisibility(View.VISIBLE);
                    }
                    break;
                // Products saved: produto done; the full chain requests balanço next.
                case 1:
                    image_view_produto.setVisibility(View.VISIBLE);
                    progressbar_produto.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedProduto = false;
                        iniciaPorQualRotina();
                    } else {
                        progressbar_balanco.setVisibility(View.VISIBLE);
                        new TaskRest(RequestMethod.GET,
                                handlerListarBalanco,
                                AtualizarDadosFragment.this.getMainActivity(),
                                PrefsUtil.getToken(AtualizarDadosFragment.this.getContext())).execute(String.format("%s/api/Balanco/GetBalancosDetails?loja=%s&macaddress=%s&serial=%s",
                                PrefsUtil.getEndereco(AtualizarDadosFragment.this.getContext()),
                                getMainActivity().loja.getCod(),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));

                    }
                    break;

                case 2:
                    image_view_balanco.setVisibility(View.VISIBLE);
                    progressbar_balanco.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedBalanco = false;
                        iniciaPorQualRotina();
                    } else {
                        progressbar_pedido.setVisibility(View.VISIBLE);
                        new TaskRest(RequestMethod.GET,
                                handlerListarPedidoConferido,
                                AtualizarDadosFragment.this.getMainActivity(),
                                PrefsUtil.getToken(AtualizarDadosFragment.this.getContext())).execute(String.format("%s/api/Pedido/GetPedidosDetails?loja=%s&macaddress=%s&serial=%s",
                                PrefsUtil.getEndereco(AtualizarDadosFragment.this.getContext()),
                                getMainActivity().loja.getCod(),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));

                    }
                    break;

                case 3:
                    image_view_pedido.setVisibility(View.VISIBLE);
                    progressbar_pedido.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedPedidos = false;
                        iniciaPorQualRotina();
                    } else {
                        // Full chain: GetSeparacao for the configured day window, handled by
                        // handlerBuscarSeparacao; the separação animation is not started here.
                        cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));

                        new TaskRest(TaskRest.RequestMethod.GET,
                                handlerBuscarSeparacao,
                                AtualizarDadosFragment.this.getMainActivity(),
                                PrefsUtil.getToken(AtualizarDadosFragment.this.getMainActivity())).execute(String.format("%s/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s",
                                PrefsUtil.getEndereco(AtualizarDadosFragment.this.getMainActivity()),
                                getMainActivity().loja.getCod(),
                                new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                                AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));

                    }
                    break;

                // GetSeparacao saved. Like operation 3 it marks pedidos done and clears the
                // pedidos flag in a partial run; the full chain requests separation orders next.
                case 19:
                    image_view_pedido.setVisibility(View.VISIBLE);
                    progressbar_pedido.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedPedidos = false;
                        iniciaPorQualRotina();
                    } else {
                        progressbar_separacao.setVisibility(View.VISIBLE);

                        cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));

                        new TaskRest(TaskRest.RequestMethod.GET,
                                handlerPedidosSeparacaoFull,
                                getMainActivity(),
                                PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Separacao/GetPedidosSeparacaoFull?loja=%s&data=%s&macaddress=%s&serial=%s",
                                PrefsUtil.getEndereco(getContext()),
                                getMainActivity().loja.getCod(),
                                new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()),
                                getMainActivity().androidInformation.getMacAddress(),
                                getMainActivity().androidInformation.getSerial()));
                    }
                    break;

                // Competitors saved: the final step, ending in the success dialog without reading
                // isProdutoInserido.
                case 4:
                    image_view_concorrente.setVisibility(View.VISIBLE);
                    progressbar_concorrente.setVisibility(View.GONE);

                    isCheckedConcorrente = false;
                    isErro = false;
                    inicializarDialogDefault(AtualizarDadosFragment.this.getString(R.string.message_sucesso_atulizacao));
                    break;

                // Price surveys saved; competitors are requested next without changing any
                // indicator.
                case 10:
                    new TaskRest(TaskRest.RequestMethod.GET,
                            AtualizarDadosFragment.this.handlerListarConcorrente,
                            AtualizarDadosFragment.this.getMainActivity(),
                            PrefsUtil.getToken(AtualizarDadosFragment.this.getContext())).execute(String.format("%s/api/PesquisaPreco/Concorrentes?loja=%s&macaddress=%s&serial=%s",
                            PrefsUtil.getEndereco(AtualizarDadosFragment.this.getContext()),
                            getMainActivity().loja.getCod(),
                            AtualizarDadosFragment.this.getMainActivity().androidInformation.getMacAddress(),
                            AtualizarDadosFragment.this.getMainActivity().androidInformation.getSerial()));
                    break;
                // Separation orders saved: separação done, then the DAV step or
                // iniciaPorQualRotina by mode.
                case 15:
                    image_view_separacao.setVisibility(View.VISIBLE);
                    progressbar_separacao.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedSeparacao = false;
                        iniciaPorQualRotina();
                    } else {
                        progressbar_separacao_dav.setVisibility(View.VISIBLE);
                        reposicao = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(getContext()));

                        new TaskRest(TaskRest.RequestMethod.GET,
                                handlerSeparacaoDavFull,
                                getMainActivity(),
                                PrefsUtil.getToken(getMainActivity())).execute(String.format("%s/api/SeparacaoDav/GetPedidosSeparacaoDavFull?loja=%s&macaddress=%s&serial=%s&isSeparado=%s",
                                PrefsUtil.getEndereco(getMainActivity()),
                                getMainActivity().loja.getCod(),
                                getMainActivity().androidInformation.getMacAddress(),
                                getMainActivity().androidInformation.getSerial(),
                                reposicao));

                    }
                    break;

                // DAV orders saved: separação DAV done, then price surveys or iniciaPorQualRotina
                // by mode.
                case 23:
                    image_view_separacao_dav.setVisibility(View.VISIBLE);
                    progressbar_separacao_dav.setVisibility(View.GONE);

                    if (!isAttTodosDados) {
                        isCheckedSeparacaoDav = false;
                        iniciaPorQualRotina();
                    }
                    else  {
                        progressbar_concorrente.setVisibility(View.VISIBLE);
                        new TaskRest(TaskRest.RequestMethod.GET,
                                handlerListaPesquisa,
                                getMainActivity(),
                                PrefsUtil.getToken(getContext())).execute(String.format("%s/api/PesquisaPreco/GetPesquisas?loja=%s&macaddress=%s&serial=%s",
                                PrefsUtil.getEndereco(getMainActivity()),
                                getMainActivity().loja.getCod(),
                                getMainActivity().androidInformation.getMacAddress(),
                                getMainActivity().androidInformation.getSerial()));
                    }
                    break;
            }
        }

        // Save failures have no authorization branch, so ondeParo keeps its old value and the run
        // ends in the error layout.
        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskInsertDAO", e.getMessage(), result.toString());

            isErro = true;
            inicializarDialogWarning(menssagem);
        }

        @Override
        public void onPreHandle() {
        }
    };

    /**
     * Receives the device's saved store looked up by the preference code; only operation 0 is
     * handled.
     */
    private HandlerTaskGetListDAO handlerTaskGetListDAO = new HandlerTaskAdapterGetListDAO() {
        @Override
        public void onPreHandle() {
        }

        @Override
        public void onSuccess(Object object, int operacao) {
            switch (operacao) {
                case 0:
                    // lojas becomes a one-entry list with the looked-up store, added before the
                    // null check, so it may hold null.
                    lojas = new ArrayList<>();
                    lojas.add((Loja) object);

                    if (object != null) {
                        // The found store becomes MainActivity.loja, its name goes to the activity
                        // header and the spinner row is hidden, so no other store can be chosen
                        // here.
                        getMainActivity().loja = (Loja) object;
                        getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                        layout_spinner_loja.setVisibility(View.GONE);
                        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                        layout_atualizar_dados.setVisibility(View.VISIBLE);

                        getMainActivity().desabilitaLoading(false);

                        // In automatic mode the full chain starts at once; otherwise the offline
                        // checks of onCreateView decide between the button and the offline text.
                        if(atualizacaoAuto)
                            atualizacaoAuto();
                        else{
                            if (PrefsUtil.isNetworkAvailable(AtualizarDadosFragment.this.getMainActivity()) && !getMainActivity().isIpIncorreto) {
                                text_message_information.setVisibility(View.GONE);

                                if(atualizacaoAuto)
                                    atualizacaoAuto();
                            } else {
                                btn_atualizar_dados.setVisibility(View.GONE);
                                text_message_information.setVisibility(View.VISIBLE);
                                text_message_information.setText(getString(R.string.internet_off));
                            }
                        }
                    } else {
                        // No saved store with that code: the store list is requested from the
                        // server again.
                        getMainActivity().habilitaLoading(getString(R.string.message_carregando_loja));
                        new TaskRest(TaskRest.RequestMethod.GET,
                                handlerLoja,
                                getMainActivity(),
                                PrefsUtil.getToken(getContext())).execute(String.format("%s/api/Login/GetLojas?macaddress=%s&serial=%s&nameApp=%s",
                                PrefsUtil.getEndereco(getContext()),
                                getMainActivity().androidInformation.getMacAddress(),
                                getMainActivity().androidInformation.getSerial(),
                                getString(R.string.app_name)));
                    }
                    break;
            }
        }

        @Override
        public void onError(Exception e) {
            String menssagem;

            if (e.getMessage() == null || e.getMessage().isEmpty())
                menssagem = "Problema no servidor";
            else if (e.getMessage().contains("failed to connect to"))
                menssagem = "Não foi possível conectar-se ao servidor";
            else if ("connect timed out".equalsIgnoreCase(e.getMessage()) || "timeout".equalsIgnoreCase(e.getMessage()))
                menssagem = "Tempo de conexão excedido";
            else if ("Erro no GET, código de resposta: 401".equalsIgnoreCase(e.getMessage()))
                menssagem = "Refaça o login no aplicativo";
            else if ("Erro no GET, código de resposta: 500".equalsIgnoreCase(e.getMessage()))
                menssagem = "Problema no servidor";
            else
                menssagem = "" + e.getMessage();

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);

            PrefsUtil.geradorLogs(getMainActivity(), this.getClass().getName(), "handlerTaskGetListDAO", e.getMessage(), result.toString());

            // Lookup failures end in the warning dialog with the error layout; its OK clears
            // lojaAtt so the stores load again on resume.
            isErro = true;
            inicializarDialogWarning(menssagem);
        }
    };

}
