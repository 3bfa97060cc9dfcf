/*
 * Lists ProdutoGondola items as read-only cards that show the PLU code, the description and the
 * price in Brazilian currency. onBindViewHolder only picks the item by position and hands it to
 * the holder's montarCard, which fills the views. The adapter is typed on the generic
 * RecyclerView.ViewHolder, so binding needs a cast back to the concrete holder. A null product
 * list counts as empty.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.ProdutoGondola;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RVAdapterProdutoPrecoAlterado extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final Context context;
    /**
     * May be null; getItemCount then reports zero and onBindViewHolder is never called.
     */
    private List<ProdutoGondola> produtos;

    public RVAdapterProdutoPrecoAlterado(Context context, List<ProdutoGondola> produtos) {
        this.context = context;
        this.produtos = produtos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProdutoPrecoAlteradoViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_produto_preco_alterado,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates ProdutoPrecoAlteradoViewHolder.
        // A new view type would need its own branch here.
        ProdutoPrecoAlteradoViewHolder vh = (ProdutoPrecoAlteradoViewHolder) holder;
        vh.montarCard(produtos.get(position));
    }

    @Override
    public int getItemCount() {
        return produtos != null? produtos.size() : 0;
    }

    /**
     * Holds its views in final fields found once at inflation and fills them through montarCard.
     */
    static class ProdutoPrecoAlteradoViewHolder extends RecyclerView.ViewHolder{

        private final TextView text_plu;
        private final TextView text_descricao_produto;
        private final TextView text_perco_produto;

        ProdutoPrecoAlteradoViewHolder(@NonNull View itemView) {
            super(itemView);
            text_plu = itemView.findViewById(R.id.text_plu);
            text_descricao_produto = itemView.findViewById(R.id.text_descricao_produto);
            text_perco_produto = itemView.findViewById(R.id.text_perco_produto);
        }

        /**
         * All three views are written on every call, so a recycled card never keeps text from the
         * product it showed before.
         */
        private void montarCard(ProdutoGondola produto){
            text_plu.setText(String.valueOf(produto.getCodigoPlu()));
            text_descricao_produto.setText(produto.getDescricao());
            // A price of 3 is formatted as "R$ 3,00"; the pt-BR locale sets both the currency
            // symbol and the comma decimal separator.
            text_perco_produto.setText(NumberFormat.getCurrencyInstance(new Locale("pt","BR")).format(produto.getPreco()));
        }
    }
}
