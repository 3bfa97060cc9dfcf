/*
 * Represents a named collection for a store, with a date, an optional destination store, a send
 * time and a list of ProdutoContagem counts. addPoduto merges an item into that list by adding its
 * quantity to a matching entry, and alerarQuantidadeProduto overwrites the quantity of a matching
 * entry. Both find the match through ProdutoContagem.equals via contains and indexOf.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Coleta implements Serializable {
    private String Nome;
    private Date Data;
    private int idColetaDado;
    private int loja;
    private int LojaDestino;
    private Calendar data_envio;
    private List<ProdutoContagem> Contagens;

    /**
     * Contagens is left null in this constructor and in the next; call setContagens before
     * addPoduto or alerarQuantidadeProduto.
     */
    public Coleta() {
    }

    public Coleta(String nomeColeta) {
        this.Nome = nomeColeta;
    }

    /**
     * Starts with an empty, mutable ArrayList so items can be added at once; LojaDestino stays 0
     * and data_envio null.
     */
    public Coleta(int codLoja, Date data, String nomeColeta) {
        this.loja = codLoja;
        this.Data = data;
        this.Nome = nomeColeta;
        this.Contagens = new ArrayList<>();
    }

    /**
     * Same as the previous constructor plus the send time; LojaDestino stays 0.
     */
    public Coleta(int codLoja, Date data, Calendar data_envio, String nomeColeta) {
        this.loja = codLoja;
        this.Data = data;
        this.data_envio = data_envio;
        this.Nome = nomeColeta;
        this.Contagens = new ArrayList<>();
    }

    /**
     * Like the store-code constructors above, but it also sets the destination store; data_envio
     * stays null.
     */
    public Coleta(int codLoja, Date data, int lojaDestino, String nomeColeta) {
        this.loja = codLoja;
        this.Data = data;
        this.LojaDestino = lojaDestino;
        this.Nome = nomeColeta;
        this.Contagens = new ArrayList<>();
    }

    /**
     * If an equal item is present, its quantity grows by the incoming one and the incoming object
     * is not stored: an entry with 3 plus an equal item with 2 leaves one entry with 5. Otherwise
     * the object itself is appended, so later changes to it change the list entry too.
     */
    public void addPoduto(ProdutoContagem produtoContagem) {
        if (Contagens.contains(produtoContagem)) {
            ProdutoContagem produtoContagemAux = Contagens.get(Contagens.indexOf(produtoContagem));
            produtoContagemAux.setQuantidade(
                    Contagens.get(Contagens.indexOf(produtoContagem)).getQuantidade() + produtoContagem.getQuantidade());
        } else {
            Contagens.add(produtoContagem);
        }
    }

    /**
     * Replaces, rather than adds to, the matching entry's quantity: 3 becomes 2 when an equal item
     * with 2 is passed. With no match the call does nothing and the item is not added.
     */
    public void alerarQuantidadeProduto(ProdutoContagem produtoContagem){
        if (Contagens.contains(produtoContagem)) {
            ProdutoContagem produtoContagemAux = Contagens.get(Contagens.indexOf(produtoContagem));
            produtoContagemAux.setQuantidade(produtoContagem.getQuantidade());
        }
    }

    public int getLoja() {
        return loja;
    }

    public void setLoja(int loja) {
        this.loja = loja;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date data) {
        this.Data = data;
    }

    public int getIdColetaDado() {
        return idColetaDado;
    }

    public void setIdColetaDado(int idColetaDado) {
        this.idColetaDado = idColetaDado;
    }

    public int getLojaDestino() {
        return LojaDestino;
    }

    public void setLojaDestino(int lojaDestino) {
        LojaDestino = lojaDestino;
    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    /**
     * Returns the internal list itself, so a caller's additions or removals change this Coleta
     * directly.
     */
    public List<ProdutoContagem> getContagens() {
        return Contagens;
    }

    /**
     * Keeps the given reference; with null stored, addPoduto and alerarQuantidadeProduto throw
     * NullPointerException.
     */
    public void setContagens(List<ProdutoContagem> contagens) {
        this.Contagens = contagens;
    }

    public Calendar getData_envio() {
        return data_envio;
    }

    public void setData_envio(Calendar data_envio) {
        this.data_envio = data_envio;
    }

    @Override
    public String toString() {
        return "Coleta{" +
                "loja=" + loja +
                ", Data=" + Data +
                ", idColetaDado=" + idColetaDado +
                ", LojaDestino=" + LojaDestino +
                ", Nome='" + Nome + '\'' +
                ", Contagens=" + Contagens +
                ", data_envio=" + data_envio +
                '}';
    }
}
