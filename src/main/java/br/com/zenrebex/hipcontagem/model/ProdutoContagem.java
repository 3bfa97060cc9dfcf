/*
 * Holds one counted product line, keyed by its PLU code, with the counted quantity, an optional
 * package quantity, an optional expiry date, a description and a sent flag. The many constructors
 * set different subsets of these fields. All of them except the no-argument, PLU-only and
 * explicit-flag constructors mark the item as sent. Equality and hashing use only the PLU, so
 * hash-based collections treat two counts of the same PLU as one entry.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class ProdutoContagem implements Serializable {

    /**
     * Identity of the item: equals and hashCode read only this value.
     */
    private int PLU;
    private double Quantidade;
    /**
     * Defaults to false in the no-argument and PLU-only constructors, and is set from the argument
     * in the three constructors that take a boolean. Every other constructor forces it to true.
     */
    private boolean enviado;
    private String descricao;
    /**
     * Stays null unless a constructor with a Date or setDataValidade supplies one; toString then
     * prints "null".
     */
    private Date DataValidade;
    /**
     * Stays 0 when a constructor without a package quantity is used.
     */
    private int QuantidadeEmbalagem;

    public ProdutoContagem() {
    }

    public ProdutoContagem(int PLU) {
        this.PLU = PLU;
    }

    /**
     * A call with two int arguments, such as (10, 3), widens the second to double and lands here.
     * A call with three ints, such as (10, 2, 3), picks the (int, int, double) overload below.
     */
    public ProdutoContagem(int PLU, double quantidade) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.enviado=true;
    }
    public ProdutoContagem(int PLU, double quantidade, String descricao) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.descricao = descricao;
        this.enviado=true;
    }

    /**
     * Overload choice depends on the argument types. For (10, 2, 3.0) the middle int is the
     * package quantity. For (10, 2.0, "x") Java picks the (int, double, String) constructor
     * instead.
     */
    public ProdutoContagem(int PLU, int quantidadeEmbalagem, double quantidade) {
        this.PLU = PLU;
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
        this.Quantidade = quantidade;
        this.enviado=true;
    }
    public ProdutoContagem(int PLU, int quantidadeEmbalagem, double quantidade, String descricao) {
        this.PLU = PLU;
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
        this.Quantidade = quantidade;
        this.descricao = descricao;
        this.enviado=true;
    }

    public ProdutoContagem(int PLU, int quantidadeEmbalagem, double quantidade, Date dataValidade) {
        this.PLU = PLU;
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.enviado=true;
    }

    public ProdutoContagem(int PLU, double quantidade,  Date dataValidade) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.enviado=true;
    }
    public ProdutoContagem(int PLU, double quantidade,  Date dataValidade, String descricao) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.descricao = descricao;
        this.enviado=true;
    }

    public ProdutoContagem(int PLU, int quantidadeEmbalagem, double quantidade, Date dataValidade, String descricao) {
        this.PLU = PLU;
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.enviado = true;
        this.descricao = descricao;
    }

    /**
     * Only constructor without a Date that lets the caller choose the sent flag rather than
     * forcing it to true.
     */
    public ProdutoContagem(int PLU, double quantidade, boolean enviado, String descricao) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.enviado = enviado;
        this.descricao = descricao;
    }

    public ProdutoContagem(int PLU, double quantidade, Date dataValidade, boolean enviado, String descricao) {
        this.PLU = PLU;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.enviado = enviado;
        this.descricao = descricao;
    }

    public ProdutoContagem(int PLU, int quantidadeEmbalagem, double quantidade, Date dataValidade, boolean enviado, String descricao) {
        this.PLU = PLU;
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
        this.Quantidade = quantidade;
        this.DataValidade = dataValidade;
        this.enviado = enviado;
        this.descricao = descricao;
    }

    /**
     * Returns PLU under a different name from its setter, setPLU. Callers that compare items go
     * through this getter in equals.
     */
    public int getCodigoPlu() {
        return PLU;
    }

    public void setPLU(int PLU) {
        this.PLU = PLU;
    }

    public int getQuantidadeEmbalagem() {
        return QuantidadeEmbalagem;
    }

    public void setQuantidadeEmbalagem(int quantidadeEmbalagem) {
        QuantidadeEmbalagem = quantidadeEmbalagem;
    }

    public double getQuantidade() {
        return Quantidade;
    }

    public void setQuantidade(double quantidade) {
        Quantidade = quantidade;
    }

    public Date getDataValidade() {
        return DataValidade;
    }

    public void setDataValidade(Date dataValidade) {
        DataValidade = dataValidade;
    }

    public boolean isEnviado() {
        return enviado;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Prints every field, including a null DataValidade or descricao as the text null.
     */
    @Override
    public String toString() {
        return "ProdutoContagem{" +
                "PLU=" + PLU +
                ", QuantidadeEmbalagem=" + QuantidadeEmbalagem +
                ", Quantidade=" + Quantidade +
                ", DataValidade=" + DataValidade +
                ", enviado=" + enviado +
                ", descricao='" + descricao + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Stays true throughout, so once the class and PLU checks pass the objects count as equal.
        // Quantity, date, description and flag are never compared.
        boolean iguais=true;
        if (this == o) return true;
        // The exact-class check means an instance of any subclass is never equal to a plain
        // ProdutoContagem, even with the same PLU.
        if (o == null || getClass() != o.getClass()) return false;

        ProdutoContagem that = (ProdutoContagem) o;

        // Example: PLU 123 with quantity 5 and PLU 123 with quantity 9 are equal, so a HashSet
        // keeps only the first one added.
        if (getCodigoPlu() != that.getCodigoPlu()) return false;

        return iguais;
    }

    @Override
    public int hashCode() {
        // Uses the PLU directly as the hash, which matches equals: equal PLUs always give equal
        // hashes.
        return PLU;
    }

}
