/*
 * Shows a list of Balanco records in a RecyclerView, each row with its send date and the number of
 * its ProdutoContagem items that are marked as sent. onCreateViewHolder inflates the row layout
 * and the view holder finds its views once, then onBindViewHolder fills them for a position. A tap
 * on the row layout passes the Balanco at that position to the listener given in the constructor,
 * which must be non-null.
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
import br.com.zenrebex.hipcontagem.model.Balanco;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterHistoricoContagem extends RecyclerView.Adapter<RVAdapterHistoricoContagem.HistoricoContegmViewHolder> {
    private List<Balanco> balancos;
    private final Context context;
    private HistoricoContagemOnClickListener historicoContagemOnClickListener;

    public RVAdapterHistoricoContagem(List<Balanco> contagemList, Context context, HistoricoContagemOnClickListener historicoContagemOnClickListener){
        this.balancos = contagemList;
        this.context = context;
        this.historicoContagemOnClickListener = historicoContagemOnClickListener;
    }

    @NonNull
    @Override
    public HistoricoContegmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_contegam, parent, false);
        HistoricoContegmViewHolder pvh = new HistoricoContegmViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoContegmViewHolder holder, final int position) {
        Balanco balanco = balancos.get(position);

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        // The result of getTime() on the send date is formatted as day/month/year, with day and
        // month padded to two digits.
        holder.text_data_envio_historico_contagem.setText(format.format(balanco.getData_envio().getTime()));

        // Only items marked as sent are counted, not all items; for example a record with five
        // items of which three are sent shows 3.
        int qtd = 0;
        for (ProdutoContagem produtoContagem : balanco.getProdutoContagens()) {
            if(produtoContagem.isEnviado()) {
                qtd++;
            }
        }
        holder.text_qtd_produto_enviado.setText(String.valueOf(qtd));

        // The record is looked up from the list by the position captured at bind time, when the
        // click happens.
        holder.hitoricoContagem.setOnClickListener(view -> historicoContagemOnClickListener.historicoContagemOnClickListener(balancos.get(position)));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        if(balancos != null) {
            return balancos.size();
        }
        return 0;
    }

    static class HistoricoContegmViewHolder extends RecyclerView.ViewHolder {
        TextView text_data_envio_historico_contagem;
        TextView text_qtd_produto_enviado;
        LinearLayout hitoricoContagem;

        HistoricoContegmViewHolder(View itemView) {
            super(itemView);

            text_data_envio_historico_contagem = itemView.findViewById(R.id.text_data_envio_historico_contagem);
            text_qtd_produto_enviado = itemView.findViewById(R.id.text_qtd_produto_enviado);
            hitoricoContagem = itemView.findViewById(R.id.layout_historico_contagem);
        }
    }

    public interface HistoricoContagemOnClickListener{
        void historicoContagemOnClickListener(Balanco balanco);
    }
}
