/*
 * Lets the user pick a store and then a balanço to link to that store's pre-count, working from
 * state held on MainActivity. onResume reads that state and either starts a load or draws what is
 * already loaded. A load is the store list through TaskGetListDAO, or the balanço list through
 * TaskRest or TaskDAOVerificar. The tasks report to handlers held by MainActivity, and the public
 * methods here redraw the screen from whatever that state holds afterwards. Tapping a balanço card
 * opens a confirmation dialog, and vincular stores the link through PreContagemDAO and moves
 * navigation on.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPreContagem;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import br.com.zenrebex.hipcontagem.dao.PreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.ProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

public class LojaBalancoPreContagemFragment extends Fragment {

    private Spinner spinner_lojas;
    private LinearLayout layout_spinner_loja;
    private RecyclerView recyclerView;
    private TextView text_selecione_balanco, texte_recycler_vazio;
    private LinearLayout layout_recycler_vazio;
    /**
     * Set while the link confirmation dialog is open, so that more card taps are ignored; either
     * dialog button clears it.
     */
    private boolean isPerguntaBalaco = false;


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_loja_balanco, container, false);


        recyclerView = view.findViewById(R.id.recyclerview_balancos);
        text_selecione_balanco = view.findViewById(R.id.text_selecione_balanco);
        texte_recycler_vazio = view.findViewById(R.id.texte_recycler_vazio);
        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);


        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        spinner_lojas = view.findViewById(R.id.spinner_lojas);
        TextView textView = view.findViewById(R.id.text_selecione_loja);

        // Only the label text is set here; the spinner gets its adapter later, in
        // setupSpinnerValues.
        textView.setText(getString(R.string.message_seleicone_loja_pre_contagem));

        layout_spinner_loja = view.findViewById(R.id.layout_spinner_loja);

        return view;
    }

    @Override
    public void onResume() {

        getMainActivity().mostraBotaoMenu(0);
        // Nothing is loaded or redrawn while MainActivity reports a download in progress or the
        // app in the background; only the menu button call above still runs.
        if (!getMainActivity().downloadInformation && !getMainActivity().isAppSegundoPlano) {
            // The saved store preference must parse as an integer, or parseInt throws
            // NumberFormatException. The != 0 and == 0 tests cover every value, so one of the two
            // branches always runs.
            if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {

                // Balanços can be fetched only once both the store list and a chosen store exist;
                // otherwise the last else loads the store list first.
                if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                    // A null list means balanços were never fetched. An empty list means a fetch
                    // returned none, and the last else handles that case.
                    if (getMainActivity().balancos == null) {


                        layout_spinner_loja.setVisibility(View.GONE);

                        // The drawer stays locked while loading; the empty-list branch and
                        // vincularBalanco unlock it.
                        getMainActivity().drawerLOCKED();


                        getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));


                        // Raised before the request starts; atualizaListaBalanco clears it and
                        // vincularBalanco recomputes it.
                        getMainActivity().isAutalizaListaBalanco = true;
                        // When MainActivity flags the address as wrong and there is no connection,
                        // nothing is requested from the server; TaskDAOVerificar runs with option
                        // 6 for the chosen store instead.
                        if (getMainActivity().isIpIncorreto && !getMainActivity().isConnected) {

                            new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar,
                                    6, getMainActivity().loja).execute(getContext());

                        } else {

                            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            // Builds the request from the saved server address plus GET
                            // /api/Balanco/GetBalancos, with the store code, device MAC address
                            // and serial as query parameters, and sends it with the saved token.
                            // For store code 12 the query begins ?loja=12&macaddress=. The reply
                            // goes to handlerListarBalanco.
                            new TaskRest(TaskRest.RequestMethod.GET,
                                    getMainActivity().handlerListarBalanco,
                                    getMainActivity(),
                                    PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
                        }


                    } else if (getMainActivity().balancos != null &&
                            getMainActivity().balancos.size() > 0) {


                        layout_spinner_loja.setVisibility(View.GONE);
                        // With no balanço chosen yet, the cards are shown for picking. Once one is
                        // chosen, only the "selected" label is shown and the list is left as it
                        // was.
                        if (getMainActivity().getBalancoSelecionado() == null) {

                            recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getContext(), balancoOnClickListener()));
                            recyclerView.setVisibility(View.VISIBLE);
                            text_selecione_balanco.setText(getString(R.string.message_selecione_balanco));
                            text_selecione_balanco.setVisibility(View.VISIBLE);
                        } else {

                            text_selecione_balanco.setVisibility(View.VISIBLE);
                            text_selecione_balanco.setText(getString(R.string.balano_selecionado));
                        }


                        // The new-item button appears only when the stored pre-count creation
                        // preference is non-empty and reads "true" in any letter case, as
                        // Boolean.parseBoolean accepts. This code only ever shows it and never
                        // hides it.
                        if (!PrefsUtil.getCriaBalancoPreContagem(getMainActivity()).isEmpty() && Boolean.parseBoolean(PrefsUtil.getCriaBalancoPreContagem(getMainActivity())))
                            getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
                    } else {

                        // Empty list: the drawer is unlocked, loading ends, and the empty message
                        // replaces the selection prompt.
                        getMainActivity().drawerUNLOCKED();

                        layout_spinner_loja.setVisibility(View.GONE);
                        getMainActivity().desabilitaLoading(true);
                        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
                        text_selecione_balanco.setVisibility(View.GONE);
                    }

                } else {

                    layout_spinner_loja.setVisibility(View.GONE);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    // Store list not loaded yet: TaskGetListDAO runs with option 0 and the saved
                    // store code, and reports to handlerTaskGetListDAO.
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
                }
            } else if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {

                // This branch is the same as the non-zero one above, except that isTaskOn is cleared
                // when balancos exist.
                if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                    if (getMainActivity().balancos == null) {


                        layout_spinner_loja.setVisibility(View.GONE);

                        getMainActivity().drawerLOCKED();

                        getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));


                        getMainActivity().isAutalizaListaBalanco = true;
                        if (getMainActivity().isIpIncorreto && !getMainActivity().isConnected) {

                            new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar,
                                    6, getMainActivity().loja).execute(getContext());

                        } else {

                            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerListarBalanco,
                                    getMainActivity(), PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
                        }


                    } else if (getMainActivity().balancos != null &&
                            getMainActivity().balancos.size() > 0) {

                        getMainActivity().isTaskOn = false;

                        layout_spinner_loja.setVisibility(View.GONE);
                        if (getMainActivity().getBalancoSelecionado() == null) {

                            recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getContext(), balancoOnClickListener()));
                            recyclerView.setVisibility(View.VISIBLE);
                            text_selecione_balanco.setText(getString(R.string.message_selecione_balanco));
                            text_selecione_balanco.setVisibility(View.VISIBLE);
                        } else {

                            text_selecione_balanco.setVisibility(View.VISIBLE);
                            text_selecione_balanco.setText(getString(R.string.balano_selecionado));
                        }


                        if (!PrefsUtil.getCriaBalancoPreContagem(getMainActivity()).isEmpty() && Boolean.parseBoolean(PrefsUtil.getCriaBalancoPreContagem(getMainActivity())))
                            getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
                    } else {

                        getMainActivity().drawerUNLOCKED();

                        layout_spinner_loja.setVisibility(View.GONE);
                        getMainActivity().desabilitaLoading(true);
                        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
                        text_selecione_balanco.setVisibility(View.GONE);
                    }

                } else {

                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));

                    layout_spinner_loja.setVisibility(View.GONE);
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
                }

            }
        }

        super.onResume();
    }

    /**
     * Reloads the balanço list. The swipe refresh indicator stops at once and the loading overlay
     * takes its place. The selected store must be non-null, because its code goes into both
     * possible requests.
     */
    public void atualizaListaBalanco() {

        getMainActivity().isAutalizaListaBalanco = false;


        getMainActivity().swipeView.setRefreshing(false);

        getMainActivity().habilitaLoading(getString(R.string.message_carregando_balancos));


        // With a good address the server is asked again. When the address is flagged wrong,
        // TaskGetListDAO runs with option 1 for the current store code instead.
        if (!getMainActivity().isIpIncorreto) {
            new TaskRest(TaskRest.RequestMethod.GET,
                    getMainActivity().handlerListarBalanco, getMainActivity(),
                    PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));

        } else {
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 1, getMainActivity().loja.getCod()).execute(getContext());

        }

    }

    /**
     * Builds the card tap handler. The flag means a tap while a dialog is open does nothing, so at
     * most one confirmation dialog exists at a time.
     */
    private RVCardAdapterBalanco.BalancoOnClickListener balancoOnClickListener() {
        return balanco -> {
            if (!isPerguntaBalaco) {
                isPerguntaBalaco = true;
                inicializarDialogPergunta(getString(R.string.message_vincular_balanco,
                        balanco.getDescricao()), balanco);
            }
        };
    }


    /**
     * Redraws the balanço step from MainActivity's state. When the balanço is flagged closed, the
     * list is fetched again. Otherwise the cards or the empty message are drawn from the list
     * already held, so that list must not be null here.
     */
    public void vincularBalanco() {

        layout_spinner_loja.setVisibility(View.GONE);
        // Loading is switched off first; the closed-balanço branch turns it back on with a
        // product-loading message.
        getMainActivity().desabilitaLoading(false);

        if (getMainActivity().isBalancoFechado) {

            // The list-refresh flag is raised only when ProdutoDAO reports no products stored
            // locally for this store.
            getMainActivity().isAutalizaListaBalanco = !(new ProdutoDAO(getContext())).existesProduto(getMainActivity().loja.getCod());

            getMainActivity().habilitaLoading(getString(R.string.message_carregando_produtos));

            new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerListarBalanco,
                    getMainActivity(), PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Balanco/GetBalancos?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));

        } else if (getMainActivity().balancos.size() > 0) {
            text_selecione_balanco.setVisibility(View.GONE);
            recyclerView.setAdapter(new RVCardAdapterBalanco(getMainActivity().balancos, getContext(), balancoOnClickListener()));
            recyclerView.setVisibility(View.VISIBLE);
            text_selecione_balanco.setText(getString(R.string.message_selecione_balanco));
            text_selecione_balanco.setVisibility(View.VISIBLE);
            getMainActivity().isTaskOn = false;
        } else {


            getMainActivity().desabilitaLoading(false);
            getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
            getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
            texte_recycler_vazio.setText(getString(R.string.message_balanco_vazio));
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            text_selecione_balanco.setVisibility(View.GONE);
        }

        // While pre-count items are being resent, the drawer stays locked without the toolbar and
        // an Up arrow is shown; otherwise the drawer is unlocked.
        if (!getMainActivity().isReenviaPreContagem)
            getMainActivity().drawerUNLOCKED();
        else {

            getMainActivity().drawerLOCKEDSemToobar();
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (!PrefsUtil.getCriaBalancoPreContagem(getMainActivity()).isEmpty() && Boolean.parseBoolean(PrefsUtil.getCriaBalancoPreContagem(getMainActivity())))
            getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);

    }


    /**
     * Shows the store spinner filled from MainActivity's store list, which must already be loaded.
     * Choosing any entry except the first records it as the store, disables the spinner and runs
     * TaskDAOVerificar with option 5 for it. The spinner stays disabled until semConexcao enables
     * it again.
     */
    public void setupSpinnerValues() {

        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);

        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));
        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Position 0 does not pick a store; it only hides the empty panel.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    spinner_lojas.setEnabled(false);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja).execute(getMainActivity());
                } else
                    layout_recycler_vazio.setVisibility(View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Shows the no-product-database message, re-enables the store spinner and clears the chosen
     * store. With the store null, the next onResume takes the store-loading path again.
     */
    public void semConexcao() {

        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;

    }

    /**
     * Shows a non-cancellable yes/no dialog for linking one balanço. Both buttons clear
     * isPerguntaBalaco; without that, no later card tap could open a dialog.
     */
    private void inicializarDialogPergunta(String messagem, final Balanco balanco) {

        final View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);

        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
                .setCancelable(false)
                .setView(view)
                .show();

        // Devices at API level 22 or lower also show the dialog's icon image.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            ImageView imageView = view.findViewById(R.id.image_view_icone);

            imageView.setVisibility(View.VISIBLE);
        }

        TextView text_message_default_question = view.findViewById(R.id.text_message_default_question);

        text_message_default_question.setText(messagem);

        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);

        // Yes links first and then closes. A click is acted on only when the view is in touch
        // mode, so a click made in non-touch mode leaves the dialog open and the flag set.
        btn_sim.setOnClickListener(v -> {
            if (v.isInTouchMode()) {

                vincular(balanco);

                isPerguntaBalaco = false;
                dialog.dismiss();
            }
        });

        btn_nao.setOnClickListener(v -> {
            if (v.isInTouchMode()) {
                dialog.dismiss();
                isPerguntaBalaco = false;
            }
        });

    }

    /**
     * Links the balanço to the store's pre-count, then opens the screen the link was asked for.
     */
    public void vincular(Balanco balanco) {

        // The selection is stored on MainActivity first, because the lines after this read it back
        // from there.
        getMainActivity().setBalancoSelecionado(balanco);

        recyclerView.setVisibility(View.GONE);
        text_selecione_balanco.setVisibility(View.GONE);

        // Persists the pair of store code and balanço code through PreContagemDAO, for example
        // store 12 with balanço 345.
        new PreContagemDAO(getContext()).inserirBalanco(getMainActivity().loja.getCod(), getMainActivity().getBalancoSelecionado().getCodigo());

        getMainActivity().layout_informacao_secundario.setVisibility(View.VISIBLE);
        getMainActivity().text_informacao_2.setText(String.valueOf(getMainActivity().getBalancoSelecionado().getCodigo()));
        getMainActivity().text_informacao_3.setText(getMainActivity().getBalancoSelecionado().getDescricao());

        // When resending, mudarFragmentPrecContagem is called with 2; otherwise MainActivity's
        // stored navigation item is selected again.
        if (getMainActivity().isReenviaPreContagem)
            getMainActivity().mudarFragmentPrecContagem(2);
        else
            getMainActivity().onNavigationItemSelected(getMainActivity().getItem());
    }

    /**
     * Casts without a check, so the host must be MainActivity. getActivity returns null once the
     * fragment is detached, so every caller needs an attached fragment.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
