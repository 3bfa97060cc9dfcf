/*
 * Holds one line of a DAV order, built on Produto, with the typed package count and quantity, a
 * stored quantity, and flags for separated and to-be-deleted. An item is identified by Produto's
 * equality together with the order id, the item sequence, the order number and codigoPlu. hashCode
 * uses those same four local values, so equal items always hash alike.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Objects;

 public class ItemPedidoDav extends Produto implements Serializable {

    private Long idPedidoDav;
    private int sequenciaItem;
    private int numeroPedidoDav;
    private int quantidadeEmbalagemDigitada;
    private double quantiadeDigitada;
    /**
     * Boxed and nullable. The no-arg and code-only constructors leave it null, and the product
     * constructor sets it to 0.0, while the primitive quantiadeDigitada defaults to 0.
     */
    private Double quantiade;
    private boolean itemSeprado;
    private boolean excluirItem;

    public ItemPedidoDav() {
    }

    public ItemPedidoDav(int codigoPlu) {
        super(codigoPlu);
    }

    /**
     * Starts a fresh line for an order: quantiade is set to 0.0 and sequenciaItem to 0, and the
     * typed amounts and flags keep their defaults.
     */
    public ItemPedidoDav(int loja, int codigoPlu, int quantidadeEmbalagem, Long codBarra, double valorUn, String descricao,
                         boolean produtoPesado, boolean vendidoUnidade,Long idPedidoDav,  int numeroPedidoDav) {
        super(loja, codigoPlu, quantidadeEmbalagem, codBarra, valorUn, descricao,produtoPesado,vendidoUnidade);
        this.idPedidoDav = idPedidoDav;
        this.numeroPedidoDav = numeroPedidoDav;
        quantiade = 0.0;
        sequenciaItem = 0;
    }

    /**
     * sequenciaItem and numeroPedidoDav arrive as Integer and are unboxed into int fields, so a
     * null value for either throws NullPointerException.
     */
    public ItemPedidoDav(int loja, int codigoPlu, int quantidadeEmbalagem, Long codBarra, double valorUn, String descricao,
                         Long idPedidoDav, Integer sequenciaItem, Integer numeroPedidoDav, int quantidadeEmbalagemDigitada,
                         double quantiadeDigitada, Double quantiade, boolean itemSeprado,
                         boolean produtoPesado, boolean vendidoUnidade, boolean excluirItem) {
        super(loja, codigoPlu, quantidadeEmbalagem, codBarra, valorUn, descricao, produtoPesado, vendidoUnidade);
        this.idPedidoDav = idPedidoDav;
        this.sequenciaItem = sequenciaItem;
        this.numeroPedidoDav = numeroPedidoDav;
        this.quantidadeEmbalagemDigitada = quantidadeEmbalagemDigitada;
        this.quantiadeDigitada = quantiadeDigitada;
        this.quantiade = quantiade;
        this.itemSeprado = itemSeprado;
        this.excluirItem = excluirItem;
    }

    public Long getIdPedidoDav() {
        return idPedidoDav;
    }

    public void setIdPedidoDav(Long idPedidoDav) {
        this.idPedidoDav = idPedidoDav;
    }

    public int getSequenciaItem() {
        return sequenciaItem;
    }

    public void setSequenciaItem(int sequenciaItem) {
        this.sequenciaItem = sequenciaItem;
    }

    public int getNumeroPedidoDav() {
        return numeroPedidoDav;
    }

    public void setNumeroPedidoDav(int numeroPedidoDav) {
        this.numeroPedidoDav = numeroPedidoDav;
    }

    public int getQuantidadeEmbalagemDigitada() {
        return quantidadeEmbalagemDigitada;
    }

    public void setQuantidadeEmbalagemDigitada(int quantidadeEmbalagemDigitada) {
        this.quantidadeEmbalagemDigitada = quantidadeEmbalagemDigitada;
    }

    public double getQuantiadeDigitada() {
        return quantiadeDigitada;
    }

    public void setQuantiadeDigitada(double quantiadeDigitada) {
        this.quantiadeDigitada = quantiadeDigitada;
    }

    public Double getQuantiade() {
        return quantiade;
    }

    public void setQuantiade(Double quantiade) {
        this.quantiade = quantiade;
    }

    public boolean isItemSeprado() {
        return itemSeprado;
    }

    public void setItemSeprado(boolean itemSeprado) {
        this.itemSeprado = itemSeprado;
    }

    public boolean isExcluirItem() {
        return excluirItem;
    }

    public void setExcluirItem(boolean excluirItem) {
        this.excluirItem = excluirItem;
    }

    @Override
     public boolean equals(Object o) {
         if (this == o) return true;
         // instanceof lets subclasses compare equal, and the super.equals call also requires
         // Produto's own fields to match.
         if (!(o instanceof ItemPedidoDav)) return false;
         if (!super.equals(o)) return false;
         ItemPedidoDav itemPedidoDav = (ItemPedidoDav) o;
         // Apart from the Produto check, all four key fields must match, and idPedidoDav is
         // compared null-safely.
         return getCodigoPlu() == itemPedidoDav.getCodigoPlu() && sequenciaItem == itemPedidoDav.sequenciaItem
                 && numeroPedidoDav == itemPedidoDav.numeroPedidoDav
                 && Objects.equals(idPedidoDav, itemPedidoDav.idPedidoDav);
     }

     @Override
     public int hashCode() {
         // Uses only fields that equals also compares, which keeps equal objects on the same hash.
         return Objects.hash(idPedidoDav, sequenciaItem, numeroPedidoDav, getCodigoPlu());
     }

     @Override
     public String toString() {
         // The produtoPesado and vendidoUnidade values are printed without labels. The trailing
         // newline puts each item on its own line when a list of items is printed.
         return super.toString()+", "+super.isProdutoPesado()+", "+super.isVendidoUnidade()+", "+"idPedidoDav=" + idPedidoDav +
                 ", sequenciaItem=" + sequenciaItem +
                 ", numeroPedidoDav=" + numeroPedidoDav +
                 ", quantidadeEmbalagemDigitada=" + quantidadeEmbalagemDigitada +
                 ", quantiadeDigitada=" + quantiadeDigitada +
                 ", quantiade=" + quantiade +
                 ", itemSeprado=" + itemSeprado +
                 ", excluirItem=" + excluirItem +
                 '}'+"\n";
     }
 }
