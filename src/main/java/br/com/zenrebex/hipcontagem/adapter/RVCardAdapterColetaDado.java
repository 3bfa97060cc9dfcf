/*
 * Shows ColetaDado records as cards from adapter_card_recycler_coleta_dado, each with the record's
 * name and its date formatted as day/month/year. Three separate callbacks, all passed to the
 * constructor, receive the bound ColetaDado: one for a tap on the card body, one for the edit icon
 * and one for the delete icon. RecyclerView inflates each card once in onCreateViewHolder, where
 * the holder finds its views. onBindViewHolder then fills the text, shows both icons and sets the
 * three kinds of handlers for the item at that position.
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
import br.com.zenrebex.hipcontagem.model.ColetaDado;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterColetaDado extends RecyclerView.Adapter<RVCardAdapterColetaDado.ColetaDadoViewHolder> {

    private final Context context;
    /**
     * The caller's list, kept by reference and read by getItemCount and onBindViewHolder each time
     * they run.
     */
    private List<ColetaDado> coletaDados;
    private ColetaDadoOnClickListener coletaDadoOnClickListener;
    private EditarColetaDadoOnClickListener editarColetaDadoOnClickListener;
    private ExcluirColetaDadoOnClickListener excluirColetaDadoOnClickListener;

    public RVCardAdapterColetaDado(Context context, List<ColetaDado> coletaDados, ColetaDadoOnClickListener coletaDadoOnClickListener, EditarColetaDadoOnClickListener editarColetaDadoOnClickListener, ExcluirColetaDadoOnClickListener excluirColetaDadoOnClickListener) {
        this.context = context;
        this.coletaDados = coletaDados;
        this.coletaDadoOnClickListener = coletaDadoOnClickListener;
        this.editarColetaDadoOnClickListener = editarColetaDadoOnClickListener;
        this.excluirColetaDadoOnClickListener = excluirColetaDadoOnClickListener;
    }

    @NonNull
    @Override
    public ColetaDadoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_coleta_dado, viewGroup, false);
        return new ColetaDadoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ColetaDadoViewHolder holder, int i) {

        ColetaDado coletaDado = coletaDados.get(i);

        // A new formatter is made for each bind, using the default locale. The pattern gives a
        // two-digit day and month and a four-digit year, separated by slashes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        holder.text_data_coleta_dado.setText(simpleDateFormat.format(coletaDado.getDataColetaDado()));
        holder.text_nome_coleta_dado.setText(coletaDado.getNomeColetaDado());

        // Four body views share the card callback, so a tap on any of them reports this item; the
        // edit and delete icons get their own handlers below.
        holder.layout_coleta_dado_interno.setOnClickListener(view -> coletaDadoOnClickListener.coletaDadoOnClickListener(coletaDado));
        holder.scroll_coleta_dado.setOnClickListener(view -> coletaDadoOnClickListener.coletaDadoOnClickListener(coletaDado));
        holder.layout_coleta_dado.setOnClickListener(view -> coletaDadoOnClickListener.coletaDadoOnClickListener(coletaDado));
        holder.cardview_coleta_dado.setOnClickListener(view -> coletaDadoOnClickListener.coletaDadoOnClickListener(coletaDado));

        // Edit and delete go to their own interfaces, so the caller tells them apart by which
        // method is called, not by which view was tapped.
        holder.image_view_editar.setOnClickListener(view -> editarColetaDadoOnClickListener.editarColetaDadoOnClickListener(coletaDado));

        // Both icons are made visible on every bind, whatever their visibility was in the inflated
        // layout or in an earlier use of the holder.
        holder.image_view_editar.setVisibility(View.VISIBLE);
        holder.image_view_exculir.setVisibility(View.VISIBLE);


        // Like the other handlers, this one captures the item bound now, so a reused card reports
        // its current record.
        holder.image_view_exculir.setOnClickListener(view -> excluirColetaDadoOnClickListener.excluirColetaDadoOnClickListener(coletaDado));
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards.
        return coletaDados != null ? coletaDados.size() : 0;
    }

    /**
     * Finds the card's two text views, four body containers and two icons once per inflated card.
     */
    static class ColetaDadoViewHolder extends RecyclerView.ViewHolder {

        TextView text_nome_coleta_dado;
        TextView text_data_coleta_dado;

        CardView cardview_coleta_dado;
        LinearLayout layout_coleta_dado;
        LinearLayout layout_coleta_dado_interno;
        HorizontalScrollView scroll_coleta_dado;
        ImageView image_view_editar;
        ImageView image_view_exculir;

        ColetaDadoViewHolder(View itemView) {
            super(itemView);

            text_nome_coleta_dado = itemView.findViewById(R.id.text_nome_coleta_dado);
            text_data_coleta_dado = itemView.findViewById(R.id.text_data_coleta_dado);

            cardview_coleta_dado = itemView.findViewById(R.id
                    .cardview_coleta_dado);
            layout_coleta_dado = itemView.findViewById(R.id.layout_coleta_dado);
            layout_coleta_dado_interno = itemView.findViewById(R.id.layout_coleta_dado_interno);
            scroll_coleta_dado = itemView.findViewById(R.id.scroll_coleta_dado);

            image_view_editar = itemView.findViewById(R.id.image_view_editar);
            image_view_exculir = itemView.findViewById(R.id.image_view_exculir);
        }

    }

    /**
     * Called for a tap on the card body.
     */
    public interface ColetaDadoOnClickListener {
        void coletaDadoOnClickListener(ColetaDado coletaDado);
    }

    /**
     * Called for a tap on the edit icon, image_view_editar.
     */
    public interface EditarColetaDadoOnClickListener {
        void editarColetaDadoOnClickListener(ColetaDado coletaDado);
    }

    /**
     * Called for a tap on the delete icon, image_view_exculir.
     */
    public interface ExcluirColetaDadoOnClickListener {
        void excluirColetaDadoOnClickListener(ColetaDado coletaDado);
    }

}
