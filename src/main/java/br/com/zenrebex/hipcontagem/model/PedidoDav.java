/*
 * Holds a DAV order header: its id, web and DAV numbers, store, client, date, declared item count,
 * a flag for separation started and its ItemPedidoDav lines. It does not override equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PedidoDav implements Serializable {

    private Long idPedidoDav;
    private Integer numeroPedidoWeb;
    private Integer numeroPedidoDav;
    private Integer loja;
    private Cliente cliente;
    private Date Data;
    /**
     * Stored as given and never derived from itemPedidoDavs, so this class does not keep the two
     * in step.
     */
    private Integer quantidadeItens;
    private boolean separacaoiniciada;

    /**
     * Neither constructor sets this list, so it is null until setItemPedidoDavs.
     */
    private List<ItemPedidoDav> itemPedidoDavs;

    public PedidoDav() {
    }

    public PedidoDav(Long idPedidoDav, Integer numeroPedidoWeb, Integer numeroPedidoDav, Integer loja, Cliente cliente, Date data, Integer quantidadeItens, boolean separacaoiniciada) {
        this.idPedidoDav = idPedidoDav;
        this.numeroPedidoWeb = numeroPedidoWeb;
        this.numeroPedidoDav = numeroPedidoDav;
        this.loja = loja;
        this.cliente = cliente;
        Data = data;
        this.quantidadeItens = quantidadeItens;
        this.separacaoiniciada = separacaoiniciada;
    }

    public Long getIdPedidoDav() {
        return idPedidoDav;
    }

    public void setIdPedidoDav(Long idPedidoDav) {
        this.idPedidoDav = idPedidoDav;
    }

    public Integer getNumeroPedidoWeb() {
        return numeroPedidoWeb;
    }

    public void setNumeroPedidoWeb(Integer numeroPedidoWeb) {
        this.numeroPedidoWeb = numeroPedidoWeb;
    }

    public Integer getNumeroPedidoDav() {
        return numeroPedidoDav;
    }

    public void setNumeroPedidoDav(Integer numeroPedidoDav) {
        this.numeroPedidoDav = numeroPedidoDav;
    }

    public Integer getLoja() {
        return loja;
    }

    public void setLoja(Integer loja) {
        this.loja = loja;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date data) {
        Data = data;
    }

    public Integer getQuantidadeItens() {
        return quantidadeItens;
    }

    public void setQuantidadeItens(Integer quantidadeItens) {
        this.quantidadeItens = quantidadeItens;
    }

    public List<ItemPedidoDav> getItemPedidoDavs() {
        return itemPedidoDavs;
    }

    public void setItemPedidoDavs(List<ItemPedidoDav> itemPedidoDavs) {
        this.itemPedidoDavs = itemPedidoDavs;
    }

    public boolean isSeparacaoiniciada() {
        return separacaoiniciada;
    }

    public void setSeparacaoiniciada(boolean separacaoiniciada) {
        this.separacaoiniciada = separacaoiniciada;
    }

    @Override
    public String toString() {
        // The client is printed without a label through Cliente's toString, and the trailing
        // newline separates orders in a printed list.
        return "PedidoDav{" +
                "idPedidoDav=" + idPedidoDav +
                ", numeroPedidoWeb=" + numeroPedidoWeb +
                ", numeroPedidoDav=" + numeroPedidoDav +
                ", loja=" + loja +
                ", "+ cliente +
                ", Data=" + Data +
                ", quantidadeItens=" + quantidadeItens +
                ", itemPedidoDavs=" + itemPedidoDavs +
                ", separacaoiniciada=" + separacaoiniciada +
                '}'+"\n";
    }
}
