/*
 * Describes one price survey that a store runs against a Concorrente, with a name, a start date, a
 * sent flag and a count of surveyed products. The three constructors cover a survey that already
 * has an id, one built without an id, and an empty instance filled through setters. None of the
 * constructors sets QuantidadeProdutoPesquisado, so it stays 0 until its setter is called.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class PesquisaPreco implements Serializable {

    private int idPesquisaPreco;
    private int idCodigoLoja;
    private Concorrente concorrente;
    private String nome;
    private Date DataInicio;
    private boolean enviado;
    private int QuantidadeProdutoPesquisado;

    /**
     * Sets enviado to false explicitly, the same value the other constructors leave as the
     * default.
     */
    public PesquisaPreco(int idPesquisaPreco, int idCodigoLoja, Concorrente concorrente, String nome, Date dataInicio) {
        this.idPesquisaPreco = idPesquisaPreco;
        this.idCodigoLoja = idCodigoLoja;
        this.concorrente = concorrente;
        this.nome = nome;
        DataInicio = dataInicio;
        this.enviado = false;
    }

    /**
     * Leaves idPesquisaPreco at 0 until setIdPesquisaPreco is called.
     */
    public PesquisaPreco(int idCodigoLoja, Concorrente concorrente, String nome, Date dataInicio) {
        this.idCodigoLoja = idCodigoLoja;
        this.concorrente = concorrente;
        this.nome = nome;
        DataInicio = dataInicio;
    }

    public PesquisaPreco() {
    }

    public boolean isEnviado() {
        return enviado;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }

    public int getIdPesquisaPreco() {
        return idPesquisaPreco;
    }

    public void setIdPesquisaPreco(int idPesquisaPreco) {
        this.idPesquisaPreco = idPesquisaPreco;
    }

    public int getIdCodigoLoja() {
        return idCodigoLoja;
    }

    public void setIdCodigoLoja(int idCodigoLoja) {
        this.idCodigoLoja = idCodigoLoja;
    }

    public Concorrente getConcorrente() {
        return concorrente;
    }

    public void setConcorrente(Concorrente concorrente) {
        this.concorrente = concorrente;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Date getDataInicio() {
        return DataInicio;
    }

    public void setDataInicio(Date dataInicio) {
        DataInicio = dataInicio;
    }

    public int getQuantidadeProdutoPesquisado() {
        return QuantidadeProdutoPesquisado;
    }

    public void setQuantidadeProdutoPesquisado(int quantidadeProdutoPesquisado) {
        QuantidadeProdutoPesquisado = quantidadeProdutoPesquisado;
    }

    @Override
    public String toString() {
        // Leaves idCodigoLoja, enviado and QuantidadeProdutoPesquisado out of the text.
        return "PesquisaPreco{" +
                "idPesquisaPreco=" + idPesquisaPreco +
                ", concorrente=" + concorrente +
                ", nome='" + nome + '\'' +
                ", DataInicio=" + DataInicio +
                '}';
    }
}
