/*
 * Holds one separation record in serializable form: a local id and a service-side id, the store
 * code, a name, three status flags, a two-stage flag, and creation and send timestamps each kept
 * as both a Calendar and a Date. Both value constructors take the creation Calendar and derive the
 * Date from it, while the two send fields are filled only through setters. Every other member
 * reads or writes a single field, so the paired date fields agree only if callers update both.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Separacao implements Serializable {

    private Long idSeparacao;
    /**
     * The short constructor sets this to 0 and leaves idSeparacao null; only the full constructor
     * or the setters supply either id.
     */
    private Long idSeparacaoSevico;
    private int codigoLoja;
    private String nomeSeparacao;
    private boolean diverge;
    private boolean conferir;
    private boolean recontar;
    private Date dataEnvio;

    private Calendar dataCriacaoAp;
    /**
     * Both value constructors set this from dataCriacaoAp.getTime(); setDataCriacaoAp and
     * setDataCriacao each change their own field only.
     */
    private Date dataCriacao;

    private boolean habilitaDuasEtapas;

    /**
     * No constructor assigns this or dataEnvio, so both stay null until their setters are called.
     */
    private Calendar dataEnvioAp;



    /**
     * Leaves ids, name and dates null, every flag false and codigoLoja 0.
     */
    public Separacao() { }

    public Separacao(int codigoLoja, String nomeSeparacao, Calendar dataCriacaoAp, boolean habilitaDuasEtapas) {
        this.codigoLoja = codigoLoja;
        this.nomeSeparacao = nomeSeparacao;
        this.dataCriacaoAp = dataCriacaoAp;
        this.idSeparacaoSevico = 0l;
        this.diverge = false;
        this.conferir = false;
        this.recontar = false;
        // Calendar.getTime() returns a new Date, so later edits to the Calendar do not reach
        // dataCriacao; a null Calendar throws NullPointerException here.
        this.dataCriacao = dataCriacaoAp.getTime();
        this.habilitaDuasEtapas = habilitaDuasEtapas;
    }

    public Separacao(Long idSeparacao, Long idSeparacaoSevico, int codigoLoja, String nomeSeparacao, Calendar dataCriacaoAp, boolean diverge, boolean conferir, boolean recontar, boolean habilitaDuasEtapas) {
        this.idSeparacao = idSeparacao;
        this.idSeparacaoSevico = idSeparacaoSevico;
        this.codigoLoja = codigoLoja;
        this.nomeSeparacao = nomeSeparacao;
        this.dataCriacaoAp = dataCriacaoAp;
        this.diverge = diverge;
        this.conferir = conferir;
        this.recontar = recontar;
        this.habilitaDuasEtapas = habilitaDuasEtapas;
        // As in the short constructor, a null dataCriacaoAp throws NullPointerException at this
        // line.
        this.dataCriacao = dataCriacaoAp.getTime();
    }

    public Long getIdSeparacao() {
        return idSeparacao;
    }

    public void setIdSeparacao(Long idSeparacao) {
        this.idSeparacao = idSeparacao;
    }

    public Long getIdSeparacaoSevico() {
        return idSeparacaoSevico;
    }

    public void setIdSeparacaoSevico(Long idSeparacaoSevico) {
        this.idSeparacaoSevico = idSeparacaoSevico;
    }

    public int getCodigoLoja() {
        return codigoLoja;
    }

    public void setCodigoLoja(int codigoLoja) {
        this.codigoLoja = codigoLoja;
    }

    public String getNomeSeparacao() {
        return nomeSeparacao;
    }

    public void setNomeSeparacao(String nomeSeparacao) {
        this.nomeSeparacao = nomeSeparacao;
    }

    public Calendar getDataCriacaoAp() {
        return dataCriacaoAp;
    }

    public void setDataCriacaoAp(Calendar dataCriacaoAp) {
        this.dataCriacaoAp = dataCriacaoAp;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public Calendar getDataEnvioAp() {
        return dataEnvioAp;
    }

    public void setDataEnvioAp(Calendar dataEnvioAp) {
        this.dataEnvioAp = dataEnvioAp;
    }

    public Date getDataEnvio() {
        return dataEnvio;
    }

    public void setDataEnvio(Date dataEnvio) {
        this.dataEnvio = dataEnvio;
    }

    public boolean isDiverge() {
        return diverge;
    }

    public void setDiverge(boolean diverge) {
        this.diverge = diverge;
    }

    public boolean isConferir() {
        return conferir;
    }

    public void setConferir(boolean conferir) {
        this.conferir = conferir;
    }

    public boolean isRecontar() {
        return recontar;
    }

    public void setRecontar(boolean recontar) {
        this.recontar = recontar;
    }

    public boolean isHabilitaDuasEtapas() {
        return habilitaDuasEtapas;
    }

    public void setHabilitaDuasEtapas(boolean habilitaDuasEtapas) {
        this.habilitaDuasEtapas = habilitaDuasEtapas;
    }

    /**
     * Prints the ids, store code, name and the four flags; none of the date fields appear.
     */
    @Override
    public String toString() {
        return "Separacao{" +
                "idSeparacao=" + idSeparacao +
                ", idSeparacaoSevico=" + idSeparacaoSevico +
                ", codigoLoja=" + codigoLoja +
                ", nomeSeparacao='" + nomeSeparacao + '\'' +
                ", diverge=" + diverge +
                ", conferir=" + conferir +
                ", recontar=" + recontar +
                ", habilitaDuasEtapas=" + habilitaDuasEtapas +
                '}';
    }

}
