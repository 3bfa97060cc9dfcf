/*
 * Holds a barcode with its package quantity, description and change date, with accessors and
 * toString only. No constructor is declared, so the implicit one leaves CodBarras, Descricao and
 * DataAlteracao null and QuantidadeEmbalagem 0 until setters run.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class Barras implements Serializable{

    /**
     * Boxed Long, so a missing code is null, and unboxing it into a long without a check throws
     * NullPointerException.
     */
    private Long CodBarras;
    private int QuantidadeEmbalagem;
    private String Descricao;
    private Date DataAlteracao;


    public Long getCodBarras() {
        return CodBarras;
    }

    public void setCodBarras(Long codBarras) {
        CodBarras = codBarras;
    }

    public int getQuantidadeEmbalagem() {
        return QuantidadeEmbalagem;
    }

    public void setQuantidadeEmbalagem(int quantidadeEmbalagem) {
        QuantidadeEmbalagem = quantidadeEmbalagem;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public Date getDataAlteracao() {
        return DataAlteracao;
    }

    public void setDataAlteracao(Date dataAlteracao) {
        DataAlteracao = dataAlteracao;
    }

    @Override
    public String toString() {
        return "Barras{" +
                "CodBarras=" + CodBarras +
                ", QuantidadeEmbalagem=" + QuantidadeEmbalagem +
                ", Descricao='" + Descricao + '\'' +
                ", DataAlteracao=" + DataAlteracao +
                '}';
    }
}
