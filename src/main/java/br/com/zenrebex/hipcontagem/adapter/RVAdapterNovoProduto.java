/*
 * Lists locally registered new products as RecyclerView rows with barcode, price, description and
 * registration date, each with edit and delete icons. onBindViewHolder fills a row from the
 * NovoProduto at its position and sets both icons' click handlers. The handlers pass that product
 * object, captured when the row is bound, to one of the two listeners given to the constructor.
 * The owning screen does the actual edit or delete and must refresh the adapter after it.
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
import br.com.zenrebex.hipcontagem.model.NovoProduto;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RVAdapterNovoProduto extends RecyclerView.Adapter<RVAdapterNovoProduto.NovoProdutoViewHolder> {

    private List<NovoProduto> novoProdutos;
    private final Context context;
    /**
     * Receives taps on a row's edit icon.
     */
    private EditarNovoProdutoOnClickListener editarNovoProdutoOnClickListener;
    /**
     * Receives taps on a row's delete icon; neither listener is checked for null before it is
     * called.
     */
    private ExcluirNovoProdutoOnClickListener excluirNovoProdutoOnClickListener;

    public RVAdapterNovoProduto(List<NovoProduto> novoProdutos, Context context, EditarNovoProdutoOnClickListener editarNovoProdutoOnClickListener, ExcluirNovoProdutoOnClickListener excluirNovoProdutoOnClickListener) {
        this.novoProdutos = novoProdutos;
        this.context = context;
        this.editarNovoProdutoOnClickListener = editarNovoProdutoOnClickListener;
        this.excluirNovoProdutoOnClickListener = excluirNovoProdutoOnClickListener;
    }
    @NonNull
    @Override
    public NovoProdutoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NovoProdutoViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_recycler_novo_produto, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NovoProdutoViewHolder holder, final int position) {

        NovoProduto prod = novoProdutos.get(position);

        // The view named for the PLU shows the product's barcode here.
        holder.text_plu.setText(String.valueOf(prod.getCodBarra()));
        // pt-BR currency format: 9.9 is shown as about "R$ 9,90".
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        holder.text_perco_concorrente.setText(nf.format(prod.getPreco()));
        holder.text_descricao_produto.setText(prod.getDescricao());

        // The registration date is shown as dd/MM/yyyy.
        holder.text_data_cadastro_produto.setText(new SimpleDateFormat("dd/MM/yyyy").format(prod.getData()));

        // The bound product itself is passed, so the listener gets the object even if list
        // positions shift later.
        holder.image_view_editar.setOnClickListener(view -> editarNovoProdutoOnClickListener.editarNovoProdutoOnClickListener(prod));

        // Passes the product to the delete listener; removing it from the list and notifying the
        // adapter is left to the listener.
        holder.image_view_exculir.setOnClickListener(view -> excluirNovoProdutoOnClickListener.excluirNovoProdutoOnClickListener(prod));

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return novoProdutos != null ? novoProdutos.size() : 0;
    }


    /**
     * Binds the new-product row layout.
     */
    static class NovoProdutoViewHolder extends RecyclerView.ViewHolder {

        TextView text_data_cadastro_produto;
        TextView text_plu;
        TextView text_perco_concorrente;
        TextView text_descricao_produto;
        LinearLayout layout_produto_pesquisa;
        ImageView image_view_editar;
        ImageView image_view_exculir;


        /**
         * The row's text views, layout and both icons are looked up once, when the row is created.
         */
        NovoProdutoViewHolder(View itemView) {
            super(itemView);
            text_data_cadastro_produto =  itemView.findViewById(R.id.text_data_cadastro_produto);
            text_plu =  itemView.findViewById(R.id.text_plu);
            text_perco_concorrente =  itemView.findViewById(R.id.text_perco_concorrente);
            text_descricao_produto =  itemView.findViewById(R.id.text_descricao_produto);
            layout_produto_pesquisa =  itemView.findViewById(R.id.layout_produto_pesquisa);
            image_view_editar =  itemView.findViewById(R.id.image_view_editar);
            image_view_exculir =  itemView.findViewById(R.id.image_view_exculir);

        }
    }
    /**
     * Implemented by the owning screen to start editing the given product.
     */
    public interface EditarNovoProdutoOnClickListener{
        void editarNovoProdutoOnClickListener(NovoProduto novoProduto );
    }

    /**
     * Implemented by the owning screen to delete the given product.
     */
    public interface ExcluirNovoProdutoOnClickListener{
        void excluirNovoProdutoOnClickListener(NovoProduto novoProduto );
    }

}
