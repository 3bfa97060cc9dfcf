/*
 * Lists goods-receipt submissions as tappable RecyclerView rows showing send date, order numbers
 * and the number of products sent. onBindViewHolder reads the HistoricoPedido at the position,
 * fills three text views and sets a click handler on the row layout. The click passes that same
 * HistoricoPedido object, captured at bind time, to the listener given to the constructor.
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
import br.com.zenrebex.hipcontagem.model.HistoricoPedido;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterHistoricoRecebimentoMercadoria extends RecyclerView.Adapter<RVAdapterHistoricoRecebimentoMercadoria.HistoricoRecebimentoMercadoriaViewHolder> {
    private List<HistoricoPedido> historicoPedidos;
    private final Context context;
    /**
     * Receives row taps; it is called without a null check.
     */
    private HistoricoRecebimentoMercadoriaOnClickListener historicoRecebimentoMercadoriaOnClickListener;


    public RVAdapterHistoricoRecebimentoMercadoria(List<HistoricoPedido> historicoPedidos,
                                                   Context context, HistoricoRecebimentoMercadoriaOnClickListener historicoRecebimentoMercadoriaOnClickListener) {
        this.historicoPedidos = historicoPedidos;
        this.context = context;
        this.historicoRecebimentoMercadoriaOnClickListener = historicoRecebimentoMercadoriaOnClickListener;
    }
    @NonNull
    @Override
    public HistoricoRecebimentoMercadoriaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_recycler_historico_recebimento_mercadoria, parent, false);
        return new HistoricoRecebimentoMercadoriaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoRecebimentoMercadoriaViewHolder holder, final int position) {

        HistoricoPedido historicoPedido = historicoPedidos.get(position);

        // The send date is shown as dd/MM/yyyy.
        holder.text_data_envio.setText(new SimpleDateFormat("dd/MM/yyyy").format(historicoPedido.getDataEnvio().getTime()));
        // The order-number text is shown exactly as the model returns it, with no formatting here.
        holder.text_numero_pedido.setText(historicoPedido.getNumerosPedidos());
        // The sent-product quantity is turned into text with String.valueOf, so a number is shown
        // in its plain Java form.
        holder.text_qtd_produto_enviado.setText(String.valueOf(historicoPedido.getQuantidadeProdutoEnviado()));

        // Unlike the pre-count adapter, the object is captured directly rather than looked up
        // again by position when the row is tapped.
        holder.historico_recebimento_mercadoria.setOnClickListener(view -> historicoRecebimentoMercadoriaOnClickListener.historicoRecebimentoMercadoriaOnClickListener(historicoPedido));
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return historicoPedidos != null ? historicoPedidos.size() : 0;
    }

    static class HistoricoRecebimentoMercadoriaViewHolder extends RecyclerView.ViewHolder {

        TextView text_data_envio;
        TextView text_numero_pedido;
        TextView text_qtd_produto_enviado;
        LinearLayout historico_recebimento_mercadoria;

        HistoricoRecebimentoMercadoriaViewHolder(View itemView) {
            super(itemView);
            text_data_envio =  itemView.findViewById(R.id.text_data_envio);
            text_numero_pedido =  itemView.findViewById(R.id.text_numero_pedido);
            text_qtd_produto_enviado =  itemView.findViewById(R.id.text_qtd_produto_enviado);
            historico_recebimento_mercadoria =  itemView.findViewById(R.id.layout_historico_recebimento_mercadoria);

        }
    }

    /**
     * Implemented by the owning screen to react to a tapped receipt.
     */
    public interface HistoricoRecebimentoMercadoriaOnClickListener{
        void historicoRecebimentoMercadoriaOnClickListener(HistoricoPedido historicoPedido);
    }
}
