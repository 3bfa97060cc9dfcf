/*
 * Shows a list of Coleta records as cards in a RecyclerView, each with its date as day/month/year
 * and its name. onCreateViewHolder inflates the card layout and the view holder looks up its child
 * views once, then onBindViewHolder fills those views for a position and wires the clicks. A tap
 * on the card, its outer or inner layout, or its scroll view passes the bound Coleta to the
 * history listener. A tap on the image view passes it to the resend listener instead. Both
 * listeners are given in the constructor and must be non-null, since every click calls them
 * directly.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.Coleta;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVAdapterHistoricoColetaDado extends RecyclerView.Adapter<RVAdapterHistoricoColetaDado.HistoricoColetaDadoViewHolder> {
    private List<Coleta> coletas;
    private final Context context;
    private HistoricoColetaDadoOnClickListener historicoColetaDadoOnClickListener;
    private ReEnviarColetaDadoOnClickListener reEnviarColetaDadoOnClickListener;

    /**
     * The list is stored as given, so the adapter reads it live and a null list simply shows no
     * rows.
     */
    public RVAdapterHistoricoColetaDado(List<Coleta> contagemList, Context context, HistoricoColetaDadoOnClickListener historicoColetaDadoOnClickListener, ReEnviarColetaDadoOnClickListener reEnviarColetaDadoOnClickListener){
        this.coletas = contagemList;
        this.context = context;
        this.historicoColetaDadoOnClickListener = historicoColetaDadoOnClickListener;
        this.reEnviarColetaDadoOnClickListener = reEnviarColetaDadoOnClickListener;
    }

    @NonNull
    @Override
    public HistoricoColetaDadoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_coleta_dado, parent, false);
        HistoricoColetaDadoViewHolder pvh = new HistoricoColetaDadoViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoColetaDadoViewHolder holder, final int position) {
        // The Coleta is taken once here and captured by the click lambdas below, so each click
        // reports the record that was bound to this holder.
        Coleta coleta = coletas.get(position);

        // The pattern pads day and month to two digits and prints the full year, separated by
        // slashes.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

        holder.text_data_coleta_dado.setText(format.format(coleta.getData()));
        holder.text_nome_coleta_dado.setText(coleta.getNome());

        // The same listener is set on four nested views so that a tap on any part of the card
        // reaches it, whichever view receives the touch.
        holder.layout_coleta_dado_interno.setOnClickListener(view -> historicoColetaDadoOnClickListener.historicoColetaDadoOnClickListener(coleta));
        holder.scroll_coleta_dado.setOnClickListener(view -> historicoColetaDadoOnClickListener.historicoColetaDadoOnClickListener(coleta));
        holder.layout_coleta_dado.setOnClickListener(view -> historicoColetaDadoOnClickListener.historicoColetaDadoOnClickListener(coleta));
        holder.cardview_coleta_dado.setOnClickListener(view -> historicoColetaDadoOnClickListener.historicoColetaDadoOnClickListener(coleta));

        // The image view has its own action, separate from the card click, and sends the record to
        // the resend listener.
        holder.image_view_gerar_arquivo.setOnClickListener(view -> reEnviarColetaDadoOnClickListener.reEnviarColetaDadoOnClickListener(coleta));

        // Visibility is set on every bind, so a recycled holder always shows the icon regardless
        // of the layout's default.
        holder.image_view_gerar_arquivo.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        if(coletas != null) {
            return coletas.size();
        }
        return 0;
    }

    /**
     * Holds the views found once when the holder is created, so binding does not search the layout
     * again each time.
     */
    static class HistoricoColetaDadoViewHolder extends RecyclerView.ViewHolder {
        TextView text_nome_coleta_dado;
        TextView text_data_coleta_dado;
        CardView cardview_coleta_dado;
        LinearLayout layout_coleta_dado;
        LinearLayout layout_coleta_dado_interno;
        HorizontalScrollView scroll_coleta_dado;
        ImageView image_view_gerar_arquivo;

        HistoricoColetaDadoViewHolder(View itemView) {
            super(itemView);

            text_nome_coleta_dado = itemView.findViewById(R.id.text_nome_coleta_dado);
            text_data_coleta_dado = itemView.findViewById(R.id.text_data_coleta_dado);
            cardview_coleta_dado = itemView.findViewById(R.id.cardview_coleta_dado);
            layout_coleta_dado = itemView.findViewById(R.id.layout_coleta_dado);
            layout_coleta_dado_interno = itemView.findViewById(R.id.layout_coleta_dado_interno);
            scroll_coleta_dado = itemView.findViewById(R.id.scroll_coleta_dado);
            image_view_gerar_arquivo = itemView.findViewById(R.id.image_view_gerar_arquivo);
        }
    }

    public interface ReEnviarColetaDadoOnClickListener {
        void reEnviarColetaDadoOnClickListener(Coleta coleta);
    }

    public interface HistoricoColetaDadoOnClickListener {
        void historicoColetaDadoOnClickListener(Coleta coleta);
    }
}
