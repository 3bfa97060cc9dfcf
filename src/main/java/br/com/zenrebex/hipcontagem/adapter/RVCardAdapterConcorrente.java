/*
 * Lists Concorrente entries as cards from adapter_card_recycler_concorrente, each showing the
 * entry's name in text_descricao_concorrente. RecyclerView inflates the card, and its holder looks
 * up the views once. onBindViewHolder then writes the name and wires six views to one
 * ConcorrenteOnClickListener: the name text, the card, its two layouts, the scroll view and the
 * holder's root itemView. Whichever of those views handles the tap, the callback receives the
 * Concorrente bound at that position.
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
import br.com.zenrebex.hipcontagem.model.Concorrente;

import java.util.List;

public class RVCardAdapterConcorrente extends RecyclerView.Adapter<RVCardAdapterConcorrente.ConcorrenteViewHolder> {

    private final Context context;
    private final ConcorrenteOnClickListener concorrenteOnClickListener;
    /**
     * A final reference that the adapter only reads.
     */
    private final List<Concorrente> concorrentes;

    public RVCardAdapterConcorrente(List<Concorrente> concorrentes, Context context, ConcorrenteOnClickListener concorrenteOnClickListener) {
        this.concorrentes = concorrentes;
        this.context = context;
        this.concorrenteOnClickListener = concorrenteOnClickListener;
    }

    @NonNull
    @Override
    public ConcorrenteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without attaching; RecyclerView adds the card to the list itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_concorrente, viewGroup, false);
        return new ConcorrenteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ConcorrenteViewHolder holder, int i) {

        Concorrente concorrente = concorrentes.get(i);

        // The description text view is filled from getNome.
        holder.text_descricao_concorrente.setText(concorrente.getNome());

        // The same handler goes on six views, itemView included, so the item is reported whichever
        // of them takes the click; each bind replaces all six with handlers for the current item.
        holder.text_descricao_concorrente.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
        holder.layout_concorrente_interno.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
        holder.scroll_concorrente.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
        holder.layout_concorrente.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
        holder.cardview_concorrente.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
        holder.itemView.setOnClickListener(view -> concorrenteOnClickListener.concorrenteOnClickListener(concorrente));
    }

    @Override
    public int getItemCount() {
        // A null list means no cards.
        return concorrentes != null ? concorrentes.size() : 0;
    }

    /**
     * The root view needs no field of its own, because onBindViewHolder reaches it through the
     * inherited itemView.
     */
    static class ConcorrenteViewHolder extends RecyclerView.ViewHolder {

        TextView text_descricao_concorrente;

        CardView cardview_concorrente;
        LinearLayout layout_concorrente;
        HorizontalScrollView scroll_concorrente;
        LinearLayout layout_concorrente_interno;

        ConcorrenteViewHolder(View itemView) {
            super(itemView);

            text_descricao_concorrente = itemView.findViewById(R.id.text_descricao_concorrente);

            cardview_concorrente = itemView.findViewById(R.id
                    .cardview_concorrente);
            layout_concorrente = itemView.findViewById(R.id.layout_concorrente);
            scroll_concorrente = itemView.findViewById(R.id.scroll_concorrente);
            layout_concorrente_interno = itemView.findViewById(R.id.layout_concorrente_interno);
        }

    }

    /**
     * Receives the Concorrente of the tapped card.
     */
    public interface ConcorrenteOnClickListener {
        void concorrenteOnClickListener(Concorrente concorrente);
    }

}
