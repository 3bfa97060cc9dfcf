/*
 * Shows Produto items in a tappable list, each with its PLU code, description, total stock and a
 * block badge. The badge depends on getBloqueio: "S", "A" and "E", case ignored, each set their
 * own icon and a message built from message_etiqueta with a matching word. Any other value hides
 * the badge. A tap on a row passes the bound product to the listener given at construction.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Produto;

import java.util.List;

public class RVAdapterProdutoSemBarra extends RecyclerView.Adapter<RVAdapterProdutoSemBarra.ProdutoSemBarraViewHolder> {


    /**
     * May be null; getItemCount then reports zero.
     */
    private List<Produto> produtos;
    private final Context context;
    private ProdutoSemBarraOnClickListener produtoSemBarraOnClickListener;

    public RVAdapterProdutoSemBarra(List<Produto> produtos, Context context, ProdutoSemBarraOnClickListener produtoSemBarraOnClickListener) {
        this.produtos = produtos;
        this.context = context;
        this.produtoSemBarraOnClickListener = produtoSemBarraOnClickListener;
    }

    @NonNull
    @Override
    public ProdutoSemBarraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProdutoSemBarraViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_recebimento_produto_pesado,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProdutoSemBarraViewHolder holder, int position) {
        final Produto produto = produtos.get(position);
        holder.text_codigo.setText(String.valueOf(produto.getCodigoPlu()));
        holder.text_descricao.setText(produto.getDescricao());
        // The stock value is appended through Java string conversion, so what its toString gives
        // is shown; an int 42 gives "Estoque: 42".
        String estoque = "Estoque: "+produto.getQuantidadeEstoqueTotal();
        holder.text_estoque.setText(estoque);
        // The lambda captures this bind's product, so the listener gets the product the row
        // currently shows.
        holder.layout_recebimento_produto_pesado.setOnClickListener(v -> produtoSemBarraOnClickListener.produtoSemBarraOnClickListener(produto));
        // The constant is the receiver of equalsIgnoreCase, so a null getBloqueio does not throw;
        // it fails every test and reaches the final branch.
        if ("S".equalsIgnoreCase(produto.getBloqueio())){
            holder.image_etiqueta_disabled.setImageResource(R.drawable.bloq_sai);
            // The inner string resource fills the placeholder of message_etiqueta, so one template
            // serves all three block kinds.
            holder.text_etiqueta_disabled.setText(context.getString(R.string.message_etiqueta,context.getString(R.string.saida)));
            // Each block branch sets VISIBLE itself, because a recycled row may have had its badge
            // hidden by an earlier bind.
            holder.layout_etiqueta_disabled.setVisibility(View.VISIBLE);
        }else if ("A".equalsIgnoreCase(produto.getBloqueio())){
            holder.image_etiqueta_disabled.setImageResource(R.drawable.bloq_ent_sai);
            holder.text_etiqueta_disabled.setText(context.getString(R.string.message_etiqueta,context.getString(R.string.ambos)));
            holder.layout_etiqueta_disabled.setVisibility(View.VISIBLE);
        }else if ("E".equalsIgnoreCase(produto.getBloqueio())){
            holder.image_etiqueta_disabled.setImageResource(R.drawable.bloq_ent);
            holder.text_etiqueta_disabled.setText(context.getString(R.string.message_etiqueta,context.getString(R.string.entrada)));
            holder.layout_etiqueta_disabled.setVisibility(View.VISIBLE);
        }else {
            // Hiding the badge here is needed because holders are reused: a row that last showed a
            // blocked product would otherwise keep its icon and message.
            holder.layout_etiqueta_disabled.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return produtos != null ? produtos.size() : 0;
    }

    static class ProdutoSemBarraViewHolder extends RecyclerView.ViewHolder{

        TextView text_codigo;
        TextView text_descricao;
        TextView text_estoque;
        ImageView image_etiqueta_disabled;
        TextView text_etiqueta_disabled;
        LinearLayout layout_recebimento_produto_pesado;
        LinearLayout layout_etiqueta_disabled;

        ProdutoSemBarraViewHolder(View v) {
            super(v);
            text_codigo = v.findViewById(R.id.text_codigo);
            text_descricao = v.findViewById(R.id.text_descricao);
            text_estoque = v.findViewById(R.id.text_estoque);
            image_etiqueta_disabled = v.findViewById(R.id.image_etiqueta_disabled);
            text_etiqueta_disabled = v.findViewById(R.id.text_etiqueta_disabled);
            layout_recebimento_produto_pesado = v.findViewById(R.id.layout_recebimento_produto_pesado);
            layout_etiqueta_disabled = v.findViewById(R.id.layout_etiqueta_disabled);
        }
    }

    /**
     * Implemented by the caller to react to a tapped row; it receives the bound Produto.
     */
    public interface ProdutoSemBarraOnClickListener{
        void produtoSemBarraOnClickListener(Produto produto);
    }
}
