/*
 * Extends Produto with the shelf-side data for one product: shelf description, category names and
 * codes, label settings, two price levels, stock levels, costs, last entry date, wholesale
 * pricing, package prices and a list of printers. It is a plain data holder with getters and
 * setters that store and return references as given. Nothing is computed, and the class does not
 * override equals or hashCode. Every field keeps its Java default until a setter runs.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ProdutoGondola extends Produto implements Serializable {
    /**
     * Several String fields are declared on one line. Each stays null until its setter is called,
     * and toString prints null for any that are unset.
     */
    private String DescricaoGondola, Departamento, Secao, Grupo, Subgrupo, NomeFornecedor;
    /**
     * Count of labels held as an int alongside the EmiteEtiqueta flag below. The two are stored
     * independently and never checked against each other.
     */
    private int QuantidadeEtiquetas;
    private boolean EmiteEtiqueta;
    private int CodigoEtiqueta;
    /**
     * All eight monetary and stock values are doubles that start at 0.0. Fractional stock
     * quantities are allowed.
     */
    private double Preco, PrecoNivel2,Estoque,EstoqueMinimo,EstoqueMedio,CustoEntrada,CustoTotal,CustoComercial;
    private Date UltimaEntrada;
    /**
     * Numeric codes kept next to the Secao, Grupo and Subgrupo names. No setter keeps a code and
     * its name in step.
     */
    private int CodSecao,CodGrupo,CodSubgrupo;
    /**
     * The field has the same name as its type. In the accessor bodies the simple name refers to
     * this field, while in declarations it still names the type.
     */
    private PrecoAtacarejo PrecoAtacarejo;
    /**
     * Not initialised here, so getPrecoEmbalagem returns null until setPrecoEmbalagem is called.
     * The setter stores the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<PrecoEmbalagem> PrecoEmbalagem;
    private boolean PrecoEmPromocao;
    /**
     * Same handling as PrecoEmbalagem: null by default, and the list reference is stored as given.
     */
    private List<Impressora> impressoras;
    /**
     * Explicit false, which is also the default for a boolean field.
     */
    private boolean produtoAuditado=false;

    /**
     * Leaves numbers at 0, booleans at false and references at null. It relies on Produto having
     * an accessible no-argument constructor.
     */
    public ProdutoGondola() {
    }

    public String getDescricaoGondola() {
        return DescricaoGondola;
    }

    public void setDescricaoGondola(String descricaoGondola) {
        DescricaoGondola = descricaoGondola;
    }

    public int getQuantidadeEtiquetas() {
        return QuantidadeEtiquetas;
    }

    public void setQuantidadeEtiquetas(int quantidadeEtiquetas) {
        QuantidadeEtiquetas = quantidadeEtiquetas;
    }

    public int getCodigoEtiqueta() {
        return CodigoEtiqueta;
    }

    public void setCodigoEtiqueta(int codigoEtiqueta) {
        CodigoEtiqueta = codigoEtiqueta;
    }

    public double getPreco() {
        return Preco;
    }

    public void setPreco(double preco) {
        Preco = preco;
    }

    public double getPrecoNivel2() {
        return PrecoNivel2;
    }

    public void setPrecoNivel2(double precoNivel2) {
        PrecoNivel2 = precoNivel2;
    }

    public boolean isPrecoEmPromocao() {
        return PrecoEmPromocao;
    }

    public void setPrecoEmPromocao(boolean precoEmPromocao) {
        PrecoEmPromocao = precoEmPromocao;
    }

    public boolean isEmiteEtiqueta() {
        return EmiteEtiqueta;
    }

    public void setEmiteEtiqueta(boolean emiteEtiqueta) {
        EmiteEtiqueta = emiteEtiqueta;
    }

    public boolean isProdutoAuditado() {
        return produtoAuditado;
    }

    public void setProdutoAuditado(boolean produtoAuditado) {
        this.produtoAuditado = produtoAuditado;
    }

    public double getEstoque() {
        return Estoque;
    }

    public void setEstoque(double estoque) {
        Estoque = estoque;
    }

    public double getEstoqueMinimo() {
        return EstoqueMinimo;
    }

    public void setEstoqueMinimo(double estoqueMinimo) {
        EstoqueMinimo = estoqueMinimo;
    }

    public double getEstoqueMedio() {
        return EstoqueMedio;
    }

    public void setEstoqueMedio(double estoqueMedio) {
        EstoqueMedio = estoqueMedio;
    }

    public double getCustoEntrada() {
        return CustoEntrada;
    }

    public void setCustoEntrada(double custoEntrada) {
        CustoEntrada = custoEntrada;
    }

    public double getCustoTotal() {
        return CustoTotal;
    }

    public void setCustoTotal(double custoTotal) {
        CustoTotal = custoTotal;
    }

    public double getCustoComercial() {
        return CustoComercial;
    }

    public void setCustoComercial(double custoComercial) {
        CustoComercial = custoComercial;
    }

    public Date getUltimaEntrada() {
        return UltimaEntrada;
    }

    public void setUltimaEntrada(Date ultimaEntrada) {
        UltimaEntrada = ultimaEntrada;
    }

    public String getDepartamento() {
        return Departamento;
    }

    public void setDepartamento(String departamento) {
        Departamento = departamento;
    }

    public String getSecao() {
        return Secao;
    }

    public void setSecao(String secao) {
        Secao = secao;
    }

    public String getGrupo() {
        return Grupo;
    }

    public void setGrupo(String grupo) {
        Grupo = grupo;
    }

    public String getSubgrupo() {
        return Subgrupo;
    }

    public void setSubgrupo(String subgrupo) {
        Subgrupo = subgrupo;
    }

    public String getNomeFornecedor() {
        return NomeFornecedor;
    }

    public void setNomeFornecedor(String nomeFornecedor) {
        NomeFornecedor = nomeFornecedor;
    }

    public int getCodSecao() {
        return CodSecao;
    }

    public void setCodSecao(int codSecao) {
        CodSecao = codSecao;
    }

    public int getCodGrupo() {
        return CodGrupo;
    }

    public void setCodGrupo(int codGrupo) {
        CodGrupo = codGrupo;
    }

    public int getCodSubgrupo() {
        return CodSubgrupo;
    }

    public void setCodSubgrupo(int codSubgrupo) {
        CodSubgrupo = codSubgrupo;
    }

    public PrecoAtacarejo getPrecoAtacarejo() {
        return PrecoAtacarejo;
    }

    public void setPrecoAtacarejo(PrecoAtacarejo precoAtacarejo) {
        PrecoAtacarejo = precoAtacarejo;
    }

    /**
     * Returns the stored reference, so a caller can add to or remove from the product's package
     * price list directly.
     */
    public List<PrecoEmbalagem> getPrecoEmbalagem() {
        return PrecoEmbalagem;
    }

    public void setPrecoEmbalagem(List<PrecoEmbalagem> precoEmbalagem) {
        PrecoEmbalagem = precoEmbalagem;
    }

    public List<Impressora> getImpressoras() {
        return impressoras;
    }

    public void setImpressoras(List<Impressora> impressoras) {
        this.impressoras = impressoras;
    }

    /**
     * Builds the text only from this class's fields. No Produto fields appear, and CustoTotal and
     * CustoComercial are left out even though they are stored.
     */
    @Override
    public String toString() {
        return "ProdutoGondola{" +
                "DescricaoGondola='" + DescricaoGondola + '\'' +
                ", QuantidadeEtiquetas=" + QuantidadeEtiquetas +
                ", CodigoEtiqueta=" + CodigoEtiqueta +
                ", Preco=" + Preco +
                ", PrecoNivel2=" + PrecoNivel2 +
                ", PrecoEmPromocao=" + PrecoEmPromocao +
                ", EmiteEtiqueta=" + EmiteEtiqueta +
                ", produtoAuditado=" + produtoAuditado +
                ", Estoque=" + Estoque +
                ", EstoqueMinimo=" + EstoqueMinimo +
                ", EstoqueMedio=" + EstoqueMedio +
                ", CustoEntrada=" + CustoEntrada +
                ", UltimaEntrada=" + UltimaEntrada +
                ", Departamento='" + Departamento + '\'' +
                ", Secao='" + Secao + '\'' +
                ", Grupo='" + Grupo + '\'' +
                ", Subgrupo='" + Subgrupo + '\'' +
                ", NomeFornecedor='" + NomeFornecedor + '\'' +
                ", CodSecao=" + CodSecao +
                ", CodGrupo=" + CodGrupo +
                ", CodSubgrupo=" + CodSubgrupo +
                ", PrecoAtacarejo=" + PrecoAtacarejo +
                ", PrecoEmbalagem=" + PrecoEmbalagem +
                ", impressoras=" + impressoras +
                '}';
    }
}
