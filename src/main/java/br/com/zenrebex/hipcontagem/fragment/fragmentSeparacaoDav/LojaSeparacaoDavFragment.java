/*
 * Lists the DAV orders held in the activity's shared pedidoDavs list, lets the user choose a
 * store, and sorts the list by web order number, date or DAV number. onResume looks at the stored
 * store preference and at what MainActivity already holds, then either starts a load through
 * TaskGetListDAO, shows the empty message, shows the list, or shows the store spinner. Choosing a
 * store in the spinner starts TaskDAOVerificar, and the public methods reload orders over REST,
 * report a failed connection or return to store selection. Tapping a card saves that order on the
 * activity and loads its items, from the REST service or through TaskGetListDAO when isIpIncorreto
 * is set. Each sort reorders the shared list in place and then rebuilds the adapter.
 */
package br.com.zenrebex.hipcontagem.fragment.fragmentSeparacaoDav;

import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.activity.MainActivity;
import br.com.zenrebex.hipcontagem.adapter.RVCardAdapterSeparacaoDav;
import br.com.zenrebex.hipcontagem.model.Loja;
import br.com.zenrebex.hipcontagem.model.PedidoDav;
import br.com.zenrebex.hipcontagem.tasks.TaskDAOVerificar;
import br.com.zenrebex.hipcontagem.tasks.TaskGetListDAO;
import br.com.zenrebex.hipcontagem.tasks.TaskRest;
import br.com.zenrebex.hipcontagem.util.JsonParser;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.util.Collections;

/**
 * Receives card taps from RVCardAdapterSeparacaoDav through separacaoDavOnClickListener. Most of
 * its state sits on MainActivity rather than here, so what it shows depends on the fields the
 * activity holds when onResume runs.
 */
public class LojaSeparacaoDavFragment extends Fragment implements RVCardAdapterSeparacaoDav.SeparacaoDavOnClickListener {

    /**
     * 0 means the store spinner is on screen; it becomes 1 once a store is picked and verification
     * starts. onResume reads it only when no store is fixed in preferences, to choose between
     * showing the list and showing the spinner. voltarParaSelecaoLoja sets it back to 0.
     */
    public int position = 0;

    //View
    private Spinner spinner_lojas;
    private TextView text_selecione_separacao_dav;
    private RecyclerView recyclerview_separacao_dav;
    private LinearLayout layout_spinner_loja;
    private LinearLayout layout_separacao_dav;
    private LinearLayout layout_recycler_vazio;
    private TextView texte_recycler_vazio;

    //View - Filtros
    private ImageView btn_ordenar_pedido;
    private ImageView btn_ordenar_data;
    private ImageView btn_ordenar_numero_dav;
    private TextView text_ordenar_pedido;
    private TextView text_ordenar_data;
    private TextView text_ordenar_numero_dav;

