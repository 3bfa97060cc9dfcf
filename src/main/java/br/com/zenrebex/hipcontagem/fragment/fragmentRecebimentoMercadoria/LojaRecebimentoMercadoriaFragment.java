/*
 * Runs the store goods-receiving screen. It lets the user choose a store from a spinner when the
 * saved store preference is zero, lists that store's orders held on MainActivity, filters them by
 * order number, invoice number or trade name, sorts them, and multi-selects orders to start a
 * receipt. The visible cards come from pedidosSearch, a filtered copy of MainActivity.pedidos that
 * limparPesquisa refills. A selection is mirrored in each Pedido's selected flag, in
 * MainActivity.posicoesPedidosRecebimento and in MainActivity.pedidosSelecionado, and an
 * ActionMode stays open while that selection is non-empty. onResume chooses between the store
 * spinner, the order list and the already-started receipt, or launches background tasks whose
 * results come back through MainActivity handlers.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentRecebimentoMercadoria;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.ListAdapterRecebimentoIniciado;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterRecebimentoMercadoria;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterRecebimentoMercadoriaAgrupado;
import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskInsertDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the ActionMode callback for selection mode and as the click listener for the three
 * adapters this screen uses: the started-receipt list, the grouped-order cards and the
 * single-order cards.
 */
public class LojaRecebimentoMercadoriaFragment extends Fragment implements ActionMode.Callback, ListAdapterRecebimentoIniciado.ListAdapterRecebimentoIniciadoOnLongClickListener, ListAdapterRecebimentoIniciado.ListAdapterRecebimentoIniciadoOnClickListener, RVCardAdapterRecebimentoMercadoriaAgrupado.RecebimentoMercadoriaAgrupadoOnClickListener, RVCardAdapterRecebimentoMercadoria.OnClickListener, RVCardAdapterRecebimentoMercadoria.OnLongClickListener {

    private Button btn_liberaRecebimento;
    private EditText edit_codigo;
    private ImageView image_view_limpar_codigo;
    private ImageView btn_ordenar_fantasia;
    private ImageView btn_ordenar_pedido;
    private RadioGroup rg_recebimento_mercadoria;
    private RadioButton rb_pedidos;
    private RadioButton rb_pedidos_agrupados;
    private RadioButton rb_pedido;
    private RadioButton rb_nf;
    private RadioButton rb_fantasia;
    private Spinner spinner_lojas;
    /**
     * Shows either single-order cards or grouped-order cards, depending on which radio button
     * mostraPedidos finds checked.
     */
    private RecyclerView recyclerview_recebimento_mercadoria;
    /**
     * Lists the orders of a receipt already in progress; mostraRecebimentoIniciado binds it to
     * pedidosSelecionado.getPedidos().
     */
    private ListView list_recebimento_iniciado;
    private TextView text_selecione_pedido;

    private LinearLayout layout_edit_pesquisa;
    private LinearLayout layout_spinner_loja;
    private LinearLayout layout_recebimento_mercadoria;
    private LinearLayout layout_btn_liberaRecebimento;
    private LinearLayout layout_pedido_selecionado;
    private LinearLayout layout_recebimento_mercadoria_normal;
    private LinearLayout layout_recebimento_mercadoria_agrupado;
    private LinearLayout layout_recycler_vazio;
    private LinearLayout layout_recyclerview_recebimento_mercadoria;

    private TextView texte_recycler_vazio;

    /**
     * Non-null from startSupportActionMode until onDestroyActionMode. Callers test it to decide
     * whether to open a new mode or finish the current one.
     */
    private ActionMode actionMode;
    /**
     * Rebuilt by mostraPedidos and selecionaPedido. Its listener is the long-click handler while
     * nothing is selected and the click handler once the first order is selected.
     */
    private RVCardAdapterRecebimentoMercadoria adapter;

    /**
     * Index of the first visible card, recorded whenever the scroll state changes. It is restored
     * after each adapter swap so the list does not jump back to the top.
     */
    private int lastPosition = 0;
    /**
     * Tri-state sort flag: null means unsorted (disabled arrow), false means sorted ascending,
     * true means sorted descending. Setting one flag resets the other to null.
     */
    private Boolean isFantasiacCresente;
    private Boolean isPedidocCresente;
    /**
     * Final and shared with the card adapter, so it is cleared and refilled in place and then the
     * adapter is notified. It is never replaced with a new list.
     */
    private final List<Pedido> pedidosSearch = new ArrayList<>();
    /**
     * Set just before the action mode is finished on release. onDestroyActionMode then keeps the
     * selection handed to TaskInsertDAO instead of wiping it.
     */
    private boolean isLiberarPedido = false;

    /**
     * exibePesquisa keeps at most one of these three flags true. All false means the search box is
     * hidden.
     */
    private boolean isSearchPedido = false;
    private boolean isSearchNF = false;
    private boolean isSearchFantasia = false;

