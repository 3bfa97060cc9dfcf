/*
 * Shows the counts ("balancos") available for one store and starts loading the items of whichever
 * count the user taps. When the stored store code is nonzero the store is fixed and its list is
 * shown directly; when it is zero a spinner of stores lets the user choose one first. Nearly all
 * state lives on MainActivity and is shared with this fragment: the store list, the chosen store,
 * the cached count list, the selected count and the isIpIncorreto flag. Loading runs in background
 * tasks that report to handlers owned by MainActivity, which pick between a REST request and a
 * local task depending on isIpIncorreto.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentBalanco;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterBalanco;
import br.com.zenrebex.hipcontagem.dao.BalancoDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

public class LojaBalancoFragment extends Fragment{
    private RecyclerView recyclerView;
    private TextView text_selecione_balanco, texte_recycler_vazio;
    private Spinner spinner_lojas;
    private LinearLayout layout_spinner_loja, layout_recycler_vazio;
    /**
     * Spinner position last handled by the listener; -1 means no position is waiting to be
     * restored. setupSpinnerValues reselects it and the listener compares against it to spot a
     * repeated event for the same store.
     */
    private int id = -1;
    //Posicao da loja restaurada no spinner
    private int idoff = 0;

    public boolean isBalancoFechado = false;

    public LojaBalancoFragment(){          // Necessário construtor vazio
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_loja_balanco, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerview_balancos);
        text_selecione_balanco = rootView.findViewById(R.id.text_selecione_balanco);
        layout_spinner_loja = rootView.findViewById(R.id.layout_spinner_loja);
        texte_recycler_vazio = rootView.findViewById(R.id.texte_recycler_vazio);
        layout_recycler_vazio = rootView.findViewById(R.id.layout_recycler_vazio);

        // Vertical list of count cards; the adapter is set later, once a count list is available.
        recyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity()));

        spinner_lojas = rootView.findViewById(R.id.spinner_lojas);

        return rootView;
    }

    @Override
    public void onResume(){
        // Clears any loading overlay and refresh indicator left by a previous screen before this
        // screen decides whether to start a new load.
        getMainActivity().desabilitaLoading(false);
        getMainActivity().swipeView.setRefreshing(false);

        getMainActivity().mostraBotaoMenu(0);
        //apontando pra nenhum fragement
        if (!getMainActivity().downloadInformation && !getMainActivity().isAppSegundoPlano) {
            // A nonzero stored store code means the store is fixed and the spinner stays hidden.
            // Integer.parseInt throws NumberFormatException if the preference is not a number.
            if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
                //Verificando se as informacoes necessarias para pode restaurar o Fragement nao estao nulas
                if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                    // A null list means counts were never loaded for this store. The Loja overload
                    // of GetListDAO starts TaskDAOVerificar, and isAutalizaListaBalanco is raised
                    // beforehand.
                    if (getMainActivity().balancos == null) {
                        layout_spinner_loja.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));
                        getMainActivity().isAutalizaListaBalanco = true;
                        GetListDAO(getMainActivity().loja);
                    } else if (getMainActivity().balancos != null && getMainActivity().balancos.size() > 0) {
                        // Nao precisa passar no setupDropdown
                        layout_spinner_loja.setVisibility(View.GONE);

                        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        // Rebuilds the adapter from the cached list, so coming back to this screen
                        // does not refetch counts.
                        recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getContext(), balancoOnClickListener()));

                        recyclerView.setVisibility(View.VISIBLE);
                        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);

                        text_selecione_balanco.setText(getString(R.string.message_selecione_balanco));
                        text_selecione_balanco.setVisibility(View.VISIBLE);
                        // Pull-to-refresh is allowed only while isIpIncorreto is false.
                        if (!getMainActivity().isIpIncorreto) {
                            getMainActivity().swipeView.setEnabled(true);
                        } else {
                            getMainActivity().swipeView.setEnabled(false);
                        }
                    } else {
                        // Reached when the list is non-null but empty: an empty-state message is
                        // shown instead of the list.
                        getMainActivity().desabilitaLoading(false);

                        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);

                        layout_spinner_loja.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        layout_recycler_vazio.setVisibility(View.VISIBLE);

                        texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
                        text_selecione_balanco.setVisibility(View.GONE);
                        spinner_lojas.setEnabled(true);
                        if (!getMainActivity().isIpIncorreto) {
                            getMainActivity().swipeView.setEnabled(true);
                        } else {
                            getMainActivity().swipeView.setEnabled(false);
                        }
                    }
                } else {
                    // Without the store list or the chosen store, the int overload reloads using
                    // the stored code directly.
                    layout_spinner_loja.setVisibility(View.GONE);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    GetListDAO(Integer.parseInt(PrefsUtil.getLoja(getContext())));
                }
            } else if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {
                getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);

                if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                    // A non-empty cache leads to setupSpinnerValues, which restores the saved
                    // position through id so the listener reuses the cache instead of fetching.
                    if(getMainActivity().balancos != null && getMainActivity().balancos.size() > 0){
                        setupSpinnerValues();
                    }else{
                        // The adapter is built only when missing, so an existing spinner selection
                        // is not reset.
                        if (spinner_lojas.getAdapter() == null) {
                            setupSpinnerValues();
                        }
                        //Vamos setar as informação no layout da tela
                        //caso nao tenha nenhum balanco
                        getMainActivity().desabilitaLoading(false);
                        //Caso o usuário escolha a loja "Selecione" o recyclerview vazio nao aparece.
                        if (spinner_lojas.getSelectedItemPosition() == 0) {
                            layout_recycler_vazio.setVisibility(View.GONE);
                        } else {
                            layout_recycler_vazio.setVisibility(View.VISIBLE);
                        }

                        texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
                        text_selecione_balanco.setVisibility(View.GONE);
                        spinner_lojas.setEnabled(true);

                        // Clearing the cache means the next store chosen in the spinner fails the
                        // cache check in the listener and triggers a fresh load.
                        getMainActivity().balancos = null;
                    }

                } else {
                    layout_spinner_loja.setVisibility(View.GONE);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    GetListDAO(Integer.parseInt(PrefsUtil.getLoja(getContext())));
                }
            }
        }
        // super.onResume runs only after all visibility changes above.
        super.onResume();
    }

    /**
     * Fills the spinner with MainActivity's store list and installs the selection listener.
     * Position 0 is the "Selecione" placeholder, which clears the screen instead of loading
     * anything. The spinner reports its selection to the listener after layout, so restoring a
     * position here also drives one pass through the listener.
     */
    public void setupSpinnerValues(){
        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        spinner_lojas.setVisibility(View.VISIBLE);
        spinner_lojas.setAdapter(new ArrayAdapter<Loja>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));

        // Hands a saved position over to idoff and resets id to -1, so the listener takes the
        // cache path and not the repeat path. For example, id=3 gives setSelection(3), idoff=3 and
        // id=-1; the listener then sees position 3, finds id different from it and idoff equal to
        // it, and shows the cached counts.
        if (id != -1) {
            spinner_lojas.setSelection(id);
            idoff = id;
            id = -1;
        }

        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // Any real store, as opposed to the placeholder at position 0.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().swipeView.setEnabled(true);
                    recyclerView.setVisibility(View.GONE);
                    // The cast relies on the adapter built above holding Loja objects.
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();

                    // Blocks further choices while this selection is handled; every path below
                    // that disables it re-enables it before returning.
                    spinner_lojas.setEnabled(false);

                    // Equality means the same position was reported again, so the else branch only
                    // redisplays the cached list.
                    if(LojaBalancoFragment.this.id != spinner_lojas.getSelectedItemPosition()){
                        //Vamos ver se apenas vamos setar o valor caso nao seja nulo
                        //e a loja selecionada for igual a selecionada anteriormente
                        //Vamos ver se tem um balanco, pois o usuario pode ter setado pra null caso nao tenha nenhum balanco
                        if (getMainActivity().balancos != null && idoff == spinner_lojas.getSelectedItemPosition()) {
                            // Alguns balanco, ok, vamos usar a info armazenada
                            if (getMainActivity().balancos != null && getMainActivity().balancos.size() > 0) {

                                // The cache belongs to the store at idoff, which is this position,
                                // so it is shown without a new request.
                                layout_spinner_loja.setVisibility(View.VISIBLE);
                                getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getContext(), balancoOnClickListener()));
                                recyclerView.setVisibility(View.VISIBLE);

                                text_selecione_balanco.setText(getString(R.string.message_selecione_balanco));
                                text_selecione_balanco.setVisibility(View.VISIBLE);
                                if (!getMainActivity().isIpIncorreto) {
                                    getMainActivity().swipeView.setEnabled(true);
                                } else {
                                    getMainActivity().swipeView.setEnabled(false);
                                }
                            } else {
                                //Sem balanco vamos definir informacao
                                getMainActivity().desabilitaLoading(false);
                                layout_recycler_vazio.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
                                text_selecione_balanco.setVisibility(View.GONE);
                                //Vamos definir na memoria que o cliente nao tem nenhum balanco
                                getMainActivity().balancos = null;
                            }

                        } else {
                            //Nao tem balanco precisamos baixar a informacao
                            getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));
                            //Vamos guardar o position pra podermos verificar na hora de setar a informacao
                            id = spinner_lojas.getSelectedItemPosition();
                            // With idoff at 0, which is the placeholder position, a later event
                            // for a real store cannot match it.
                            idoff = 0;
                            // Starts TaskDAOVerificar for the newly chosen store; its result goes
                            // to MainActivity's handler, not back into this listener.
                            GetListDAO(getMainActivity().loja);
                        }

                        spinner_lojas.setEnabled(true);
                        // Recording the position makes a repeated event for the same store take
                        // the redisplay branch below.
                        id = spinner_lojas.getSelectedItemPosition();

                    } else {
                        text_selecione_balanco.setVisibility(View.VISIBLE);
                        // This redisplay uses the activity as the adapter's context; otherwise it
                        // matches the cache path above.
                        recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getMainActivity(), balancoOnClickListener()));
                        recyclerView.setVisibility(View.VISIBLE);
                        id = spinner_lojas.getSelectedItemPosition();
                        spinner_lojas.setEnabled(true);
                    }
                } else {
                    // The placeholder was chosen: the list, the hint, the empty state and
                    // pull-to-refresh are all switched off.
                    layout_recycler_vazio.setVisibility(View.GONE);
                    getMainActivity().swipeView.setEnabled(false);

                    id = spinner_lojas.getSelectedItemPosition();
                    text_selecione_balanco.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    //Resetando os balancos usando em caso do usuario tiver selecionado um balanco de uma loja
                    // e depois escolher a opção Selecione
                    getMainActivity().balancos = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Loads by numeric store code through TaskGetListDAO with mode 0, and is used when no Loja
     * object is available yet.
     */
    private void GetListDAO(int loja) {
        new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, loja).execute(getMainActivity());
    }

    /**
     * Overload taking a full Loja, which starts TaskDAOVerificar with mode 5; both overloads
     * report to handlers on MainActivity.
     */
    private void GetListDAO(Loja loja) {
        new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, loja).execute(getMainActivity());
    }

    /**
     * getActivity returns null while the fragment is detached, so each caller assumes it is
     * attached. A host that is not MainActivity causes a ClassCastException.
     */
    private MainActivity getMainActivity(){
        return (MainActivity)getActivity();
    }

    /**
     * Both branches do the same work, and differ only in the order of the loading and swipe calls.
     * The tapped count is stored on MainActivity first because the request URL reads it back
     * through getBalancoSelecionado. When isIpIncorreto is set, TaskGetListDAO with mode 2 is used
     * instead of the REST GetDetails call, and the home-as-up button is left untouched.
     */
    private RVCardAdapterBalanco.BalancoOnClickListener balancoOnClickListener(){
        return balanco -> {
            if (Integer.parseInt(PrefsUtil.getLoja(getMainActivity())) != 0) {
                getMainActivity().setBalancoSelecionado(balanco);
                getMainActivity().swipeView.setEnabled(false);
                getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_balanco));
                //verificando se o IP esta com o valor incorreto
                if (getMainActivity().isIpIncorreto) {
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 2, balanco).execute(getMainActivity());
                } else {
                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    // Builds the GetDetails URL from the stored server address plus the store
                    // code, the count code and the device's MAC address and serial, and sends the
                    // stored token along with the task.
                    new TaskRest(TaskRest.RequestMethod.GET,
                            getMainActivity().handlerListarItensBalanco,
                            getMainActivity(),
                            PrefsUtil.getToken(getMainActivity())).execute(PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/Balanco/GetDetails?loja=%s&codigo=%s&macaddress=%s&serial=%s",
                            getMainActivity().loja.getCod(),
                            getMainActivity().getBalancoSelecionado().getCodigo(),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial()));
                }
            } else {
                getMainActivity().setBalancoSelecionado(balanco);

                getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_balanco));
                getMainActivity().swipeView.setEnabled(false);
                //verificando se o IP esta com o valor incorreto
                if (getMainActivity().isIpIncorreto) {
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 2, balanco).execute(getMainActivity());
                } else {
                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    new TaskRest(TaskRest.RequestMethod.GET,
                            getMainActivity().handlerListarItensBalanco,
                            getMainActivity(),
                            PrefsUtil.getToken(getMainActivity())).execute(PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/Balanco/GetDetails?loja=%s&codigo=%s&macaddress=%s&serial=%s",
                            getMainActivity().loja.getCod(),
                            getMainActivity().getBalancoSelecionado().getCodigo(),
                            getMainActivity().androidInformation.getMacAddress(),
                            getMainActivity().androidInformation.getSerial()));
                }
            }
        };
    }

    /**
     * Shows a non-cancelable dialog, so only the OK button closes it. The extra icon appears only
     * up to API 22 (LOLLIPOP_MR1).
     */
    public void inicializarDialogDefault(String message) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_alert_error, null);
        final AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        ((TextView) view.findViewById(R.id.text_message_default_alert)).setText(message);
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);
        }

        (view.findViewById(R.id.btn_ok)).setOnClickListener(v -> {
            // On OK, the locally stored counts for the selected count's store are deleted before
            // the list is requested again from the server. This needs a selected count and a
            // current store.
            new BalancoDAO(getMainActivity()).excluirBalanco(getMainActivity().getBalancoSelecionado().getLoja());
            getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));
            new TaskRest(TaskRest.RequestMethod.GET,
                    getMainActivity().handlerListarBalanco,
                    getMainActivity(),
                    PrefsUtil.getToken(getMainActivity())).execute(PrefsUtil.getEndereco(getMainActivity()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s",
                    String.valueOf(getMainActivity().loja.getCod()),
                    getMainActivity().androidInformation.getMacAddress(),
                    getMainActivity().androidInformation.getSerial()));
            // The dialog is dismissed only after the request has been started.
            dialog.dismiss();
        });
    }

    /**
     * Refreshes the count list for the current store. It first clears isAutalizaListaBalanco and
     * the swipe spinner, then either requests GetBalancos from the server or, when isIpIncorreto
     * is set, runs TaskGetListDAO with mode 1 on the same store code. It needs MainActivity.loja
     * to be non-null.
     */
    public void atualizaListaBalanco(){
        //Para o swipeRefresh
        getMainActivity().isAutalizaListaBalanco = false;
        getMainActivity().swipeView.setRefreshing(false);

        getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));
        if (!getMainActivity().isIpIncorreto) {
            new TaskRest(TaskRest.RequestMethod.GET,
                    getMainActivity().handlerListarBalanco,
                    getMainActivity(),
                    PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s",
                    String.valueOf(getMainActivity().loja.getCod()),
                    getMainActivity().androidInformation.getMacAddress(),
                    getMainActivity().androidInformation.getSerial()));
        } else {
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 1, getMainActivity().loja.getCod()).execute(getContext());
        }
    }

    /**
     * Shows the no-database message and frees the spinner. Clearing loja sends the next onResume
     * down the branch that reloads using the stored store code.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        //Caso o usuario nao tenha a loja definida.
        getMainActivity().loja = null;
    }
}
