/*
 * Lists sent pre-count stock balances as tappable RecyclerView rows. Each row shows the balance
 * code, its description, the send date and how many of its products are marked as sent.
 * onBindViewHolder works that number out by walking the balance's product list on every bind.
 * Tapping a row passes the Balanco to the listener given to the constructor, so the owning screen
 * can open its detail.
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

public class RVAdapterHistoricoPreContagem extends RecyclerView.Adapter<RVAdapterHistoricoPreContagem.HistoricoPreContegmViewHolder> {
    private List<Balanco> balancos;
    private final Context context;
    /**
     * Called on every row tap, with no null check.
     */
    private HistoricoPreContagemOnClickListener historicoPreContagemOnClickListener;

    public RVAdapterHistoricoPreContagem(List<Balanco> balancos, Context context, HistoricoPreContagemOnClickListener historicoPreContagemOnClickListener) {
        this.balancos = balancos;
        this.context = context;
        this.historicoPreContagemOnClickListener = historicoPreContagemOnClickListener;
    }
    @NonNull
    @Override
    public HistoricoPreContegmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_pre_contegam, parent, false);
        return new HistoricoPreContegmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoPreContegmViewHolder holder, final int position) {
        Balanco balanco = balancos.get(position);

        // Unlike the other history lists, this one uses a two-digit year, so a date in 2024 shows
        // as ".../24".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");

        holder.text_codigo_balanco_enviado.setText(String.valueOf(balanco.getCodigo()));
        holder.text_descricao_balanco_enviado.setText(balanco.getDescricao());
        holder.text_data_envio_historico_contagem.setText(sdf.format(balanco.getData_envio().getTime()));

        // Counts only products whose isEnviado is true; with five products of which three are
        // sent, the row shows "3". An empty product list shows "0".
        Integer qtdProdutoEnviado = 0;

        for (ProdutoContagem cont: balanco.getProdutoContagens()) {
            if(cont.isEnviado())
                qtdProdutoEnviado += 1;
        }

        holder.text_qtd_produto_enviado.setText(String.valueOf(qtdProdutoEnviado));

        // The list entry at the position seen during this bind is what reaches the listener.
        holder.hitoricoContagem.setOnClickListener(view -> historicoPreContagemOnClickListener.historicoPreContagemOnClickListener(balancos.get(position)));

    }

    @Override
    public int getItemCount() {
        // A null list means zero rows.
        return balancos != null ? balancos.size() : 0;
    }


    static class HistoricoPreContegmViewHolder extends RecyclerView.ViewHolder {

        TextView text_data_envio_historico_contagem;
        TextView text_qtd_produto_enviado;
        LinearLayout hitoricoContagem;

        TextView text_codigo_balanco_enviado;
        TextView text_descricao_balanco_enviado;

        /**
         * All five views are looked up once per created row; the code and description views belong
         * to the same row layout.
         */
        HistoricoPreContegmViewHolder(View itemView) {
            super(itemView);
            text_data_envio_historico_contagem =  itemView.findViewById(R.id.text_data_envio_historico_contagem);
            text_qtd_produto_enviado =  itemView.findViewById(R.id.text_qtd_produto_enviado);
            hitoricoContagem =  itemView.findViewById(R.id.layout_historico_contagem);

            text_codigo_balanco_enviado =  itemView.findViewById(R.id.text_codigo_balanco_enviado);
            text_descricao_balanco_enviado =  itemView.findViewById(R.id.text_descricao_balanco_enviado);
        }
    }

    /**
     * Implemented by the owning screen to open the detail of a tapped balance.
     */
    public interface HistoricoPreContagemOnClickListener{
        void historicoPreContagemOnClickListener(Balanco balanco);
    }
}
