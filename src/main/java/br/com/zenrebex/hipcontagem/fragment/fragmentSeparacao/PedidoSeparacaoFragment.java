/*
 * Shows the orders awaiting merchandise separation, which are kept in MainActivity's shared list.
 * The user can sort them by order number, delivery date or destination store, and can build a
 * selection of several orders to release for separation. Each sort or selection change alters
 * MainActivity's list or its selection holder, then calls mostrapedidos, which rebuilds the
 * RecyclerView adapter from that list. When the selection holds exactly one order, the list
 * narrows to that order's destination store, and sorting and swipe refresh are locked. When the
 * selection becomes empty, the store's orders are reloaded from the DAO. Refresh and release run
 * as background tasks that report back through handlers owned by MainActivity.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacao;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterSeparationMerchandise;
import br.com.zenrebex.hipcontagem.dao.PedidoSeparacaoDAO;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskInsertDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PedidoSeparacaoFragment extends Fragment {

    private RecyclerView recyclerview_pedido;
    private LinearLayout layout_recycler_vazio;
    private LinearLayout layout_separacao_mercadoria;
    private LinearLayout layout_recyclerview_pedido;
    private TextView texte_recycler_vazio;
    private Button btn_liberaSeparacao;
    /**
     * Scratch list used only while the selection listener runs. It is set back to null after each
     * use, so the next use starts from an empty list.
     */
    private List<PedidoSeparacao> pedidoSeparacoes;
    private ImageView btn_ordenar_pedido;
    private ImageView btn_ordenar_data_entrega;
    private ImageView btn_ordenar_loja_destino;
    /**
     * Three-state sort flags, one per column. Null means the column is not the active sort, false
     * means ascending and true means descending. Only one flag is non-null at a time.
     */
    private Boolean isOrdenarPedido;
    private Boolean isOrdenarDtEntrega;
    private Boolean isOrdenarLojaDestino;
    /**
     * Most recently selected order. liberaSeparacao reads its destination store name.
     */
    private PedidoSeparacao separacao;
    /**
     * Gate for the selection listener. It is cleared when a click is handled and set back to true
     * by every branch, either directly or through mostrapedidos.
     */
    private boolean isSelected = true;

    @Override
    public View onCreateView(LayoutInflater layoutInflat, ViewGroup viewGroup, Bundle savedInstance) {
        View fragmenView = layoutInflat.inflate(R.layout.fragment_pedido, viewGroup, false);
        recyclerview_pedido = fragmenView.findViewById(R.id.recyclerview_pedido);
        recyclerview_pedido.setLayoutManager(new LinearLayoutManager(fragmenView.getContext()));
        layout_recycler_vazio = fragmenView.findViewById(R.id.layout_recycler_vazio);
        texte_recycler_vazio = fragmenView.findViewById(R.id.texte_recycler_vazio);
        layout_recyclerview_pedido = fragmenView.findViewById(R.id.layout_recyclerview_pedido);
        layout_separacao_mercadoria = fragmenView.findViewById(R.id.layout_separacao_mercadoria);
        btn_liberaSeparacao = fragmenView.findViewById(R.id.btn_liberaSeparacao);
        btn_ordenar_pedido = fragmenView.findViewById(R.id.btn_ordenar_pedido);
        btn_ordenar_data_entrega = fragmenView.findViewById(R.id.btn_ordenar_data_entrega);
        btn_ordenar_loja_destino = fragmenView.findViewById(R.id.btn_ordenar_loja_destino);

        // Null or true sorts ascending and false sorts descending. Starting from null, clicks
        // therefore go ascending, descending, ascending. Choosing this column sets the other two
        // flags to null, so switching back to one of them always starts ascending.
        btn_ordenar_pedido.setOnClickListener(view -> {
            if (isOrdenarPedido != null && !isOrdenarPedido) {
                // Sorts MainActivity's shared list in place. The adapter built afterwards by
                // mostrapedidos shows the new order.
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> Integer.compare(t1.getNumero(), pedidoSeparacao.getNumero()));
                isOrdenarPedido = true;
                isOrdenarDtEntrega = null;
                isOrdenarLojaDestino = null;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> Integer.compare(pedidoSeparacao.getNumero(), t1.getNumero()));
                isOrdenarPedido = false;
                isOrdenarDtEntrega = null;
                isOrdenarLojaDestino = null;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }
            mostrapedidos();
        });

        // Uses the same toggle as the order-number button, but compares delivery dates with the
        // compareTo of the type returned by getDataEntrega.
        btn_ordenar_data_entrega.setOnClickListener(view -> {
            if (isOrdenarDtEntrega != null && !isOrdenarDtEntrega) {
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> (t1.getDataEntrega()).compareTo(pedidoSeparacao.getDataEntrega()));
                isOrdenarPedido = null;
                isOrdenarDtEntrega = true;
                isOrdenarLojaDestino = null;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> (pedidoSeparacao.getDataEntrega()).compareTo(t1.getDataEntrega()));
                isOrdenarPedido = null;
                isOrdenarDtEntrega = false;
                isOrdenarLojaDestino = null;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }
            mostrapedidos();
        });

        // Uses the same toggle, comparing destination store codes as integers.
        btn_ordenar_loja_destino.setOnClickListener(view -> {
            if (isOrdenarLojaDestino != null && !isOrdenarLojaDestino) {
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> Integer.compare(t1.getCodigoLojaDestino(), pedidoSeparacao.getCodigoLojaDestino()));
                isOrdenarPedido = null;
                isOrdenarDtEntrega = null;
                isOrdenarLojaDestino = true;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
            } else {
                Collections.sort(getMainActivity().pedidoSeparacaoList, (Comparator<PedidoSeparacao>) (pedidoSeparacao, t1) -> Integer.compare(pedidoSeparacao.getCodigoLojaDestino(), t1.getCodigoLojaDestino()));
                isOrdenarPedido = null;
                isOrdenarDtEntrega = null;
                isOrdenarLojaDestino = false;
                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
            }
            mostrapedidos();
        });

        // Releases the selection only when the view is in touch mode.
        btn_liberaSeparacao.setOnClickListener(view -> {
            if (view.isInTouchMode()) {
                liberaSeparacao();
            }
        });

        return fragmenView;
    }

    @Override
    public void onResume() {
        getMainActivity().desabilitaLoading(false);
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().mostraBotaoMenu(0);
        // Skips setup while MainActivity reports a download in progress or the app in the
        // background. Swipe refresh is allowed only when the IP is not flagged as incorrect.
        if (!getMainActivity().downloadInformation && !getMainActivity().isAppSegundoPlano) {
            getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
            if (getMainActivity().pedidoSeparacaoList != null && getMainActivity().pedidoSeparacaoList.size() > 0) {
                layout_separacao_mercadoria.setVisibility(View.VISIBLE);
                layout_recycler_vazio.setVisibility(View.GONE);
                mostrapedidos();
            } else {
                layout_separacao_mercadoria.setVisibility(View.GONE);
                layout_recycler_vazio.setVisibility(View.VISIBLE);
                texte_recycler_vazio.setText(getString(R.string.message_sem_pedido));
                // With no orders to show, MainActivity's selected-orders reference is also
                // cleared.
                getMainActivity().pedidosSelecionado = null;
            }
            getMainActivity().layout_informacao_separacao.setVisibility(View.VISIBLE);
            getMainActivity().getSupportActionBar().setTitle(getString(R.string.separacao_mercadoria));
        }
        super.onResume();
    }

    /**
     * Assumes the host activity is MainActivity; with any other host the cast throws.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Builds the callback each new adapter receives. A click on a selected card adds that order to
     * the selection holder under its number. A click on a deselected card removes every entry with
     * that number. The title, the list and the controls then follow from the resulting selection
     * size: zero, exactly one, or more than one.
     */
    private RVCardAdapterSeparationMerchandise.SeparacaoMercadoriaOnClickListener separacaoMercadoriaOnClickListener() {
        return pedidoSeparacao -> {
            if (isSelected) {
                isSelected = false;
                if (pedidoSeparacao.isSelected()) {
                    separacao = pedidoSeparacao;
                    getMainActivity().pedidoSelecionadaSeparacao.addPedidoSelecionado(pedidoSeparacao, pedidoSeparacao.getNumero());
                } else {
                    if (pedidoSeparacoes == null) {
                        pedidoSeparacoes = new ArrayList<>();
                    }
                    // Works on a copy, so matching entries can be removed while looping over the
                    // holder's own list without changing the list being iterated.
                    pedidoSeparacoes.addAll(getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList());
                    for (PedidoSeparacao pedido : getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList()) {
                        if (pedido.getNumero() == pedidoSeparacao.getNumero()) {
                            pedidoSeparacoes.remove(pedido);
                            // The boxed Integer means the number is removed by value, not as an
                            // index, when the collection is a list of integers.
                            getMainActivity().pedidoSelecionadaSeparacao.getNumerosPedidos().remove(Integer.valueOf(pedidoSeparacao.getNumero()));
                        }
                    }
                    // The holder's list is refilled in place rather than replaced, so anything
                    // referring to that list object sees the change.
                    getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().clear();
                    getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().addAll(pedidoSeparacoes);
                    pedidoSeparacoes = null;
                }
                String titulo;
                if (getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().size() == 0) {
                    btn_liberaSeparacao.setEnabled(false);
                    getMainActivity().swipeView.setEnabled(true);
                    // An empty selection undoes the narrowing by destination store. The store's
                    // full order list is reloaded from the DAO using the current store code.
                    getMainActivity().pedidoSeparacaoList = new PedidoSeparacaoDAO(getMainActivity()).listaPedido(getMainActivity().loja.getCod());
                    // Drops any order found in removerPedidos, matched by equality through
                    // contains. For example, reloading orders 1, 2 and 3 while removerPedidos
                    // holds 2 leaves 1 and 3.
                    if (getMainActivity().removerPedidos != null && getMainActivity().removerPedidos.size() > 0) {
                        List<PedidoSeparacao> demarcarPedidoSeparacaos = new ArrayList<>();
                        for (PedidoSeparacao pedidoSeparacaoRemover : getMainActivity().pedidoSeparacaoList) {
                            if (!getMainActivity().removerPedidos.contains(pedidoSeparacaoRemover)) {
                                demarcarPedidoSeparacaos.add(pedidoSeparacaoRemover);
                            }
                        }
                        getMainActivity().pedidoSeparacaoList = demarcarPedidoSeparacaos;
                    }
                    // Re-enables the sort buttons. Through habilitaFiltro this also rebuilds the
                    // adapter and clears the sort arrows, since the reloaded list is not sorted.
                    habilitaFiltro(true);
                    titulo = getString(R.string.separacao_mercadoria);
                } else if (getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().size() == 1) {
                    // With one order selected, swipe refresh is blocked so a refresh cannot
                    // replace the narrowed list.
                    getMainActivity().swipeView.setEnabled(false);
                    titulo = getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().size() + "  Pedido Selecionado";
                    // Only orders for the same destination store can be selected together
                    for (PedidoSeparacao pedido : getMainActivity().pedidoSeparacaoList) {
                        // Compares against the clicked order's destination. For example, orders
                        // for stores 5, 5 and 7 with an order for store 5 clicked leave only the
                        // two store-5 orders.
                        if (pedido.getCodigoLojaDestino() == pedidoSeparacao.getCodigoLojaDestino()) {
                            if (pedidoSeparacoes == null) {
                                pedidoSeparacoes = new ArrayList<>();
                            }
                            pedidoSeparacoes.add(pedido);
                        }
                    }
                    getMainActivity().pedidoSeparacaoList = pedidoSeparacoes;
                    pedidoSeparacoes = null;
                    // Disables sorting on the narrowed list and rebuilds the adapter with it.
                    habilitaFiltro(false);
                    btn_liberaSeparacao.setEnabled(true);
                } else {
                    titulo = getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().size() + "  Pedidos Selecionados";
                    btn_liberaSeparacao.setEnabled(true);
                    // The list is unchanged here and no adapter is rebuilt, so the gate is
                    // reopened directly.
                    isSelected = true;
                }
                getMainActivity().getSupportActionBar().setTitle(titulo);
            }
        };
    }

    /**
     * Enables or disables all three sort buttons together. It always rebuilds the list and clears
     * the sort state, so the arrows show no active column afterwards.
     */
    private void habilitaFiltro(boolean isHabilita) {
        if (isHabilita) {
            btn_ordenar_pedido.setEnabled(true);
            btn_ordenar_data_entrega.setEnabled(true);
            btn_ordenar_loja_destino.setEnabled(true);
        } else {
            btn_ordenar_pedido.setEnabled(false);
            btn_ordenar_data_entrega.setEnabled(false);
            btn_ordenar_loja_destino.setEnabled(false);
        }
        mostrapedidos();
        limparFiltros();
    }

    /**
     * Discards the sort state and the whole selection, then reloads orders in the background.
     * TaskDAOVerificar gets MainActivity's handler and the emptied selection holder.
     */
    public void atualizarPedidos() {
        limparFiltros();
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_pedidos));
        getMainActivity().getSupportActionBar().setTitle(getString(R.string.separacao_mercadoria));
        getMainActivity().pedidoSelecionadaSeparacao.getNumerosPedidos().clear();
        getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().clear();
        // The code 10 is passed through to the task together with the handler that receives its
        // result.
        new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 10, getMainActivity().pedidoSelecionadaSeparacao).execute(getMainActivity());
    }

    /**
     * Starts the background insert for the selected orders with the code 13 and MainActivity's
     * insert handler. The destination store name is taken from the most recently selected order.
     * While exactly one order is selected, the list is narrowed to that order's store.
     */
    private void liberaSeparacao() {
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_pedidos));
        new TaskInsertDAO(getMainActivity().handlerTaskInsertDAO, 13, getMainActivity().pedidoSelecionadaSeparacao).execute(getMainActivity());
        getMainActivity().text_nome_loja_destino.setText(separacao.getNomeLojaDestino());
    }

    /**
     * Creates a new adapter every time. It passes the current shared list, a new listener and the
     * current selection count, so cards are rebuilt from MainActivity's state rather than updated
     * in place.
     */
    private void mostrapedidos() {
        recyclerview_pedido.setAdapter(new RVCardAdapterSeparationMerchandise(getContext(), getMainActivity().pedidoSeparacaoList, separacaoMercadoriaOnClickListener(), getMainActivity().pedidoSelecionadaSeparacao.getPedidoSeparacaoList().size()));
        layout_recyclerview_pedido.setVisibility(View.VISIBLE);
        isSelected = true;
    }

    /**
     * Resets all three sort flags to null and shows the disabled arrow on each button. The next
     * click on any column then sorts ascending.
     */
    private void limparFiltros() {
        isOrdenarPedido = null;
        isOrdenarDtEntrega = null;
        isOrdenarLojaDestino = null;
        btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
        btn_ordenar_data_entrega.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
        btn_ordenar_loja_destino.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
    }

    /**
     * Called when there is no connection. It hides the order list, shows the empty layout with the
     * no-database message, and clears MainActivity's current store.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_separacao_mercadoria.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        getMainActivity().loja = null;
    }

}
