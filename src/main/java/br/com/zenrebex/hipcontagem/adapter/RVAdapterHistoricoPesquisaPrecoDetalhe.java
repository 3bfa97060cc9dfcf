/*
 * Shows the products of one price research as read-only RecyclerView rows: research date, PLU,
 * competitor price and description. onCreateViewHolder inflates the row layout and the holder
 * keeps its four text views; onBindViewHolder fills them from the ProdutoPesquisa at the given
 * position. Prices are written in Brazilian real currency format, and no click handling is set up.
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
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RVAdapterHistoricoPesquisaPrecoDetalhe extends RecyclerView.Adapter<RVAdapterHistoricoPesquisaPrecoDetalhe.HistoricoPesquisaPrecoDetalheViewHolder> {

    private List<ProdutoPesquisa> produtoPesquisas;
    private final Context context;


    public RVAdapterHistoricoPesquisaPrecoDetalhe(List<ProdutoPesquisa> produtoPesquisas, Context context) {
        this.produtoPesquisas = produtoPesquisas;
        this.context = context;

    }
    @NonNull
    @Override
    public HistoricoPesquisaPrecoDetalheViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_pesquisa_preco_detalhe, parent, false);
        return new HistoricoPesquisaPrecoDetalheViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoPesquisaPrecoDetalheViewHolder holder, final int position) {

        ProdutoPesquisa prod = produtoPesquisas.get(position);

        // The research date is written as day/month/four-digit year.
        holder.text_dt_pesquisa_preco.setText(new SimpleDateFormat("dd/MM/yyyy").format(prod.getDataPesquisa().getTime()));
        holder.text_plu.setText(String.valueOf(prod.getCodigoPlu()));
        // The pt-BR currency format uses the R$ symbol, a dot for thousands and a comma for
        // decimals, so 1234.5 becomes about "R$ 1.234,50".
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        holder.text_perco_concorrente.setText(nf.format(prod.getPreco()));
        holder.text_descricao_produto.setText(prod.getDescricao());

    }

    @Override
    public int getItemCount() {
        // With a null list the adapter reports no rows, so onBindViewHolder is never reached.
        return produtoPesquisas != null ? produtoPesquisas.size() : 0;
    }


    static class HistoricoPesquisaPrecoDetalheViewHolder extends RecyclerView.ViewHolder {

        TextView text_dt_pesquisa_preco;
        TextView text_plu;
        TextView text_perco_concorrente;
        TextView text_descricao_produto;


        /**
         * Looks up the row's four text views once, when the row is created.
         */
        HistoricoPesquisaPrecoDetalheViewHolder(View itemView) {
            super(itemView);
            text_dt_pesquisa_preco =  itemView.findViewById(R.id.text_dt_pesquisa_preco);
            text_plu =  itemView.findViewById(R.id.text_plu);
            text_perco_concorrente =  itemView.findViewById(R.id.text_perco_concorrente);
            text_descricao_produto =  itemView.findViewById(R.id.text_descricao_produto);

        }
    }


}
