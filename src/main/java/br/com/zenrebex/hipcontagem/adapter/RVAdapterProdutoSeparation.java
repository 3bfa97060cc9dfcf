/*
 * Binds a list of ProdutoSeparacao items to rows inflated from adapter_recycler_produto_separacao.
 * Each row shows the PLU code and description, plus an address row and a separated-quantity row
 * that appear only when they have content. RecyclerView calls onCreateViewHolder to inflate a row
 * and look up its views once. It then calls onBindViewHolder for each position to fill those views
 * from the list entry. An optional ProdutoSeparacaoOnClickListener, given only through the
 * three-argument constructor, receives the bound item when the row or its description is tapped.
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

public class RVAdapterProdutoSeparation extends RecyclerView.Adapter<RVAdapterProdutoSeparation.ProdutoSeparacaoViewHolder> {

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private final Context context;

    private List<ProdutoSeparacao> produtoSeparacaoList;
    /**
     * Stays null when the two-argument constructor is used, and onBindViewHolder then attaches no
     * click handlers.
     */
    private ProdutoSeparacaoOnClickListener produtoSeparacaoOnClickListener;

    /**
     * Builds an adapter whose rows react to no taps.
     */
    public RVAdapterProdutoSeparation(List<ProdutoSeparacao> produtoSeparacaoList, Context context) {
        this.produtoSeparacaoList = produtoSeparacaoList;
        this.context = context;
    }

    public RVAdapterProdutoSeparation(List<ProdutoSeparacao> produtoSeparacaoList, Context context, ProdutoSeparacaoOnClickListener produtoSeparacaoOnClickListener) {
        this.produtoSeparacaoList = produtoSeparacaoList;
        this.context = context;
        this.produtoSeparacaoOnClickListener = produtoSeparacaoOnClickListener;
    }

    @NonNull
    @Override
    public ProdutoSeparacaoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView but leaves attaching the row to the RecyclerView itself.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_recycler_produto_separacao, viewGroup, false);
        return new ProdutoSeparacaoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ProdutoSeparacaoViewHolder holder, int i) {

        // The item is taken from the position the holder reports, not from the parameter i.
        ProdutoSeparacao produtoSeparacao = produtoSeparacaoList.get(holder.getAdapterPosition());

        holder.text_plu.setText(String.valueOf(produtoSeparacao.getCodigoPlu()));
        holder.text_descricao_produto.setText(produtoSeparacao.getDescricao());

        // The address row is shown only when the address has text. Null and "" both leave the
        // row hidden.
        if (produtoSeparacao.getEndereco() != null && !produtoSeparacao.getEndereco().isEmpty()) {
            // Visibility is set in both branches because holders are reused; without that, a row
            // hidden for one item would stay hidden for the next.
            holder.layout_endereco.setVisibility(View.VISIBLE);
            holder.text_endereco.setText(produtoSeparacao.getEndereco());
        } else {
            holder.layout_endereco.setVisibility(View.GONE);
        }

        // The quantity row appears only for a positive total of separated quantity times package
        // quantity. Zero or negative totals hide it.
        if ((produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada()) > 0) {
            holder.layout_qtd_separda.setVisibility(View.VISIBLE);
            // %7.0f prints the total with no decimals, right-aligned in seven characters, and then
            // UN is added. For example, a separated quantity of 2 and a package quantity of 6 give
            // 12, shown as "     12 UN".
            holder.text_qtd_separada_unicadade.setText(String.format("%7.0f UN", (produtoSeparacao.getQuantidadeSeparada() * produtoSeparacao.getQuantidadeEmbalagemSeparada())).replace(".", ","));
        } else {
            holder.layout_qtd_separda.setVisibility(View.GONE);
        }

        // The lambdas capture the item bound now, so each rebind of a reused holder replaces both
        // handlers with ones for the new item.
        if (produtoSeparacaoOnClickListener != null) {
            holder.layout_produto_separacao.setOnClickListener(view -> produtoSeparacaoOnClickListener.produtoSeparacaoOnClickListener(produtoSeparacao));
            holder.text_descricao_produto.setOnClickListener(v -> produtoSeparacaoOnClickListener.produtoSeparacaoOnClickListener(produtoSeparacao));
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks to bind no position.
        return produtoSeparacaoList != null ? produtoSeparacaoList.size() : 0;
    }

    /**
     * Caches the row's views, found once when the holder is created, so binding only sets text,
     * visibility and listeners.
     */
    static class ProdutoSeparacaoViewHolder extends RecyclerView.ViewHolder {

        TextView text_plu;
        TextView text_descricao_produto;
        TextView text_endereco;
        TextView text_qtd_separada_unicadade;
        LinearLayout layout_produto_separacao;
        LinearLayout layout_endereco;
        LinearLayout layout_qtd_separda;

        ProdutoSeparacaoViewHolder(View itemView) {
            super(itemView);
            text_plu = itemView.findViewById(R.id.text_plu);
            text_descricao_produto = itemView.findViewById(R.id.text_descricao_produto);
            text_endereco = itemView.findViewById(R.id.text_endereco);
            text_qtd_separada_unicadade = itemView.findViewById(R.id.text_qtd_separada_unicadade);
            layout_produto_separacao = itemView.findViewById(R.id.layout_produto_separacao);
            layout_endereco = itemView.findViewById(R.id.layout_endereco);
            layout_qtd_separda = itemView.findViewById(R.id.layout_qtd_separda);
        }

    }

    /**
     * Callback for a tapped row; it receives the same ProdutoSeparacao instance that was bound to
     * that row.
     */
    public interface ProdutoSeparacaoOnClickListener {
        void produtoSeparacaoOnClickListener(ProdutoSeparacao produtoSeparacao);
    }

}
