/*
 * Lists ItemPedido entries in rows inflated from adapter_recycler_recebimento_produto_pesado, each
 * showing the PLU code and description. RecyclerView inflates rows through onCreateViewHolder and
 * fills them in onBindViewHolder from the list position. Tapping a row's
 * layout_recebimento_produto_pesado passes its ItemPedido to the RecebimentoPesadoOnClickListener
 * given to the constructor.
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
import br.com.zenrebex.hipcontagem.model.ItemPedido;

import java.util.List;

public class RVAdapterRecebimentoPesado  extends RecyclerView.Adapter<RVAdapterRecebimentoPesado.ItemPesadoViewHolder> {

    /**
     * Held by reference, and read directly by getItemCount and onBindViewHolder, so changes to the
     * caller's list show once the adapter is notified.
     */
    private List<ItemPedido> itemPedidos;
    private RecebimentoPesadoOnClickListener recebimentoPesadoOnClickListener;
    private final Context context;

    public RVAdapterRecebimentoPesado(List<ItemPedido> itemPedidos, Context context, RecebimentoPesadoOnClickListener recebimentoPesadoOnClickListener) {
        this.itemPedidos = itemPedidos;
        this.context = context;
        this.recebimentoPesadoOnClickListener = recebimentoPesadoOnClickListener;
    }

    @NonNull
    @Override
    public ItemPesadoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false; RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_recycler_recebimento_produto_pesado, viewGroup, false);
        return new ItemPesadoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemPesadoViewHolder holder, int i) {

        // Reads the item at the position RecyclerView passes in, which is below getItemCount.
        ItemPedido itemPedido = itemPedidos.get(i);

        holder.text_codigo.setText(String.valueOf(itemPedido.getCodigoPlu()));
        holder.text_descricao.setText(itemPedido.getDescricao());
        // The handler captures this row's item, so each bind gives a reused holder a new handler
        // that points at its current item.
        holder.layout_recebimento_produto_pesado.setOnClickListener(v -> {
            recebimentoPesadoOnClickListener.recebimentoPesadoOnClickListener(itemPedido);
        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return itemPedidos != null ? itemPedidos.size() : 0;
    }

    /**
     * Looks up the three views once per inflated row.
     */
    static class ItemPesadoViewHolder extends RecyclerView.ViewHolder {

        TextView text_codigo;
        TextView text_descricao;
        LinearLayout layout_recebimento_produto_pesado;

        ItemPesadoViewHolder(View itemView) {
            super(itemView);
            text_codigo = itemView.findViewById(R.id.text_codigo);
            text_descricao = itemView.findViewById(R.id.text_descricao);
            layout_recebimento_produto_pesado = itemView.findViewById(R.id.layout_recebimento_produto_pesado);
        }

    }

    /**
     * Receives the ItemPedido bound to the tapped row.
     */
    public interface RecebimentoPesadoOnClickListener {
        void recebimentoPesadoOnClickListener(ItemPedido itemPedido);
    }

}
