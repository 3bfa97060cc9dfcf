/*
 * Lists DAV orders as cards showing web order number, date, DAV number, client name and item
 * count, and passes the tapped order to one SeparacaoDavOnClickListener. Binding and every click
 * handler look the order up by the holder's adapter position rather than the bound index, so a
 * click resolves the order at the card's position at click time. A marker image appears on orders
 * whose separation has started.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.PedidoDav;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterSeparacaoDav extends RecyclerView.Adapter<RVCardAdapterSeparacaoDav.SeparacaoDavViewHolder> {

    private final Context context;
    private List<PedidoDav> pedidoDavs;
    private SeparacaoDavOnClickListener separacaoDavOnClickListener;

    public RVCardAdapterSeparacaoDav(Context context, List<PedidoDav> pedidoDavs, SeparacaoDavOnClickListener separacaoDavOnClickListener) {
        this.context = context;
        this.pedidoDavs = pedidoDavs;
        this.separacaoDavOnClickListener = separacaoDavOnClickListener;
    }


    @NonNull
    @Override
    public SeparacaoDavViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SeparacaoDavViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_separacao_dav, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final SeparacaoDavViewHolder holder, int i) {

        // Each field reads the order at holder.getAdapterPosition(); the index parameter i is not
        // used.
        holder.text_pedido.setText(String.valueOf(pedidoDavs.get(holder.getAdapterPosition()).getNumeroPedidoWeb()));
        // Date is shown with the dd/MM/yyyy pattern.
        holder.text_data.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedidoDavs.get(holder.getAdapterPosition()).getData()));
        holder.text_numero_dav.setText(String.valueOf(pedidoDavs.get(holder.getAdapterPosition()).getNumeroPedidoDav()));
        // Client name comes from the order's nested client object.
        holder.text_nome_cliente.setText(pedidoDavs.get(holder.getAdapterPosition()).getCliente().getNome());
        // Item count is formatted through the lbl_produto string.
        holder.text_qt_produto.setText(context.getString(R.string.lbl_produto, pedidoDavs.get(holder.getAdapterPosition()).getQuantidadeItens()));

        // Every child view, the card and the item root get the same handler, so a tap anywhere on
        // the card opens the order, whichever view handles the touch.
        holder.text_pedido.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.text_numero_dav.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.text_data.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.text_nome_cliente.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.text_qt_produto.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.card_view_separacao_dav.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));
        holder.itemView.setOnClickListener(v -> separacaoDavOnClickListener.separacaoDavOnClickListener(pedidoDavs.get(holder.getAdapterPosition())));

        // Visibility is set both ways because holders are recycled; GONE also removes the image's
        // space from the layout.
        holder.image_view_dav_iniciado.setVisibility(pedidoDavs.get(holder.getAdapterPosition()).isSeparacaoiniciada() ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return pedidoDavs != null ? pedidoDavs.size() : 0;
    }

    /**
     * Holds the card's views, looked up once when the holder is created.
     */
    static class SeparacaoDavViewHolder extends RecyclerView.ViewHolder{
        MaterialCardView card_view_separacao_dav;
        TextView text_pedido;
        TextView text_data;
        TextView text_numero_dav;
        TextView text_qt_produto;
        TextView text_nome_cliente;
        ImageView image_view_dav_iniciado;

        SeparacaoDavViewHolder(View view){
            super(view);

            card_view_separacao_dav = view.findViewById(R.id.card_view_separacao_dav);
            text_pedido = view.findViewById(R.id.text_pedido);
            text_data = view.findViewById(R.id.text_data);
            text_numero_dav = view.findViewById(R.id.text_numero_dav);
            text_qt_produto = view.findViewById(R.id.text_qt_produto);
            text_nome_cliente = view.findViewById(R.id.text_nome_cliente);
            image_view_dav_iniciado = view.findViewById(R.id.image_view_dav_iniciado);
        }
    }

    /**
     * Receives the PedidoDav of the tapped card.
     */
    public interface SeparacaoDavOnClickListener{
        void separacaoDavOnClickListener(PedidoDav pedidoDav);
    }
}
