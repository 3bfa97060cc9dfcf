/*
 * Shows one store's data collections in a list that switches between unsent and sent entries, and
 * offers a store spinner when the saved store preference is 0. The lists and the chosen store live
 * on MainActivity (coletaDados, coletaEnviados, lojas, loja). This fragment reads and overwrites
 * those fields rather than keeping copies. onResume either draws the list from them, shows the
 * spinner, or puts up the loading screen and starts TaskGetListDAO. The public methods redraw the
 * view from those activity fields. Card clicks open other fragments or an edit/delete dialog,
 * which writes through ColetaDadoDAO and then requests the list again with TaskGetListDAO code 6.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentColetaDado;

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
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoColetaDado;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterColetaDado;
import br.com.zenrebex.hipcontagem.dao.ColetaDadoDAO;
import br.com.zenrebex.hipcontagem.dao.LojaDAO;
import br.com.zenrebex.hipcontagem.model.ColetaDado;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by a MainActivity, since every access to shared state goes through an unchecked
 * cast of getActivity.
 */
public class LojaColetaDadoFragment extends Fragment {

    private RecyclerView recyclerview_coleta_cado;
    private Spinner spinner_lojas;
    private TextView text_selecione_coleta_cado, texte_recycler_vazio;
    private LinearLayout layout_recycler_vazio, layout_spinner_loja;
    private RadioButton rb_nao_enviados, rb_enviados;
    private RadioGroup rg_coleta;
    /**
     * Set to 1 once a store has been picked from the spinner and its data requested, so a later
     * onResume shows that store's list instead of the spinner; voltarParaSelecaoLoja sets it back
     * to 0.
     */
    public int postion = 0;
    /**
     * Picks the tab atualizaListaColetaDado checks: true selects the unsent tab, false selects the
     * sent tab.
     */
    public boolean isTrocaColeta;
    /**
     * Records whether the last atualizaListaColetaDado left the radio group visible; when false
     * and the unsent tab is checked, that method ends by showing the new-collection FAB.
     */
    private boolean isRgColeta = false;
    /**
     * Stops a second edit dialog from opening until the current one is confirmed or closed with
     * btn_nao, both of which reset it.
     */
    private boolean isClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loja_coleta_dado, container, false);

        recyclerview_coleta_cado = view.findViewById(R.id.recyclerview_coleta_cado);
        recyclerview_coleta_cado.setLayoutManager(new LinearLayoutManager(view.getContext()));
        spinner_lojas = (Spinner) view.findViewById(R.id.spinner_lojas);
        text_selecione_coleta_cado = (TextView) view.findViewById(R.id.text_selecione_coleta_cado);
        texte_recycler_vazio = (TextView) view.findViewById(R.id.texte_recycler_vazio);
        layout_recycler_vazio = (LinearLayout) view.findViewById(R.id.layout_recycler_vazio);
        layout_spinner_loja = (LinearLayout) view.findViewById(R.id.layout_spinner_loja);
        rg_coleta = (RadioGroup) view.findViewById(R.id.rg_coleta);
        rb_nao_enviados = (RadioButton) view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = (RadioButton) view.findViewById(R.id.rb_enviados);

        // Switching tabs swaps the adapter. Unsent entries use the card adapter with open, edit
        // and delete callbacks and keep the FAB. Sent entries use the history adapter with open
        // and resend callbacks and hide the FAB. RadioGroup also fires this when setChecked
        // changes the selection in code.
        rg_coleta.setOnCheckedChangeListener((radioGroup, i) -> {

            switch (i) {
                case R.id.rb_nao_enviados:
                    getMainActivity().mostraBotaoMenu(0);
                    recyclerview_coleta_cado.setAdapter(new RVCardAdapterColetaDado(getContext(), getMainActivity().coletaDados, coletaDadoOnClickListener(), editarColetaDadoOnClickListener(), excluirColetaDadoOnClickListener()));
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);

                    // An empty list replaces the RecyclerView and hint text with the empty-state
                    // layout and a message specific to the tab.
                    if (getMainActivity().coletaDados.size() > 0) {
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_coleta_cado.setText(getString(R.string.message_selecione_coleta_cado));
                        text_selecione_coleta_cado.setVisibility(View.VISIBLE);
                        recyclerview_coleta_cado.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_coleta_cado_vazio));
                        text_selecione_coleta_cado.setVisibility(View.GONE);
                        recyclerview_coleta_cado.setVisibility(View.GONE);
                    }

                    break;
                case R.id.rb_enviados:
                    getMainActivity().mostraBotaoMenu(1);
                    recyclerview_coleta_cado.setAdapter(new RVAdapterHistoricoColetaDado(getMainActivity().coletaEnviados, getContext(), historicoColetaDadoOnClickListener(), reEnviarColetaDadoOnClickListener()));
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);

                    if (getMainActivity().coletaEnviados.size() > 0) {
                        layout_recycler_vazio.setVisibility(View.GONE);
                        text_selecione_coleta_cado.setText(getString(R.string.message_selecione_coleta_cado));
                        text_selecione_coleta_cado.setVisibility(View.VISIBLE);
                        recyclerview_coleta_cado.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        text_selecione_coleta_cado.setVisibility(View.GONE);
                        texte_recycler_vazio.setText(getString(R.string.message_produto_consulta_historico_coleta_dado_vazio));
                        recyclerview_coleta_cado.setVisibility(View.GONE);
                    }
                    break;
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        getMainActivity().mostraBotaoMenu(0);
        // The preference is parsed as an integer, so it must hold digits. 0 means no fixed store,
        // so the user picks one from the spinner. Any other value keeps the spinner hidden and
        // loads that store.
        if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
            // With lojas and loja already on the activity, the list is drawn from memory;
            // otherwise the loading screen goes up and TaskGetListDAO is started with code 0 and
            // the preference's store code.
            if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                getMainActivity().desabilitaLoading(false);
                getMainActivity().swipeView.setEnabled(false);
                getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                layout_spinner_loja.setVisibility(View.GONE);
                atualizaListaColetaDado();
            } else {
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            }
        } else if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {
            getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
            getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
            if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                // postion 1 means a store was already chosen through the spinner, so returning
                // here shows that store's list; otherwise the spinner is offered again, enabled.
                if (postion == 1) {
                    getMainActivity().desabilitaLoading(false);
                    getMainActivity().swipeView.setEnabled(false);
                    getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                    getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                    layout_spinner_loja.setVisibility(View.GONE);
                    atualizaListaColetaDado();
                } else {
                    spinner_lojas.setEnabled(true);
                    getMainActivity().swipeView.setEnabled(false);
                    getMainActivity().desabilitaLoading(false);
                    setupSpinnerValues();
                }
            } else {
                // Nothing loaded yet: the same request as the fixed-store path, here passing store
                // code 0.
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            }
        }
        super.onResume();
    }

    /**
     * Fills the spinner from the activity's lojas and handles selection. Index 0 counts as no
     * store chosen; any other index becomes the activity's current store.
     */
    public void setupSpinnerValues() {
        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));
        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The spinner stays locked while data for the chosen store is being fetched, so
                // the selection cannot change under the pending task.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    recyclerview_coleta_cado.setVisibility(View.GONE);
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    spinner_lojas.setEnabled(false);
                    getMainActivity().mostraBotaoMenu(0);

                    // TaskDAOVerificar (code 5) is only started when coletaDados is null. postion
                    // becomes 1 and the tabs and FAB stay hidden until the list is redrawn. If
                    // collections are already loaded, the spinner is just re-enabled.
                    if (getMainActivity().coletaDados == null) {
                        postion = 1;
                        rg_coleta.setVisibility(View.GONE);
                        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                        new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja).execute(getMainActivity());
                    } else {
                        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                        spinner_lojas.setEnabled(true);
                    }
                } else {
                    // Spinner also reports its initial selection after an adapter is set, so this
                    // reset runs when the spinner is first shown: coletaDados is cleared and every
                    // list element and the FAB are hidden.
                    spinner_lojas.setEnabled(true);
                    getMainActivity().coletaDados = null;
                    text_selecione_coleta_cado.setVisibility(View.GONE);
                    recyclerview_coleta_cado.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                    getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                    rg_coleta.setVisibility(View.GONE);
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * getActivity returns null once the fragment is detached, so callers must run while it is
     * attached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Stores the tapped collection on the activity before navigating, so the next fragment or task
     * can read it.
     */
    private RVCardAdapterColetaDado.ColetaDadoOnClickListener coletaDadoOnClickListener() {
        return coletaDado -> {
            getMainActivity().coletaDado = coletaDado;
            text_selecione_coleta_cado.setVisibility(View.GONE);
            if (!coletaDado.isEnviado()) {
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                // When origin and destination stores match, fragment 0 opens directly. Otherwise
                // the destination store is checked first through TaskDAOVerificar code 5, using a
                // Loja built from only the destination code.
                if (coletaDado.getCodigoLoja() == coletaDado.getCodigoLojaDestino()) {
                    getMainActivity().mudarFragmentColetaDado(0);
                } else {
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar,5, new Loja(coletaDado.getCodigoLojaDestino())).execute(getMainActivity());
                }
            } else {
                // Collections already sent open fragment 3 instead.
                getMainActivity().mudarFragmentColetaDado(3);
            }
        };
    }

    /**
     * The isClicked guard drops taps that arrive while an edit dialog is already open.
     */
    private RVCardAdapterColetaDado.EditarColetaDadoOnClickListener editarColetaDadoOnClickListener() {
        return coletaDado -> {
            if (!isClicked) {
                isClicked = true;
                inicializarDialog(coletaDado, false);
            }
        };
    }

    /**
     * Opens the same dialog in delete-confirmation mode.
     */
    private RVCardAdapterColetaDado.ExcluirColetaDadoOnClickListener excluirColetaDadoOnClickListener() {
        return coletaDado -> inicializarDialog(coletaDado, true);
    }

    /**
     * Keeps the chosen sent collection on the activity and requests its detail list with
     * TaskGetListDAO code 16.
     */
    private RVAdapterHistoricoColetaDado.HistoricoColetaDadoOnClickListener historicoColetaDadoOnClickListener() {
        return coleta -> {
            getMainActivity().coleta = coleta;
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 16, coleta).execute(getMainActivity());
        };
    }

    private RVAdapterHistoricoColetaDado.ReEnviarColetaDadoOnClickListener reEnviarColetaDadoOnClickListener() {
        // Resending is left entirely to the activity.
        return coleta -> getMainActivity().reEnviarColateDado(coleta);
    }

    /**
     * Redraws the list from the activity's fields in one of three cases: unsent collections exist,
     * only sent history exists, or neither exists.
     */
    public void atualizaListaColetaDado() {
        getMainActivity().desabilitaLoading(false);
        if (getMainActivity().coletaDados != null && getMainActivity().coletaDados.size() > 0) {

            // setChecked only fires the radio group listener when the checked button actually
            // changes. The tab branches below therefore set the adapter and visibility again for
            // the case where that button was already checked.
            if (isTrocaColeta) {
                rb_nao_enviados.setChecked(true);
            } else {
                rb_enviados.setChecked(true);
            }

            // The tabs are only shown when there is also sent history to switch to.
            if (getMainActivity().coletaEnviados != null && getMainActivity().coletaEnviados.size() > 0) {
                rg_coleta.setVisibility(View.VISIBLE);
                isRgColeta = true;
            } else {
                rg_coleta.setVisibility(View.GONE);
                isRgColeta = false;
            }

            if (rb_nao_enviados.isChecked()) {
                getMainActivity().mostraBotaoMenu(0);
                if (getMainActivity().coletaDados.size() > 0) {
                    recyclerview_coleta_cado.setAdapter(new RVCardAdapterColetaDado(getContext(), getMainActivity().coletaDados, coletaDadoOnClickListener(), editarColetaDadoOnClickListener(), excluirColetaDadoOnClickListener()));
                    layout_recycler_vazio.setVisibility(View.GONE);
                    text_selecione_coleta_cado.setText(getString(R.string.message_selecione_coleta_cado));
                    text_selecione_coleta_cado.setVisibility(View.VISIBLE);
                } else {
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                    texte_recycler_vazio.setText(getString(R.string.message_coleta_cado_vazio));
                    text_selecione_coleta_cado.setVisibility(View.GONE);
                }
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
            }

            if (rb_enviados.isChecked()) {
                if (getMainActivity().coletaEnviados.size() > 0) {
                    getMainActivity().mostraBotaoMenu(1);
                    recyclerview_coleta_cado.setAdapter(new RVAdapterHistoricoColetaDado(getMainActivity().coletaEnviados, getContext(), historicoColetaDadoOnClickListener(), reEnviarColetaDadoOnClickListener()));
                    layout_recycler_vazio.setVisibility(View.GONE);
                    text_selecione_coleta_cado.setText(getString(R.string.message_selecione_coleta_cado));
                    text_selecione_coleta_cado.setVisibility(View.VISIBLE);
                } else {
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                    text_selecione_coleta_cado.setVisibility(View.GONE);
                    texte_recycler_vazio.setText(getString(R.string.message_produto_consulta_historico_coleta_dado_vazio));
                }
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            }
            recyclerview_coleta_cado.setVisibility(View.VISIBLE);
        } else if (getMainActivity().coletaEnviados != null && getMainActivity().coletaEnviados.size() > 0) {

            rg_coleta.setVisibility(View.VISIBLE);
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            texte_recycler_vazio.setText(getString(R.string.message_coleta_cado_vazio));
            text_selecione_coleta_cado.setVisibility(View.GONE);

            if (isTrocaColeta) {
                rb_nao_enviados.setChecked(true);
                isTrocaColeta = true;
                isRgColeta = false;
                recyclerview_coleta_cado.setVisibility(View.GONE);
                getMainActivity().mostraBotaoMenu(0);
            } else {
                getMainActivity().mostraBotaoMenu(1);
                rb_enviados.setChecked(true);
                isTrocaColeta = false;
                recyclerview_coleta_cado.setAdapter(new RVAdapterHistoricoColetaDado(getMainActivity().coletaEnviados, getContext(), historicoColetaDadoOnClickListener(), reEnviarColetaDadoOnClickListener()));

                layout_recycler_vazio.setVisibility(View.GONE);
                text_selecione_coleta_cado.setText(getString(R.string.message_selecione_coleta_cado));
                text_selecione_coleta_cado.setVisibility(View.VISIBLE);
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                recyclerview_coleta_cado.setVisibility(View.VISIBLE);
            }

        } else {
            // Neither list has entries: the tabs are hidden, the unsent tab is forced with its
            // empty message, and isRgColeta becomes false, so the closing check shows the FAB.
            getMainActivity().mostraBotaoMenu(0);
            rg_coleta.setVisibility(View.GONE);
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            texte_recycler_vazio.setText(getString(R.string.message_coleta_cado_vazio));
            text_selecione_coleta_cado.setVisibility(View.GONE);
            recyclerview_coleta_cado.setVisibility(View.GONE);
            rb_nao_enviados.setChecked(true);
            isTrocaColeta = true;
            isRgColeta = false;
        }
        // Example: 2 unsent and 0 sent leaves the radio group hidden, isRgColeta false and the
        // unsent tab checked, so the FAB is made visible here as well as inside the unsent branch.
        if (!isRgColeta) {
            if (rb_nao_enviados.isChecked()) {
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used when store data could not be loaded. It shows the no-database message, re-enables the
     * spinner and clears the activity's store so another one has to be chosen.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;
    }

    /**
     * Hides the list UI and rebuilds the spinner. postion is reset so the next onResume offers
     * store selection instead of the previous store's list.
     */
    public void voltarParaSelecaoLoja() {
        text_selecione_coleta_cado.setVisibility(View.GONE);
        recyclerview_coleta_cado.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.GONE);
        rg_coleta.setVisibility(View.GONE);
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
        setupSpinnerValues();
        postion = 0;
    }

    /**
     * Builds the shared edit/delete dialog for one collection. The edit mode adds a
     * destination-store spinner and a prefilled name; the delete mode asks for a typed
     * confirmation.
     */
    private void inicializarDialog(final ColetaDado coletaDado, final boolean isExcluir) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_coleta_dado, null);
        // The dialog cannot be cancelled, so it only closes through btn_nao or an accepted
        // btn_sim.
        final AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();

        TextView text_message_default_question = (TextView) view.findViewById(R.id.text_message_default_question);
        TextView text_titulo = (TextView) view.findViewById(R.id.text_titulo);
        // The icon is only shown on API 22 and below.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ((ImageView) view.findViewById(R.id.image_view_icone)).setVisibility(View.VISIBLE);
        }

        final EditText edit_default_answer = (EditText) view.findViewById(R.id.edit_default_answer);
        final ImageView image_view_limpar = (ImageView) view.findViewById(R.id.image_view_limpar);

        LinearLayout layout_loja_destino = (LinearLayout) view.findViewById(R.id.layout_loja_destino);
        Spinner spinner_lojas = (Spinner) view.findViewById(R.id.spinner_lojas);


        // Edit mode only: the destination layout is shown and its spinner is filled from
        // LojaDAO.listarLoja.
        if (!isExcluir) {
            layout_loja_destino.setVisibility(View.VISIBLE);
            LojaDAO lojaDAO = new LojaDAO(getContext());
            List<Loja> list = lojaDAO.listarLoja();

            // With no fixed store and a user store list other than "0", the activity's lojas is
            // narrowed to the codes in the user's comma-separated list that it already contains,
            // in the user's order. Each entry must parse as an integer. The dialog spinner still
            // uses the DAO list, not this narrowed one.
            if (PrefsUtil.getLoja(getContext()).equalsIgnoreCase("0")) {
                if (!getMainActivity().usuario.getLojas().equals("0")) {
                    String[] split = getMainActivity().usuario.getLojas().split(",");
                    List<Loja> lojas = new ArrayList<>();
                    for (String s : split) {
                        if (getMainActivity().lojas.contains(new Loja(Integer.parseInt(s)))) {
                            lojas.add(getMainActivity().lojas.get(getMainActivity().lojas.indexOf(new Loja(Integer.parseInt(s)))));
                        }
                    }
                    getMainActivity().lojas = lojas;
                }
            }

            spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, list));

            // Preselect the current destination store
            int i = 0;
            // i stops at the first match or reaches list.size() when none matches, which leaves
            // the default selection; for example, codes 1, 4, 7 with destination 4 give i = 1.
            for (Loja loja : list) {
                if (loja.getCod() == coletaDado.getCodigoLojaDestino()) {
                    break;
                }
                i++;
            }
            if (i < list.size()) {
                spinner_lojas.setSelection(i);
            }
        }

        // The clear icon empties the field and hides itself.
        image_view_limpar.setOnClickListener(view3 -> {
            edit_default_answer.setText("");
            image_view_limpar.setVisibility(View.GONE);
        });
        edit_default_answer.setOnFocusChangeListener((view2, isOnFocus) -> {
            if (isOnFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });
        // The keyboard request is posted 20 ms later so it runs after the dialog has been shown.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20L);

        Button btn_sim = (Button) view.findViewById(R.id.btn_sim);
        Button btn_nao = (Button) view.findViewById(R.id.btn_nao);

        if (isExcluir) {
            text_titulo.setText(getString(R.string.excluir));
            text_message_default_question.setText(getString(R.string.lbl_exluir_coleta_dodo));
            // Delete keeps the name field as it is in the layout and caps input at 3 characters,
            // enough for the confirmation word.
            edit_default_answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        } else {
            text_titulo.setText(getString(R.string.alterar));
            // Edit prefills the current name with the cursor at its end, so getNomeColetaDado must
            // not return null.
            edit_default_answer.setText(coletaDado.getNomeColetaDado());
            edit_default_answer.setSelection(coletaDado.getNomeColetaDado().length());
            edit_default_answer.setVisibility(View.VISIBLE);
            btn_sim.setText(getString(R.string.alterar));
            btn_nao.setText(getString(R.string.sair));
        }

        // The clear icon follows the text: it is shown while there is any text and hidden once the
        // field is empty.
        edit_default_answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1) {
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1) {
                    image_view_limpar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    image_view_limpar.setVisibility(View.GONE);
                }
            }
        });

        btn_sim.setOnClickListener(view2 -> {
            // Blank or whitespace-only input does nothing and the dialog stays open.
            if (!edit_default_answer.getText().toString().trim().isEmpty()) {
                if (isExcluir) {
                    // Only "sim", in any case, deletes; other input leaves the dialog open. After
                    // a delete or edit, the FAB is hidden, the loading screen is shown and
                    // TaskGetListDAO code 6 reloads the current store's list.
                    if (edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {
                        new ColetaDadoDAO(getContext()).excluirColetaDado(coletaDado);
                        dialog.dismiss();
                        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                        isClicked = false;
                        new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 6, getMainActivity().loja.getCod()).execute(getContext());
                    }
                } else {
                    // Saves the trimmed name and the store chosen in the dialog's own
                    // spinner_lojas, which shadows the fragment field of the same name.
                    coletaDado.setNomeColetaDado(edit_default_answer.getText().toString().trim());
                    coletaDado.setCodigoLojaDestino(((Loja) spinner_lojas.getSelectedItem()).getCod());
                    new ColetaDadoDAO(getContext()).editarColetaDado(coletaDado);
                    dialog.dismiss();
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    isClicked = false;
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 6, getMainActivity().loja.getCod()).execute(getContext());
                }
            }
        });
        // Closing without saving also re-allows opening the edit dialog.
        btn_nao.setOnClickListener(view3 -> {
            dialog.dismiss();
            isClicked = false;
        });
    }
}
