/*
 * Lists the ItemPedidoDav lines of an order, each with a code, a description, a requested quantity
 * and a separated quantity. Weighed items (isProdutoPesado) show the PLU and three-decimal
 * quantities. Other items show the barcode, or the PLU when the barcode is 0, with whole-number
 * quantities. Every visible part of a row forwards taps to one listener with the current item. A
 * second listener receives delete requests, offered only for items not marked as separated. Items
 * are fetched through holder.getAdapterPosition() rather than the position argument.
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
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class RVAdapterProdutoSeparacaoDav extends RecyclerView.Adapter<RVAdapterProdutoSeparacaoDav.ProdutoSeparacaoDavViewHolder> {


    /**
     * May be null; getItemCount then reports zero and no bind reads it.
     */
    private List<ItemPedidoDav> itemPedidoDavs;
    private final Context context;
    private ProdutoSeparacaoDavOnClickListener produtoSeparacaoDavOnClickListener;
    private DeletarProdutoSeparacaoDavOnClickListener deletarProdutoSeparacaoDavOnClickListener;

    public RVAdapterProdutoSeparacaoDav(Context context, List<ItemPedidoDav> itemPedidoDavs, ProdutoSeparacaoDavOnClickListener produtoSeparacaoDavOnClickListener, DeletarProdutoSeparacaoDavOnClickListener deletarProdutoSeparacaoDavOnClickListener) {

        this.context = context;
        this.itemPedidoDavs = itemPedidoDavs;
        this.produtoSeparacaoDavOnClickListener = produtoSeparacaoDavOnClickListener;
        this.deletarProdutoSeparacaoDavOnClickListener = deletarProdutoSeparacaoDavOnClickListener;
    }

    @NonNull
    @Override
    public ProdutoSeparacaoDavViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProdutoSeparacaoDavViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_produto_separacao_dav,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ProdutoSeparacaoDavViewHolder holder, int position) {
        // Both quantities are shown as package size times count, for the requested values and for
        // the typed ones.
        if (itemPedidoDavs.get(holder.getAdapterPosition()).isProdutoPesado()){
            holder.text_plu.setText(String.valueOf(itemPedidoDavs.get(holder.getAdapterPosition()).getCodigoPlu()));
            // With a dot as the decimal separator, a package size of 1.0 times 0.75 formats as
            // "0.750" and the replace makes it "0,750"; where the default locale already uses a
            // comma, the replace changes nothing.
            holder.text_qtd_solictada.setText(String.format("%4.3f",(itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagem()* itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiade())).replace(".",","));
            holder.text_qtd_separada.setText(String.format("%4.3f",(itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagemDigitada()* itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiadeDigitada())).replace(".",","));
        }else {
            // A barcode of 0 falls back to the PLU code, so a row always shows some code.
            holder.text_plu.setText(String.valueOf((itemPedidoDavs.get(holder.getAdapterPosition()).getCodBarra() == 0 ? itemPedidoDavs.get(holder.getAdapterPosition()).getCodigoPlu(): itemPedidoDavs.get(holder.getAdapterPosition()).getCodBarra())));
            // "%4.0f" pads to four characters and rounds half up: 12 times 3 gives "  36" and 2.5
            // gives "   3". With no decimal point in the result, the replace has nothing to
            // change.
            holder.text_qtd_solictada.setText(String.format("%4.0f",(itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagem()*itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiade())).replace(".",","));
            holder.text_qtd_separada.setText(String.format("%4.0f",(itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagemDigitada()*itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiadeDigitada())).replace(".",","));

        }

        holder.text_descricao_produto.setText(itemPedidoDavs.get(holder.getAdapterPosition()).getDescricao());
        // The same listener is set on the item view, the card and each text view, so a tap on any
        // of them, including a child view that takes the touch itself, forwards the item. Each
        // lambda reads the adapter position again at click time.
        holder.itemView.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));
        holder.card_view_separacao_dav.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));
        holder.text_descricao_produto.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));
        holder.text_plu.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));
        holder.text_qtd_solictada.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));
        holder.text_qtd_separada.setOnClickListener(v -> produtoSeparacaoDavOnClickListener.produtoSeparacaoDavOnClickListener(itemPedidoDavs.get(holder.getAdapterPosition())));



        // The delete icon and its listener are set up only for items not yet separated.
        if (!itemPedidoDavs.get(holder.getAdapterPosition()).isItemSeprado()){
            // The position is read at tap time and NO_POSITION is skipped, which is what a holder
            // reports while it is being removed or before its data is rebound.
            holder.image_view_exculir.setOnClickListener(v -> { int pos = holder.getAdapterPosition(); if (pos != RecyclerView.NO_POSITION) deletarProdutoSeparacaoDavOnClickListener.deletarProdutoSeparacaoDavOnClickListener(itemPedidoDavs.get(pos)); });
            holder.image_view_exculir.setVisibility(View.VISIBLE);
        }else{
            // Hidden for separated items, so such an item offers no delete action.
            holder.image_view_exculir.setVisibility(View.GONE);
        }

        // The block is hidden only when the requested total is exactly 0.0, for example when the
        // requested count is 0 with any package size; any non-zero product shows it again on a
        // recycled row.
        if ((itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagem()*itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiade()) == 0.0){
            holder.layout_qtd_solicitada.setVisibility(View.GONE);
        }else {
            holder.layout_qtd_solicitada.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return itemPedidoDavs != null ? itemPedidoDavs.size() : 0;
    }

    static class ProdutoSeparacaoDavViewHolder extends RecyclerView.ViewHolder{

        TextView text_plu;
        TextView text_descricao_produto;
        MaterialCardView card_view_separacao_dav;
        LinearLayout layout_qtd_solicitada;
        TextView text_qtd_solictada;
        TextView text_qtd_separada;
        ImageView image_view_exculir;


        ProdutoSeparacaoDavViewHolder(View v) {
            super(v);
            text_plu = v.findViewById(R.id.text_plu);
            text_descricao_produto = v.findViewById(R.id.text_descricao_produto);
            card_view_separacao_dav = v.findViewById(R.id.card_view_separacao_dav);
            layout_qtd_solicitada = v.findViewById(R.id.layout_qtd_solicitada);
            text_qtd_solictada = v.findViewById(R.id.text_qtd_solictada);
            text_qtd_separada = v.findViewById(R.id.text_qtd_separada);
            image_view_exculir = v.findViewById(R.id.image_view_exculir);
        }
    }

    /**
     * Implemented by the caller to open or act on a tapped item; it receives the item at the row's
     * current position.
     */
    public interface ProdutoSeparacaoDavOnClickListener{
        void produtoSeparacaoDavOnClickListener(ItemPedidoDav itemPedidoDav);
    }

    /**
     * Implemented by the caller to remove an item; it is only invoked from the delete icon of
     * items not marked as separated.
     */
    public interface DeletarProdutoSeparacaoDavOnClickListener{
        void deletarProdutoSeparacaoDavOnClickListener(ItemPedidoDav itemPedidoDav);
    }
}
