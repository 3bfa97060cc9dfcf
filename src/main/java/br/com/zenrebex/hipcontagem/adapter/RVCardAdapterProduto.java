/*
 * Shows one of several kinds of product row in a RecyclerView: a PLU code, a description, a
 * quantity or price, and an icon. The integer opcao is fixed at construction and decides which
 * typed list field the given list is cast into. The same switch on opcao then runs in
 * onBindViewHolder and in getItemCount, so all three switches must list the same codes. Codes 1, 2
 * and 6 share ProdutoContagem rows, 3 is ItemPedido, 7 is ProdutoPesquisa with a currency price, 8
 * is ProdutoSeparacao and 9 is ItemPedidoDav. Any other code leaves every list null and gives zero
 * rows.
 */
package br.com.zenrebex.hipcontagem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.zenrebex.hipcontagem.R;
import br.com.zenrebex.hipcontagem.model.ItemPedido;
import br.com.zenrebex.hipcontagem.model.ItemPedidoDav;
import br.com.zenrebex.hipcontagem.model.ProdutoContagem;
import br.com.zenrebex.hipcontagem.model.ProdutoPesquisa;
import br.com.zenrebex.hipcontagem.model.ProdutoSeparacao;

import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RVCardAdapterProduto extends RecyclerView.Adapter<RVCardAdapterProduto.ProdutoViewHolder> {

    private final Context context;
    /**
     * Read on every bind and count, and never changed after construction.
     */
    private int opcao;
    /**
     * Only case 8 reads this: true shows the conferred quantity and packaging, false shows the
     * separated ones.
     */
    private boolean isConferida;

    private List<ProdutoContagem> produtoContagens;
    private List<ItemPedido> itemPedidos;
    private List<ProdutoPesquisa> pesquisas;
    private List<ProdutoSeparacao> produtoSeparacaos;
    private List<ItemPedidoDav> itemPedidoDavs;

    /**
     * The casts are unchecked, so a list whose elements do not match the code only fails later,
     * when a bind reads an element as the wrong type.
     */
    public RVCardAdapterProduto(Context context, int opcao, boolean isConferida, List<?> objectList) {
        this.context = context;
        this.opcao = opcao;
        this.isConferida = isConferida;

        // opcao decides which kind of list backs this adapter
        switch (opcao) {
            case 1:
            case 2:
            case 6:
                this.produtoContagens = (List<ProdutoContagem>) objectList;
                break;
            case 3:
                this.itemPedidos = (List<ItemPedido>) objectList;
                break;
            case 7:
                this.pesquisas = (List<ProdutoPesquisa>) objectList;
                break;
            case 8:
                this.produtoSeparacaos = (List<ProdutoSeparacao>) objectList;
                break;
            case 9:
                this.itemPedidoDavs = (List<ItemPedidoDav>) objectList;
                break;
        }
    }

    @Override
    public ProdutoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProdutoViewHolder((LayoutInflater.from(context).inflate(R.layout.adapter_recycler_produto, parent, false)));
    }

    @Override
    public void onBindViewHolder(ProdutoViewHolder holder, int position) {
        switch (opcao) {
            case 1:
            case 2:
            case 6:
                holder.text_plu.setText(String.valueOf(produtoContagens.get(holder.getAdapterPosition()).getCodigoPlu()));
                // A remainder above zero means the quantity has a fraction. For example, 2.5 % 1
                // is 0.5, so it shows with three decimals padded to width 7, as "  2,500". A
                // negative value with a fraction, such as -2.5, has a negative remainder and takes
                // the whole-number branch instead.
                if (produtoContagens.get(holder.getAdapterPosition()).getQuantidade() % 1 > 0) {
                    // String.format uses the device's default locale. Replacing "." with "," gives
                    // a comma separator on locales that print a dot; on a locale that already
                    // prints a comma, the replace changes nothing.
                    holder.text_qtd_separada.setText(String.format("%7.3f", produtoContagens.get(holder.getAdapterPosition()).getQuantidade()).replace(".", ","));
                } else {
                    // A whole quantity is multiplied by the packaging size only when that size is
                    // positive. For example, 3 with a size of 12 shows "     36"; with a size of 0
                    // it shows "      3".
                    if (produtoContagens.get(holder.getAdapterPosition()).getQuantidadeEmbalagem() > 0) {
                        holder.text_qtd_separada.setText(String.format("%7.0f", (produtoContagens.get(holder.getAdapterPosition()).getQuantidade() * produtoContagens.get(holder.getAdapterPosition()).getQuantidadeEmbalagem())).replace(".", ","));
                    } else {
                        holder.text_qtd_separada.setText(String.format("%7.0f", produtoContagens.get(holder.getAdapterPosition()).getQuantidade()).replace(".", ","));
                    }
                }
                holder.text_descricao_produto.setText(produtoContagens.get(holder.getAdapterPosition()).getDescricao());
                // The icon is set on every bind because a reused holder may still carry the icon
                // of another row kind.
                holder.image_view_qtd_separada.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_qtde_contada));
                break;
            case 3:
                holder.text_plu.setText(String.valueOf(itemPedidos.get(holder.getAdapterPosition()).getCodigoPlu()));
                // Same fraction test as for counted products, but the conferred quantity is never
                // multiplied by a packaging size.
                if (itemPedidos.get(holder.getAdapterPosition()).getQuantidadeConferida() % 1 > 0) {
                    holder.text_qtd_separada.setText(String.format("%7.3f", itemPedidos.get(holder.getAdapterPosition()).getQuantidadeConferida()).replace(".", ","));
                } else {
                    holder.text_qtd_separada.setText(String.format("%7.0f", itemPedidos.get(holder.getAdapterPosition()).getQuantidadeConferida()).replace(".", ","));
                }
                holder.text_descricao_produto.setText(itemPedidos.get(holder.getAdapterPosition()).getDescricao());
                holder.image_view_qtd_separada.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_qtde_recebida));
                break;
            case 7:
                holder.text_plu.setText(String.valueOf(pesquisas.get(holder.getAdapterPosition()).getCodigoPlu()));
                // Formatted as Brazilian real currency whatever the device locale, so a price of
                // 4.5 appears as R$ 4,50.
                holder.text_qtd_separada.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(pesquisas.get(holder.getAdapterPosition()).getPreco()));
                holder.text_descricao_produto.setText(pesquisas.get(holder.getAdapterPosition()).getDescricao());
                holder.image_view_qtd_separada.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_preco));
                break;
            case 8:
                holder.text_plu.setText(String.valueOf(produtoSeparacaos.get(holder.getAdapterPosition()).getCodigoPlu()));
                if (isConferida) {
                    if (produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeConferida() % 1 > 0) {
                        holder.text_qtd_separada.setText(String.format("%7.3f", produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeConferida()).replace(".", ","));
                    } else {
                        // Unlike counted products, there is no check that the packaging size is
                        // positive here. A conferred quantity of 2 with a packaging size of 6
                        // shows 12, and a size of 0 shows 0.
                        holder.text_qtd_separada.setText(String.format("%7.0f", (produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeConferida() * produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeEmbalagemConferida())).replace(".", ","));
                    }
                } else {
                    if (produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeSeparada() % 1 > 0) {
                        holder.text_qtd_separada.setText(String.format("%7.3f", produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeSeparada()).replace(".", ","));
                    } else {
                        // Same rule for the separated pair: a quantity of 4 with a separated
                        // packaging size of 5 shows 20.
                        holder.text_qtd_separada.setText(String.format("%7.0f", (produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeSeparada() * produtoSeparacaos.get(holder.getAdapterPosition()).getQuantidadeEmbalagemSeparada())).replace(".", ","));
                    }
                }
                holder.text_descricao_produto.setText(produtoSeparacaos.get(holder.getAdapterPosition()).getDescricao());
                holder.image_view_qtd_separada.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_qtde_separada));
                break;
            case 9:
                holder.text_plu.setText(String.valueOf(itemPedidoDavs.get(holder.getAdapterPosition()).getCodigoPlu()));
                // Weighed products keep the typed quantity: whole for those sold by unit, three
                // decimals otherwise. Other products show it times its packaging size, rounded to
                // a whole number.
                if (itemPedidoDavs.get(holder.getAdapterPosition()).isProdutoPesado()) {
                    if (itemPedidoDavs.get(holder.getAdapterPosition()).isVendidoUnidade()) {
                        holder.text_qtd_separada.setText(String.format("%7.0f", itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiadeDigitada()).replace(".", ","));
                    } else {
                        holder.text_qtd_separada.setText(String.format("%7.3f", itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiadeDigitada()).replace(".", ","));
                    }
                } else {
                    // For example, a typed quantity of 1.5 with a packaging size of 4 gives 6.0,
                    // which shows as "      6".
                    holder.text_qtd_separada.setText(String.format("%7.0f", (itemPedidoDavs.get(holder.getAdapterPosition()).getQuantiadeDigitada() * itemPedidoDavs.get(holder.getAdapterPosition()).getQuantidadeEmbalagemDigitada())).replace(".", ","));
                }
                holder.text_descricao_produto.setText(itemPedidoDavs.get(holder.getAdapterPosition()).getDescricao());
                holder.image_view_qtd_separada.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_qtde_separada));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Must list the same codes as the constructor. A code that reached a case here without its
        // list being set would fail when reading the size.
        switch (opcao) {
            case 1:
            case 2:
            case 6:
                return produtoContagens.size();
            case 3:
                return itemPedidos.size();
            case 7:
                return pesquisas.size();
            case 8:
                return produtoSeparacaos.size();
            case 9:
                return itemPedidoDavs.size();
            default:
                return 0;
        }
    }

    /**
     * Holds the views found once per inflated row, and they are refilled for whichever row kind
     * the adapter serves.
     */
    static class ProdutoViewHolder extends RecyclerView.ViewHolder {
        TextView text_plu;
        TextView text_descricao_produto;
        MaterialCardView card_view_separacao_dav;
        TextView text_qtd_separada;
        ImageView image_view_qtd_separada;

        ProdutoViewHolder(View view) {
            super(view);
            text_plu = view.findViewById(R.id.text_plu);
            text_descricao_produto = view.findViewById(R.id.text_descricao_produto);
            card_view_separacao_dav = view.findViewById(R.id.card_view_separacao_dav);
            text_qtd_separada = view.findViewById(R.id.text_qtd_separada);
            image_view_qtd_separada = view.findViewById(R.id.image_view_qtd_separada);
        }
    }
}
