/*
 * Displays groups of orders (PedidoSelecionado) as cards, each holding a nested vertical
 * RecyclerView that lists the group's Pedido entries through RVCardAdapterLayoutAgrupado.
 * onBindViewHolder builds a fresh nested adapter for every bind and routes taps on the nested
 * rows, the nested list, the card and the outer row to
 * RecebimentoMercadoriaAgrupadoOnClickListener. Every path passes the whole group, not the tapped
 * order. The group is looked up with getAdapterPosition when the tap happens, so the callback gets
 * whatever group sits at that row then.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Pedido;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class RVCardAdapterRecebimentoMercadoriaAgrupado extends RecyclerView.Adapter<RVCardAdapterRecebimentoMercadoriaAgrupado.RecebimentoMercadoriaViewHolder> {

    /**
     * Held by reference; a null list counts as zero rows in getItemCount.
     */
    private final List<PedidoSelecionado> pedidoSelecionados;
    private final Context context;
    private final  RecebimentoMercadoriaAgrupadoOnClickListener recebimentoMercadoriaAgrupadoOnClickListener;

    public RVCardAdapterRecebimentoMercadoriaAgrupado(Context context, List<PedidoSelecionado> pedidoSelecionados, RecebimentoMercadoriaAgrupadoOnClickListener recebimentoMercadoriaAgrupadoOnClickListener) {
        this.context = context;
        this.pedidoSelecionados = pedidoSelecionados;
        this.recebimentoMercadoriaAgrupadoOnClickListener = recebimentoMercadoriaAgrupadoOnClickListener;
    }

    @Override
    public RecebimentoMercadoriaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_list_recebimento_agrupdo, parent, false);
        return new RecebimentoMercadoriaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecebimentoMercadoriaViewHolder holder, int position) {

        // The nested adapter gets only a plain View.OnClickListener, so it cannot tell which order
        // was tapped; the lambda ignores its view and reports the enclosing group.
        holder.recyclerview_recebimento_mercadoria_agrupado.setAdapter(new RVCardAdapterLayoutAgrupado(context, pedidoSelecionados.get(holder.getAdapterPosition()).getPedidos(), v -> recebimentoMercadoriaAgrupadoOnClickListener.recebimentoMercadoriaAgrupadoOnClickListener(pedidoSelecionados.get(holder.getAdapterPosition()))));

        // The nested list, the outer row, the card and the started-receipt layout all get the same
        // handler, so a tap on any part of the card reaches the callback.
        holder.recyclerview_recebimento_mercadoria_agrupado.setOnClickListener(view -> recebimentoMercadoriaAgrupadoOnClickListener.recebimentoMercadoriaAgrupadoOnClickListener(pedidoSelecionados.get(holder.getAdapterPosition())));

        holder.itemView.setOnClickListener(view -> recebimentoMercadoriaAgrupadoOnClickListener.recebimentoMercadoriaAgrupadoOnClickListener(pedidoSelecionados.get(holder.getAdapterPosition())));

        holder.materialCardView.setOnClickListener(view -> recebimentoMercadoriaAgrupadoOnClickListener.recebimentoMercadoriaAgrupadoOnClickListener(pedidoSelecionados.get(holder.getAdapterPosition())));

        holder.layout_recebimento_iniciado.setOnClickListener(view -> recebimentoMercadoriaAgrupadoOnClickListener.recebimentoMercadoriaAgrupadoOnClickListener(pedidoSelecionados.get(holder.getAdapterPosition())));

    }

    @Override
    public int getItemCount() {
        return pedidoSelecionados != null ? pedidoSelecionados.size() : 0;
    }

    /**
     * Static, so it holds only its views; all behaviour is wired by onBindViewHolder.
     */
    static class RecebimentoMercadoriaViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerview_recebimento_mercadoria_agrupado;
        LinearLayout layout_recebimento_iniciado;
        MaterialCardView materialCardView;
        RecebimentoMercadoriaViewHolder(View itemView) {
            super(itemView);
            recyclerview_recebimento_mercadoria_agrupado = itemView.findViewById(R.id.recyclerview_recebimento_mercadoria_agrupado);
            // Set once per holder because the nested RecyclerView lays out nothing without a
            // layout manager; later binds only swap the adapter.
            recyclerview_recebimento_mercadoria_agrupado.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            layout_recebimento_iniciado = itemView.findViewById(R.id.layout_recebimento_iniciado);
            materialCardView = itemView.findViewById(R.id.item_card);
        }
    }

/**
 * Lists one group's orders, showing number, invoice number and trade name, and sends every tap to
 * the single listener it was given.
 */
@SuppressWarnings("FieldCanBeLocal")
static class RVCardAdapterLayoutAgrupado extends RecyclerView.Adapter<RVCardAdapterLayoutAgrupado.RVCardAdapterLayoutAgrupadoViewHolder> {

    private final List<Pedido> pedidos;
    private final Context context;
    private final View.OnClickListener onClickListener;

    public RVCardAdapterLayoutAgrupado(Context context, List<Pedido> pedidos, View.OnClickListener onClickListener) {
        this.context = context;
        this.pedidos = pedidos;
        this.onClickListener = onClickListener;
    }

    @Override
    public RVCardAdapterLayoutAgrupadoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_list_recebimento_iniciado, parent, false);
        return new RVCardAdapterLayoutAgrupadoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RVCardAdapterLayoutAgrupadoViewHolder holder, int position) {
        // Each field is read from the list entry at the holder's current adapter position.
        holder.text_pedido.setText(String.valueOf(pedidos.get(holder.getAdapterPosition()).getNumero()));
        holder.text_numero_nf.setText(pedidos.get(holder.getAdapterPosition()).getNumeroNotaFiscal());
        holder.text_nome_fantasia.setText(pedidos.get(holder.getAdapterPosition()).getFantasia());

        // The item view and each child get the same listener so a tap anywhere on the row reaches
        // it.
        holder.itemView.setOnClickListener(onClickListener);
        holder.text_pedido.setOnClickListener(onClickListener);
        holder.text_numero_nf.setOnClickListener(onClickListener);
        holder.text_nome_fantasia.setOnClickListener(onClickListener);
        holder.layout_recebimento_iniciado.setOnClickListener(onClickListener);

    }

    @Override
    public int getItemCount() {
        // A group whose order list is null shows no rows.
        return pedidos != null ? pedidos.size() : 0;
    }

    static class RVCardAdapterLayoutAgrupadoViewHolder extends RecyclerView.ViewHolder{

        TextView text_pedido, text_numero_nf, text_nome_fantasia;

        LinearLayout layout_recebimento_iniciado;

        RVCardAdapterLayoutAgrupadoViewHolder(View v) {
            super(v);
            text_pedido = v.findViewById(R.id.text_pedido);
            text_numero_nf = v.findViewById(R.id.text_numero_nf);
            text_nome_fantasia = v.findViewById(R.id.text_nome_fantasia);
            layout_recebimento_iniciado = v.findViewById(R.id.layout_recebimento_iniciado);
        }
    }

}

    public interface RecebimentoMercadoriaAgrupadoOnClickListener{

        /**
         * Receives the whole group, whichever of its views or nested rows was tapped.
         */
        void recebimentoMercadoriaAgrupadoOnClickListener(PedidoSelecionado pedidoSelecionados);
    }
}
