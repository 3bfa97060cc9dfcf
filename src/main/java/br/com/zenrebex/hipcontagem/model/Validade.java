/*
 * Describes one expiry entry: an expiry date, a lot string and an entry quantity, with an optional
 * Long id. The two value constructors differ only in whether the id is supplied.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class Validade implements Serializable {
    private Long id;
    private Date dataValidade;
    private String lote;
    /**
     * Boxed Double, so it may be null; unboxing a null value into a double throws
     * NullPointerException.
     */
    private Double qtdEntrada;

    public Validade() {
    }

    public Validade(Long id, Date dataValidade, String lote, Double qtdEntrada) {
        this.id = id;
        this.dataValidade = dataValidade;
        this.lote = lote;
        this.qtdEntrada = qtdEntrada;
    }

    /**
     * Leaves id null until setId is called.
     */
    public Validade(Date dataValidade, String lote, Double qtdEntrada) {
        this.dataValidade = dataValidade;
        this.lote = lote;
        this.qtdEntrada = qtdEntrada;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDataValidade() {
        return dataValidade;
    }

    public void setDataValidade(Date dataValidade) {
        this.dataValidade = dataValidade;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public Double getQtdEntrada() {
        return qtdEntrada;
    }

    public void setQtdEntrada(Double qtdEntrada) {
        this.qtdEntrada = qtdEntrada;
    }

    /**
     * Quotes the lot and prints the date through Date.toString, which uses the default time zone.
     */
    @Override
    public String toString() {
        return "Validade{" +
                "id=" + id +
                ", dataValidade=" + dataValidade +
                ", lote='" + lote + '\'' +
                ", qtdEntrada=" + qtdEntrada +
                '}';
    }
}
