/*
 * Shows the goods separations of one store and lets the user open, rename or delete them. onResume
 * picks one of three paths: show the list, show a store spinner, or start a TaskGetListDAO load.
 * The choice depends on the store code saved in PrefsUtil and on whether MainActivity already
 * holds the store list and the selected store. mostrarListaSeparacao splits
 * MainActivity.separacoes into a list of separations to create and a list to check, and the radio
 * group switches the RecyclerView between those two lists. Most shared state lives on MainActivity
 * and is read and written from here: the selected store, the store list, the separations, the
 * loading overlay, the swipe refresh and the floating button. The edit and delete dialogs save
 * through SeparacaoDAO and then reload the list through TaskGetListDAO.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterSeparation;
import br.com.zenrebex.hipcontagem.dao.SeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionadaSeparacao;
import br.com.zenrebex.hipcontagem.model.Separacao;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LojaSeparacaoFragment extends Fragment {
    private RecyclerView recyclerview_separacao_mercadoria;
    private LinearLayout layout_spinner_loja, layout_recycler_vazio;
    private TextView text_selecione_separacao_mercadoria, texte_recycler_vazio;
    private RadioGroup rg_separacao_mercadoria;
    private RadioButton rb_criar_separacao, rb_conferir_separacao;
    private Spinner spinner_lojas;
    /**
     * conferirSeparacao holds the separations whose isConferir is true. separacao holds the rest,
     * with the ones not yet sent to the service moved to the front. Both are refilled by
     * mostrarListaSeparacao and read by the radio listener.
     */
    private List<Separacao> conferirSeparacao = new ArrayList<>(), separacao = new ArrayList<>();
    /**
     * Guard shared by the edit and delete listeners, so that repeated taps open only one dialog.
     * It is reset only by a dialog's "no" button or by a successful "yes".
     */
    private boolean isClicked = false;
    /**
     * Set to 1 once a store has been picked in the spinner and its verification task has started,
     * and set back to 0 by voltarParaSelecaoLoja. When the saved store code is 0, onResume uses it
     * to decide between showing the list and showing the spinner again.
     */
    public  int position = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loja_separacao, container, false);
        getMainActivity().drawerLOCKEDSemToobar();
        layout_spinner_loja          = (LinearLayout) view.findViewById(R.id.layout_spinner_loja);
        spinner_lojas                = (Spinner) view.findViewById(R.id.spinner_lojas);
        rg_separacao_mercadoria      = (RadioGroup) view.findViewById(R.id.rg_separacao_mercadoria);
        rb_criar_separacao           = (RadioButton) view.findViewById(R.id.rb_criar_separacao);
        rb_conferir_separacao        = (RadioButton) view.findViewById(R.id.rb_conferir_separacao);
        text_selecione_separacao_mercadoria = (TextView) view.findViewById(R.id.text_selecione_separacao_mercadoria);
        recyclerview_separacao_mercadoria  = (RecyclerView) view.findViewById(R.id.recyclerview_separacao_mercadoria);
        // The RecyclerView needs a layout manager before any adapter is set, or it lays out no
        // rows.
        recyclerview_separacao_mercadoria.setLayoutManager(new LinearLayoutManager(view.getContext()));
        layout_recycler_vazio      = (LinearLayout) view.findViewById(R.id.layout_recycler_vazio);
        texte_recycler_vazio  = (TextView) view.findViewById(R.id.texte_recycler_vazio);

        // Swaps the RecyclerView between the two lists as mostrarListaSeparacao last filled them.
        // The floating button for a new separation is shown only in create mode.
        rg_separacao_mercadoria.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_criar_separacao:
                    getMainActivity().mostraBotaoMenu(0);
                    // With items, a fresh adapter is built over the create list. With none, the
                    // empty panel and its message replace the list.
                    if (separacao.size()>0){
                        recyclerview_separacao_mercadoria.setAdapter(new RVCardAdapterSeparation(getContext(), separacao, separacaoOnClickListener(), editarSeparacaoOnClickListener(), excluirSeparacaoOnClickListener()));
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_separacao_mercadoria.setText(getString(R.string.message_selecione_separacao_mercadoria));
                        text_selecione_separacao_mercadoria.setVisibility(View.VISIBLE);
                    }else{
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_separacao_vazio));
                        text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                        recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                    }
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
                    break;
                // Check mode uses the same adapter type over conferirSeparacao and hides the
                // floating button, so no new separation can be started from this view.
                case R.id.rb_conferir_separacao:
                    if (conferirSeparacao.size()>0) {
                        recyclerview_separacao_mercadoria.setAdapter(new RVCardAdapterSeparation(getContext(), conferirSeparacao, separacaoOnClickListener(), editarSeparacaoOnClickListener(), excluirSeparacaoOnClickListener()));
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_separacao_mercadoria.setText(getString(R.string.message_selecione_separacao_mercadoria));
                        text_selecione_separacao_mercadoria.setVisibility(View.VISIBLE);
                        recyclerview_separacao_mercadoria.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_conferir_separacao_vazio));
                        text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                    }
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                    break;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().mostraBotaoMenu(0);
        // The saved store code is parsed as an int. A non-zero value means a fixed store is
        // configured, so the spinner is never shown on this path. For example, with a saved "12"
        // and the store data already on MainActivity, the list is shown at once; otherwise the
        // data for store 12 is loaded.
        if ((Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0)) {
            // MainActivity.lojas and MainActivity.loja must both be loaded before the list can be
            // drawn. The store name is taken from loja.
            if ((getMainActivity().lojas != null) && (getMainActivity().loja != null)) {
                getMainActivity().desabilitaLoading(false);
                getMainActivity().swipeView.setEnabled(true);
                getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                getMainActivity().layout_informacao_separacao.setVisibility(View.GONE);
                layout_spinner_loja.setVisibility(View.GONE);
                mostrarListaSeparacao();
            }else{
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                // Starts the load with code 0 and the saved store. The result goes to
                // MainActivity.handlerTaskGetListDAO, and this method leaves the wait message on
                // screen.
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            }
        } else if ((Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0)) {
            if ((getMainActivity().lojas != null) && (getMainActivity().loja != null)) {
                // position 1 means a store was already chosen in this session, so the list is
                // shown again instead of the spinner.
                if (position==1){
                    getMainActivity().desabilitaLoading(false);
                    getMainActivity().swipeView.setEnabled(true);
                    getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                    getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                    layout_spinner_loja.setVisibility(View.GONE);
                    mostrarListaSeparacao();
                }else{
                    // Until a store is chosen, the spinner stays usable and swipe refresh is
                    // turned off.
                    spinner_lojas.setEnabled(true);
                    getMainActivity().swipeView.setEnabled(false);
                    getMainActivity().desabilitaLoading(false);
                    setupSpinnerValues();
                }
            }else{
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            }
        }
        super.onResume();
    }

    /**
     * Casts the host activity. getActivity returns null when the fragment is not attached, so
     * every helper here assumes it runs while attached to a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Fills the spinner from MainActivity.lojas and reacts to each selection. Index 0 is treated
     * as "no store chosen".
     */
    public void setupSpinnerValues() {
        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));

        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A real store is chosen. It is stored on MainActivity, and the spinner is locked
                // so no second pick can happen while work is pending.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                    getMainActivity().loja = ((Loja) spinner_lojas.getSelectedItem());
                    spinner_lojas.setEnabled(false);
                    getMainActivity().mostraBotaoMenu(0);
                    // With no separations loaded yet, a TaskDAOVerificar with code 5 is started
                    // for the chosen store. position is set to 1 so the next onResume goes
                    // straight to the list, and the radio group and floating button stay hidden
                    // meanwhile.
                    if (getMainActivity().separacoes==null) {
                        position = 1;
                        rg_separacao_mercadoria.setVisibility(View.GONE);
                        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                        new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja).execute(getMainActivity());
                    }else {
                        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                        spinner_lojas.setEnabled(true);
                    }
                } else {
                    spinner_lojas.setEnabled(true);
                    getMainActivity().separacoes = null;
                    text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                    recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                    getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                    rg_separacao_mercadoria.setVisibility(View.GONE);
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Opening a separation hides the floating button, shows its name on MainActivity and stores a
     * PedidoSelecionadaSeparacao built from it and the current user. It then starts a
     * TaskDAOVerificar with code 10 whose result goes to MainActivity's handler.
     */
    private RVCardAdapterSeparation.SeparacaoOnClickListener separacaoOnClickListener(){
        return separacao -> {
            getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
            getMainActivity().text_nome_separacao.setText(separacao.getNomeSeparacao());
            getMainActivity().pedidoSelecionadaSeparacao = new PedidoSelecionadaSeparacao(separacao, getMainActivity().usuario);
            new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 10, getMainActivity().pedidoSelecionadaSeparacao).execute(getMainActivity());
        };
    }

    /**
     * Opens the rename dialog, guarded by isClicked so a double tap cannot stack two dialogs.
     */
    private RVCardAdapterSeparation.EditarSeparacaoOnClickListener editarSeparacaoOnClickListener(){
        return separacao -> {
            if (!isClicked) {
                isClicked = true;
                inicializarDialogEditar(separacao);
            }
        };
    }

    /**
     * Before asking for confirmation, SeparacaoDAO.existeVinculo is checked for this separation
     * and user. The result picks which of two confirmation messages the delete dialog shows.
     */
    private RVCardAdapterSeparation.ExcluirSeparacaoOnClickListener excluirSeparacaoOnClickListener(){
        return separacao -> {
            if (!isClicked) {
                isClicked = true;
                if (new SeparacaoDAO(getMainActivity()).existeVinculo(new PedidoSelecionadaSeparacao(separacao, getMainActivity().usuario))) {
                    inicializarDialogExcluir(separacao, getString(R.string.lbl_exluir_separacao_com_item));
                } else {
                    inicializarDialogExcluir(separacao, getString(R.string.lbl_exluir_separacao_sem_item));
                }
            }
        };
    }

    /**
     * Builds both lists from MainActivity.separacoes and shows the right one. Null and empty input
     * both end in the empty panel with the floating button visible, so a new separation can still
     * be created.
     */
    private void mostrarListaSeparacao(){
        getMainActivity().desabilitaLoading(false);
        if (getMainActivity().separacoes != null){
            if (getMainActivity().separacoes.size()>0){
                // Both lists are cleared first, because this method runs again on every resume and
                // reload and would otherwise add duplicates.
                conferirSeparacao.clear();
                separacao.clear();
                // Separações ainda não enviadas ao serviço ficam no início da lista
                List<Separacao> separacaoAux = new ArrayList<>();
                // The loop variable shadows the field of the same name. That is why the field is
                // reached through this.separacao inside the loop.
                for (Separacao separacao : getMainActivity().separacoes) {
                    if (separacao.isConferir()) {
                        conferirSeparacao.add(separacao);
                    } else {
                        // An idSeparacaoSevico of 0 marks a separation that has not been sent yet.
                        // These are collected apart and then inserted at index 0, keeping their
                        // order. For example, A(id 7), B(0), C(9), D(0) gives the list B, D, A, C.
                        if (separacao.getIdSeparacaoSevico() == 0) {
                            separacaoAux.add(separacao);
                        } else {
                            this.separacao.add(separacao);
                        }
                    }
                }

                if (separacaoAux.size()>0) {
                    this.separacao.addAll(0, separacaoAux);
                }
                // The create/check choice is shown only when the store enables two-step separation
                // and there is something to check. Otherwise create mode is forced and the radio
                // group is hidden. setChecked also fires the group listener when the checked state
                // changes.
                if (getMainActivity().loja.isHabilitaSeparacaoDuasEtapas()) {
                    if (conferirSeparacao.size()>0){
                        rg_separacao_mercadoria.setVisibility(View.VISIBLE);
                    }else{
                        rb_criar_separacao.setChecked(true);
                        rg_separacao_mercadoria.setVisibility(View.GONE);
                    }
                }else{
                    rb_criar_separacao.setChecked(true);
                    rg_separacao_mercadoria.setVisibility(View.GONE);
                }
                // These two blocks repeat the radio listener's display logic for the current
                // choice. If neither button is checked, neither block runs.
                if (rb_criar_separacao.isChecked()){
                    getMainActivity().mostraBotaoMenu(0);
                    if (this.separacao.size()>0){
                        recyclerview_separacao_mercadoria.setAdapter(new RVCardAdapterSeparation(getContext(), separacao, separacaoOnClickListener(), editarSeparacaoOnClickListener(), excluirSeparacaoOnClickListener()));
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_separacao_mercadoria.setText(getString(R.string.message_selecione_separacao_mercadoria));
                        text_selecione_separacao_mercadoria.setVisibility(View.VISIBLE);
                        recyclerview_separacao_mercadoria.setVisibility(View.VISIBLE);
                    }else{
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_separacao_vazio));
                        text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                        recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                    }
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
                }
                if (rb_conferir_separacao.isChecked()){
                    if (conferirSeparacao.size()>0) {
                        recyclerview_separacao_mercadoria.setAdapter(new RVCardAdapterSeparation(getContext(), conferirSeparacao, separacaoOnClickListener(), editarSeparacaoOnClickListener(), excluirSeparacaoOnClickListener()));
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_separacao_mercadoria.setText(getString(R.string.message_selecione_separacao_mercadoria));
                        text_selecione_separacao_mercadoria.setVisibility(View.VISIBLE);
                        recyclerview_separacao_mercadoria.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_conferir_separacao_vazio));
                        text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                        recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                    }
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                }
            }else{
                getMainActivity().mostraBotaoMenu(0);
                rg_separacao_mercadoria.setVisibility(View.GONE);
                layout_recycler_vazio.setVisibility(View.VISIBLE);
                texte_recycler_vazio.setText(getString(R.string.message_separacao_vazio));
                text_selecione_separacao_mercadoria.setVisibility(View.GONE);
                recyclerview_separacao_mercadoria.setVisibility(View.GONE);
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
            }
        }else{
            getMainActivity().mostraBotaoMenu(0);
            rg_separacao_mercadoria.setVisibility(View.GONE);
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            texte_recycler_vazio.setText(getString(R.string.message_separacao_vazio));
            text_selecione_separacao_mercadoria.setVisibility(View.GONE);
            recyclerview_separacao_mercadoria.setVisibility(View.GONE);
            getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the service for the store's separations with conferir=0. The response goes to
     * MainActivity.handlerBuscarSeparacao. The start date is today minus the number of days saved
     * in PrefsUtil, formatted as yyyy-MM-dd. For example, a setting of "3" sends the day three
     * days before today. The MAC address and serial go along as query parameters.
     */
    public void atualizaListaSeparacao(){
        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
        Calendar calendar = Calendar.getInstance();
        calendar.add(java.util.Calendar.DATE, -Integer.parseInt(PrefsUtil.getExpeditionQtdDias(getMainActivity())));
        new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerBuscarSeparacao, getMainActivity(), PrefsUtil.getToken(getMainActivity())).execute(PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/Separacao/GetSeparacao?loja=%s&data=%s&conferir=0&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
    }

    /**
     * Shows the no-database message, unlocks the spinner and clears the selected store, so a store
     * has to be picked again before anything else.
     */
    public void semConexcao(){
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;
    }

    /**
     * Hides every list view and rebuilds the spinner. position goes back to 0 so the next onResume
     * also shows the spinner instead of the list.
     */
    public void voltarParaSelecaoLoja(){
        text_selecione_separacao_mercadoria.setVisibility(View.GONE);
        recyclerview_separacao_mercadoria.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.GONE);
        rg_separacao_mercadoria.setVisibility(View.GONE);
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
        setupSpinnerValues();
        position = 0;
    }

    /**
     * Opens a rename dialog that cannot be dismissed by tapping outside, with the current name
     * filled in and the cursor at its end. On "yes" it saves the trimmed name and reloads the
     * list.
     */
    private void  inicializarDialogEditar(final Separacao separacao){
        //Definindo Dialog
        View view= getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_coleta_dado, null);
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        //Inicializando componentes
        TextView textTitulo = view.findViewById(R.id.text_titulo);
        // On API 22 (LOLLIPOP_MR1) and below, the dialog also shows its icon.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);
        }
        EditText text      = (EditText) view.findViewById(R.id.edit_default_answer);
        ImageView image_view_limpar = (ImageView) view.findViewById(R.id.image_view_limpar);
        // The clear button empties the field and hides itself. The watcher below then sees an
        // empty text and keeps it hidden.
        image_view_limpar.setOnClickListener(v -> {
            text.setText("");
            image_view_limpar.setVisibility(View.GONE);
        });
        // The clear button is visible only while the field has focus.
        text.setOnFocusChangeListener((v, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });
        Button btnSim      = (Button) view.findViewById(R.id.btn_sim);
        Button btnNao      = (Button) view.findViewById(R.id.btn_nao);
        //Setando valores
        textTitulo.setText(getString(R.string.alterar));
        text.setText(separacao.getNomeSeparacao());
        text.setSelection(separacao.getNomeSeparacao().length());
        text.setVisibility(View.VISIBLE);
        btnSim.setText(getString(R.string.alterar));
        btnNao.setText(getString(R.string.sair));
        //adicionado eventos
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>=1){
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>=1){
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length()==0){
                    image_view_limpar.setVisibility(View.GONE);
                }
            }
        });
        text.requestFocus();
        // The soft keyboard is requested 20 ms later through postDelayed, after requestFocus has
        // run, rather than called at once.
        text.postDelayed(() -> getMainActivity().methodManager.showSoftInput(text, 0), 20);
        // Blank or all-space input does nothing, and the dialog stays open with isClicked still
        // set. Otherwise the name is saved trimmed, for example "  Lote 2 " becomes "Lote 2". The
        // guard is released and the list is reloaded with a TaskGetListDAO with code 19 for the
        // current store.
        btnSim.setOnClickListener(v -> {
            if (!text.getText().toString().trim().isEmpty()) {
                separacao.setNomeSeparacao(text.getText().toString().trim());
                new SeparacaoDAO(getContext()).editarSeparacao(separacao);
                dialog.dismiss();
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                isClicked = false;
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 19, getMainActivity().loja.getCod()).execute(getContext());
            }
        });
        // Closing without saving only dismisses the dialog and releases the guard, so other edit
        // or delete taps work again.
        btnNao.setOnClickListener(v -> {
            dialog.dismiss();
            isClicked = false;
        });
    }

    /**
     * Opens the delete confirmation dialog with the given message. The separation is deleted only
     * if the user types the confirmation word, and the list is then reloaded the same way as after
     * a rename.
     */
    private void  inicializarDialogExcluir(final Separacao separacao, String mensagem){
        //Definindo Dialog
        View view= getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_coleta_dado, null);
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        //Inicializando componentes
        TextView textMensagem = view.findViewById(R.id.text_message_default_question);
        TextView textTitulo = view.findViewById(R.id.text_titulo);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);
        }
        EditText text      = (EditText) view.findViewById(R.id.edit_default_answer);
        ImageView image_view_limpar = (ImageView) view.findViewById(R.id.image_view_limpar);
        image_view_limpar.setOnClickListener(v -> {
            text.setText("");
            image_view_limpar.setVisibility(View.GONE);
        });
        text.setOnFocusChangeListener((v, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });
        Button btnSim      = (Button) view.findViewById(R.id.btn_sim);
        Button btnNao      = (Button) view.findViewById(R.id.btn_nao);
        //Setando valores
        textTitulo.setText(getString(R.string.excluir));
        textMensagem.setText(mensagem);
        // The field accepts at most three characters, the length of the word "sim" checked below.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        //adicionado eventos
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>=1){
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>=1){
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length()==0){
                    image_view_limpar.setVisibility(View.GONE);
                }
            }
        });
        text.requestFocus();
        text.postDelayed(() -> getMainActivity().methodManager.showSoftInput(text, 0), 20);
        btnSim.setOnClickListener(v -> {
            // Deletion needs the trimmed text to equal "sim" ignoring case. For example, "SIM"
            // deletes and "si" does nothing, with the dialog left open and isClicked still set.
            if ((!text.getText().toString().trim().isEmpty()) && (text.getText().toString().trim().equalsIgnoreCase("sim"))) {
                new SeparacaoDAO(getContext()).excluirSeparacao(separacao);
                dialog.dismiss();
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                isClicked = false;
                // Same reload as after a rename: a TaskGetListDAO with code 19 for the current
                // store, whose result goes to MainActivity's handler.
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 19, getMainActivity().loja.getCod()).execute(getContext());
            }
        });
        // Cancelling only dismisses the dialog and releases the guard. Nothing is deleted.
        btnNao.setOnClickListener(v -> {
            dialog.dismiss();
            isClicked = false;
        });
    }
}
