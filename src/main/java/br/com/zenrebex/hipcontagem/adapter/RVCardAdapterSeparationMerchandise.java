/*
 * Shows one checkable card per separation order and keeps each card's checked state in step with
 * the order's own selection flag. onCreateViewHolder inflates the card, and the holder finds its
 * views once. onBindViewHolder fills those views from the order at that position and sets a tap
 * handler. A tap flips the flag on the order object in the list this adapter holds, redraws the
 * check, and then hands the order to the listener, so the selection lives in the orders and not in
 * the views.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.PedidoSeparacao;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Cards for the orders waiting for separation. A tap turns the order's selection over, checks or
 * unchecks its card, and passes the order to the listener.
 */
public class RVCardAdapterSeparationMerchandise extends RecyclerView.Adapter<RVCardAdapterSeparationMerchandise.SeparacaoMercadoriaViewHolder> {

    private final Context context;
    /**
     * Kept by reference, so flags flipped by taps are visible to anything else holding the same
     * list. Any change to its size must be reported to the adapter before positions are bound
     * again.
     */
    private List<PedidoSeparacao> pedidoSeparacaoList;
    private SeparacaoMercadoriaOnClickListener separacaoMercadoriaOnClickListener;

    /**
     * quantidadeSelecionados is the number of orders selected when the list is drawn; the cards
     * take their checked state from each order's own selection.
     */
    public RVCardAdapterSeparationMerchandise(Context context, List<PedidoSeparacao> pedidoSeparacaoList,
                                              SeparacaoMercadoriaOnClickListener separacaoMercadoriaOnClickListener, int quantidadeSelecionados) {
        this.context = context;
        this.pedidoSeparacaoList = pedidoSeparacaoList;
        this.separacaoMercadoriaOnClickListener = separacaoMercadoriaOnClickListener;
    }

    /**
     * Inflating with the parent but with attachToRoot false gives the card the parent's layout
     * params while leaving the adding of the view to RecyclerView.
     */
    @NonNull
    @Override
    public SeparacaoMercadoriaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the order card of the goods receiving, without its supplier and invoice rows.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_recebimento_mercadoria, parent, false);
        return new SeparacaoMercadoriaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SeparacaoMercadoriaViewHolder holder, int position) {
        // position is below getItemCount, so it is a valid index as long as the list has not
        // changed since the count was read.
        PedidoSeparacao pedidoSeparacao = pedidoSeparacaoList.get(position);
        holder.text_pedido.setText(String.valueOf(pedidoSeparacao.getNumero()));
        holder.text_nome_fantasia.setText(pedidoSeparacao.getNomeLojaDestino());
        // Each date shows as a two-digit day, a two-digit month and a four-digit year; a null date
        // makes format throw.
        holder.text_dt_emissao.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedidoSeparacao.getDataEmissao()));
        holder.text_dt_entrega.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedidoSeparacao.getDataEntrega()));
        holder.text_loja_origem.setText(String.valueOf(pedidoSeparacao.getCodigoLojaOrigem()));
        holder.text_loja_destino.setText(String.valueOf(pedidoSeparacao.getCodigoLojaDestino()));
        holder.layout_fornecedor.setVisibility(View.GONE);
        holder.layout_nota_fiscal.setVisibility(View.GONE);
        // Set both ways because holders are recycled.
        holder.item_card.setChecked(pedidoSeparacao.isSelected());

        // The handler is replaced on every bind, and the lambda captures this bind's order and
        // holder, so a recycled card always acts on the order it now shows.
        holder.item_card.setOnClickListener(view -> {
            pedidoSeparacao.setSelected(!pedidoSeparacao.isSelected());
            holder.item_card.setChecked(pedidoSeparacao.isSelected());
            // Called after the flag and the check mark change, so the listener sees the new state;
            // a null listener would throw here with the flag already flipped.
            separacaoMercadoriaOnClickListener.separacaoMercadoriaOnClickListener(pedidoSeparacao);
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return pedidoSeparacaoList != null ? pedidoSeparacaoList.size() : 0;
    }

    /**
     * Finds each view once when the card is created, so binding only sets values.
     */
    static class SeparacaoMercadoriaViewHolder extends RecyclerView.ViewHolder {

        MaterialCardView item_card;
        TextView text_pedido;
        TextView text_nome_fantasia;
        TextView text_dt_emissao;
        TextView text_dt_entrega;
        TextView text_loja_origem;
        TextView text_loja_destino;
        LinearLayout layout_fornecedor;
        LinearLayout layout_nota_fiscal;

        SeparacaoMercadoriaViewHolder(View itemView) {
            super(itemView);
            item_card = itemView.findViewById(R.id.item_card);
            text_pedido = itemView.findViewById(R.id.text_pedido);
            text_nome_fantasia = itemView.findViewById(R.id.text_nome_fantasia);
            text_dt_emissao = itemView.findViewById(R.id.text_dt_emissao);
            text_dt_entrega = itemView.findViewById(R.id.text_dt_entrega);
            text_loja_origem = itemView.findViewById(R.id.text_loja_origem);
            text_loja_destino = itemView.findViewById(R.id.text_loja_destino);
            layout_fornecedor = itemView.findViewById(R.id.layout_fornecedor);
            layout_nota_fiscal = itemView.findViewById(R.id.layout_nota_fiscal);
        }
    }

    /**
     * Receives the order whose card was tapped, with its selection already turned over.
     */
    public interface SeparacaoMercadoriaOnClickListener {
        void separacaoMercadoriaOnClickListener(PedidoSeparacao pedidoSeparacao);
    }
}
