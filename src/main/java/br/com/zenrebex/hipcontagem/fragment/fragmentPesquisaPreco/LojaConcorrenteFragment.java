/*
 * Drives a two-level screen: first the competitors of a store, then the price surveys of the
 * competitor the user picks. The store is either fixed by the stored store code, or picked from a
 * spinner when that code is 0. Nearly all data lives in fields of the host MainActivity, which
 * this fragment reads and overwrites: stores, selected store, competitors, selected competitor,
 * pending and sent survey lists, and the remembered spinner position. Loading is never done here;
 * the fragment starts TaskGetListDAO, TaskDAOVerificar or TaskRest with one of MainActivity's
 * handlers and an operation code, and the activity is expected to call back into the public
 * methods (atualizaListaPesquisaPreco, atualizaListaConcorrente, setupSpinnerValues, semConexcao,
 * voltar) to redraw. The field position records which level is shown and steers onResume and
 * voltar.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentPesquisaPreco;

import android.content.Context;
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
import br.com.zenrebex.hipcontagem.adapter.RVAdapterHistoricoPesquisaPreco;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterConcorrente;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterPesquisaPreco;
import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.model.Concorrente;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.text.SimpleDateFormat;

public class LojaConcorrenteFragment extends Fragment {

    /**
     * Only used in spinner mode, when the stored store code is 0; index 0 of its list is treated
     * as "no store selected".
     */
    private Spinner spinner_lojas;
    /**
     * recyclerView lists the store's competitors (level 0); recyclerview_concorrente_pesquisa
     * lists the surveys of the selected competitor (level 1).
     */
    private RecyclerView recyclerView, recyclerview_concorrente_pesquisa;
    private LinearLayout layout_spinner_loja, layout_recycler_vazio_secundario, layout_concorrente_secundario;
    private LinearLayout layout_recycler_vazio_principal, layout_concorrente_principal;
    private TextView text_selecione_concorrente, texte_recycler_vazio_secundario;
    private TextView texte_recycler_vazio_principal, text_nome_concorrente, text_selecione_pesquisa;
    private RadioGroup rg_pesquisa;
    private RadioButton rb_nao_enviados, rb_enviados;
    /**
     * Spinner position this fragment last restored. onItemSelected uses MainActivity's cached
     * competitors only when this equals the new selection, so resetting it to 0 forces a reload on
     * the next pick.
     */
    private int idoff = 0;
    /**
     * 0 while the competitor list is shown, 1 once a competitor was clicked; onResume and voltar
     * branch on it.
     */
    public int position = 0;
    /**
     * Chooses the tab restored by atualizaListaPesquisaPreco: true for the not-sent tab, false for
     * the sent tab. A competitor change or a tap on the not-sent button sets it true; a tap on the
     * sent button sets it false.
     */
    public boolean isTrocaConcorrente = true;
    /**
     * True when atualizaListaPesquisaPreco leaves the sent tab reachable; when false and the
     * not-sent tab is checked, the new-survey button is forced visible at the end of that method.
     */
    private boolean isRgPesquisa = false;

    /**
     * Only binds views and sets up the tab listener; what gets shown is decided later in onResume
     * and the methods MainActivity calls.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_loja_concorrente, container, false);
        layout_spinner_loja = view.findViewById(R.id.layout_spinner_loja);
        text_selecione_concorrente = view.findViewById(R.id.text_selecione_concorrente);
        text_nome_concorrente = view.findViewById(R.id.text_nome_concorrente);
        text_selecione_pesquisa = view.findViewById(R.id.text_selecione_pesquisa);
        texte_recycler_vazio_secundario = view.findViewById(R.id.texte_recycler_vazio_secundario);
        texte_recycler_vazio_principal = view.findViewById(R.id.texte_recycler_vazio_principal);
        layout_recycler_vazio_secundario = view.findViewById(R.id.layout_recycler_vazio_secundario);
        layout_recycler_vazio_principal = view.findViewById(R.id.layout_recycler_vazio_principal);
        layout_concorrente_secundario = view.findViewById(R.id.layout_concorrente_secundario);
        layout_concorrente_principal = view.findViewById(R.id.layout_concorrente_principal);
        spinner_lojas = view.findViewById(R.id.spinner_lojas);
        recyclerView = view.findViewById(R.id.recyclerview_concorrente);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerview_concorrente_pesquisa = view.findViewById(R.id.recyclerview_concorrente_pesquisa);
        recyclerview_concorrente_pesquisa.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rg_pesquisa = view.findViewById(R.id.rg_pesquisa);
        rb_nao_enviados = view.findViewById(R.id.rb_nao_enviados);
        rb_enviados = view.findViewById(R.id.rb_enviados);

        // Fires on user taps and also on the setChecked calls elsewhere in this class whenever
        // they change the checked button, so each tab switch rebuilds the list adapter from
        // MainActivity's current lists.
        rg_pesquisa.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            switch (checkedId) {
                case R.id.rb_nao_enviados:
                    getMainActivity().mostraBotaoMenu(0);
                    isTrocaConcorrente = true;
                    // The not-sent adapter is rebuilt even when the list is empty; only the
                    // visibility below differs. Mode 0 of mostraBotaoMenu goes with this tab and
                    // mode 1 with the sent tab.
                    recyclerview_concorrente_pesquisa.setAdapter(new RVCardAdapterPesquisaPreco(getContext(), getMainActivity().pesquisaPrecos, pesquisaPrecoOnClickListener(), editarPesquisaPrecoOnClickListener(), excluirPesquisaPrecoOnClickListener()));
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
                    if (getMainActivity().pesquisaPrecos != null && getMainActivity().pesquisaPrecos.size() > 0) {
                        layout_recycler_vazio_secundario.setVisibility(View.GONE);
                        text_selecione_pesquisa.setText(getString(R.string.message_selecione_pesquisa_preco));
                        text_selecione_pesquisa.setVisibility(View.VISIBLE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                        texte_recycler_vazio_secundario.setText(getString(R.string.message_pesquisa_preco_vazio));
                        text_selecione_pesquisa.setVisibility(View.GONE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                    }
                    break;
                case R.id.rb_enviados:
                    getMainActivity().mostraBotaoMenu(1);
                    isTrocaConcorrente = false;
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                    // The sent adapter is only replaced when there is data; otherwise the old
                    // adapter stays but the list is hidden behind the empty message.
                    if (getMainActivity().pesquisaPrecosEnviados != null && getMainActivity().pesquisaPrecosEnviados.size() > 0) {
                        recyclerview_concorrente_pesquisa.setAdapter(new RVAdapterHistoricoPesquisaPreco(getMainActivity().pesquisaPrecosEnviados, getMainActivity(), historicoPesquisaPrecoOnClickListener()));
                        text_selecione_pesquisa.setText(getString(R.string.message_selecione_pesquisa_preco));
                        text_selecione_pesquisa.setVisibility(View.VISIBLE);
                        layout_recycler_vazio_secundario.setVisibility(View.GONE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.VISIBLE);
                    } else {
                        layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                        texte_recycler_vazio_secundario.setText(getString(R.string.message_produto_consulta_historico_pesquisa_preco_vazio));
                        text_selecione_pesquisa.setVisibility(View.GONE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                    }
                    break;
            }
        });

        return view;
    }

    /**
     * Redraws from MainActivity's cached state, or starts a load when the needed data is missing.
     * It is also called directly by voltar to redraw level 0.
     */
    @Override
    public void onResume() {

        getMainActivity().desabilitaLoading(false);
        getMainActivity().mostraBotaoMenu(0);

        // Nothing is redrawn while MainActivity flags a download in progress or the app in
        // background.
        if (!getMainActivity().downloadInformation && !getMainActivity().isAppSegundoPlano) {

            // Level 1 redraws the survey list of the already selected competitor without
            // reloading.
            if (position == 1) {
                atualizaListaPesquisaPreco();
            } else {
                // While another task is running (isTaskOn), only the activity's general progress
                // is shown; see the last branch.
                if (!getMainActivity().isTaskOn) {
                    // The stored store value must parse as an integer, or Integer.parseInt throws
                    // NumberFormatException. A non-zero code means a fixed store, so the spinner
                    // stays hidden.
                    if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
                        // Stores and selected store already cached: the competitor list or its
                        // empty message is shown straight away.
                        if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                            if (getMainActivity().concorrentes != null && getMainActivity().concorrentes.size() > 0) {

                                getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                                getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                                getMainActivity().swipeView.setEnabled(true);
                                getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                recyclerView.setAdapter(new RVCardAdapterConcorrente(getMainActivity().concorrentes, getContext(), concorrenteOnClickListener()));
                                recyclerView.setVisibility(View.VISIBLE);
                                text_selecione_concorrente.setVisibility(View.VISIBLE);

                                layout_recycler_vazio_principal.setVisibility(View.GONE);
                                layout_spinner_loja.setVisibility(View.GONE);
                            } else {

                                getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                                getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
                                getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                texte_recycler_vazio_principal.setText(getString(R.string.message_concorrente_vazio));

                                recyclerView.setVisibility(View.GONE);
                                layout_spinner_loja.setVisibility(View.GONE);
                                text_selecione_concorrente.setVisibility(View.GONE);
                                layout_recycler_vazio_principal.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Cache missing: TaskGetListDAO with code 0 and the store code loads
                            // the data, and the result reaches MainActivity's
                            // handlerTaskGetListDAO, not this method.
                            layout_spinner_loja.setVisibility(View.GONE);
                            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                            TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext())));
                            taskGetListDAO.execute(getContext());
                        }
                    } else {
                        // Spinner mode: the user picks the store.
                        if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {
                            if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                                if (getMainActivity().concorrentes != null && getMainActivity().concorrentes.size() > 0) {
                                    // Competitors are cached, so the spinner is rebuilt with its
                                    // remembered position; its selection listener then shows the
                                    // cached list.
                                    setupSpinnerValues();
                                } else {
                                    // The adapter is created only once here, so an existing
                                    // spinner selection survives this redraw.
                                    if (spinner_lojas.getAdapter() == null) {
                                        setupSpinnerValues();
                                    }
                                    spinner_lojas.setEnabled(true);
                                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                    recyclerView.setVisibility(View.GONE);
                                    text_selecione_concorrente.setVisibility(View.GONE);
                                    // Position 0 is the "no store" entry, so no empty-list message
                                    // is shown for it.
                                    if (spinner_lojas.getSelectedItemPosition() == 0) {
                                        layout_recycler_vazio_principal.setVisibility(View.GONE);
                                    } else {
                                        layout_recycler_vazio_principal.setVisibility(View.VISIBLE);
                                        texte_recycler_vazio_principal.setText(getString(R.string.message_concorrente_vazio));
                                    }

                                    // Clearing the empty list makes onItemSelected treat the next
                                    // store pick as uncached and reload.
                                    getMainActivity().concorrentes = null;
                                }
                            } else {
                                // No stores cached yet: loading starts with pull-to-refresh
                                // disabled and the spinner hidden until the data arrives.
                                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                                getMainActivity().swipeView.setEnabled(false);
                                layout_spinner_loja.setVisibility(View.GONE);
                                TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext())));
                                taskGetListDAO.execute(getContext());
                            }
                        }
                    }
                } else {
                    // Swaps the whole layout for the activity's progress bar and message until the
                    // running task finishes.
                    getMainActivity().layout_geral.setVisibility(View.GONE);
                    getMainActivity().text_message_produto.setVisibility(View.VISIBLE);
                    getMainActivity().progressbar_geral.setVisibility(View.VISIBLE);
                }
            }

        }
        super.onResume();
    }

    /**
     * Fills the spinner with MainActivity.lojas and restores a selection. A pending
     * MainActivity.selectedItemPosition wins and is consumed: with 3 the spinner goes to 3, idoff
     * becomes 3 and the shared value becomes -1. When the listener then fires for 3, the shared
     * value (-1) differs and idoff matches, so the cached competitors are shown without a reload.
     * With no pending value, idoff restores the fragment's own last position.
     */
    public void setupSpinnerValues() {
        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));
        if (getMainActivity().selectedItemPosition != -1) {
            spinner_lojas.setSelection(getMainActivity().selectedItemPosition);
            idoff = getMainActivity().selectedItemPosition;
            getMainActivity().selectedItemPosition = -1;
        } else {
            if (idoff != 0) {
                spinner_lojas.setSelection(idoff);
            }
        }
        // The listener replaces any earlier one on each call, so only the latest setup reacts to
        // picks.
        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Any real store: hide the list, make it the selected store and lock the spinner
                // until the result is shown.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().swipeView.setEnabled(false);
                    recyclerView.setVisibility(View.GONE);
                    text_selecione_concorrente.setVisibility(View.GONE);
                    // Each entry of MainActivity.lojas must be a Loja, or this cast throws
                    // ClassCastException.
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    // In the load branch below the spinner stays disabled; the cached branches and
                    // semConexcao enable it again.
                    spinner_lojas.setEnabled(false);
                    // The shared position equals the selection only when this pick was already
                    // recorded as displayed; that case just redraws.
                    if (getMainActivity().selectedItemPosition != spinner_lojas.getSelectedItemPosition()) {
                        // Cached competitors belong to this store only if idoff still points at
                        // it; any other position takes the reload branch.
                        if (getMainActivity().concorrentes != null && idoff == spinner_lojas.getSelectedItemPosition()) {
                            if (getMainActivity().concorrentes != null && getMainActivity().concorrentes.size() > 0) {
                                spinner_lojas.setEnabled(true);
                                getMainActivity().swipeView.setEnabled(true);
                                getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                recyclerView.setAdapter(new RVCardAdapterConcorrente(getMainActivity().concorrentes, getContext(), concorrenteOnClickListener()));
                                recyclerView.setVisibility(View.VISIBLE);
                                text_selecione_concorrente.setVisibility(View.VISIBLE);
                                getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
                                layout_recycler_vazio_principal.setVisibility(View.GONE);
                            } else {
                                spinner_lojas.setEnabled(true);
                                getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                recyclerView.setVisibility(View.GONE);
                                text_selecione_concorrente.setVisibility(View.GONE);
                                layout_recycler_vazio_principal.setVisibility(View.VISIBLE);
                                getMainActivity().concorrentes = null;
                            }

                        } else {
                            // Records the pick and clears idoff before TaskDAOVerificar with code
                            // 5 runs for the store, so a later pick never takes this store's
                            // results as its own.
                            getMainActivity().habilitaLoading(getString(R.string.message_carregando_concorrentes));
                            getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
                            idoff = 0;
                            TaskDAOVerificar taskDAOVerificar = new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja);
                            taskDAOVerificar.execute(getMainActivity());
                        }
                    } else {
                        // Same position as already recorded: unlock and redraw only if a list is
                        // cached.
                        spinner_lojas.setEnabled(true);
                        getMainActivity().swipeView.setEnabled(true);
                        getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        if (getMainActivity().concorrentes != null) {
                            recyclerView.setAdapter(new RVCardAdapterConcorrente(getMainActivity().concorrentes, getContext(), concorrenteOnClickListener()));
                            recyclerView.setVisibility(View.VISIBLE);
                            text_selecione_concorrente.setVisibility(View.VISIBLE);
                            getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
                            layout_recycler_vazio_principal.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // "No store" entry: clears the competitors and the remembered positions and
                    // hides everything, with pull-to-refresh off since there is no store to
                    // refresh.
                    getMainActivity().swipeView.setEnabled(false);
                    spinner_lojas.setEnabled(true);
                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
                    idoff = 0;
                    getMainActivity().concorrentes = null;
                    layout_recycler_vazio_principal.setVisibility(View.GONE);
                    text_selecione_concorrente.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Clicking a competitor moves the screen to level 1. The survey lists are loaded by
     * TaskDAOVerificar with code 9, and its handler is expected to end in
     * atualizaListaPesquisaPreco.
     */
    private RVCardAdapterConcorrente.ConcorrenteOnClickListener concorrenteOnClickListener() {
        return (Concorrente concorrente) -> {

            // Reference comparison: a different instance of an equal competitor still counts as a
            // change. A change resets the screen to the not-sent tab.
            if (getMainActivity().concorrenteSelecionado != concorrente) {
                isTrocaConcorrente = true;
                isRgPesquisa = false;
                rb_nao_enviados.setChecked(true);
            }

            getMainActivity().concorrenteSelecionado = concorrente;
            // Marks level 1 before the load finishes, so onResume and voltar already treat the
            // screen as the survey list.
            position = 1;
            getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
            layout_spinner_loja.setVisibility(View.GONE);
            // Remembers the spinner position so returning to level 0 restores the same store.
            getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
            TaskDAOVerificar taskDAOVerificar = new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 9, getMainActivity().loja, concorrente);
            taskDAOVerificar.execute(getMainActivity());
        };
    }

    /**
     * Opening a not-sent survey hands it to MainActivity.pesquisaPreco and switches to the survey
     * screen through mudarFragmentPesquisaPreco(-1).
     */
    private RVCardAdapterPesquisaPreco.PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener() {
        return (PesquisaPreco pesquisaPreco) -> {
            getMainActivity().pesquisaPreco = pesquisaPreco;
            getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            text_selecione_pesquisa.setVisibility(View.GONE);
            getMainActivity().mostraBotaoMenu(0);
            getMainActivity().mudarFragmentPesquisaPreco(-1);
            // Saved so setupSpinnerValues restores this store when the user comes back.
            getMainActivity().selectedItemPosition = spinner_lojas.getSelectedItemPosition();
        };
    }

    /**
     * Edit and delete share one dialog; the flag picks the mode.
     */
    private RVCardAdapterPesquisaPreco.EditarPesquisaPrecoOnClickListener editarPesquisaPrecoOnClickListener() {
        return (PesquisaPreco pesquisaPreco) -> inicializarDialog(pesquisaPreco, false);
    }

    private RVCardAdapterPesquisaPreco.ExcluirPesquisaPrecoOnClickListener excluirPesquisaPrecoOnClickListener() {
        return (PesquisaPreco pesquisaPreco) -> inicializarDialog(pesquisaPreco, true);
    }

    /**
     * A sent entry is a ProdutoConcorrente. It is stored in MainActivity.concorrente and
     * TaskGetListDAO with code 18 loads its history.
     */
    private RVAdapterHistoricoPesquisaPreco.HistoricoPesquisaPrecoOnClickListener historicoPesquisaPrecoOnClickListener() {
        return (ProdutoConcorrente prodConcorrente) -> {
            getMainActivity().concorrente = prodConcorrente;
            TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 18, prodConcorrente);
            taskGetListDAO.execute(getMainActivity());
        };
    }

    /**
     * Builds the edit-name or delete-confirmation dialog for one survey. Both modes end by saving
     * through PesquisaPrecoDAO and reloading the competitor's survey list with TaskGetListDAO code
     * 8.
     */
    private void inicializarDialog(final PesquisaPreco pesquisaPreco, final boolean isExcluir) {

        View layout = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_coleta_dado, null);
        // Not cancelable, so only the two buttons close the dialog.
        AlertDialog show = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(layout).show();
        EditText edit_default_answer = layout.findViewById(R.id.edit_default_answer);
        EditText edit_dt_pesquisa = layout.findViewById(R.id.edit_dt_pesquisa);
        TextView text_titulo = layout.findViewById(R.id.text_titulo);
        // The icon is only shown on API 22 (LOLLIPOP_MR1) and lower.
        if (getMainActivity().versaoSDK <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = layout.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }
        LinearLayout layout_data_pesquisa = layout.findViewById(R.id.layout_data_pesquisa);
        TextView text_message_default_question = layout.findViewById(R.id.text_message_default_question);
        ImageView image_view_limpar_dt = layout.findViewById(R.id.image_view_limpar_dt);
        ImageView image_view_limpar = layout.findViewById(R.id.image_view_limpar);
        // Opens the soft keyboard on the answer field 20 ms after the dialog is shown.
        edit_default_answer.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_default_answer, 0), 20);
        Button btn_sim = layout.findViewById(R.id.btn_sim);
        Button btn_nao = layout.findViewById(R.id.btn_nao);
        image_view_limpar.setOnClickListener((View v) -> {
            edit_default_answer.setText("");
        });

        // Both clear icons track focus and text. The date field is disabled in edit mode and its
        // row is hidden in delete mode.
        image_view_limpar_dt.setEnabled(false);
        // Shows the clear icon as soon as the text is not empty and hides both icons once it is
        // empty.
        edit_default_answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() >= 1) {
                    image_view_limpar.setVisibility(View.VISIBLE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 1) {
                    image_view_limpar.setVisibility(View.VISIBLE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    image_view_limpar.setVisibility(View.GONE);
                    image_view_limpar_dt.setVisibility(View.GONE);
                }
            }
        });

        edit_default_answer.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (hasFocus) {
                image_view_limpar.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar.setVisibility(View.GONE);
            }
        });

        edit_dt_pesquisa.setOnFocusChangeListener((View view, boolean hasFocus) -> {
            if (hasFocus) {
                image_view_limpar_dt.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_dt.setVisibility(View.GONE);
            }
        });

        image_view_limpar_dt.setOnClickListener((View v) -> {
            edit_dt_pesquisa.setText("");
        });

        // Delete mode asks the user to type a confirmation word; the 3-character limit fits "sim",
        // checked below. The buttons keep their layout labels in this mode.
        if (isExcluir) {
            text_titulo.setText(getString(R.string.excluir));
            text_message_default_question.setText(getString(R.string.lbl_exluir_coleta_dodo));
            edit_default_answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            layout_data_pesquisa.setVisibility(View.GONE);
        } else {

            // Edit mode pre-fills the current name with the cursor at its end and shows the start
            // date read-only as dd/MM/yyyy. getNome() and getDataInicio() must be non-null here.
            text_titulo.setText(getString(R.string.alterar));
            layout_data_pesquisa.setVisibility(View.VISIBLE);
            edit_dt_pesquisa.setEnabled(false);
            text_message_default_question.setText(getString(R.string.message_nome_coleta_dado));
            edit_default_answer.setText(pesquisaPreco.getNome());
            edit_default_answer.setSelection(pesquisaPreco.getNome().length());
            edit_dt_pesquisa.setText(new SimpleDateFormat("dd/MM/yyyy").format(pesquisaPreco.getDataInicio()));
            edit_default_answer.setVisibility(View.VISIBLE);

            btn_sim.setText(getString(R.string.alterar));
            btn_nao.setText(getString(R.string.sair));
        }
        // Blank input does nothing and the dialog stays open.
        btn_sim.setOnClickListener((View v) -> {
            if (!edit_default_answer.getText().toString().trim().isEmpty()) {
                if (isExcluir) {
                    // Only "sim" after trimming, in any case, deletes: " SIM " passes, while "s"
                    // or "nao" leaves the dialog open with nothing changed.
                    if (edit_default_answer.getText().toString().trim().equalsIgnoreCase("sim")) {
                        PesquisaPrecoDAO pesquisaPrecoDAO = new PesquisaPrecoDAO(getContext());
                        pesquisaPrecoDAO.excluirPesquisa(pesquisaPreco);
                        show.dismiss();
                        layout_spinner_loja.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));

                        // Reloads the surveys of the same store and competitor so the list drops
                        // the deleted entry; MainActivity.loja must still be set.
                        TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 8, getMainActivity().loja.getCod(), getMainActivity().concorrenteSelecionado);
                        taskGetListDAO.execute(getMainActivity());
                    }
                } else {
                    // The name is saved trimmed, so "  Feira  " becomes "Feira".
                    pesquisaPreco.setNome(edit_default_answer.getText().toString().trim());
                    PesquisaPrecoDAO pesquisaPrecoDAO = new PesquisaPrecoDAO(getContext());
                    pesquisaPrecoDAO.editarNomePesquisa(pesquisaPreco);
                    show.dismiss();
                    layout_spinner_loja.setVisibility(View.GONE);
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));

                    TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 8, getMainActivity().loja.getCod(), getMainActivity().concorrenteSelecionado);
                    taskGetListDAO.execute(getMainActivity());
                }
            }
        });

        btn_nao.setOnClickListener((View v) -> {
            show.dismiss();
        });
    }

    /**
     * Reloads the store's competitors, from the server unless MainActivity flags the address as
     * wrong (isIpIncorreto). The pull-to-refresh spinner stops at once because the activity's own
     * loading view takes over.
     */
    public void atualizaListaConcorrente() {
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_concorrentes));
        if (!getMainActivity().isIpIncorreto) {
            TaskRest taskRest = new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerListarConcorrente, getMainActivity(), PrefsUtil.getToken(getContext()));
            // GET to the stored address plus the competitor endpoint, with the store code, MAC
            // address and serial as query values and the stored token. The reply goes to
            // handlerListarConcorrente.
            taskRest.execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/PesquisaPreco/Concorrentes?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
        } else {
            // Falls back to the local database with TaskGetListDAO code 5 for the same store.
            TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 5, getMainActivity().loja.getCod());
            taskGetListDAO.execute(getContext());
        }
    }

    /**
     * Shows level 1 for MainActivity.concorrenteSelecionado and MainActivity.loja, which must both
     * be set, and picks the tab from the two survey lists. With pending surveys, the tab restored
     * from isTrocaConcorrente is used, but the radio group only appears if sent surveys exist,
     * otherwise not-sent is forced. With only sent surveys, the group appears over the empty
     * message. With neither, only the empty message shows.
     */
    public void atualizaListaPesquisaPreco() {
        getMainActivity().swipeView.setEnabled(false);
        layout_spinner_loja.setVisibility(View.GONE);
        getMainActivity().desabilitaLoading(false);
        getMainActivity().text_nome_concorrente.setText(getMainActivity().concorrenteSelecionado.getNome());
        getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
        layout_concorrente_principal.setVisibility(View.GONE);
        layout_concorrente_secundario.setVisibility(View.VISIBLE);
        text_nome_concorrente.setText(getMainActivity().concorrenteSelecionado.getNome());

        // regras de radioButton
        if (getMainActivity().pesquisaPrecos != null && getMainActivity().pesquisaPrecos.size() > 0) {

            // These setChecked calls can fire the tab listener from onCreateView, which redraws
            // too; the steps below then set the final visibility.
            if (isTrocaConcorrente) {
                rb_nao_enviados.setChecked(true);
            } else {
                rb_enviados.setChecked(true);
            }

            if (getMainActivity().pesquisaPrecosEnviados != null && getMainActivity().pesquisaPrecosEnviados.size() > 0) {
                rg_pesquisa.setVisibility(View.VISIBLE);
                isRgPesquisa = true;
            } else {
                rb_nao_enviados.setChecked(true);
                rg_pesquisa.setVisibility(View.GONE);
                isRgPesquisa = false;
            }

            // Both checks run in sequence because either tab may be checked after the rules above.
            if (rb_nao_enviados.isChecked()) {
                getMainActivity().mostraBotaoMenu(0);
                if (getMainActivity().pesquisaPrecos.size() > 0) {
                    recyclerview_concorrente_pesquisa.setAdapter(new RVCardAdapterPesquisaPreco(getContext(), getMainActivity().pesquisaPrecos, pesquisaPrecoOnClickListener(), editarPesquisaPrecoOnClickListener(), excluirPesquisaPrecoOnClickListener()));
                    layout_recycler_vazio_secundario.setVisibility(View.GONE);
                    text_selecione_pesquisa.setVisibility(View.VISIBLE);
                    recyclerview_concorrente_pesquisa.setVisibility(View.VISIBLE);
                } else {
                    recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                    text_selecione_pesquisa.setVisibility(View.GONE);
                    layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                }
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
            }

            if (rb_enviados.isChecked()) {
                if (getMainActivity().pesquisaPrecosEnviados.size() > 0) {
                    getMainActivity().mostraBotaoMenu(1);
                    recyclerview_concorrente_pesquisa.setAdapter(new RVAdapterHistoricoPesquisaPreco(getMainActivity().pesquisaPrecosEnviados, getMainActivity(), historicoPesquisaPrecoOnClickListener()));
                    text_selecione_pesquisa.setVisibility(View.VISIBLE);
                    layout_recycler_vazio_secundario.setVisibility(View.GONE);
                    recyclerview_concorrente_pesquisa.setVisibility(View.VISIBLE);
                } else {
                    text_selecione_pesquisa.setVisibility(View.GONE);
                    recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                    layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                }
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
            }
        } else {
            // No pending surveys: the not-sent tab only shows its empty message, so the list stays
            // hidden unless the sent tab is restored.
            if (getMainActivity().pesquisaPrecosEnviados != null && getMainActivity().pesquisaPrecosEnviados.size() > 0) {
                rg_pesquisa.setVisibility(View.VISIBLE);
                layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                text_selecione_pesquisa.setVisibility(View.GONE);
                if (isTrocaConcorrente) {
                    rb_nao_enviados.setChecked(true);
                    isRgPesquisa = false;
                    recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                    getMainActivity().mostraBotaoMenu(0);
                } else {
                    rb_enviados.setChecked(true);
                    isRgPesquisa = true;
                    if (getMainActivity().pesquisaPrecosEnviados.size() > 0) {
                        getMainActivity().mostraBotaoMenu(1);
                        recyclerview_concorrente_pesquisa.setAdapter(new RVAdapterHistoricoPesquisaPreco(getMainActivity().pesquisaPrecosEnviados, getMainActivity(), historicoPesquisaPrecoOnClickListener()));
                        text_selecione_pesquisa.setVisibility(View.VISIBLE);
                        layout_recycler_vazio_secundario.setVisibility(View.GONE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.VISIBLE);
                    } else {
                        text_selecione_pesquisa.setVisibility(View.GONE);
                        recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                        layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                    }

                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                }
            } else {
                // Both lists empty: the tabs are hidden and the not-sent tab is reset so a later
                // redraw starts from it.
                getMainActivity().mostraBotaoMenu(0);
                layout_recycler_vazio_secundario.setVisibility(View.VISIBLE);
                text_selecione_pesquisa.setVisibility(View.GONE);
                recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
                rg_pesquisa.setVisibility(View.GONE);
                rb_nao_enviados.setChecked(true);
                isRgPesquisa = false;
            }
        }

        // Covers the cases above that never set the new-survey button, such as both lists empty:
        // whenever the not-sent tab is active without the sent tab in play, a new survey can be
        // created.
        if (!isRgPesquisa && rb_nao_enviados.isChecked()) {
            getMainActivity().fab_novo_coleta_dado.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back navigation from level 1 to level 0; at level 0 it does nothing. It drops both survey
     * lists, restores the competitor layout and calls onResume to redraw from the cached store and
     * competitors.
     */
    public void voltar() {
        if (position == 1) {
            position = 0;
            getMainActivity().pesquisaPrecos = null;
            getMainActivity().pesquisaPrecosEnviados = null;
            recyclerview_concorrente_pesquisa.setVisibility(View.GONE);
            // Recorded in MainActivity as the last survey screen left.
            getMainActivity().ultimoFragmentOnPesquisaPerco = 1;
            getMainActivity().swipeView.setEnabled(true);
            getMainActivity().mostraBotaoMenu(0);
            rg_pesquisa.setVisibility(View.GONE);
            // Fixed-store mode only swaps the layouts; spinner mode also hides the activity's info
            // panel and shows the spinner again.
            if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                text_selecione_concorrente.setVisibility(View.VISIBLE);
                layout_concorrente_principal.setVisibility(View.VISIBLE);
                layout_concorrente_secundario.setVisibility(View.GONE);
            } else {
                getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                text_selecione_concorrente.setVisibility(View.VISIBLE);
                layout_concorrente_principal.setVisibility(View.VISIBLE);
                layout_concorrente_secundario.setVisibility(View.GONE);
                getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                layout_spinner_loja.setVisibility(View.VISIBLE);
            }
            onResume();
        }
    }

    /**
     * Shown when competitors cannot be loaded: ends the loading view, shows the no-database
     * message and unlocks the spinner. Clearing MainActivity.loja makes the next onResume take its
     * reload branch, in either store mode.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio_principal.setVisibility(View.VISIBLE);
        texte_recycler_vazio_principal.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;
    }

    /**
     * The fragment must be hosted by MainActivity; getActivity() returns null once detached, so
     * callers assume an attached fragment.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
