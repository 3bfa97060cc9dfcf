/*
 * Extends Produto with the picking and checking quantities of one product within an order. It
 * tracks the order number, product type, requested quantity, package and unit quantities picked
 * and checked, stock quantity and whether a barcode exists. Equality depends only on the PLU read
 * from Produto. toString reuses the parent's text and appends this class's fields after it.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class ProdutoSeparacao extends Produto implements Serializable {

    /**
     * Plain int order number; 0 until setNumeroPedido is called.
     */
    private int NumeroPedido;
    private String TipoProduto;
    private double QuantidadeSolicitada;
    /**
     * Package counts are ints, while the matching unit quantities below are doubles, so fractional
     * units are allowed.
     */
    private int QuantidadeEmbalagemSeparada;
    private double QuantidadeSeparada;
    private int QuantidadeEmbalagemConferida;
    private double QuantidadeConferida;
    private boolean temCodBar;
    private double QuantidadeEstoque;


    /**
     * Leaves every field at its default and relies on Produto's no-argument constructor.
     */
    public ProdutoSeparacao() {
    }

    /**
     * Passes the PLU to Produto, where getCodigoPlu reads it back.
     */
    public ProdutoSeparacao(int codigoPlu) {
        super(codigoPlu);
    }

    public int getNumeroPedido() {
        return NumeroPedido;
    }

    public void setNumeroPedido(int numeroPedido) {
        NumeroPedido = numeroPedido;
    }

    public String getTipoProduto() {
        return TipoProduto;
    }

    public void setTipoProduto(String tipoProduto) {
        TipoProduto = tipoProduto;
    }

    public double getQuantidadeSolicitada() {
        return QuantidadeSolicitada;
    }

    public void setQuantidadeSolicitada(double quantidadeSolicitada) {
        QuantidadeSolicitada = quantidadeSolicitada;
    }

    public int getQuantidadeEmbalagemSeparada() {
        return QuantidadeEmbalagemSeparada;
    }

    public void setQuantidadeEmbalagemSeparada(int quantidadeEmbalagemSeparada) {
        QuantidadeEmbalagemSeparada = quantidadeEmbalagemSeparada;
    }

    public double getQuantidadeSeparada() {
        return QuantidadeSeparada;
    }

    public void setQuantidadeSeparada(double quantidadeSeparada) {
        QuantidadeSeparada = quantidadeSeparada;
    }

    public int getQuantidadeEmbalagemConferida() {
        return QuantidadeEmbalagemConferida;
    }

    public void setQuantidadeEmbalagemConferida(int quantidadeEmbalagemConferida) {
        QuantidadeEmbalagemConferida = quantidadeEmbalagemConferida;
    }

    public double getQuantidadeConferida() {
        return QuantidadeConferida;
    }

    public void setQuantidadeConferida(double quantidadeConferida) {
        QuantidadeConferida = quantidadeConferida;
    }

    public double getQuantidadeEstoque() {
        return QuantidadeEstoque;
    }

    public void setQuantidadeEstoque(double quantidadeEstoque) {
        QuantidadeEstoque = quantidadeEstoque;
    }

    public boolean isTemCodBar() {
        return temCodBar;
    }

    public void setTemCodBar(boolean temCodBar) {
        this.temCodBar = temCodBar;
    }

    @Override
    public boolean equals(Object o) {
        // Always true, so only the class check and the PLU comparison decide the result.
        boolean iguais=true;
        if (this == o) return true;
        // Requires the exact same class, so a plain Produto never equals a ProdutoSeparacao.
        if (o == null || getClass() != o.getClass()) return false;

        ProdutoSeparacao that = (ProdutoSeparacao) o;

        // Uses the getter inherited from Produto. Two separations of PLU 7 with different order
        // numbers still compare equal.
        if (getCodigoPlu() != that.getCodigoPlu()) return false;

        return iguais;
    }

    @Override
    public String toString() {
        // String.replace swaps every "}" in the parent text, not just the last one. For example,
        // "Produto{x=1}" becomes "Produto{x=1,\n", then " NumeroPedido=..." follows and a closing
        // "} " ends it.
        return super.toString().replace("}",",\n") + " NumeroPedido=" + NumeroPedido +
                ", TipoProduto='" + TipoProduto + '\'' +
                ", QuantidadeSolicitada=" + QuantidadeSolicitada +
                ", QuantidadeEmbalagemSeparada=" + QuantidadeEmbalagemSeparada +
                ", QuantidadeSeparada=" + QuantidadeSeparada +
                ", QuantidadeEmbalagemConferida=" + QuantidadeEmbalagemConferida +
                ", QuantidadeConferida=" + QuantidadeConferida +
                ", QuantidadeEstoque=" + QuantidadeEstoque +
                ", temCodBar=" + temCodBar +
                "} ";
    }
}
