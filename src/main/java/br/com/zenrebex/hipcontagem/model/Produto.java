/*
 * Models a product identified by its PLU code, with description, barcode, unit value, packing
 * quantity, stock total, weight and unit-sale flags, department, location and one or many Validade
 * entries. Eight constructors fill different subsets of these fields for different callers and
 * leave the rest at Java defaults, so CodBarra, validade and validades may be null. Identity rests
 * on CodigoPlu alone: equals and hashCode both use it, so lists and hash sets can find a product
 * through a Produto built from just a PLU, and toString prints only that code.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.List;

public class Produto implements Serializable {

    private int loja;
    private int CodigoPlu;
    private String Descricao;
    private boolean ProdutoPesado;//TRUE pesado
    private int QuantidadeEmbalagem;
    /**
     * A boxed Long, so it is null after every constructor that does not take a barcode.
     */
    private Long CodBarra;
    private double ValorUn;
    private boolean TemFamilia;
    private String Bloqueio;
    /**
     * A float, while ValorUn is a double; the seven-argument constructor is the only one that sets
     * it.
     */
    private float QuantidadeEstoqueTotal;
    private boolean vendidoUnidade;
    private int CodDepartamento;
    /**
     * validade holds a single entry and validades a list; each constructor sets at most one of
     * them, and nothing keeps the two in step.
     */
    private Validade validade;
    private String Endereco;
    private List<Validade> validades;

    /**
     * Sets what a sale needs but not stock total, family, block, department, address or expiry
     * data.
     */
    public Produto(int loja, int codigoPlu, int quantidadeEmbalagem, Long codBarra, double valorUn, String descricao, boolean ProdutoPesado, boolean vendidoUnidade) {
        this.loja = loja;
        CodigoPlu = codigoPlu;
        QuantidadeEmbalagem = quantidadeEmbalagem;
        CodBarra = codBarra;
        ValorUn = valorUn;
        Descricao = descricao;
        this.ProdutoPesado = ProdutoPesado;
        this.vendidoUnidade = vendidoUnidade;
    }

    public Produto(int codigoPlu, String descricao) {
        CodigoPlu = codigoPlu;
        Descricao = descricao;
    }

    public Produto(int codigoPlu, String descricao,List<Validade> validades) {
        CodigoPlu = codigoPlu;
        Descricao = descricao;
        this.validades = validades;
    }

    public Produto(int codigoPlu, String descricao, Validade validade) {
        CodigoPlu = codigoPlu;
        Descricao = descricao;
        this.validade = validade;
    }

    /**
     * Parameter names shadow the fields here, which is why every assignment uses this.;
     * ProdutoPesado and vendidoUnidade stay false.
     */
    public Produto(int loja, int CodigoPlu, Long codBarra, String descricao, double valorUn, int QuantidadeEmbalagem, float QuantidadeEstoqueTotal) {
        this.loja = loja;
        this.CodigoPlu = CodigoPlu;
        this.CodBarra = codBarra;
        this.Descricao = descricao;
        this.ValorUn = valorUn;
        this.QuantidadeEmbalagem = QuantidadeEmbalagem;
        this.QuantidadeEstoqueTotal = QuantidadeEstoqueTotal;
    }

    /**
     * Leaves CodigoPlu at 0, so two products built only from barcodes compare equal under equals
     * and share hash code 0.
     */
    public Produto(Long codBarra) {
        this.CodBarra = codBarra;
    }

    /**
     * Enough for lookups: equals and hashCode read only CodigoPlu, so this instance matches any
     * fully filled Produto with the same code.
     */
    public Produto(int codigoPlu) {
        this.CodigoPlu = codigoPlu;
    }

    public Produto() {
    }

    public Long getCodBarra() {
        return CodBarra;
    }

    public void setCodBarra(Long codBarra) {
        this.CodBarra = codBarra;
    }

    public int getLoja() {
        return loja;
    }

    public void setLoja(int loja) {
        this.loja = loja;
    }

    public int getCodigoPlu() {
        return CodigoPlu;
    }

    public void setCodigoPlu(int codigoPlu) {
        this.CodigoPlu = codigoPlu;
    }

    public int getQuantidadeEmbalagem() {
        return this.QuantidadeEmbalagem;
    }

    public void setQuantidadeEmbalagem(int quantidadeEmbalagem) {
        this.QuantidadeEmbalagem = quantidadeEmbalagem;
    }

    public float getQuantidadeEstoqueTotal() {
        return QuantidadeEstoqueTotal;
    }

    public void setQuantidadeEstoqueTotal(float quantidadeEstoqueTotal) {
        this.QuantidadeEstoqueTotal = quantidadeEstoqueTotal;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        this.Descricao = descricao;
    }

    public String getBloqueio() {
        return Bloqueio;
    }

    public void setBloqueio(String bloqueio) {
        this.Bloqueio = bloqueio;
    }

    public double getValorUn() {
        return ValorUn;
    }

    public void setValorUn(double valorUn) {
        this.ValorUn = valorUn;
    }

    public boolean isTemFamilia() {
        return TemFamilia;
    }

    public void setTemFamilia(boolean temFamilia) {
        TemFamilia = temFamilia;
    }

    public boolean isProdutoPesado() {
        return ProdutoPesado;
    }

    public void setProdutoPesado(boolean produtoPesado) {
        ProdutoPesado = produtoPesado;
    }

    public boolean isVendidoUnidade() {
        return vendidoUnidade;
    }

    public void setVendidoUnidade(boolean vendidoUnidade) {
        this.vendidoUnidade = vendidoUnidade;
    }

    public int getCodDepartamento() {
        return CodDepartamento;
    }

    public void setCodDepartamento(int codDepartamento) {
        CodDepartamento = codDepartamento;
    }

    public String getEndereco() {
        return Endereco;
    }

    public void setEndereco(String endereco) {
        Endereco = endereco;
    }

    public Validade getValidade() {
        return validade;
    }

    public void setValidade(Validade validade) {
        this.validade = validade;
    }

    public List<Validade> getValidades() {
        return validades;
    }

    public void setValidades(List<Validade> validades) {
        this.validades = validades;
    }

    @Override
    public String toString() {
        // Returns only the PLU, e.g. "4512", and this is how lists of Produto appear inside other
        // classes' toString output.
        return String.valueOf(CodigoPlu);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Produto)) {
            return false;
        }
        Produto e = (Produto) o;
        // Ignores loja, so the same PLU from two different stores counts as one product.
        return (this.CodigoPlu == e.getCodigoPlu());

    }

    @Override
    public int hashCode() {
        // Using the PLU itself as the hash keeps hashCode consistent with equals, which also
        // compares only the PLU.
        return CodigoPlu;
    }

}
