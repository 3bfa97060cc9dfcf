/*
 * Holds one separation order: its number, origin and destination store, issue and delivery dates,
 * a selection flag and the list of ProdutoSeparacao items. Equality depends only on the order
 * number together with the destination store code, so two instances that differ in dates, items or
 * selection still compare equal. The no-argument constructor leaves every field at its default,
 * and Itens stays null until setItens is called.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PedidoSeparacao implements Serializable {

    private int Numero;
    private int CodigoLojaOrigem;
    private int CodigoLojaDestino;
    private String NomeLojaDestino;
    private Date DataEmissao;
    private Date DataEntrega;
    private boolean isSelected;

    private List<ProdutoSeparacao> Itens;

    public PedidoSeparacao() {

    }

    /**
     * Sets exactly the two fields that equals compares; every other field stays at its default,
     * with Itens null.
     */
    public PedidoSeparacao(int Numero, int CodigoLojaDestino) {
        this.Numero = Numero;
        this.CodigoLojaDestino = CodigoLojaDestino;
    }

    public int getNumero() {
        return Numero;
    }

    public void setNumero(int numero) {
        Numero = numero;
    }

    public int getCodigoLojaOrigem() {
        return CodigoLojaOrigem;
    }

    public void setCodigoLojaOrigem(int codigoLojaOrigem) {
        CodigoLojaOrigem = codigoLojaOrigem;
    }

    public int getCodigoLojaDestino() {
        return CodigoLojaDestino;
    }

    public void setCodigoLojaDestino(int codigoLojaDestino) {
        CodigoLojaDestino = codigoLojaDestino;
    }


    public String getNomeLojaDestino() {
        return NomeLojaDestino;
    }

    public void setNomeLojaDestino(String nomeLojaDestino) {
        NomeLojaDestino = nomeLojaDestino;
    }

    public Date getDataEmissao() {
        return DataEmissao;
    }

    public void setDataEmissao(Date dataEmissao) {
        DataEmissao = dataEmissao;
    }

    public Date getDataEntrega() {
        return DataEntrega;
    }

    public void setDataEntrega(Date dataEntrega) {
        DataEntrega = dataEntrega;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public List<ProdutoSeparacao> getItens() {
        return Itens;
    }

    public void setItens(List<ProdutoSeparacao> itens) {
        Itens = itens;
    }



    @Override
    public String toString() {
        // Prints Itens on a new line and leaves out both dates.
        return "PedidoSeparacao{" +
                "Numero=" + Numero +
                ", CodigoLojaOrigem=" + CodigoLojaOrigem +
                ", CodigoLojaDestino=" + CodigoLojaDestino +
                ", NomeLojaDestino='" + NomeLojaDestino +
                ", isSelected=" + isSelected +
                ",\n Itens=" + Itens +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PedidoSeparacao)) {
            return false;
        }
        PedidoSeparacao e = (PedidoSeparacao) o;
        // Reads the other object through its getters: order 10 for destination store 3 equals any
        // other PedidoSeparacao with number 10 and destination 3.
        return (this.Numero == e.getNumero()) &&
                this.CodigoLojaDestino == (e.getCodigoLojaDestino());

    }


}
