/*
 * Turns price-survey records (PesquisaPreco) into cards in a RecyclerView. Each card shows the
 * record's start date as dd/MM/yyyy and its name, and sends taps to one of three callbacks passed
 * to the constructor. onCreateViewHolder inflates the card layout, and the holder looks up its
 * child views once. After that, onBindViewHolder fills those views for a position and wires the
 * taps to the record at that position. The edit and delete icons are hidden for records whose
 * isEnviado() returns true.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;

import java.text.SimpleDateFormat;
import java.util.List;

public class RVCardAdapterPesquisaPreco extends RecyclerView.Adapter<RVCardAdapterPesquisaPreco.PesquisaPrecoViewHolder> {
    private final Context context;
    /**
     * Stored as given, not copied, so changes the caller makes to this list are what the adapter
     * reads on its next count or bind.
     */
    private List<PesquisaPreco> pesquisaPrecos;
    private RVCardAdapterPesquisaPreco.PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener;
    private RVCardAdapterPesquisaPreco.EditarPesquisaPrecoOnClickListener editarPesquisaPrecoOnClickListener;
    private RVCardAdapterPesquisaPreco.ExcluirPesquisaPrecoOnClickListener excluirPesquisaPrecoOnClickListener;

    public RVCardAdapterPesquisaPreco(Context context, List<PesquisaPreco> pesquisaPrecos, RVCardAdapterPesquisaPreco.PesquisaPrecoOnClickListener pesquisaPrecoOnClickListener, RVCardAdapterPesquisaPreco.EditarPesquisaPrecoOnClickListener editarPesquisaPrecoOnClickListener, RVCardAdapterPesquisaPreco.ExcluirPesquisaPrecoOnClickListener excluirPesquisaPrecoOnClickListener) {
        this.context = context;
        this.pesquisaPrecos = pesquisaPrecos;
        this.pesquisaPrecoOnClickListener = pesquisaPrecoOnClickListener;
        this.editarPesquisaPrecoOnClickListener = editarPesquisaPrecoOnClickListener;
        this.excluirPesquisaPrecoOnClickListener = excluirPesquisaPrecoOnClickListener;
    }

    /**
     * Called for a tap anywhere on the card body, with the record bound to that row at the time of
     * the tap.
     */
    public interface PesquisaPrecoOnClickListener {
        void pesquisaPrecoOnClickListener(PesquisaPreco pesquisaPreco);
    }

    /**
     * Called from the edit icon only, which cannot be tapped while it is GONE, so it never fires
     * for records marked as sent.
     */
    public interface EditarPesquisaPrecoOnClickListener {
        void editarPesquisaPrecoOnClickListener(PesquisaPreco pesquisaPreco);
    }

    /**
     * Called from the delete icon, under the same visibility rule as the edit callback.
     */
    public interface ExcluirPesquisaPrecoOnClickListener {
        void excluirPesquisaPrecoOnClickListener(PesquisaPreco pesquisaPreco);
    }

    @Override
    public RVCardAdapterPesquisaPreco.PesquisaPrecoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_card_recycler_coleta_dado, viewGroup, false);
        return new RVCardAdapterPesquisaPreco.PesquisaPrecoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RVCardAdapterPesquisaPreco.PesquisaPrecoViewHolder viewHolder, int i) {
        // The position indexes straight into the list, so the list must still hold at least i + 1
        // records when the bind runs.
        PesquisaPreco pesquisaPreco = pesquisaPrecos.get(i);
        // A new SimpleDateFormat is built on every bind and uses the device's default locale and
        // time zone, so the same record can show a different day on devices set to different
        // zones.
        viewHolder.text_data_coleta_dado.setText(new SimpleDateFormat("dd/MM/yyyy").format(pesquisaPreco.getDataInicio()));
        viewHolder.text_nome_coleta_dado.setText(pesquisaPreco.getNome());

        // Both branches set visibility because holders are reused: without the VISIBLE branch, a
        // holder that last showed a sent record would keep its icons hidden for an unsent one.
        if (pesquisaPreco.isEnviado()) {
            viewHolder.image_view_editar.setVisibility(View.GONE);
            viewHolder.image_view_exculir.setVisibility(View.GONE);
        } else {
            viewHolder.image_view_editar.setVisibility(View.VISIBLE);
            viewHolder.image_view_exculir.setVisibility(View.VISIBLE);
        }

        // Each lambda captures this bind's record, and rebinding replaces the listeners, so a
        // reused holder never reports the record it showed before. The same open handler goes on
        // all four nested views, so the tap reaches it whichever of them receives it.
        viewHolder.layout_coleta_dado_interno.setOnClickListener(v -> pesquisaPrecoOnClickListener.pesquisaPrecoOnClickListener(pesquisaPreco));
        viewHolder.scroll_coleta_dado.setOnClickListener(v -> pesquisaPrecoOnClickListener.pesquisaPrecoOnClickListener(pesquisaPreco));
        viewHolder.layout_coleta_dado.setOnClickListener(v -> pesquisaPrecoOnClickListener.pesquisaPrecoOnClickListener(pesquisaPreco));
        viewHolder.cardview_coleta_dado.setOnClickListener(v -> pesquisaPrecoOnClickListener.pesquisaPrecoOnClickListener(pesquisaPreco));
        viewHolder.image_view_editar.setOnClickListener(v -> editarPesquisaPrecoOnClickListener.editarPesquisaPrecoOnClickListener(pesquisaPreco));
        viewHolder.image_view_exculir.setOnClickListener(v -> excluirPesquisaPrecoOnClickListener.excluirPesquisaPrecoOnClickListener(pesquisaPreco));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return pesquisaPrecos != null ? pesquisaPrecos.size() : 0;
    }

    /**
     * Holds the child views found once per inflated card, so a bind does no view lookups.
     */
    static class PesquisaPrecoViewHolder extends RecyclerView.ViewHolder {
        TextView text_nome_coleta_dado;
        TextView text_data_coleta_dado;
        CardView cardview_coleta_dado;
        LinearLayout layout_coleta_dado;
        LinearLayout layout_coleta_dado_interno;
        HorizontalScrollView scroll_coleta_dado;
        ImageView image_view_editar;
        ImageView image_view_exculir;

        PesquisaPrecoViewHolder(View itemView) {
            super(itemView);
            text_nome_coleta_dado = itemView.findViewById(R.id.text_nome_coleta_dado);
            text_data_coleta_dado = itemView.findViewById(R.id.text_data_coleta_dado);
            cardview_coleta_dado = itemView.findViewById(R.id.cardview_coleta_dado);
            layout_coleta_dado = itemView.findViewById(R.id.layout_coleta_dado);
            layout_coleta_dado_interno = itemView.findViewById(R.id.layout_coleta_dado_interno);
            scroll_coleta_dado = itemView.findViewById(R.id.scroll_coleta_dado);
            image_view_editar = itemView.findViewById(R.id.image_view_editar);
            image_view_exculir = itemView.findViewById(R.id.image_view_exculir);
        }
    }
}
