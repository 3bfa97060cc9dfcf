/*
 * Binds each ProdutoPesquisa item into a row of a RecyclerView list. Each row shows the item's PLU
 * code, its description, its getPreco value and its getValorUn value, with both prices formatted
 * as Brazilian reais. A stored preference, read again on every bind, can hide the price block.
 * Tapping a row hands the item bound to it to the listener given at construction. The caller owns
 * the list, which the adapter reads on each bind and count.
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
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.util.PrefsUtil;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RVAdapterPesquisaPreco extends RecyclerView.Adapter<RVAdapterPesquisaPreco.PesquisaPrecoViewHolder> {

    /**
     * May be null; getItemCount then reports zero, so no row is ever bound.
     */
    private List<ProdutoPesquisa> produtoPesquisas;
    private final Context context;
    private PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener;


    public RVAdapterPesquisaPreco(List<ProdutoPesquisa> produtoPesquisas, Context context, PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener) {
        this.produtoPesquisas = produtoPesquisas;
        this.context = context;
        this.pesquisaPrecoOnClickListener = pesquisaPrecoOnClickListener;
    }

    @NonNull
    @Override
    public PesquisaPrecoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the layout params from the XML are kept.
        return new PesquisaPrecoViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_pesquisa_preco,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PesquisaPrecoViewHolder holder, int position) {
        final ProdutoPesquisa produtoPesquisa = produtoPesquisas.get(position);
        holder.text_plu.setText(String.valueOf(produtoPesquisa.getCodigoPlu()));
        // A new pt-BR currency formatter is built on each call, so a value of 12.5 is shown as "R$
        // 12,50".
        holder.text_perco_concorrente.setText(NumberFormat.getCurrencyInstance(new Locale("pt","BR")).format(produtoPesquisa.getPreco()));
        // The preference is kept as text and parsed here, so only "true", in any case, hides the
        // price block; null or any other text parses to false.
        if (Boolean.parseBoolean(PrefsUtil.getDesabilitaPrecoPesquisaPreco(context))){
            holder.layout_preco.setVisibility(View.GONE);
        }
        holder.text_perco_produto.setText(NumberFormat.getCurrencyInstance(new Locale("pt","BR")).format(produtoPesquisa.getValorUn()));
        holder.text_descricao_produto.setText(produtoPesquisa.getDescricao());
        // The lambda captures the item fetched for this bind, so a tap reports the product whose
        // text the row is showing.
        holder.layout_produto_pesquisa.setOnClickListener(v -> pesquisaPrecoOnClickListener.pesquisaPrecoOnClickListener(produtoPesquisa));
    }

    @Override
    public int getItemCount() {
        return produtoPesquisas != null ? produtoPesquisas.size() : 0;
    }

    static class PesquisaPrecoViewHolder extends RecyclerView.ViewHolder {

        TextView text_plu;
        TextView text_descricao_produto;
        TextView text_perco_concorrente;
        TextView text_perco_produto;
        LinearLayout layout_produto_pesquisa;
        LinearLayout layout_preco;

        PesquisaPrecoViewHolder(View v) {
            super(v);
            text_perco_produto = v.findViewById(R.id.text_perco_produto);
            text_plu = v.findViewById(R.id.text_plu);
            text_perco_concorrente = v.findViewById(R.id.text_perco_concorrente);
            text_descricao_produto = v.findViewById(R.id.text_descricao_produto);
            layout_produto_pesquisa = v.findViewById(R.id.layout_produto_pesquisa);
            layout_preco = v.findViewById(R.id.layout_preco);
        }
    }

    /**
     * Implemented by the caller to react to a tapped row; it receives the bound ProdutoPesquisa.
     */
    public interface PesquisaPrecoOnClickListener {
        void pesquisaPrecoOnClickListener(ProdutoPesquisa produtoPesquisa);
    }
}
