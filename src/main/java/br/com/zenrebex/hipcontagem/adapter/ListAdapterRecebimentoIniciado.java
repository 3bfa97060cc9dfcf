package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Pedido;

import java.util.List;

/**
 * Classe adaptadora da list view de recebimentos iniciados.
 * Exibe o numero do pedido, o numero da nota fiscal e o nome fantasia de cada pedido,
 * repassando os cliques e cliques longos para os listeners informados.
 */
public class ListAdapterRecebimentoIniciado extends BaseAdapter {
    /**
     * Context is used only to inflate the row layout. The list may be null; getCount then reports
     * no rows.
     */
    private final Context context;
    private final List<Pedido> pedidos;
    private ListAdapterRecebimentoIniciadoOnClickListener listAdapterRecebimentoIniciadoOnClickListener;
    private ListAdapterRecebimentoIniciadoOnLongClickListener listAdapterRecebimentoIniciadoOnLongClickListener;

    /**
     * Construtora da classe, contem um context (para carregar o layout dos itens),
     * uma lista de pedidos e os listeners de clique e clique longo.
     *
     * @param context - context
     * @param pedidos - Lista de pedidos.
     */
    public ListAdapterRecebimentoIniciado(Context context, List<Pedido> pedidos,ListAdapterRecebimentoIniciadoOnClickListener listAdapterRecebimentoIniciadoOnClickListener, ListAdapterRecebimentoIniciadoOnLongClickListener listAdapterRecebimentoIniciadoOnLongClickListener) {
        this.context = context;
        this.pedidos = pedidos;
        this.listAdapterRecebimentoIniciadoOnClickListener = listAdapterRecebimentoIniciadoOnClickListener;
        this.listAdapterRecebimentoIniciadoOnLongClickListener = listAdapterRecebimentoIniciadoOnLongClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        if(pedidos != null) {
            return pedidos.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Assumes a non-null list. The list view only asks for positions below getCount.
        return pedidos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the Pedido.
        return position;
    }

    /**
     * Obtem a view, define a visualização dos itens na list view.
     *
     * @param position    - A posição do item.
     * @param convertView - A view ondes os dados estão expostos.
     * @param parent      - A view do pai.
     * @return - A view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it to the parent, which the list view does itself.
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_list_recebimento_iniciado, parent, false);

        TextView numero_pedido = (TextView) v.findViewById(R.id.text_pedido);
        TextView numero_nota_fiscal = (TextView) v.findViewById(R.id.text_numero_nf);
        TextView nome_fantasia = (TextView) v.findViewById(R.id.text_nome_fantasia);
        LinearLayout layout_recebimento_iniciado = v.findViewById(R.id.layout_recebimento_iniciado);
        LinearLayout layout_list_recebimento_iniciado = v.findViewById(R.id.layout_list_recebimento_iniciado);

        numero_pedido.setText(String.valueOf(pedidos.get(position).getNumero()));
        numero_nota_fiscal.setText(pedidos.get(position).getNumeroNotaFiscal());
        nome_fantasia.setText(String.valueOf(pedidos.get(position).getFantasia()));

        // Every inner view gets the same click handler, so a tap anywhere in the row reaches the
        // listener. The view passed in is the one tapped, not necessarily the row root.
        v.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));
        numero_pedido.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));
        numero_nota_fiscal.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));
        nome_fantasia.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));
        layout_list_recebimento_iniciado.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));
        layout_recebimento_iniciado.setOnClickListener(view -> listAdapterRecebimentoIniciadoOnClickListener.listAdapterRecebimentoIniciadoOnClickListener(view));

        // Long clicks are wired the same way. The listener's boolean tells Android whether the
        // long click was consumed; returning true stops a regular click from following it.
        v.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));
        numero_pedido.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));
        numero_nota_fiscal.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));
        nome_fantasia.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));
        layout_list_recebimento_iniciado.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));
        layout_recebimento_iniciado.setOnLongClickListener(view -> listAdapterRecebimentoIniciadoOnLongClickListener.listAdapterRecebimentoIniciadoOnLongClickListener(view));

        return v;
    }

    /**
     * Receives the tapped view, not the position or the Pedido.
     */
    public interface ListAdapterRecebimentoIniciadoOnClickListener{
        void listAdapterRecebimentoIniciadoOnClickListener(View view);
    }

    /**
     * Return true to consume the long click, false to let the regular click follow.
     */
    public interface ListAdapterRecebimentoIniciadoOnLongClickListener{
        boolean listAdapterRecebimentoIniciadoOnLongClickListener(View view);
    }
}
