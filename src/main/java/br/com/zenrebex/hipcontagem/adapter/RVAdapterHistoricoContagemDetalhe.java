/*
 * Shows the items of one sent count as RecyclerView rows: description, PLU code, quantity and,
 * when set, a validity date. The RecyclerView calls onCreateViewHolder to inflate a row and wrap
 * its views in a holder, then calls onBindViewHolder for each position, which reads the
 * ProdutoContagem at that index and fills the holder. getItemCount supplies the row count from the
 * same list. The list is only read here, never changed.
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
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterHistoricoContagemDetalhe extends RecyclerView.Adapter<RVAdapterHistoricoContagemDetalhe.HistoricoContegmViewHolder> {

    /**
     * Kept by reference, so the rows reflect the caller's list as it stands at each bind.
     */
    private List<ProdutoContagem> contagems;
    private final Context context;


    public RVAdapterHistoricoContagemDetalhe(List<ProdutoContagem> contagems, Context context) {
        this.contagems = contagems;
        this.context = context;

    }
    @NonNull
    @Override
    public HistoricoContegmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout parameters, but with false so that the
        // RecyclerView, not the inflater, attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_contegam_detalhe, parent, false);
        return new HistoricoContegmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoContegmViewHolder holder, final int position) {

        ProdutoContagem cont = contagems.get(position);

        try {
            // The validity row shows only for dates later than local midnight of 01/01/1970, so a
            // date stored as zero or earlier counts as "no date" and is hidden.
            if(cont.getDataValidade().getTime() > new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1970").getTime()){
                holder.layout_validade_data_produto.setVisibility(View.VISIBLE);
                holder.text_data_validade.setText(new SimpleDateFormat("dd/MM/yyyy").format(cont.getDataValidade()));
            }else{
                holder.layout_validade_data_produto.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception here, including a null date, is printed and the rest of the row is
            // still filled.
            e.printStackTrace();
        }
        holder.text_descricao_produto.setText(cont.getDescricao());

        holder.text_plu.setText(String.valueOf(cont.getCodigoPlu()));


        // Every dot in the formatted quantity becomes a comma, so "2.5" is shown as "2,5".
        holder.text_qtd_enviada.setText(context.getString(R.string.quantidade, cont.getQuantidade()).replace(".",","));

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        return contagems != null ? contagems.size() : 0;
    }

    static class HistoricoContegmViewHolder extends RecyclerView.ViewHolder {

        TextView text_descricao_produto;
        TextView text_qtd_enviada;
        TextView text_plu;
        TextView text_data_validade;
        LinearLayout layout_validade_data_produto;

        /**
         * Each view is looked up once here so that binding a recycled row needs no further
         * lookups.
         */
        HistoricoContegmViewHolder(View itemView) {
            super(itemView);
            text_descricao_produto =  itemView.findViewById(R.id.text_descricao_produto);
            text_qtd_enviada =  itemView.findViewById(R.id.text_qtd_enviada);
            text_plu =  itemView.findViewById(R.id.text_plu);
            text_data_validade =  itemView.findViewById(R.id.text_data_validade);
            layout_validade_data_produto =  itemView.findViewById(R.id.layout_validade_data_produto);

        }
    }


}
