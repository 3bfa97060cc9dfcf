/*
 * Lists price-research submissions as tappable RecyclerView rows, each with its send date,
 * research date and the number of products researched. onBindViewHolder fills a row from the
 * ProdutoConcorrente at its position and sets a click handler on the row layout. Tapping forwards
 * that ProdutoConcorrente to the listener given to the constructor, so the screen that owns the
 * list decides what happens next. Both dates are shown as dd/MM/yyyy.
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
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterHistoricoPesquisaPreco extends RecyclerView.Adapter<RVAdapterHistoricoPesquisaPreco.HistoricoPesquisaPrecoViewHolder> {

    private List<ProdutoConcorrente> concorrentes;
    private final Context context;
    /**
     * Receives each row tap; it is called without a null check, so a null listener would throw
     * when a row is tapped.
     */
    private HistoricoPesquisaPrecoOnClickListener historicoPesquisaPrecoOnClickListener;

    public RVAdapterHistoricoPesquisaPreco(List<ProdutoConcorrente> concorrentes, Context context, HistoricoPesquisaPrecoOnClickListener historicoPesquisaPrecoOnClickListener) {
        this.concorrentes = concorrentes;
        this.context = context;
        this.historicoPesquisaPrecoOnClickListener = historicoPesquisaPrecoOnClickListener;
    }
    @NonNull
    @Override
    public HistoricoPesquisaPrecoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoricoPesquisaPrecoViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_pesquisa_preco, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoPesquisaPrecoViewHolder holder, final int position) {

        ProdutoConcorrente prod = concorrentes.get(position);

        // A new formatter is made on every bind, so no formatter state is shared between rows.
        holder.text_data_envio_historico_contagem.setText(new SimpleDateFormat("dd/MM/yyyy").format(prod.getData_envio().getTime()));
        holder.text_data_pesquisa_preco_historico.setText(new SimpleDateFormat("dd/MM/yyyy").format(prod.getDataInicio().getTime()));

        holder.text_qtd_produto_pesquisado_enviado.setText(String.valueOf(prod.getQtdPodutoPesquisa()));

        // The handler reads the list again at the position captured during this bind, passing that
        // list entry to the listener.
        holder.hitoricoContagem.setOnClickListener(view -> historicoPesquisaPrecoOnClickListener.historicoPesquisaPrecoOnClickListener(concorrentes.get(position)));

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return concorrentes != null ? concorrentes.size() : 0;
    }


    static class HistoricoPesquisaPrecoViewHolder extends RecyclerView.ViewHolder {

        TextView text_data_envio_historico_contagem;
        TextView text_data_pesquisa_preco_historico;
        TextView text_qtd_produto_pesquisado_enviado;
        LinearLayout hitoricoContagem;

        HistoricoPesquisaPrecoViewHolder(View itemView) {
            super(itemView);
            text_data_envio_historico_contagem =  itemView.findViewById(R.id.text_data_envio_historico_contagem);
            text_data_pesquisa_preco_historico =  itemView.findViewById(R.id.text_data_pesquisa_preco_historico);
            text_qtd_produto_pesquisado_enviado =  itemView.findViewById(R.id.text_qtd_produto_pesquisado_enviado);
            // Looks up R.id.layout_historico_contagem, the whole-row layout that takes the click.
            hitoricoContagem =  itemView.findViewById(R.id.layout_historico_contagem);

        }
    }
    /**
     * Implemented by the owning screen to react when a submission row is tapped.
     */
    public interface HistoricoPesquisaPrecoOnClickListener{
        void historicoPesquisaPrecoOnClickListener(ProdutoConcorrente concorrente);
    }

}
