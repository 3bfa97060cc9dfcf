/*
 * Shows ProdutoSeparacao items using the same row layout and view ids as
 * RVAdapterRecebimentoPesado, adapter_recycler_recebimento_produto_pesado. Each row's code and
 * description fields are filled with the item's PLU code and description. RecyclerView inflates a
 * row in onCreateViewHolder, and onBindViewHolder fills it from the list entry at the given
 * position. A tap on the row layout hands that item to the SeparacaoPesadoOnClickListener supplied
 * to the constructor.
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
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

import java.util.List;

public class RVAdapterSeparacaoPesado  extends RecyclerView.Adapter<RVAdapterSeparacaoPesado.ItemPesadoViewHolder> {

    /**
     * Kept by reference, so the adapter reflects edits to the caller's list once it is notified.
     */
    private List<ProdutoSeparacao> produtoSeparacaos;
    private final Context context;
    private SeparacaoPesadoOnClickListener separacaoPesadoOnClickListener;

    public RVAdapterSeparacaoPesado(List<ProdutoSeparacao> produtoSeparacaos, Context context, SeparacaoPesadoOnClickListener separacaoPesadoOnClickListener) {
        this.produtoSeparacaos = produtoSeparacaos;
        this.context = context;
        this.separacaoPesadoOnClickListener = separacaoPesadoOnClickListener;
    }

    @NonNull
    @Override
    public ItemPesadoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false, leaving RecyclerView to attach the row.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_recycler_recebimento_produto_pesado, viewGroup, false);
        return new ItemPesadoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemPesadoViewHolder holder, int i) {

        ProdutoSeparacao produtoSeparacao = produtoSeparacaos.get(i);

        holder.text_codigo.setText(String.valueOf(produtoSeparacao.getCodigoPlu()));
        holder.text_descricao.setText(produtoSeparacao.getDescricao());
        // Set on every bind, so the callback gets the item this holder currently shows, even after
        // the holder is reused.
        holder.layout_recebimento_produto_pesado.setOnClickListener(v -> {
            separacaoPesadoOnClickListener.separacaoPesadoOnClickListener(produtoSeparacao);
        });

    }

    @Override
    public int getItemCount() {
        // Zero when the list is null.
        return produtoSeparacaos != null ? produtoSeparacaos.size() : 0;
    }

    /**
     * A class separate from RVAdapterRecebimentoPesado's holder of the same name, though it looks
     * up the same ids.
     */
    static class ItemPesadoViewHolder extends RecyclerView.ViewHolder {

        TextView text_codigo;
        TextView text_descricao;
        LinearLayout layout_recebimento_produto_pesado;

        ItemPesadoViewHolder(View itemView) {
            super(itemView);
            text_codigo = itemView.findViewById(R.id.text_codigo);
            text_descricao = itemView.findViewById(R.id.text_descricao);
            layout_recebimento_produto_pesado = itemView.findViewById(R.id.layout_recebimento_produto_pesado);
        }

    }

    /**
     * Called with the ProdutoSeparacao of the tapped row.
     */
    public interface SeparacaoPesadoOnClickListener {
        void separacaoPesadoOnClickListener(ProdutoSeparacao produtoSeparacao);
    }

}
