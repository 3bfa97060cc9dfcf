/*
 * Describes a collection record: an id, source and destination store codes, a name and a date,
 * plus two status flags, isEnviado and arquivoGerado. Each constructor fills a different subset,
 * and whatever it skips keeps its default, so an int code that reads 0 may simply never have been
 * set. Both flags start false on every instance and change only through their setters.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class ColetaDado implements Serializable {
    private int idColetaDado;
    private boolean isEnviado;
    private int codigoLoja;
    private String nomeColetaDado;
    private Date dataColetaDado;
    private int codigoLojaDestino;

    private boolean arquivoGerado;

    /**
     * Leaves every field at its default: ids and codes 0, name and date null, flags false.
     */
    public ColetaDado() {
    }

    /**
     * Takes no id, so idColetaDado stays 0 until setIdColetaDado runs.
     */
    public ColetaDado(int codigoLoja, int codigoLojaDestino, Date dataColetaDado, String nomeColetaDado) {
        this.codigoLoja = codigoLoja;
        this.codigoLojaDestino = codigoLojaDestino;
        this.dataColetaDado = dataColetaDado;
        this.nomeColetaDado = nomeColetaDado;
    }

    /**
     * Leaves both idColetaDado and codigoLojaDestino at 0.
     */
    public ColetaDado(int codigoLoja, String nomeColeta, Date data) {
        this.codigoLoja = codigoLoja;
        this.nomeColetaDado = nomeColeta;
        this.dataColetaDado = data;
    }

    /**
     * The only constructor that takes an id; codigoLojaDestino still stays 0.
     */
    public ColetaDado(int id, int codigoLoja, String nomeColeta, Date data) {
        this.idColetaDado = id;
        this.codigoLoja = codigoLoja;
        this.nomeColetaDado = nomeColeta;
        this.dataColetaDado = data;
    }

    public int getIdColetaDado() {
        return idColetaDado;
    }

    public void setIdColetaDado(int idColetaDado) {
        this.idColetaDado = idColetaDado;
    }

    public int getCodigoLoja() {
        return codigoLoja;
    }

    public void setCodigoLoja(int codigoLoja) {
        this.codigoLoja = codigoLoja;
    }

    public int getCodigoLojaDestino() {
        return codigoLojaDestino;
    }

    public void setCodigoLojaDestino(int codigoLojaDestino) {
        this.codigoLojaDestino = codigoLojaDestino;
    }

    public Date getDataColetaDado() {
        return dataColetaDado;
    }

    public void setDataColetaDado(Date dataColetaDado) {
        this.dataColetaDado = dataColetaDado;
    }

    public boolean isEnviado() {
        return isEnviado;
    }

    public void setEnviado(boolean enviado) {
        isEnviado = enviado;
    }

    public String getNomeColetaDado() {
        return nomeColetaDado;
    }

    public void setNomeColetaDado(String nomeColetaDado) {
        this.nomeColetaDado = nomeColetaDado;
    }

    public boolean isArquivoGerado() {
        return arquivoGerado;
    }

    public void setArquivoGerado(boolean arquivoGerado) {
        this.arquivoGerado = arquivoGerado;
    }


    /**
     * Prints every field, including both status flags.
     */
    @Override
    public String toString() {
        return "ColetaDado{" +
                "idColetaDado=" + idColetaDado +
                ", codigoLoja=" + codigoLoja +
                ", codigoLojaDestino=" + codigoLojaDestino +
                ", dataColetaDado=" + dataColetaDado +
                ", isEnviado=" + isEnviado +
                ", nomeColetaDado='" + nomeColetaDado + '\'' +
                ", arquivoGerado=" + arquivoGerado +
                '}';
    }
}