    //Campos
    private Boolean isOrdenarPedido;
    /**
     * Together with isOrdenarPedido above, these form one three-state flag per column. null means
     * the column is not the active sort, false means it is sorted ascending and true means
     * descending. Each handler leaves at most one of the three non-null.
     */
    private Boolean isOrdenarData;
    private Boolean isOrdenarNumeroDav;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loja_separacao_dav, container, false);

        getMainActivity().drawerLOCKEDSemToobar();

        layout_spinner_loja = view.findViewById(R.id.layout_spinner_loja);
        spinner_lojas = view.findViewById(R.id.spinner_lojas);
        text_selecione_separacao_dav = view.findViewById(R.id.text_selecione_separacao_dav);

        recyclerview_separacao_dav = view.findViewById(R.id.recyclerview_separacao_dav);
        // The RecyclerView lays out no rows until it has a layout manager, so it is set here,
        // before mostrapedidos first attaches an adapter.
        recyclerview_separacao_dav.setLayoutManager(new LinearLayoutManager(view.getContext()));
        layout_separacao_dav = view.findViewById(R.id.layout_separacao_dav);

        layout_recycler_vazio = view.findViewById(R.id.layout_recycler_vazio);
        texte_recycler_vazio = view.findViewById(R.id.texte_recycler_vazio);

        btn_ordenar_pedido = view.findViewById(R.id.btn_ordenar_pedido);
        btn_ordenar_data = view.findViewById(R.id.btn_ordenar_data);
        btn_ordenar_numero_dav = view.findViewById(R.id.btn_ordenar_numero_dav);
        text_ordenar_pedido = view.findViewById(R.id.text_ordenar_pedido);
        text_ordenar_data = view.findViewById(R.id.text_ordenar_data);
        text_ordenar_numero_dav = view.findViewById(R.id.text_ordenar_numero_dav);

        // Toggles the web order number sort. Only when this column is already ascending (false)
        // does a tap sort descending; from null or true it sorts ascending. Example: first tap
        // null → ascending with the up arrow, second tap → descending with the down arrow, third
        // tap → ascending again. The other two columns go back to null and show the disabled
        // arrow.
        text_ordenar_pedido.setOnClickListener(view1 -> {
            if (isOrdenarPedido != null && !isOrdenarPedido) {
                // Swapping o2 and o1 makes the order descending. Integer.compare is used instead
                // of subtraction, so very large or negative numbers cannot overflow and flip the
                // sign.
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o2.getNumeroPedidoWeb(), o1.getNumeroPedidoWeb()));
                isOrdenarPedido = true;
                isOrdenarData = null;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o1.getNumeroPedidoWeb(), o2.getNumeroPedidoWeb()));
                isOrdenarPedido = false;
                isOrdenarData = null;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }

            // The list was sorted in place, so a new adapter is bound to show the new order.
            mostrapedidos();
        });

        // Same toggle as the order-number label, applied to getData through its compareTo.
        // Descending puts the latest value first.
        text_ordenar_data.setOnClickListener(view12 -> {
            if (isOrdenarData != null && !isOrdenarData) {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> o2.getData().compareTo(o1.getData()));
                isOrdenarPedido = null;
                isOrdenarData = true;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> o1.getData().compareTo(o2.getData()));
                isOrdenarPedido = null;
                isOrdenarData = false;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }

            mostrapedidos();
        });

        // Same toggle, keyed on getNumeroPedidoDav.
        text_ordenar_numero_dav.setOnClickListener(view13 -> {
            if (isOrdenarNumeroDav != null && !isOrdenarNumeroDav) {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o2.getNumeroPedidoDav(), o1.getNumeroPedidoDav()));
                isOrdenarPedido = null;
                isOrdenarData = null;
                isOrdenarNumeroDav = true;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o1.getNumeroPedidoDav(), o2.getNumeroPedidoDav()));
                isOrdenarPedido = null;
                isOrdenarData = null;
                isOrdenarNumeroDav = false;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
            }

            mostrapedidos();
        });

        // The arrow icons repeat their labels' handlers and share the same flags, so a tap on the
        // label or on the arrow moves the same column to the same next state.
        btn_ordenar_pedido.setOnClickListener(view14 -> {
            if (isOrdenarPedido != null && !isOrdenarPedido) {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o2.getNumeroPedidoWeb(), o1.getNumeroPedidoWeb()));
                isOrdenarPedido = true;
                isOrdenarData = null;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o1.getNumeroPedidoWeb(), o2.getNumeroPedidoWeb()));
                isOrdenarPedido = false;
                isOrdenarData = null;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }

            mostrapedidos();
        });

        // Same date toggle as text_ordenar_data.
        btn_ordenar_data.setOnClickListener(view12 -> {
            if (isOrdenarData != null && !isOrdenarData) {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> o2.getData().compareTo(o1.getData()));
                isOrdenarPedido = null;
                isOrdenarData = true;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> o1.getData().compareTo(o2.getData()));
                isOrdenarPedido = null;
                isOrdenarData = false;
                isOrdenarNumeroDav = null;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
            }

            mostrapedidos();
        });

        // Same DAV number toggle as text_ordenar_numero_dav.
        btn_ordenar_numero_dav.setOnClickListener(view13 -> {
            if (isOrdenarNumeroDav != null && !isOrdenarNumeroDav) {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o2.getNumeroPedidoDav(), o1.getNumeroPedidoDav()));
                isOrdenarPedido = null;
                isOrdenarData = null;
                isOrdenarNumeroDav = true;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_down));
            } else {
                Collections.sort(getMainActivity().pedidoDavs, (o1, o2) -> Integer.compare(o1.getNumeroPedidoDav(), o2.getNumeroPedidoDav()));
                isOrdenarPedido = null;
                isOrdenarData = null;
                isOrdenarNumeroDav = false;

                btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
                btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_up));
            }

            mostrapedidos();
        });

        return view;
    }

    @Override
    public void onResume() {
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().mostraBotaoMenu(0);
        // A non-zero stored store means the device is fixed to one store, so the store spinner is
        // never offered in this branch.
        if (Integer.parseInt(PrefsUtil.getLoja(getContext())) != 0) {
            // If the store list or the current store is missing, a load starts with code 0 and the
            // stored store id. The result goes to the activity's handlerTaskGetListDAO while the
            // loading overlay stays up.
            if (getMainActivity().lojas == null || getMainActivity().loja == null) {
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            } else if (getMainActivity().pedidoDavs == null || getMainActivity().pedidoDavs.size() <= 0) {
                getMainActivity().desabilitaLoading(false);
                layout_separacao_dav.setVisibility(View.VISIBLE);
                habilitaFiltro(false);
                // This comes after habilitaFiltro because that call ends in mostrapedidos, which
                // makes the RecyclerView visible again. Moving it earlier would leave an empty
                // list on screen over the message.
                recyclerview_separacao_dav.setVisibility(View.GONE);
                layout_recycler_vazio.setVisibility(View.VISIBLE);
                texte_recycler_vazio.setText(getString(R.string.message_sem_dav));
                getMainActivity().pedidosSelecionado = null;
                // Pull-to-refresh is enabled only while the server address is not flagged as
                // wrong.
                getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
            } else {
                getMainActivity().desabilitaLoading(false);
                layout_separacao_dav.setVisibility(View.VISIBLE);
                // At this point loja is non-null, because the branch above caught that case. The
                // store name and the activity's info header are shown.
                getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                layout_spinner_loja.setVisibility(View.GONE);
                habilitaFiltro(true);
                getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
            }
        } else if (Integer.parseInt(PrefsUtil.getLoja(getContext())) == 0) {
            if (getMainActivity().lojas == null || getMainActivity().loja == null) {
                layout_spinner_loja.setVisibility(View.GONE);
                getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 0, Integer.parseInt(PrefsUtil.getLoja(getContext()))).execute(getContext());
            } else {
                // position 1 means a store was already chosen in this fragment and verification
                // started, so the list is restored instead of asking again.
                if (position == 1) {
                    getMainActivity().desabilitaLoading(false);
                    layout_separacao_dav.setVisibility(View.VISIBLE);
                    getMainActivity().swipeView.setEnabled(true);
                    getMainActivity().text_nome_loja.setText(getMainActivity().loja.getNome());
                    getMainActivity().layout_informacao_principal.setVisibility(View.VISIBLE);
                    text_selecione_separacao_dav.setVisibility(View.VISIBLE);
                    layout_spinner_loja.setVisibility(View.GONE);
                    getMainActivity().swipeView.setEnabled(!getMainActivity().isIpIncorreto);
                    // The same empty check as the fixed-store branch, but habilitaFiltro is not
                    // followed here by hiding the RecyclerView.
                    if (getMainActivity().pedidoDavs == null || getMainActivity().pedidoDavs.size() <= 0) {
                        habilitaFiltro(false);
                        recyclerview_separacao_dav.setVisibility(View.GONE);
                        layout_recycler_vazio.setVisibility(View.VISIBLE);
                        texte_recycler_vazio.setText(getString(R.string.message_sem_dav));
                        getMainActivity().pedidosSelecionado = null;
                    } else {
                        habilitaFiltro(true);
                    }

                } else {
                    // No store is chosen yet, so refresh stays disabled and the spinner is
                    // rebuilt.
                    spinner_lojas.setEnabled(true);
                    getMainActivity().swipeView.setEnabled(false);
                    getMainActivity().desabilitaLoading(false);
                    setupSpinnerValues();
                }
            }
        }

        super.onResume();
    }

    /**
     * Casts the host activity. Any other host throws ClassCastException, and before attach or
     * after detach getActivity returns null.
     */
    private MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    /**
     * Rebuilds the spinner adapter from the activity's current lojas on every call. Index 0 is
     * handled as "no store chosen". Any other index becomes the activity's loja and starts
     * verification.
     */
    public void setupSpinnerValues() {
        getMainActivity().desabilitaLoading(false);
        layout_spinner_loja.setVisibility(View.VISIBLE);
        spinner_lojas.setAdapter(new ArrayAdapter<>(getMainActivity(), R.layout.support_simple_spinner_dropdown_item, getMainActivity().lojas));

        spinner_lojas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinner_lojas.getSelectedItemPosition() != 0) {
                    recyclerview_separacao_dav.setVisibility(View.GONE);
                    getMainActivity().loja = (Loja) spinner_lojas.getSelectedItem();
                    // The spinner is locked while verification runs. semConexcao and the index-0
                    // branch unlock it again.
                    spinner_lojas.setEnabled(false);
                    getMainActivity().mostraBotaoMenu(0);
                    // Verification starts only when the activity holds no separacoes. It runs with
                    // code 5 and the chosen store, and its result goes to handlerTaskDAOVerificar.
                    // Otherwise the header is hidden and the spinner stays usable.
                    if (getMainActivity().separacoes == null) {
                        LojaSeparacaoDavFragment.this.position = 1;
                        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                        getMainActivity().habilitaLoading(getString(R.string.message_aguarde));
                        TaskDAOVerificar taskDAOVerificar = new TaskDAOVerificar(getMainActivity().handlerTaskDAOVerificar, 5, getMainActivity().loja);
                        taskDAOVerificar.execute(getMainActivity());
                    } else {
                        getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                        spinner_lojas.setEnabled(true);
                    }
                } else {
                    // Choosing the first entry clears separacoes and hides every list view. The
                    // next real pick then goes through verification again.
                    spinner_lojas.setEnabled(true);
                    getMainActivity().separacoes = null;
                    text_selecione_separacao_dav.setVisibility(View.GONE);
                    recyclerview_separacao_dav.setVisibility(View.GONE);
                    layout_recycler_vazio.setVisibility(View.GONE);
                    getMainActivity().layout_informacao_principal.setVisibility(View.GONE);
                    getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Enables or disables all six sort controls, then redraws the list in its current order and
     * resets every column to unsorted. After this the next tap on any column sorts it ascending.
     * Because mostrapedidos runs here, the RecyclerView is made visible even when disabling.
     */
    private void habilitaFiltro(boolean isHabilitar) {
        if (isHabilitar) {
            btn_ordenar_pedido.setEnabled(true);
            btn_ordenar_data.setEnabled(true);
            btn_ordenar_numero_dav.setEnabled(true);
            text_ordenar_pedido.setEnabled(true);
            text_ordenar_data.setEnabled(true);
            text_ordenar_numero_dav.setEnabled(true);
        } else {
            btn_ordenar_pedido.setEnabled(false);
            btn_ordenar_data.setEnabled(false);
            btn_ordenar_numero_dav.setEnabled(false);
            text_ordenar_pedido.setEnabled(false);
            text_ordenar_data.setEnabled(false);
            text_ordenar_numero_dav.setEnabled(false);
        }

        mostrapedidos();
        limparFiltros();
    }

    /**
     * Clears all three flags and greys out all three arrows, so no column is shown as the active
     * sort.
     */
    private void limparFiltros() {
        isOrdenarPedido = null;
        isOrdenarData = null;
        isOrdenarNumeroDav = null;

        btn_ordenar_pedido.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
        btn_ordenar_data.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
        btn_ordenar_numero_dav.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.arrow_order_disabled));
    }

    /**
     * A new adapter is created on each call over the activity's pedidoDavs list, with this
     * fragment as the click listener. The RecyclerView is made visible whether the list is empty
     * or not.
     */
    private void mostrapedidos() {
        recyclerview_separacao_dav.setAdapter(new RVCardAdapterSeparacaoDav(getContext(), getMainActivity().pedidoDavs, this));
        recyclerview_separacao_dav.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the no-products-database message and unlocks the spinner. Setting loja to null means
     * the next onResume takes the branch that starts a TaskGetListDAO load again.
     */
    public void semConexcao() {
        getMainActivity().desabilitaLoading(false);
        layout_recycler_vazio.setVisibility(View.VISIBLE);
        texte_recycler_vazio.setText(getString(R.string.message_sem_db_produtos));
        spinner_lojas.setEnabled(true);
        getMainActivity().loja = null;
    }

    /**
     * Hides the order list and the message area and shows the spinner again. position goes back to
     * 0, so a later onResume with no fixed store also shows the spinner.
     */
    public void voltarParaSelecaoLoja() {
        layout_separacao_dav.setVisibility(View.GONE);
        layout_recycler_vazio.setVisibility(View.GONE);
        getMainActivity().fab_novo_coleta_dado.setVisibility(View.GONE);

        setupSpinnerValues();
        position = 0;
    }

    /**
     * Stops the swipe indicator, shows loading and sends a GET request built from the stored
     * server address, the current store code, the device MAC and serial, and the "separate only
     * orders" preference. The reply goes to handlerBuscarSeparacaoDav. loja must be non-null here,
     * because its getCod is read.
     */
    public void atualizarPedidos() {
        getMainActivity().swipeView.setRefreshing(false);
        getMainActivity().habilitaLoading(getString(R.string.message_carregando_separacao_dav));

        // Boolean.parseBoolean returns true only for "true" in any case. For example "TRUE" gives
        // true, while null or "1" give false.
        boolean isSepararApenasPedidos = Boolean.parseBoolean(PrefsUtil.getSepararApenasPedidos(getContext()));
        TaskRest taskListarSeparacaoDav = new TaskRest(TaskRest.RequestMethod.GET, getMainActivity().handlerBuscarSeparacaoDav,
                getMainActivity(), PrefsUtil.getToken(getMainActivity()));
        taskListarSeparacaoDav.execute(String.format("%s/api/SeparacaoDav/GetPedidosSeparacaoDav?loja=%s&macaddress=%s&serial=%s&isSeparado=%s",
                PrefsUtil.getEndereco(getMainActivity()), getMainActivity().loja.getCod(), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial(),
                 isSepararApenasPedidos));
    }
    /**
     * Saves the tapped order on the activity, shows loading and puts the DAV number in the title,
     * then loads that order's items.
     */
    @Override
    public void separacaoDavOnClickListener(PedidoDav pedidoDav) {
        getMainActivity().pedidoDavSelecionado = pedidoDav;

        getMainActivity().habilitaLoading(getString(R.string.message_carregando_itens_dav));

        getMainActivity().text_nome_separacao.setText(getString(R.string.lbl_title_dav, String.valueOf(pedidoDav.getNumeroPedidoDav())));
        // With a valid server address, the whole order is sent as JSON in a POST and the reply
        // goes to handlerListarItensPedidoDav. Otherwise the items are read through TaskGetListDAO
        // with code 26 and the same order.
        if (!getMainActivity().isIpIncorreto) {
            TaskRest taskListarItensDav = new TaskRest(TaskRest.RequestMethod.POST, getMainActivity().handlerListarItensPedidoDav,
                    getMainActivity(), PrefsUtil.getToken(getMainActivity()));
            // The query string carries only the device MAC and serial; the order is the request
            // body, serialized by JsonParser for PedidoDav.
            taskListarItensDav.execute(String.format("%s/api/SeparacaoDav/PostItensPedidosSeparacaoDav?macaddress=%s&serial=%s", PrefsUtil.getEndereco(getMainActivity()), getMainActivity().androidInformation.getMacAddress(), getMainActivity().androidInformation.getSerial()),
                    new JsonParser<>(PedidoDav.class).fromObject(pedidoDav));
        } else {
            TaskGetListDAO taskGetListDAO = new TaskGetListDAO(getMainActivity().handlerTaskGetListDAO, 26, pedidoDav);
            taskGetListDAO.execute(getMainActivity());
        }
    }
}
