/*
 * Records one price-survey entry for a product, identified by its PLU. It holds an optional
 * barcode, the surveyed price and unit value, the survey date, a family-update flag, the
 * PesquisaPreco it belongs to, the department code, a sent flag, a description, the code as typed
 * and a new-product flag. Equality and hashing depend only on the PLU.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class ProdutoPesquisa  implements Serializable {
    private int PLU;
    /**
     * A boxed Long, so it can be null when no barcode is known, unlike the primitive PLU.
     */
    private Long codBarra;
    private double Preco;
    private double ValorUn;
    private Date DataPesquisa;
    private boolean AtualizaFamilia;
    private PesquisaPreco pesquisaPreco;
    private int CodDepartamento;
    private boolean enviado;
    private String descricao;
    /**
     * Kept as a String so the text the user typed is stored unchanged alongside the numeric PLU.
     */
    private String codigoDigitado;

    private boolean produtoNovo;


    /**
     * Unlike the other two constructors this one leaves enviado false, so an entry built here
     * starts out unsent.
     */
    public ProdutoPesquisa(int PLU, double preco, Date dataPesquisa, boolean atualizaFamilia, PesquisaPreco pesquisaPreco) {
        this.PLU = PLU;
        Preco = preco;
        DataPesquisa = dataPesquisa;
        AtualizaFamilia = atualizaFamilia;
        this.pesquisaPreco = pesquisaPreco;
    }

    /**
     * Starts the entry as sent. Prices stay 0.0 and references stay null until set.
     */
    public ProdutoPesquisa(int PLU) {
        this.PLU = PLU;
        this.enviado=true;
    }

    /**
     * Also marks the entry as sent; PLU stays 0.
     */
    public ProdutoPesquisa() {
        this.enviado=true;
    }


    public int getCodigoPlu() {
        return PLU;
    }

    public void setPLU(int PLU) {
        this.PLU = PLU;
    }

    public Long getCodBarra() {
        return codBarra;
    }

    public void setCodBarra(Long codBarra) {
        this.codBarra = codBarra;
    }

    public double getPreco() {
        return Preco;
    }

    public void setPreco(double preco) {
        Preco = preco;
    }

    public double getValorUn() {
        return ValorUn;
    }

    public void setValorUn(double valorUn) {
        ValorUn = valorUn;
    }

    public Date getDataPesquisa() {
        return DataPesquisa;
    }

    public void setDataPesquisa(Date dataPesquisa) {
        DataPesquisa = dataPesquisa;
    }

    public boolean isAtualizaFamilia() {
        return AtualizaFamilia;
    }

    public void setAtualizaFamilia(boolean atualizaFamilia) {
        AtualizaFamilia = atualizaFamilia;
    }

    public PesquisaPreco getPesquisaPreco() {
        return pesquisaPreco;
    }

    public void setPesquisaPreco(PesquisaPreco pesquisaPreco) {
        this.pesquisaPreco = pesquisaPreco;
    }

    public int getCodDepartamento() {
        return CodDepartamento;
    }

    public void setCodDepartamento(int codDepartamento) {
        CodDepartamento = codDepartamento;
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

    public String getCodigoDigitado() {
        return codigoDigitado;
    }

    public void setCodigoDigitado(String codigoDigitado) {
        this.codigoDigitado = codigoDigitado;
    }

    public boolean isProdutoNovo() {
        return produtoNovo;
    }

    public void setProdutoNovo(boolean produtoNovo) {
        this.produtoNovo = produtoNovo;
    }

    /**
     * Prints pesquisaPreco through its own toString, and prints null when it is unset.
     */
    @Override
    public String toString() {
        return "ProdutoPesquisa{" +
                "PLU=" + PLU +
                ", codBarra=" + codBarra +
                ", Preco=" + Preco +
                ", ValorUn=" + ValorUn +
                ", DataPesquisa=" + DataPesquisa +
                ", AtualizaFamilia=" + AtualizaFamilia +
                ", pesquisaPreco=" + pesquisaPreco +
                ", CodDepartamento=" + CodDepartamento +
                ", enviado=" + enviado +
                ", descricao='" + descricao + '\'' +
                ", codigoDigitado='" + codigoDigitado + '\'' +
                ", produtoNovo=" + produtoNovo +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Always true, so the result depends only on the class check and the PLU comparison.
        boolean iguais=true;
        if (this == o) return true;
        // Exact class match: subclass instances never compare equal to this class.
        if (o == null || getClass() != o.getClass()) return false;

        ProdutoPesquisa that = (ProdutoPesquisa) o;

        // Example: two entries for PLU 42 with prices 3.50 and 4.00 are equal, so a Set holds only
        // one of them.
        if (getCodigoPlu() != that.getCodigoPlu()) return false;

        return iguais;
    }

    @Override
    public int hashCode() {
        // Returns the PLU through the getter, which keeps the hash consistent with equals.
        return getCodigoPlu();
    }
}
