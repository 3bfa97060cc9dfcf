/*
 * Presents Balanco records as cards inflated from adapter_card_recycler_balanco, each showing a
 * description and the record's code as text. RecyclerView creates a holder for each inflated card
 * and calls onBindViewHolder to fill it from the list. The card, its outer and inner layouts and
 * its horizontal scroll view all forward a tap to the same BalancoOnClickListener with the bound
 * Balanco. The callback therefore fires the same way whichever of those views takes the touch.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Balanco;

import java.util.List;

public class RVCardAdapterBalanco extends RecyclerView.Adapter<RVCardAdapterBalanco.BalancoViewHolder> {

    private final Context context;
    private final BalancoOnClickListener balancoOnClickListener;
    /**
     * A final reference to the caller's list, which the adapter only reads.
     */
    private final List<Balanco> balancos;

    public RVCardAdapterBalanco(List<Balanco> balancos, Context context, BalancoOnClickListener balancoOnClickListener) {
        this.balancos = balancos;
        this.context = context;
        this.balancoOnClickListener = balancoOnClickListener;
    }

    @NonNull
    @Override
    public BalancoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_balanco, viewGroup, false);
        return new BalancoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BalancoViewHolder holder, int i) {

        Balanco balanco = balancos.get(i);

        holder.text_descricao_balanco.setText(balanco.getDescricao());

        // String.valueOf turns the code into text. If the code is an int, passing it straight to
        // setText would pick the setText(int) overload, which treats the value as a string
        // resource id.
        holder.text_cod_balanco.setText(String.valueOf(balanco.getCodigo()));

        // The same callback is set on four views so a tap on any of them reports this Balanco;
        // each bind replaces all four with handlers for the current item.
        holder.layout_balanco_interno.setOnClickListener(view -> balancoOnClickListener.balancoOnClickListener(balanco));
        holder.scroll_balanco.setOnClickListener(view -> balancoOnClickListener.balancoOnClickListener(balanco));
        holder.layout_balanco.setOnClickListener(view -> balancoOnClickListener.balancoOnClickListener(balanco));
        holder.cardview_balanco.setOnClickListener(view -> balancoOnClickListener.balancoOnClickListener(balanco));
    }

    @Override
    public int getItemCount() {
        // Zero for a null list.
        return balancos != null ? balancos.size() : 0;
    }

    /**
     * Holds the card's two text fields and the four clickable containers, all found once at
     * creation.
     */
    static class BalancoViewHolder extends RecyclerView.ViewHolder {

        TextView text_descricao_balanco;
        TextView text_cod_balanco;

        CardView cardview_balanco;
        LinearLayout layout_balanco;
        HorizontalScrollView scroll_balanco;
        LinearLayout layout_balanco_interno;

        BalancoViewHolder(View itemView) {
            super(itemView);

            text_descricao_balanco = itemView.findViewById(R.id.text_descricao_balanco);
            text_cod_balanco = itemView.findViewById(R.id.text_cod_balanco);
            cardview_balanco = itemView.findViewById(R.id
                    .cardview_balanco);
            layout_balanco = itemView.findViewById(R.id.layout_balanco);
            scroll_balanco = itemView.findViewById(R.id.scroll_balanco);
            layout_balanco_interno = itemView.findViewById(R.id.layout_balanco_interno);
        }

    }

    /**
     * Receives the Balanco shown on the tapped card.
     */
    public interface BalancoOnClickListener {
        void balancoOnClickListener(Balanco balanco);
    }

}
