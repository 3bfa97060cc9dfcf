/*
 * Shows goods-receipt orders as selectable cards and limits the selection to orders that share one
 * origin store code and one delivery store code. onBindViewHolder fills each card from a Pedido
 * and restores its checked state. It also wires the checkbox so a click either rejects a
 * mismatching order with a warning from inicializarDialogDefault, or flips the Pedido's selected
 * flag and reports it through RecebimentoMercadoriaOnClickListener. The locked codes and the
 * running count i are adapter fields shared by every card, so selecting, unselecting and binding
 * all read and write them. A separate button expands or collapses a details section on each card.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Pedido;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterRecebimentoMercadoriaold extends RecyclerView.Adapter<RVCardAdapterRecebimentoMercadoriaold.RecebimentoMercadoriaViewHolder> {


    private Context context;
    private final List<Pedido> pedidos;
    /**
     * Receives each Pedido whose toggle was accepted; a rejected click never reaches it.
     */
    private RecebimentoMercadoriaOnClickListener recebimentoMercadoriaOnClickListener;
    /**
     * Selected-order count supplied by the caller, used only to seed i.
     */
    private int pedidosSelecionados;
    /**
     * Delivery store code that every selected order must share; -1 means unlocked. It is set by
     * the first accepted click or when a selected order is bound, and reset when i drops back to
     * zero.
     */
    private int codigoEntregaLoja = -1;
    /**
     * Origin store code that every selected order must share, with the same -1 unlocked convention
     * and the same lifetime as codigoEntregaLoja.
     */
    private int codigoOrigemLoja = -1;
    /**
     * Running count of selected orders, raised by each accepted check and lowered by each accepted
     * uncheck.
     */
    private int i = 0;


    public RVCardAdapterRecebimentoMercadoriaold(Context context, List<Pedido> pedidos, RecebimentoMercadoriaOnClickListener recebimentoMercadoriaOnClickListener, int pedidosSelecionados) {
        this.context = context;
        this.pedidos = pedidos;
        this.recebimentoMercadoriaOnClickListener = recebimentoMercadoriaOnClickListener;
        this.pedidosSelecionados = pedidosSelecionados;
        this.i = pedidosSelecionados;
    }

    @NonNull
    @Override
    public RecebimentoMercadoriaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but with attachToRoot false, because
        // RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_recebimento_mercadoriaold, parent, false);
        return new RecebimentoMercadoriaViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecebimentoMercadoriaViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final Pedido pedido;

        pedido = pedidos.get(position);

        holder.text_pedido_recebimento_mercadoria.setText(String.valueOf(pedido.getNumero()));
        holder.text_nome_fantasia_recebimento_mercadoria.setText(String.valueOf(pedido.getFantasia()));
        holder.text_fornecedor_recebimento_mercadoria.setText(pedido.getRazaoSocial());
        // Both dates use the dd/MM/yyyy pattern, with day and month zero-padded to two digits.
        holder.text_dt_emissao_recebimento_mercadoria.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedido.getDataEmissao()));
        holder.text_dt_entrega_recebimento_mercadoria.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedido.getDataEntrega()));

        // An origin store code of 0 hides both the origin and destination rows; any other value
        // shows them. Both branches set visibility because a recycled holder keeps the previous
        // card's state.
        if (pedido.getCodigoLojaOrigem() == 0) {
            holder.layout_loja_origem.setVisibility(View.GONE);
            holder.layout_loja_destino.setVisibility(View.GONE);
        } else {
            holder.layout_loja_origem.setVisibility(View.VISIBLE);
            holder.layout_loja_destino.setVisibility(View.VISIBLE);
        }

        // For tipo 'R' or 'E' the origin row goes through the pedido_trasnf string, with the
        // transfer store code as the first argument and the origin code as the second. Other types
        // show the bare origin code.
        if(pedido.getTipo() == 'R' || pedido.getTipo() == 'E'){
            holder.text_loja_origem.setText(context.getString(R.string.pedido_trasnf, String.valueOf(pedido.getCodigoLojaTransferencia()), String.valueOf(pedido.getCodigoLojaOrigem())));
        }else{
            holder.text_loja_origem.setText(String.valueOf(pedido.getCodigoLojaOrigem()));
        }

        // A delivery store code of 0 shows the destination store code instead; a nonzero one is
        // shown through the pedido_entrega string.
        if (pedido.getCodigoEntregaLoja() == 0) {
            holder.text_loja_destino.setText(String.valueOf(pedido.getCodigoLojaDestino()));
        } else {
            holder.text_loja_destino.setText(context.getString(R.string.pedido_entrega, String.valueOf(pedido.getCodigoEntregaLoja())));

        }

        // Checkbox and background follow the Pedido's selected flag, since the holder may come
        // from another order. Unselected cards end up white and selected ones light gray.
        if (!pedido.isSelected()) {
            holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(false);
            holder.layout_card_recebimento_mercadoria.setBackgroundColor(holder.cb_selecione_pedido_recebimento_mercadoria.isChecked() ? Color.rgb(219, 219, 219) : Color.rgb(255, 255, 255));
        } else {
            // The count is seeded from the constructor value in the constructor, and here only
            // while it is still zero.
            if (i == 0){
                i = pedidosSelecionados;
            }
            holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(true);
            // Binding a selected order also locks both codes to its values, so clicks on other
            // cards are compared against an order that arrived already selected.
            codigoOrigemLoja = pedido.getCodigoLojaOrigem();
            codigoEntregaLoja = pedido.getCodigoEntregaLoja();
            holder.layout_card_recebimento_mercadoria.setBackgroundColor(holder.cb_selecione_pedido_recebimento_mercadoria.isChecked() ? Color.rgb(219, 219, 219) : Color.rgb(255, 255, 255));
        }

        // CheckBox toggles itself before its click listener runs, so isChecked() inside this
        // lambda is the state the user just asked for.
        holder.cb_selecione_pedido_recebimento_mercadoria.setOnClickListener(view -> {

            // With no lock yet, the clicked order sets both codes. Example: both locks at -1, an
            // order with origin 5 and delivery 0 is checked, the locks become 5 and 0, and i goes
            // from 0 to 1. A later order with origin 7 is then refused with the origin message.
            if (codigoEntregaLoja == -1 && codigoOrigemLoja == -1){
                codigoOrigemLoja = pedido.getCodigoLojaOrigem();
                codigoEntregaLoja = pedido.getCodigoEntregaLoja();
            }

            // Delivery code is tested before origin code, so an order that differs in both gets
            // the delivery message. Either mismatch reverts the toggle and shows the warning
            // without touching i or calling the listener.
            if (codigoEntregaLoja != pedido.getCodigoEntregaLoja()) {
                holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(false);
                inicializarDialogDefault(context.getString(R.string.message_tipo_pedido));
            } else if (codigoOrigemLoja != pedido.getCodigoLojaOrigem()) {
                holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(false);
                inicializarDialogDefault(context.getString(R.string.message_tipo_pedido_origem));
            } else {
                // Accepted click: the Pedido's selected flag follows the checkbox and the count
                // moves by one.
                if (holder.cb_selecione_pedido_recebimento_mercadoria.isChecked()) {
                    holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(true);
                    pedidos.get(position).setSelected(true);
                    pedido.setSelected(true);
                    i++;
                } else {
                    holder.cb_selecione_pedido_recebimento_mercadoria.setChecked(false);
                    pedidos.get(position).setSelected(false);
                    pedido.setSelected(false);
                    i--;
                    // Unchecking the last selected order releases both locks, so the next click
                    // may start a group with different store codes.
                    if (i == 0){
                        codigoEntregaLoja = -1;
                        codigoOrigemLoja = -1;
                    }
                }

                // Background and listener are updated only for accepted clicks.
                holder.layout_card_recebimento_mercadoria.setBackgroundColor(holder.cb_selecione_pedido_recebimento_mercadoria.isChecked() ? Color.rgb(219, 219, 219) : Color.rgb(255, 255, 255));
                recebimentoMercadoriaOnClickListener.recebimentoMercadoriaOnClickListener(pedido);
            }


        });

        // Every bind collapses the details section and resets the arrow, because a recycled holder
        // may still be expanded from its previous order.
        holder.layout_mais_informacao_pedido_recebimento_mercadoria.setVisibility(View.GONE);
        holder.bnt_expandir_recebimento_mercadoria.setImageResource(R.drawable.ic_expand_more_black_36dp);

        holder.bnt_expandir_recebimento_mercadoria.setOnClickListener(view -> {

            // Toggles based on the current visibility and swaps the arrow icon to match.
            if (holder.layout_mais_informacao_pedido_recebimento_mercadoria.getVisibility() != View.VISIBLE){
                holder.layout_mais_informacao_pedido_recebimento_mercadoria.setVisibility(View.VISIBLE);
                holder.bnt_expandir_recebimento_mercadoria.setImageResource(R.drawable.ic_expand_less_black_36dp);

            }else{
                holder.layout_mais_informacao_pedido_recebimento_mercadoria.setVisibility(View.GONE);
                holder.bnt_expandir_recebimento_mercadoria.setImageResource(R.drawable.ic_expand_more_black_36dp);
            }

        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return pedidos != null ? pedidos.size() : 0;
    }

    /**
     * Called with the Pedido after each accepted selection change.
     */
    public interface RecebimentoMercadoriaOnClickListener{
        void recebimentoMercadoriaOnClickListener(Pedido pedido);
    }


    /**
     * Shows a non-cancelable warning with the given message, so back presses and outside taps are
     * ignored and only the OK button closes it.
     */
    private void inicializarDialogDefault(String message){

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_default_alert_warning, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(view);
        // show() creates and displays the dialog and returns it, and the OK handler needs that
        // instance to dismiss it.
        AlertDialog alertDialog = builder.show();

        // On API 22 and below the icon image is made visible; on newer versions it keeps the
        // visibility set in the layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            ImageView imageView = view.findViewById(R.id.image_view_icone);
            imageView.setVisibility(View.VISIBLE);
        }

        TextView text_message_default_alert = view.findViewById(R.id.text_message_default_alert);
        text_message_default_alert.setText(message);

        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(view1 -> alertDialog.dismiss());

    }

    /**
     * Holds the card's child views, looked up once per inflated layout so binding avoids repeated
     * findViewById calls.
     */
    static class RecebimentoMercadoriaViewHolder extends RecyclerView.ViewHolder {
        TextView text_nome_fantasia_recebimento_mercadoria;
        TextView text_pedido_recebimento_mercadoria;
        TextView texte_numero_nf_recebimento_mercadoria;
        TextView text_dt_emissao_recebimento_mercadoria;
        TextView text_dt_entrega_recebimento_mercadoria;
        TextView text_fornecedor_recebimento_mercadoria;
        TextView text_loja_origem;
        TextView text_loja_destino;
        ImageView bnt_expandir_recebimento_mercadoria;
        CheckBox cb_selecione_pedido_recebimento_mercadoria;
        LinearLayout layout_mais_informacao_pedido_recebimento_mercadoria;
        LinearLayout layout_card_recebimento_mercadoria;
        LinearLayout layout_loja_origem;
        LinearLayout layout_loja_destino;
        CardView card_view_recebimento_mercadoria;

        RecebimentoMercadoriaViewHolder(View itemView) {
            super(itemView);
            this.text_nome_fantasia_recebimento_mercadoria = itemView.findViewById(R.id.text_nome_fantasia_recebimento_mercadoria);
            this.text_pedido_recebimento_mercadoria = itemView.findViewById(R.id.text_pedido_recebimento_mercadoria);
            this.texte_numero_nf_recebimento_mercadoria = itemView.findViewById(R.id.texte_numero_nf_recebimento_mercadoria);
            this.text_dt_emissao_recebimento_mercadoria = itemView.findViewById(R.id.text_dt_emissao_recebimento_mercadoria);
            this.text_dt_entrega_recebimento_mercadoria = itemView.findViewById(R.id.text_dt_entrega_recebimento_mercadoria);
            this.text_loja_origem = itemView.findViewById(R.id.text_loja_origem);
            this.text_loja_destino = itemView.findViewById(R.id.text_loja_destino);
            this.text_fornecedor_recebimento_mercadoria = itemView.findViewById(R.id.text_fornecedor_recebimento_mercadoria);
            this.bnt_expandir_recebimento_mercadoria = itemView.findViewById(R.id.bnt_expandir_recebimento_mercadoria);
            this.cb_selecione_pedido_recebimento_mercadoria = itemView.findViewById(R.id.cb_selecione_pedido_recebimento_mercadoria);
            this.layout_mais_informacao_pedido_recebimento_mercadoria = itemView.findViewById(R.id.layout_mais_informacao_pedido_recebimento_mercadoria);
            this.layout_card_recebimento_mercadoria = itemView.findViewById(R.id.layout_card_recebimento_mercadoria);
            this.layout_loja_origem = itemView.findViewById(R.id.layout_loja_origem);
            this.layout_loja_destino = itemView.findViewById(R.id.layout_loja_destino);
            this.card_view_recebimento_mercadoria = itemView.findViewById(R.id.card_view_recebimento_mercadoria);
        }
    }
}
