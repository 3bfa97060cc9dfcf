/*
 * Shows the packaging prices of a product as a read-only list. For each PrecoEmbalagem it writes
 * the barcode, the quantity per package and the price, formatted as Brazilian currency. Rows have
 * no click handling. The list is given at construction and read on every bind and count, and a
 * null list counts as empty.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.PrecoEmbalagem;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RVAdapterPrecoEmbalagem extends RecyclerView.Adapter<RVAdapterPrecoEmbalagem.PrecoEmbalagemViewHolder> {

    /**
     * Held by reference, so the caller's list is what gets read on each bind and count.
     */
    private List<PrecoEmbalagem> precoEmbalagems;
    private final Context context;

    public RVAdapterPrecoEmbalagem(List<PrecoEmbalagem> precoEmbalagems, Context context) {
        this.precoEmbalagems = precoEmbalagems;
        this.context = context;
    }

    @NonNull
    @Override
    public PrecoEmbalagemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PrecoEmbalagemViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_preco_embalagem_produto,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull PrecoEmbalagemViewHolder holder, int position) {
        final PrecoEmbalagem precoEmbalagem = precoEmbalagems.get(position);
        // String.valueOf turns the value into text, which keeps a numeric code away from the
        // setText(int) overload that would look it up as a string resource id.
        holder.text_codigo.setText(String.valueOf(precoEmbalagem.getCodBarras()));
        holder.texte_quantidade.setText(String.valueOf(precoEmbalagem.getQuantidadeEmbalagem()));
        // With the pt-BR currency format, a price of 7 shows as "R$ 7,00" and 1234.5 shows as "R$
        // 1.234,50".
        holder.text_preco.setText(NumberFormat.getCurrencyInstance(new Locale("pt","BR")).format(precoEmbalagem.getPreco()));
    }

    @Override
    public int getItemCount() {
        return precoEmbalagems != null ? precoEmbalagems.size() : 0;
    }

    /**
     * Looks up the three text views once per inflated row, so recycled rows only have their text
     * replaced.
     */
    static class PrecoEmbalagemViewHolder extends RecyclerView.ViewHolder{
        TextView text_codigo;
        TextView texte_quantidade;
        TextView text_preco;

        PrecoEmbalagemViewHolder(View v){
            super(v);
            text_codigo = v.findViewById(R.id.text_codigo);
            texte_quantidade = v.findViewById(R.id.texte_quantidade);
            text_preco = v.findViewById(R.id.text_preco);
        }
    }
}
