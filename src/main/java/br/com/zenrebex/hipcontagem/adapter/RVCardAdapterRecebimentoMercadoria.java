/*
 * Displays orders (Pedido) as cards in a RecyclerView and reports user gestures through one of two
 * callback interfaces, chosen by which constructor is used. onCreateViewHolder inflates the card
 * layout, and onBindViewHolder has the holder's montarCard fill the card and attach listeners to
 * the card and its inner views. In the mode built with an OnClickListener, the card's checked
 * state follows Pedido.isSelected, and the adapter-wide field pedidoSelecionados carries the first
 * selected order bound so far to every click callback. In the mode built with an
 * OnLongClickListener, only the bound position is reported.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Pedido;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterRecebimentoMercadoria extends RecyclerView.Adapter<RVCardAdapterRecebimentoMercadoria.RecebimentoMercadoriaViewHolder> {

    /**
     * Held by reference, so the caller's list is what gets displayed; a null list is shown as
     * empty by getItemCount.
     */
    private final List<Pedido> pedidos;

    private final Context context;
    private OnLongClickListener onLongClickListener;
    private OnClickListener onClickListener;
    /**
     * False when built with the long-click constructor, true when built with the click
     * constructor; onBindViewHolder and montarCard branch on it to decide which kind of listener
     * to attach.
     */
    private boolean isOnLongClick;
    /**
     * Shared by all holders. In click mode it is set to the first selected Pedido bound while it
     * is null, and the click lambdas read it when the tap happens, not when the row is bound.
     */
    private Pedido pedidoSelecionados;

    /**
     * Long-click mode: onClickListener stays null and is never called in this mode.
     */
    public RVCardAdapterRecebimentoMercadoria(Context context, List<Pedido> pedidos, OnLongClickListener onLongClickListener) {
        this.context = context;
        this.pedidos = pedidos;
        this.onLongClickListener = onLongClickListener;
        isOnLongClick = false;
    }

    /**
     * Click/selection mode: onLongClickListener stays null and no long-click handlers are
     * attached.
     */
    public RVCardAdapterRecebimentoMercadoria(Context context, List<Pedido> pedidos, OnClickListener onClickListener) {
        this.context = context;
        this.pedidos = pedidos;
        this.onClickListener = onClickListener;
        isOnLongClick = true;
    }

    @Override
    public RecebimentoMercadoriaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_recebimento_mercadoria, parent, false);
        return new RecebimentoMercadoriaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecebimentoMercadoriaViewHolder holder, int position) {

        // montarCard runs first, so in click mode pedidoSelecionados may already have been set
        // from this row before the itemView listener below is attached.
        holder.montarCard(pedidos.get(position), position);

        if (!isOnLongClick) {
            holder.itemView.setOnLongClickListener(view -> {
                // Reports the position passed to this bind, not a position looked up at click
                // time.
                onLongClickListener.onLongClickListener(position);
                return true;
            });
            // Long-click mode keeps no selection, so the shared field is cleared on every bind.
            pedidoSelecionados = null;
        } else {
            // For example, with rows 0 to 4 bound and rows 2 and 3 selected, the field holds row
            // 2's Pedido, so a tap on any row passes that Pedido along with the tapped position.
            holder.itemView.setOnClickListener(view -> onClickListener.onClickListener(position, pedidoSelecionados));
        }
    }

    @Override
    public int getItemCount() {
        return pedidos != null ? pedidos.size() : 0;
    }


    /**
     * Not static, so it reads the adapter's context, isOnLongClick, listeners and
     * pedidoSelecionados directly.
     */
    class RecebimentoMercadoriaViewHolder extends RecyclerView.ViewHolder {

        private final TextView text_pedido, text_nome_fantasia, text_nota_fiscal, text_dt_emissao, text_dt_entrega, text_loja_origem, text_loja_destino, text_fornecedor;
        private final LinearLayout layout_mais_informacao_pedido, layout_loja, layout_loja_origem, layout_loja_destino, layout_fornecedor, layout_nota_fiscal, layout_data;
        private final MaterialCardView materialCardView;
        private final HorizontalScrollView scroll_fornecedor, scroll_nota_fiscal;

        RecebimentoMercadoriaViewHolder(View itemView) {
            super(itemView);

            text_nome_fantasia = itemView.findViewById(R.id.text_nome_fantasia);
            text_pedido = itemView.findViewById(R.id.text_pedido);
            text_nota_fiscal = itemView.findViewById(R.id.text_nota_fiscal);
            text_dt_emissao = itemView.findViewById(R.id.text_dt_emissao);
            text_dt_entrega = itemView.findViewById(R.id.text_dt_entrega);
            text_loja_origem = itemView.findViewById(R.id.text_loja_origem);
            text_loja_destino = itemView.findViewById(R.id.text_loja_destino);
            text_fornecedor = itemView.findViewById(R.id.text_fornecedor);
            layout_mais_informacao_pedido = itemView.findViewById(R.id.layout_mais_informacao_pedido);
            layout_loja_origem = itemView.findViewById(R.id.layout_loja_origem);
            layout_loja_destino = itemView.findViewById(R.id.layout_loja_destino);
            materialCardView = itemView.findViewById(R.id.item_card);
            scroll_fornecedor = itemView.findViewById(R.id.scroll_fornecedor);
            scroll_nota_fiscal = itemView.findViewById(R.id.scroll_nota_fiscal);
            layout_loja = itemView.findViewById(R.id.layout_loja);
            layout_fornecedor = itemView.findViewById(R.id.layout_fornecedor);
            layout_nota_fiscal = itemView.findViewById(R.id.layout_nota_fiscal);
            layout_data = itemView.findViewById(R.id.layout_data);
        }

        /**
         * Fills the texts from the Pedido, shows or hides the store rows, and then attaches the
         * listeners for the adapter's mode.
         */
        private void montarCard(Pedido pedido, int position) {

            text_pedido.setText(String.valueOf(pedido.getNumero()));
            text_nota_fiscal.setText(pedido.getNumeroNotaFiscal());
            text_nome_fantasia.setText(String.valueOf(pedido.getFantasia()));
            text_fornecedor.setText(pedido.getRazaoSocial());
            // A new formatter is built per call and renders day/month/four-digit year.
            text_dt_emissao.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedido.getDataEmissao()));
            text_dt_entrega.setText(new SimpleDateFormat("dd/MM/yyyy").format(pedido.getDataEntrega()));

            // An origin store code of 0 hides both the origin and destination rows; any other
            // value shows both again, which a recycled holder needs after a hidden row.
            if (pedido.getCodigoLojaOrigem() == 0) {
                layout_loja_origem.setVisibility(View.GONE);
                layout_loja_destino.setVisibility(View.GONE);
            } else {
                layout_loja_origem.setVisibility(View.VISIBLE);
                layout_loja_destino.setVisibility(View.VISIBLE);
            }

            // Types 'R' and 'E' format the R.string.pedido_trasnf resource with the transfer store
            // code first and the origin store code second; other types show the origin code alone.
            if (pedido.getTipo() == 'R' || pedido.getTipo() == 'E') {
                text_loja_origem.setText(context.getString(R.string.pedido_trasnf, String.valueOf(pedido.getCodigoLojaTransferencia()),
                        String.valueOf(pedido.getCodigoLojaOrigem())));
            } else {
                text_loja_origem.setText(String.valueOf(pedido.getCodigoLojaOrigem()));
            }

            // A delivery store code of 0 shows the destination store code; otherwise the code is
            // inserted into R.string.pedido_entrega, e.g. 7 is passed as "7".
            if (pedido.getCodigoEntregaLoja() == 0)
                text_loja_destino.setText(String.valueOf(pedido.getCodigoLojaDestino()));
            else
                text_loja_destino.setText(context.getString(R.string.pedido_entrega, String.valueOf(pedido.getCodigoEntregaLoja())));


            // The same long-click handler goes on the card and on each inner layout, scroll view
            // and text, so a long press on any of them, including the horizontal scroll
            // containers, reaches the callback rather than ending in the child view.
            if (!isOnLongClick) {

                materialCardView.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    // Returning true consumes the long press, so no click is also delivered for
                    // it.
                    return true;
                });

                layout_mais_informacao_pedido.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                layout_data.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                layout_nota_fiscal.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });


                layout_fornecedor.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                layout_loja.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                scroll_fornecedor.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_fornecedor.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                scroll_nota_fiscal.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_nota_fiscal.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_dt_entrega.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_dt_emissao.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_loja_destino.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                text_loja_origem.setOnLongClickListener(view -> {
                    onLongClickListener.onLongClickListener(position);
                    return true;
                });

                pedidoSelecionados = null;
            } else {

                // Only the first selected Pedido bound while the field is null is kept; a later
                // selected Pedido does not replace it.
                if (pedido.isSelected()) {
                    if (pedidoSelecionados == null) {
                        pedidoSelecionados = pedido;
                    }
                    materialCardView.setChecked(true);
                } else {
                    // Unchecking explicitly matters because a recycled card may still show the
                    // checked state of the Pedido it held before.
                    materialCardView.setChecked(false);
                }

                // The card and each inner view get the same handler, so a tap anywhere on the card
                // reports this row's position and the current shared selection.
                materialCardView.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                layout_mais_informacao_pedido.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_fornecedor.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                scroll_fornecedor.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                scroll_nota_fiscal.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_nota_fiscal.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_dt_entrega.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_dt_emissao.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_loja_destino.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });

                text_loja_origem.setOnClickListener(view -> {
                    onClickListener.onClickListener(position, pedidoSelecionados);
                });
            }
        }
    }

    public interface OnLongClickListener{

        /**
         * Receives the adapter position captured when the row was bound.
         */
        void onLongClickListener(int position);
    }

    public interface OnClickListener{

        /**
         * The Pedido argument is the shared pedidoSelecionados, which is null when no selected
         * Pedido has been bound.
         */
        void onClickListener(int position, Pedido pedidos);
    }
}
