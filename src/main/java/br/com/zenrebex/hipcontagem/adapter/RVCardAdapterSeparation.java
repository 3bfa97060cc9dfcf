/*
 * Lists Separacao records as cards with their creation date and name, and routes taps to three
 * callbacks: open, edit and delete. Binding picks one of four display states from the record's
 * flags, checked in the order diverge, recontar, conferir. Each of the first three shows a single
 * status chip and hides the edit and delete icons. The fourth shows the icons and no chip. Because
 * the icons are GONE in the flagged states, the edit and delete callbacks can only fire for
 * records with none of the three flags set.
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
import br.com.zenrebex.hipcontagem.model.Separacao;

import com.google.android.material.chip.Chip;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterSeparation extends RecyclerView.Adapter<RVCardAdapterSeparation.SeparacaoViewHolder> {

    private final Context context;
    private List<Separacao> separacaoList;
    /**
     * Opens a record when any part of its card is tapped.
     */
    private SeparacaoOnClickListener separacaoOnClickListener;
    /**
     * Called from the edit icon, which is visible only for unflagged records.
     */
    private EditarSeparacaoOnClickListener editarSeparacaoOnClickListener;
    /**
     * Called from the delete icon, which is visible only for unflagged records.
     */
    private ExcluirSeparacaoOnClickListener excluirSeparacaoOnClickListener;

    public RVCardAdapterSeparation(Context context, List<Separacao> separacoes, SeparacaoOnClickListener separacaoOnClickListener,
                                   EditarSeparacaoOnClickListener editarSeparacaoOnClickListener, ExcluirSeparacaoOnClickListener excluirSeparacaoOnClickListener) {
        this.context = context;
        this.separacaoList = separacoes;
        this.separacaoOnClickListener = separacaoOnClickListener;
        this.editarSeparacaoOnClickListener = editarSeparacaoOnClickListener;
        this.excluirSeparacaoOnClickListener = excluirSeparacaoOnClickListener;
    }

    @NonNull
    @Override
    public SeparacaoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the adapter_card_recycler_coleta_dado card layout; the holder fields follow that
        // layout's view ids.
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_coleta_dado, parent, false);
        return new SeparacaoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final SeparacaoViewHolder holder, final int position) {
        Separacao separacao = separacaoList.get(position);
        // Creation date goes through getTime() and is formatted as dd/MM/yyyy.
        holder.text_data_coleta_dado.setText(new SimpleDateFormat("dd/MM/yyyy").format(separacao.getDataCriacaoAp().getTime()));
        holder.text_nome_coleta_dado.setText(separacao.getNomeSeparacao());

        // Flags are tested by priority, so a record with both diverge and recontar set shows only
        // the diverge chip. Each branch sets all five views because a recycled holder keeps
        // whatever visibility the previous record left.
        if (separacao.isDiverge()) {
            holder.image_view_editar.setVisibility(View.GONE);
            holder.image_view_exculir.setVisibility(View.GONE);
            holder.chip_separacao_diverge.setVisibility(View.VISIBLE);
            holder.chip_separacao_recontar.setVisibility(View.GONE);
            holder.chip_separacao_conferir.setVisibility(View.GONE);
        } else if (separacao.isRecontar()) {
            holder.image_view_editar.setVisibility(View.GONE);
            holder.image_view_exculir.setVisibility(View.GONE);
            holder.chip_separacao_diverge.setVisibility(View.GONE);
            holder.chip_separacao_recontar.setVisibility(View.VISIBLE);
            holder.chip_separacao_conferir.setVisibility(View.GONE);
        } else if (separacao.isConferir()) {
            holder.image_view_editar.setVisibility(View.GONE);
            holder.image_view_exculir.setVisibility(View.GONE);
            holder.chip_separacao_diverge.setVisibility(View.GONE);
            holder.chip_separacao_recontar.setVisibility(View.GONE);
            holder.chip_separacao_conferir.setVisibility(View.VISIBLE);
        } else {
            holder.image_view_editar.setVisibility(View.VISIBLE);
            holder.image_view_exculir.setVisibility(View.VISIBLE);
            holder.chip_separacao_diverge.setVisibility(View.GONE);
            holder.chip_separacao_recontar.setVisibility(View.GONE);
            holder.chip_separacao_conferir.setVisibility(View.GONE);
        }

        // The four container views all open the record, so the tap works whether the inner layout,
        // scroll view, outer layout or card receives it. Each lambda captures the record bound
        // here.
        holder.layout_coleta_dado_interno.setOnClickListener(view -> separacaoOnClickListener.separacaoOnClickListener(separacao));
        holder.scroll_coleta_dado.setOnClickListener(view -> separacaoOnClickListener.separacaoOnClickListener(separacao));
        holder.layout_coleta_dado.setOnClickListener(view -> separacaoOnClickListener.separacaoOnClickListener(separacao));
        holder.cardview_coleta_dado.setOnClickListener(view -> separacaoOnClickListener.separacaoOnClickListener(separacao));
        // Edit and delete have their own listeners, and a GONE icon cannot receive taps.
        holder.image_view_editar.setOnClickListener(view -> editarSeparacaoOnClickListener.editarSeparacaoOnClickListener(separacao));
        holder.image_view_exculir.setOnClickListener(view -> excluirSeparacaoOnClickListener.excluirSeparacaoOnClickListener(separacao));

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return separacaoList != null ? separacaoList.size() : 0;
    }

    /**
     * Holds the card's views, looked up once when the holder is created.
     */
    static class SeparacaoViewHolder extends RecyclerView.ViewHolder {

        TextView text_nome_coleta_dado;
        TextView text_data_coleta_dado;
        CardView cardview_coleta_dado;
        LinearLayout layout_coleta_dado;
        LinearLayout layout_coleta_dado_interno;
        HorizontalScrollView scroll_coleta_dado;
        ImageView image_view_editar;
        ImageView image_view_exculir;
        Chip chip_separacao_diverge;
        Chip chip_separacao_recontar;
        Chip chip_separacao_conferir;

        SeparacaoViewHolder(View itemView) {
            super(itemView);
            this.text_nome_coleta_dado = itemView.findViewById(R.id.text_nome_coleta_dado);
            this.text_data_coleta_dado = itemView.findViewById(R.id.text_data_coleta_dado);
            this.cardview_coleta_dado = itemView.findViewById(R.id.cardview_coleta_dado);
            this.layout_coleta_dado = itemView.findViewById(R.id.layout_coleta_dado);
            this.layout_coleta_dado_interno = itemView.findViewById(R.id.layout_coleta_dado_interno);
            this.scroll_coleta_dado = itemView.findViewById(R.id.scroll_coleta_dado);
            this.image_view_editar = itemView.findViewById(R.id.image_view_editar);
            this.image_view_exculir = itemView.findViewById(R.id.image_view_exculir);
            this.chip_separacao_diverge = itemView.findViewById(R.id.chip_separacao_diverge);
            this.chip_separacao_recontar = itemView.findViewById(R.id.chip_separacao_recontar);
            this.chip_separacao_conferir = itemView.findViewById(R.id.chip_separacao_conferir);
        }
    }

    /**
     * Receives the record whose card body was tapped.
     */
    public interface SeparacaoOnClickListener {
        void separacaoOnClickListener(Separacao separacao);
    }

    /**
     * Receives the record whose edit icon was tapped.
     */
    public interface EditarSeparacaoOnClickListener {
        void editarSeparacaoOnClickListener(Separacao separacao);
    }

    /**
     * Receives the record whose delete icon was tapped.
     */
    public interface ExcluirSeparacaoOnClickListener {
        void excluirSeparacaoOnClickListener(Separacao separacao);
    }


}
