/*
 * Records a send of orders for one store: an id, the send time, order numbers held in one String,
 * a count of products sent and a list of ItemPedido. It defines no toString, equals or hashCode,
 * so Object's identity-based versions apply.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class HistoricoPedido  implements Serializable
{
    private Long idHistoricoPedido;
    private int Loja;
    private Calendar dataEnvio;
    /**
     * A single String, unlike the List<Integer> of order numbers in ConferenciaSeparacao; the
     * format of its contents is not defined here.
     */
    private String numerosPedidos;
    /**
     * Boxed Integer, so it is null rather than 0 until setQuantidadeProdutoEnviado runs.
     */
    private Integer quantidadeProdutoEnviado;
    private List<ItemPedido> itemPedidos;


    public HistoricoPedido()
    {
    }

    /**
     * Leaves quantidadeProdutoEnviado and itemPedidos null.
     */
    public HistoricoPedido(Long idHistoricoPedido, int loja, Calendar dataEnvio, String numerosPedidos)
    {
        this.idHistoricoPedido = idHistoricoPedido;
        this.Loja = loja;
        this.dataEnvio = dataEnvio;
        this.numerosPedidos = numerosPedidos;
    }

    public Long getIdHistoricoPedido() {
        return idHistoricoPedido;
    }

    public void setIdHistoricoPedido(Long idHistoricoPedido) {
        this.idHistoricoPedido = idHistoricoPedido;
    }

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        this.Loja = loja;
    }

    public Calendar getDataEnvio() {
        return dataEnvio;
    }

    public void setDataEnvio(Calendar dataEnvio) {
        this.dataEnvio = dataEnvio;
    }

    public String getNumerosPedidos() {
        return numerosPedidos;
    }

    public void setNumerosPedidos(String numerosPedidos) {
        this.numerosPedidos = numerosPedidos;
    }

    public Integer getQuantidadeProdutoEnviado() {
        return quantidadeProdutoEnviado;
    }

    public void setQuantidadeProdutoEnviado(Integer quantidadeProdutoEnviado) {
        this.quantidadeProdutoEnviado = quantidadeProdutoEnviado;
    }

    public List<ItemPedido> getItemPedidos() {
        return itemPedidos;
    }

    public void setItemPedidos(List<ItemPedido> itemPedidos) {
        this.itemPedidos = itemPedidos;
    }
}