    /**
     * Set to 1 once a store is picked from the spinner and back to 0 by voltarParaSelecaoLoja.
     * When the store preference is zero, onResume reads it to choose between the order list and
     * the spinner.
     */
    public int postion = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loja_recebimento_mercadoria, container, false);
        spinner_lojas = view.findViewById(R.id.spinner_lojas);
        recyclerview_recebimento_mercadoria = view.findViewById(R.id.recyclerview_recebimento_mercadoria);
        // Held as final so the scroll listener below can query the first visible position.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerview_recebimento_mercadoria.setLayoutManager(layoutManager);

        edit_codigo = view.findViewById(R.id.edit_codigo);
        image_view_limpar_codigo = view.findViewById(R.id.image_view_limpar_codigo);
        texte_recycler_vazio = view.findViewById(R.id.texte_recycler_vazio);
        list_recebimento_iniciado = view.findViewById(R.id.list_recebimento_iniciado);
        layout_recebimento_mercadoria = view.findViewById(R.id.layout_recebimento_mercadoria);
        layout_recebimento_mercadoria_normal = view.findViewById(R.id.layout_recebimento_mercadoria_normal);
        layout_recebimento_mercadoria_agrupado = view.findViewById(R.id.layout_recebimento_mercadoria_agrupado);
        layout_pedido_selecionado = view.findViewById(R.id.layout_pedido_selecionado);
        layout_spinner_loja = view.findViewById(R.id.layout_spinner_loja);
        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);
        layout_btn_liberaRecebimento = view.findViewById(R.id.layout_btn_liberaRecebimento);
        layout_recyclerview_recebimento_mercadoria = view.findViewById(R.id.layout_recyclerview_recebimento_mercadoria);
        text_selecione_pedido = view.findViewById(R.id.text_selecione_pedido);
        layout_edit_pesquisa = view.findViewById(R.id.layout_edit_pesquisa);
        btn_liberaRecebimento = view.findViewById(R.id.btn_liberaRecebimento);
        btn_ordenar_fantasia = view.findViewById(R.id.btn_ordenar_fantasia);
        btn_ordenar_pedido = view.findViewById(R.id.btn_ordenar_pedido);
        rg_recebimento_mercadoria = view.findViewById(R.id.rg_recebimento_mercadoria);
        rb_pedidos = view.findViewById(R.id.rb_pedidos);
        rb_pedidos_agrupados = view.findViewById(R.id.rb_pedidos_agrupados);
        rb_pedido = view.findViewById(R.id.rb_pedido);
        rb_nf = view.findViewById(R.id.rb_nf);
        rb_fantasia = view.findViewById(R.id.rb_fantasia);

        // Updates lastPosition only on scroll-state changes, such as when a fling settles, not on
        // every scrolled pixel.
        recyclerview_recebimento_mercadoria.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                lastPosition = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // Acts only when the view is in touch mode, so a click delivered while navigating by keys
        // does nothing. The other buttons in this fragment use the same check.
        btn_liberaRecebimento.setOnClickListener(view1 -> {
            if (view1.isInTouchMode())
                liberaRecebimentoNotaFiscal();
        });
        // Re-runs exibePesquisa with the currently active search type. This empties the field and
        // refills the full list but keeps the same search mode and input limits open.
        image_view_limpar_codigo.setOnClickListener(view1 -> {
            if (isSearchPedido) {
                exibePesquisa(1);
            } else if (isSearchNF) {
                exibePesquisa(2);
            } else if (isSearchFantasia) {
                exibePesquisa(3);
            }
        });
        // The clear icon follows focus: it is visible while the field is focused and hidden when
        // focus leaves.
        edit_codigo.setOnFocusChangeListener((view12, b) -> {
            if (b) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            } else {
                image_view_limpar_codigo.setVisibility(View.GONE);
            }
        });

        edit_codigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                image_view_limpar_codigo.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters only from three trimmed characters upward. For example, "12" restores
                // the full list through the branch below, while "123" keeps orders whose number
                // contains it, such as 41235.
                if (s.toString().trim().length() >= 3) {
                    pedidosSearch.clear();
                    // Each pass scans the full MainActivity.pedidos, not the previous result.
                    // Deleting characters therefore widens the result again.
                    for (Pedido p : getMainActivity().pedidos) {
                        if (isSearchPedido) {
                            if (String.valueOf(p.getNumero()).contains(edit_codigo.getText().toString().trim().toUpperCase())) {
                                pedidosSearch.add(p);
                            }
                        } else if (isSearchNF) {
                            // The invoice query is matched as typed. The trade-name query below is
                            // uppercased first and then tested with a case-sensitive contains, so
                            // it only hits names that contain the uppercase text.
                            if (p.getNumeroNotaFiscal().contains(edit_codigo.getText().toString().trim())) {
                                pedidosSearch.add(p);
                            }
                        } else if (isSearchFantasia) {
                            if (p.getFantasia().contains(edit_codigo.getText().toString().trim().toUpperCase())) {
                                pedidosSearch.add(p);
                            }
                        }
                    }
                    // The adapter already holds pedidosSearch, so a notify is enough to show the
                    // new matches.
                    if (pedidosSearch.size() > 0) {
                        layout_recycler_vazio.setVisibility(View.GONE);
                        recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
                        layout_recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else {
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.pedido_nao_encontrado));
                        recyclerview_recebimento_mercadoria.setVisibility(View.GONE);
                        layout_recyclerview_recebimento_mercadoria.setVisibility(View.GONE);
                    }
                } else if (s.toString().trim().length() < 3) {
                    layout_recycler_vazio.setVisibility(View.GONE);
                    limparPesquisa();
                }
                // Empty text has already passed the branch above. This block additionally hides
                // the clear icon.
                if (s.toString().trim().length() == 0) {
                    image_view_limpar_codigo.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                    limparPesquisa();
                }
            }
        });
        edit_codigo.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // scan code 28 is the Enter key of a hardware keyboard
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getScanCode() == 28)) {
                pedidosSearch.clear();
                for (Pedido e : getMainActivity().pedidos) {
                    if (isSearchPedido) {
                        if (String.valueOf(e.getNumero()).contains(edit_codigo.getText().toString().trim().toUpperCase())) {
                            pedidosSearch.add(e);
                        }
                    } else if (isSearchNF) {
                        if (String.valueOf(e.getNumeroNotaFiscal()).contains(edit_codigo.getText().toString().trim().toUpperCase())) {
                            pedidosSearch.add(e);
                        }
                    } else if (isSearchFantasia) {
                        if (e.getFantasia().contains(edit_codigo.getText().toString().trim().toUpperCase())) {
                            pedidosSearch.add(e);
                        }
                    }
                }
                if (pedidosSearch.size() > 0) {
                    layout_recycler_vazio.setVisibility(View.GONE);
                    recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    layout_recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
                    // The keyboard is hidden only when something matched. After an empty result it
                    // stays open so the user can retype.
                    getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                    texte_recycler_vazio.setText(getString(R.string.pedido_nao_encontrado));
                    recyclerview_recebimento_mercadoria.setVisibility(View.GONE);
                    layout_recyclerview_recebimento_mercadoria.setVisibility(View.GONE);
                }
                // Returning true consumes the action, so the editor does not handle Enter or
                // search itself.
                return true;
            }
            return false;
        });
        btn_ordenar_fantasia.setOnClickListener(view13 -> {
            // A click while the list is sorted ascending (flag false) sorts it descending;
            // otherwise the click sorts ascending. From unsorted (null) the sequence is ascending,
            // descending, ascending, and so on.
            if (isFantasiacCresente != null && !isFantasiacCresente) {
                // Descending comparator: with names "ALFA" and "BETA", "BETA" comes first.
                Collections.sort(pedidosSearch, (a1, a2) -> a2.getFantasia().compareTo(a1.getFantasia()));
                // Sorting by name drops any order-number sort, and its arrow is greyed.
                isPedidocCresente = null;
                isFantasiacCresente = true;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_fantasia.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
            } else {
                Collections.sort(pedidosSearch, (a1, a2) -> a1.getFantasia().compareTo(a2.getFantasia()));
                isPedidocCresente = null;
                isFantasiacCresente = false;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_fantasia.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
            }
            adapter.notifyDataSetChanged();
        });
        btn_ordenar_pedido.setOnClickListener(view14 -> {
            if (isPedidocCresente != null && !isPedidocCresente) {
                // Integer.compare orders the numbers without the overflow that subtracting two
                // large ints could cause. Here the arguments are swapped to give descending order,
                // for example 300, 200, 100.
                Collections.sort(pedidosSearch, (a1, a2) -> Integer.compare(a2.getNumero(), a1.getNumero()));
                isFantasiacCresente = null;
                isPedidocCresente = true;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
            } else {
                Collections.sort(pedidosSearch, (a1, a2) -> Integer.compare(a1.getNumero(), a2.getNumero()));
                isFantasiacCresente = null;
                isPedidocCresente = false;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
            }
            // Sorting by order number always greys the trade-name arrow, whichever direction was
            // chosen.
            btn_ordenar_fantasia.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            adapter.notifyDataSetChanged();
        });
        // Switches between single-order and grouped-order views. Any open selection mode is ended
        // first.
        rg_recebimento_mercadoria.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_pedidos:
                    if (actionMode != null) {
                        desabilitarFunacoes(false);
                        btn_liberaRecebimento.setEnabled(false);
                        // Finishing the mode runs onDestroyActionMode. Because isLiberarPedido is
                        // false, that clears the selection and redraws the list.
                        actionMode.finish();
                    }
                    // Registers in pedidosSelecionado every order whose selected flag is set at
                    // this point, before the list is redrawn.
                    for (Pedido e : getMainActivity().pedidos) {
                        if (e.isSelected()) {
                            getMainActivity().pedidosSelecionado.addPedidoSelecionado(e.getNumero(), e.getSequenciaNumero(), e);
                        }
                    }
                    mostraPedidos();
                    break;
                case R.id.rb_pedidos_agrupados:
                    if (actionMode != null) {
                        desabilitarFunacoes(false);
                        btn_liberaRecebimento.setEnabled(false);
                        actionMode.finish();
                    }
                    // The grouped view does not re-register flagged orders, because grouped
                    // selection goes through recebimentoMercadoriaAgrupadoOnClickListener instead.
                    mostraPedidos();
                    break;
            }
        });
        // Tapping the search type that is already active closes the search (tipo 0), and tapping
        // any other type opens it. For example, with the order search open, a tap here gives
        // exibePesquisa(0), while with the invoice search open it gives exibePesquisa(1).
        rb_pedido.setOnClickListener(view15 -> {
            if (view15.isInTouchMode()) {
                // The list is about to be refilled in its original order, so the sort flags and
                // arrows are reset first.
                limparFiltros();
                if (!isSearchPedido && !isSearchFantasia && !isSearchNF) {
                    exibePesquisa(1);
                } else if (!isSearchFantasia && !isSearchNF) {
                    exibePesquisa(0);
                } else {
                    exibePesquisa(1);
                }
            }
        });
        // Same toggle rule as the order-number button, applied to the invoice search (type 2).
        rb_nf.setOnClickListener(view16 -> {
            if (view16.isInTouchMode()) {
                limparFiltros();
                if (!isSearchPedido && !isSearchFantasia && !isSearchNF) {
                    exibePesquisa(2);
                } else if (!isSearchPedido && !isSearchFantasia) {
                    exibePesquisa(0);
                } else {
                    exibePesquisa(2);
                }
            }
        });
        // Same toggle rule again, applied to the trade-name search (type 3).
        rb_fantasia.setOnClickListener(view17 -> {
            if (view17.isInTouchMode()) {
                limparFiltros();
                if (!isSearchPedido && !isSearchFantasia && !isSearchNF) {
                    exibePesquisa(3);
                } else if (!isSearchPedido && !isSearchNF) {
                    exibePesquisa(0);
                } else {
                    exibePesquisa(3);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().desabilitaLoading(false);
        getMainActivity().swipeView.setRefreshing(false);
        // While a download runs or the app is in the background, only the loading indicator and
        // refresh spinner are cleared and the screen is left as it is.
        if (!getMainActivity().downloadInformation && !getMainActivity().isAppSegundoPlano) {
            // A non-zero saved store means the store is fixed. The spinner is never offered in
            // this branch.
            if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
                // Stores and the current store are already loaded, so the cached orders can be
                // shown right away.
                if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                    // With no receipt started, orders flagged as selected are brought back into
                    // pedidosSelecionado before the list is drawn.
                    if (getMainActivity().isRecebimentoIniciado == false) {
                        boolean selecaoVazia = getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 0;
                        for (Pedido e : getMainActivity().pedidos) {
                            // Flagged orders are registered only when the selection was empty
                            // before the loop. For example, with orders 10 and 20 flagged and an
                            // empty selection, both are added.
                            if (e.isSelected() && selecaoVazia) {
                                getMainActivity().pedidosSelecionado.addPedidoSelecionado(e.getNumero(), e.getSequenciaNumero(), e);
                            }
                        }
                        mostraPedidos();
                    } else {
                        // A receipt is already in progress, so its orders are shown instead of the
                        // selectable list.
                        mostraRecebimentoIniciado();
                    }
                    getMainActivity().mostraBotaoMenu(1);
                } else {
                    // Nothing is loaded yet. A TaskGetListDAO for the saved store fills
                    // MainActivity through its handler, and the spinner stays hidden for a fixed
                    // store.
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    layout_spinner_loja.setVisibility(View.GONE);
                    new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getMainActivity());
                }
            } else {
                if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {
                    if (getMainActivity().lojas != null && getMainActivity().loja != null) {
                        // With no saved store, postion tells whether the user already picked one
                        // from the spinner in this fragment.
                        if (postion == 1) {
                            if (getMainActivity().isRecebimentoIniciado == false) {
                                boolean selecaoVazia = getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 0;
                                for (Pedido e : getMainActivity().pedidos) {
                                    if (e.isSelected() && selecaoVazia) {
                                        getMainActivity().pedidosSelecionado.addPedidoSelecionado(e.getNumero(), e.getSequenciaNumero(), e);
                                    }
                                }
                                mostraPedidos();
                            } else {
                                mostraRecebimentoIniciado();
                            }
                            getMainActivity().mostraBotaoMenu(1);
                        } else {
                            // No store picked yet: every order panel is hidden and the spinner is
                            // rebound for a choice.
                            layout_recebimento_mercadoria.setVisibility(View.GONE);
                            layout_btn_liberaRecebimento.setVisibility(View.GONE);
                            layout_pedido_selecionado.setVisibility(View.GONE);
                            layout_recebimento_mercadoria_agrupado.setVisibility(View.GONE);
                            layout_recycler_vazio.setVisibility(View.GONE);
                            spinner_lojas.setEnabled(true);
                            setupSpinnerValues();
                        }
                    } else {
                        // Stores are not loaded, so they are fetched first, with the loading
                        // message shown.
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                        new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getMainActivity());
                    }
                }
            }
        }
        // The parent onResume runs after the screen state has been restored.
        super.onResume();
    }

    @Override
    public void listAdapterRecebimentoIniciadoOnClickListener(View view) {
        // Opens the started receipt by loading the items of the selected order numbers for the
        // current store. The menu button is hidden while that task runs.
        if (view.isInTouchMode()) {
            getMainActivity().mostraBotaoMenu(0);
            getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_pedidos));
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 4, getMainActivity().loja.getCod(), getMainActivity().pedidosSelecionado.getNumerosPedidos()).execute(getMainActivity());
        }
    }

    @Override
    public boolean listAdapterRecebimentoIniciadoOnLongClickListener(View view) {
        // The long-press popup offers undo or edit of the started receipt. Edit is hidden when the
        // receipt came from a grouped order.
        PopupMenu menu = new PopupMenu(getMainActivity(), view);
        menu.getMenuInflater().inflate(R.menu.popup_menu, menu.getMenu());
        menu.getMenu().findItem(R.id.editar_selecao).setVisible(!getMainActivity().pedidosSelecionado.isPedidoAgrupado());
        menu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.desfazer_selecao:
                    // Both choices go through a confirmation dialog because each one zeroes the
                    // quantities already entered.
                    inicializarDialogDefault("Ao desfazer o recebimento, a quantidade informada será zerada", true);
                    break;
                case R.id.editar_selecao:
                    inicializarDialogDefault("Ao editar o recebimento, a quantidade informada será zerada", false);
                    break;
                default:
            }
            // Neither the menu item click nor the long press is reported as consumed.
            return false;
        });
        menu.show();
        return false;
    }

    @Override
    public void recebimentoMercadoriaAgrupadoOnClickListener(PedidoSelecionado pedidoSelecionado) {
        // The tapped group replaces the whole selection and is marked as grouped. It is then
        // handed to the same TaskInsertDAO call used for releasing single orders.
        getMainActivity().pedidosSelecionado = pedidoSelecionado;
        getMainActivity().pedidosSelecionado.setPedidoAgrupado(true);
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_pedidos));
        new TaskInsertDAO(getMainActivity().handlerTaskInsertDAO, 21, getMainActivity().pedidosSelecionado).execute(getMainActivity());
    }

    @Override
    public void onLongClickListener(int position) {
        // The adapter uses the long-click handler only while nothing is selected, so this path
        // starts a selection.
        selecionaPedido(position);
    }

    @Override
    public void onClickListener(int position, Pedido e) {
        // Compares the delivery-store code, then the origin-store code, of e as passed by the
        // adapter with those of the tapped order. A mismatch shows a warning and leaves the
        // selection unchanged, so only orders whose codes agree with e are combined.
        if (e.getCodigoEntregaLoja() != pedidosSearch.get(position).getCodigoEntregaLoja()) {
            inicializarDialogDefault(getMainActivity().getString(R.string.message_tipo_pedido));
        } else if (e.getCodigoLojaOrigem() != pedidosSearch.get(position).getCodigoLojaOrigem()) {
            inicializarDialogDefault(getString(R.string.message_tipo_pedido_origem));
        } else {
            selecionaPedido(position);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true is what lets startSupportActionMode actually open the mode with this
        // menu.
        getMainActivity().getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Menu items are not handled here, so the click is not consumed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so that later selections open a new mode instead of reusing a finished
        // one.
        actionMode = null;
        // A mode ended by any path other than release (back, the close button, or the selection
        // becoming empty) discards the selection and redraws the list.
        if (!isLiberarPedido) {
            zerarSelecaoPedido();
            mostraPedidos();
        } else {
            isLiberarPedido = false;
        }
    }

    /**
     * Unflags every order, empties pedidosSelecionado, and re-enables pull-to-refresh unless the
     * address is marked as wrong.
     */
    private void zerarSelecaoPedido() {
        for (Pedido e : getMainActivity().pedidos) {
            // indexOf returns the first element equal to e, which for a list of distinct orders is
            // e's own slot.
            getMainActivity().pedidos.get(getMainActivity().pedidos.indexOf(e)).setSelected(false);
        }
        getMainActivity().pedidosSelecionado.clearAll();
        desabilitarFunacoes(false);
    }

    /**
     * Binds the started-receipt list to the selected orders with this fragment as both click and
     * long-click listener. It also locks pull-to-refresh and hides the spinner, so the user can
     * only open, undo or edit that receipt.
     */
    private void mostraRecebimentoIniciado() {
        list_recebimento_iniciado.setAdapter(new ListAdapterRecebimentoIniciado(getMainActivity(), getMainActivity().pedidosSelecionado.getPedidos(), this, this));
        getMainActivity().mostraBotaoMenu(0);
        getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
        getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
        getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
        layout_spinner_loja.setVisibility(View.GONE);
        getMainActivity().swipeView.setEnabled(false);
        layout_pedido_selecionado.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the order at a pedidosSearch position and keeps the order flag, the position list,
     * MainActivity.pedidos and pedidosSelecionado in step. The action mode title is then synced,
     * for example "1 Pedido Selecionado" or "2 Pedidos Selecionados", and the mode is finished
     * when the count falls to zero.
     */
    private void selecionaPedido(int position) {
        // The first selection builds a new adapter bound to onClickListener. Later taps then pass
        // through its store-code checks before toggling.
        if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 0) {
            pedidosSearch.get(position).setSelected(true);
            // Positions are indices into pedidosSearch as it was filtered and sorted at the moment
            // of the tap.
            getMainActivity().posicoesPedidosRecebimento.add(position);
            // Copies the flag to the same order in MainActivity.pedidos. pedidosSearch is filled
            // from that list, so indexOf finds the matching element.
            getMainActivity().pedidos.get(getMainActivity().pedidos.indexOf(pedidosSearch.get(position))).setSelected(true);
            getMainActivity().pedidosSelecionado.addPedidoSelecionado(pedidosSearch.get(position).getNumero(), pedidosSearch.get(position).getSequenciaNumero(), pedidosSearch.get(position));
            adapter = new RVCardAdapterRecebimentoMercadoria(getMainActivity(), pedidosSearch, this::onClickListener);
            recyclerview_recebimento_mercadoria.setAdapter(adapter);
        } else {
            if (pedidosSearch.get(position).isSelected()) {
                for (int e : getMainActivity().posicoesPedidosRecebimento) {
                    if (e == position) {
                        // remove(Integer) removes by value, not by index. The break stops
                        // iterating the list that was just modified, avoiding a
                        // ConcurrentModificationException.
                        getMainActivity().posicoesPedidosRecebimento.remove(Integer.valueOf(position));
                        break;
                    }
                }
                pedidosSearch.get(position).setSelected(false);
                getMainActivity().pedidos.get(getMainActivity().pedidos.indexOf(pedidosSearch.get(position))).setSelected(false);
                getMainActivity().pedidosSelecionado.removerPedidoSelecionado(pedidosSearch.get(position).getNumero(), pedidosSearch.get(position).getSequenciaNumero(), pedidosSearch.get(position));
            } else {
                getMainActivity().posicoesPedidosRecebimento.add(position);
                pedidosSearch.get(position).setSelected(true);
                getMainActivity().pedidos.get(getMainActivity().pedidos.indexOf(pedidosSearch.get(position))).setSelected(true);
                getMainActivity().pedidosSelecionado.addPedidoSelecionado(pedidosSearch.get(position).getNumero(), pedidosSearch.get(position).getSequenciaNumero(), pedidosSearch.get(position));
            }
            adapter.notifyDataSetChanged();
        }
        // The count after the toggle decides whether selection mode stays open or ends.
        if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() > 0) {
            desabilitarFunacoes(true);
            if (actionMode == null) {
                actionMode = getMainActivity().startSupportActionMode(this);
            }
            String title = getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 1 ? "Pedido Selecionado" : getMainActivity().pedidosSelecionado.getNumerosPedidos().size() > 1 ? "Pedidos Selecionados" : "";
            actionMode.setTitle(String.format("%s %s", getMainActivity().pedidosSelecionado.getNumerosPedidos().size(), title));
            btn_liberaRecebimento.setEnabled(true);
        } else {
            if (actionMode != null) {
                desabilitarFunacoes(false);
                btn_liberaRecebimento.setEnabled(false);
                // Finishing the mode triggers onDestroyActionMode, which clears the selection and
                // redraws through mostraPedidos.
                actionMode.finish();
            } else {
                btn_liberaRecebimento.setEnabled(false);
                desabilitarFunacoes(false);
            }
        }
        // Restores the last recorded scroll position because the adapter may have just been
        // replaced.
        recyclerview_recebimento_mercadoria.scrollToPosition(lastPosition);
    }

    /**
     * Builds the order screen from MainActivity state, or shows the "no orders" message when the
     * order list is null or empty. In the single-order view, a non-empty selection reopens
     * selection mode with its title. The search is always closed and the full list refilled by
     * exibePesquisa(0).
     */
    private void mostraPedidos() {
        if (getMainActivity().pedidos != null && getMainActivity().pedidos.size() > 0) {
            getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
            // The view toggle is shown only when grouped orders exist. Otherwise the single-order
            // view is forced.
            if (getMainActivity().pedidosAgurpados != null && getMainActivity().pedidosAgurpados.size() > 0) {
                rg_recebimento_mercadoria.setVisibility(View.VISIBLE);
            } else {
                rb_pedidos.setChecked(true);
                rg_recebimento_mercadoria.setVisibility(View.GONE);
            }
            if (rb_pedidos.isChecked()) {
                if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 0) {
                    adapter = new RVCardAdapterRecebimentoMercadoria(getMainActivity(), pedidosSearch, this::onLongClickListener);
                } else {
                    adapter = new RVCardAdapterRecebimentoMercadoria(getMainActivity(), pedidosSearch, this::onClickListener);
                    desabilitarFunacoes(true);
                    if (actionMode == null) {
                        actionMode = getMainActivity().startSupportActionMode(this);
                    }
                    String title = getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 1 ? "Pedido Selecionado" : getMainActivity().pedidosSelecionado.getNumerosPedidos().size() > 1 ? "Pedidos Selecionados" : "";
                    // While orders are selected, the view toggle is hidden so the user cannot
                    // switch views in the middle of a selection.
                    rg_recebimento_mercadoria.setVisibility(View.GONE);
                    actionMode.setTitle(String.format("%s %s", getMainActivity().pedidosSelecionado.getNumerosPedidos().size(), title));
                    btn_liberaRecebimento.setEnabled(true);
                }
                recyclerview_recebimento_mercadoria.setAdapter(adapter);
                recyclerview_recebimento_mercadoria.scrollToPosition(lastPosition);
                layout_recebimento_mercadoria_normal.setVisibility(View.VISIBLE);
                layout_recebimento_mercadoria_agrupado.setVisibility(View.GONE);
                text_selecione_pedido.setText(getString(R.string.message_selecione_pedido));
                layout_btn_liberaRecebimento.setVisibility(View.VISIBLE);
                // Closes any open search and refills pedidosSearch from MainActivity.pedidos, then
                // notifies the adapter set just above.
                exibePesquisa(0);
                if (pedidosSearch.size() > 0) {
                    layout_recebimento_mercadoria.setVisibility(View.VISIBLE);
                    layout_btn_liberaRecebimento.setVisibility(View.VISIBLE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                } else {
                    layout_btn_liberaRecebimento.setVisibility(View.GONE);
                    layout_recebimento_mercadoria.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.VISIBLE);
                    texte_recycler_vazio.setText(getString(R.string.message_sem_pedido));
                }
            }
            if (rb_pedidos_agrupados.isChecked()) {
                // Grouped cards get this fragment as listener, and release is disabled because
                // grouped receipts start from a card tap.
                recyclerview_recebimento_mercadoria.setAdapter(new RVCardAdapterRecebimentoMercadoriaAgrupado(getMainActivity(), getMainActivity().pedidosAgurpados, this));
                btn_liberaRecebimento.setEnabled(false);
                layout_recebimento_mercadoria_normal.setVisibility(View.GONE);
                layout_recebimento_mercadoria_agrupado.setVisibility(View.VISIBLE);
                text_selecione_pedido.setText(getString(R.string.lbl_selecione_pedido_agrupado));
                layout_btn_liberaRecebimento.setVisibility(View.GONE);
                layout_recebimento_mercadoria.setVisibility(View.VISIBLE);
                layout_pedido_selecionado.setVisibility(View.GONE);
                layout_recycler_vazio.setVisibility(View.GONE);
            }
            getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
            getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
            getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
            layout_spinner_loja.setVisibility(View.GONE);
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.recebimento_mercadoria));
            getMainActivity().desabilitaLoading(false);
        } else {
            getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
            getMainActivity().desabilitaLoading(false);
            getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
            getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
            getMainActivity().layout_informacao_secundario.setVisibility(View.GONE);
            layout_spinner_loja.setVisibility(View.GONE);
            layout_recebimento_mercadoria.setVisibility(View.GONE);
            layout_btn_liberaRecebimento.setVisibility(View.GONE);
            layout_pedido_selecionado.setVisibility(View.GONE);
            layout_recycler_vazio.setVisibility(View.VISIBLE);
            texte_recycler_vazio.setText(getString(R.string.message_sem_pedido));
            // With no orders at all, the shared selection is set to null, not just emptied.
            getMainActivity().pedidosSelecionado = null;
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.recebimento_mercadoria));
        }
    }

    /**
     * Binds the spinner to MainActivity.lojas. Position 0 is handled as no store chosen; any other
     * position loads that store.
     */
    public void setupSpinnerValues() {
        getMainActivity().desabilitaLoading(false);
        spinner_lojas.setEnabled(true);
        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));
        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real store was chosen: it becomes the current store and the spinner is locked.
                // postion is set to 1 and history is cleared. TaskDAOVerificar then runs for that
                // store, and its result comes back through the MainActivity handler.
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    getMainActivity().swipeView.setEnabled(false);
                    layout_recebimento_mercadoria.setVisibility(View.GONE);
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    spinner_lojas.setEnabled(false);
                    limparFiltros();
                    postion = 1;
                    getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                    getMainActivity().historicoPedidosRecebidos = null;
                    getMainActivity().historicoPedidosRecebidoSelecionado = null;
                    rg_recebimento_mercadoria.setVisibility(View.GONE);
                    rb_pedidos.setChecked(true);
                    new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja).execute(getMainActivity());
                } else {
                    // Back on position 0: orders and history are dropped and every order panel is
                    // hidden.
                    limparFiltros();
                    pedidosSearch.clear();
                    getMainActivity().pedidos = null;
                    getMainActivity().historicoPedidosRecebidos = null;
                    getMainActivity().historicoPedidosRecebidoSelecionado = null;
                    getMainActivity().swipeView.setEnabled(false);
                    getMainActivity().getSupportActionBar().setTitle(getString(R.string.recebimento_mercadoria));
                    rg_recebimento_mercadoria.setVisibility(View.GONE);
                    rb_pedidos.setChecked(true);
                    layout_recebimento_mercadoria.setVisibility(View.GONE);
                    layout_pedido_selecionado.setVisibility(View.GONE);
                    layout_btn_liberaRecebimento.setVisibility(View.GONE);
                    layout_recebimento_mercadoria_agrupado.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reloads the store's orders. Sorting and the current selection are cleared first, so the
     * refreshed list starts unselected.
     */
    public void AtualizarPedidos() {
        limparFiltros();
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_pedidos));
        getMainActivity().getSupportActionBar().setTitle(getString(R.string.recebimento_mercadoria));
        if (getMainActivity().pedidosSelecionado != null && getMainActivity().pedidosSelecionado.getNumerosPedidos() != null) {
            getMainActivity().pedidosSelecionado.clearAll();
        }
        if (!getMainActivity().isIpIncorreto) {
            // Online, the GetPedidos endpoint at the saved address is requested with GET, passing
            // store code, MAC address and serial, and authorised with the saved token.
            new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerListarPedidoConferido, getMainActivity(), PrefsUtil.getToken(getContext())).execute(PrefsUtil.getEndereco(getContext()) + String.format("/api/Pedido/GetPedidos?loja=%s&macaddress=%s&serial=%s", getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()));
        } else {
            // When the address is marked as wrong, the orders are loaded locally through
            // TaskGetListDAO instead.
            new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 3, getMainActivity().loja.getCod()).execute(getContext());
        }
    }

    /**
     * Starts the receipt for the selected single orders.
     */
    private void liberaRecebimentoNotaFiscal() {
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_pedidos));
        // Marked as not grouped, which also keeps the edit option visible in the long-press popup
        // later.
        getMainActivity().pedidosSelecionado.setPedidoAgrupado(false);
        new TaskInsertDAO(getMainActivity().handlerTaskInsertDAO, 21, getMainActivity().pedidosSelecionado).execute(getMainActivity());
        edit_codigo.setText("");
        // Must be set before finish(). onDestroyActionMode reads it, resets it, and leaves the
        // selection that TaskInsertDAO was given untouched. This relies on an open action mode;
        // the code enables the release button only right after opening one.
        isLiberarPedido = true;
        actionMode.finish();
        exibePesquisa(0);
        // Disables the receipt history menu entry once a receipt is started.
        getMainActivity().menu.findItem(R.id.btn_historico_recebimento).setEnabled(false);
    }

    /**
     * Resets only the sort flags and arrows. The list keeps its current order until it is
     * refilled.
     */
    private void limparFiltros() {
        isFantasiacCresente = null;
        isPedidocCresente = null;
        btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
        btn_ordenar_fantasia.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
    }

    /**
     * Type 0 closes the search. Types 1, 2 and 3 open it for order number (up to 6 digits),
     * invoice number (up to 9 digits) or trade name (up to 40 characters of text) and lock
     * pull-to-refresh. Every call ends with the radio buttons matching the flags and the full list
     * restored.
     */
    private void exibePesquisa(int tipo) {
        switch (tipo) {
            case 0:
                isSearchPedido = false;
                isSearchNF = false;
                isSearchFantasia = false;
                layout_edit_pesquisa.setVisibility(View.GONE);
                getMainActivity().methodManager.hideSoftInputFromWindow(edit_codigo.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Pull-to-refresh comes back only when nothing is selected and no action mode is
                // open.
                if (getMainActivity().pedidosSelecionado.getNumerosPedidos().size() == 0 && actionMode == null) {
                    getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
                }
                break;
            case 1:
                isSearchPedido = true;
                isSearchNF = false;
                isSearchFantasia = false;
                edit_codigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                edit_codigo.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                isSearchPedido = false;
                isSearchNF = true;
                isSearchFantasia = false;
                edit_codigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                edit_codigo.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 3:
                isSearchPedido = false;
                isSearchNF = false;
                isSearchFantasia = true;
                edit_codigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                edit_codigo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
        }
        if (tipo != 0) {
            getMainActivity().swipeView.setEnabled(false);
            layout_edit_pesquisa.setVisibility(View.VISIBLE);
            // Emptying the field triggers the text watcher, which also restores the list and hides
            // the clear icon.
            edit_codigo.setText("");
            edit_codigo.requestFocus();
            // The keyboard is requested 20 ms later through postDelayed, not immediately after
            // requestFocus.
            edit_codigo.postDelayed(() -> getMainActivity().methodManager.showSoftInput(edit_codigo, 0), 20);
        }
        // Syncs the radio buttons to the flags, so all three are unchecked once the search is
        // closed.
        rb_pedido.setChecked(isSearchPedido);
        rb_nf.setChecked(isSearchNF);
        rb_fantasia.setChecked(isSearchFantasia);
        limparPesquisa();
    }

    /**
     * Refills pedidosSearch with every order of the store. When there are no orders, the list and
     * views are left untouched.
     */
    public void limparPesquisa() {
        if (getMainActivity().pedidos != null && getMainActivity().pedidos.size() > 0) {
            pedidosSearch.clear();
            pedidosSearch.addAll(getMainActivity().pedidos);
            // The adapter may not exist yet on the first call, hence the null check.
            if (adapter != null) adapter.notifyDataSetChanged();
            recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
            layout_recyclerview_recebimento_mercadoria.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the missing-database message and reopens the spinner. Clearing the store makes the
     * next onResume take its loading path again.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        layout_recebimento_mercadoria.setVisibility(View.GONE);
        layout_btn_liberaRecebimento.setVisibility(View.GONE);
        layout_recebimento_mercadoria_agrupado.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;
    }

    /**
     * true locks pull-to-refresh while a selection exists. false re-enables it unless the address
     * is marked as wrong.
     */
    private void desabilitarFunacoes(boolean desabilita) {
        if (desabilita) {
            getMainActivity().swipeView.setEnabled(false);
        } else {
            getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
        }
    }

    /**
     * Returns to store choice: orders and history are dropped, panels are hidden and the spinner
     * is rebound. postion 0 makes the next onResume show the spinner again.
     */
    public void voltarParaSelecaoLoja() {
        limparFiltros();
        pedidosSearch.clear();
        getMainActivity().pedidos = null;
        getMainActivity().historicoPedidosRecebidos = null;
        getMainActivity().historicoPedidosRecebidoSelecionado = null;
        getMainActivity().swipeView.setEnabled(false);
        getMainActivity().getSupportActionBar().setTitle(getString(R.string.recebimento_mercadoria));
        rg_recebimento_mercadoria.setVisibility(View.GONE);
        rb_pedidos.setChecked(true);
        layout_recebimento_mercadoria.setVisibility(View.GONE);
        layout_btn_liberaRecebimento.setVisibility(View.GONE);
        layout_pedido_selecionado.setVisibility(View.GONE);
        layout_recebimento_mercadoria_agrupado.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.GONE);
        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        setupSpinnerValues();
        postion = 0;
    }

    /**
     * Confirmation dialog for the started receipt. It cannot be cancelled outside its buttons.
     * "Sim" either clears the started receipt in the database and empties the selection (desfaer
     * true), or zeroes the item quantities and keeps the selection. Both paths then call
     * mudarFragmentRecebimentoMercadoria(3).
     */
    private void inicializarDialogDefault(String msg_dialog, boolean desfaer) {
        View view = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_default_question, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        TextView message = view.findViewById(R.id.text_message_default_question);
        message.setText(msg_dialog);
        Button btn_sim = view.findViewById(R.id.btn_sim);
        Button btn_nao = view.findViewById(R.id.btn_nao);
        btn_sim.setOnClickListener(view1 -> {
            if (view1.isInTouchMode()) {
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                if (desfaer) {
                    new PedidoDAO(getMainActivity()).limparRecebimentoIniciado(getMainActivity().pedidosSelecionado.getLoja(), getMainActivity().pedidosSelecionado.getNumerosPedidos());
                    getMainActivity().pedidosSelecionado.clearAll();
                } else {
                    new PedidoDAO(getMainActivity()).zerarItemPedidoQtd(getMainActivity().pedidosSelecionado.getLoja(), getMainActivity().pedidosSelecionado.getNumerosPedidos());
                }
                layout_pedido_selecionado.setVisibility(View.GONE);
                getMainActivity().mudarFragmentRecebimentoMercadoria(3);
                dialog.dismiss();
            }
        });
        btn_nao.setOnClickListener(view12 -> {
            if (view12.isInTouchMode()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Single-button warning dialog. Its icon is made visible only on API level 22 (LOLLIPOP_MR1)
     * or lower.
     */
    private void inicializarDialogDefault(String erro) {
        View view = LayoutInflater.from(getMainActivity()).inflate(R.layout.dialog_default_alert_warning, null);
        AlertDialog dialog = new AlertDialog.Builder(getMainActivity()).setCancelable(false).setView(view).show();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }
        TextView textError = view.findViewById(R.id.text_message_default_alert);
        textError.setText(erro);

        view.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Casts the host activity. It returns null when the fragment is detached and throws
     * ClassCastException if the host is not a MainActivity, and every handler here dereferences
     * it.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
