/*
 * Shows the items of one goods receipt as read-only RecyclerView rows with description, PLU and
 * checked quantity. It inflates the same row layout as the count-detail list and hides that
 * layout's validity-date section on every bind, since receipt items supply no date. No click
 * handling is set up.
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
import br.com.zenrebex.hipcontagem.model.ItemPedido;

import java.util.List;

public class RVAdapterHistoricoRecebimentoMercadoriaDetalhe extends RecyclerView.Adapter<RVAdapterHistoricoRecebimentoMercadoriaDetalhe.HistoricoRecebimentoMercadoriaViewHolder> {
    private List<ItemPedido> itemPedidos;
    private final Context context;


    public RVAdapterHistoricoRecebimentoMercadoriaDetalhe(List<ItemPedido> itemPedidos, Context context) {
        this.itemPedidos = itemPedidos;
        this.context = context;

    }
    @NonNull
    @Override
    public HistoricoRecebimentoMercadoriaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The count-detail row layout is reused, so its view ids must match those looked up in the
        // holder below.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_contegam_detalhe, parent, false);
        return new HistoricoRecebimentoMercadoriaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoRecebimentoMercadoriaViewHolder holder, final int position) {

        ItemPedido cont = itemPedidos.get(position);

        // Hidden on every bind, so a recycled row never shows a validity section;
        // text_data_validade is never filled.
        holder.layout_validade_data_produto.setVisibility(View.GONE);

        holder.text_descricao_produto.setText(cont.getDescricao());

        holder.text_plu.setText(String.valueOf(cont.getCodigoPlu()));

        // Shows the checked quantity, not an ordered one; any dot in the formatted text becomes a
        // comma, so "3.5" shows as "3,5".
        holder.text_qtd_enviada.setText(context.getString(R.string.quantidade, cont.getQuantidadeConferida()).replace(".",","));

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return itemPedidos != null ? itemPedidos.size() : 0;
    }

    static class HistoricoRecebimentoMercadoriaViewHolder extends RecyclerView.ViewHolder {

        TextView text_descricao_produto;
        TextView text_qtd_enviada;
        TextView text_plu;
        TextView text_data_validade;
        LinearLayout layout_validade_data_produto;

        HistoricoRecebimentoMercadoriaViewHolder(View itemView) {
            super(itemView);
            text_descricao_produto =  itemView.findViewById(R.id.text_descricao_produto);
            text_qtd_enviada =  itemView.findViewById(R.id.text_qtd_enviada);
            text_plu =  itemView.findViewById(R.id.text_plu);
            text_data_validade =  itemView.findViewById(R.id.text_data_validade);
            layout_validade_data_produto =  itemView.findViewById(R.id.layout_validade_data_produto);

        }
    }


}
