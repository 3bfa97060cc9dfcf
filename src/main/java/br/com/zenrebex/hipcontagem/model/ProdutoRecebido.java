/*
 * Groups the items received for one store into a single object. It holds the store number, a list
 * of ItemPedido, a send date, the order numbers as text, two lists of selected order numbers, an
 * automatic-release flag and the user involved. Both constructors start the item list empty so
 * callers can add to it at once. The other list fields stay null until their setters are called.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProdutoRecebido implements Serializable {
    private int Loja;
    /**
     * Created as an empty ArrayList by both constructors, so getItemPedidos never returns null
     * unless setItemPedidos is passed null.
     */
    private List<ItemPedido> itemPedidos;
    /**
     * Holds the caller's Calendar reference. Changes made to that Calendar afterwards show through
     * getData_envio.
     */
    private Calendar data_envio;
    /**
     * Order numbers kept as one String, separate from the Integer lists below.
     */
    private String numerosPedidos;
    /**
     * Not initialised by any constructor, so it is null until setNumerosPedidosSelecionado is
     * called.
     */
    private List<Integer> numerosPedidosSelecionado;
    /**
     * Same as the list above: null until its setter runs.
     */
    private List<Integer> numerosSecPedidosSelecionado;
    private boolean liberacaoAutomatico;
    private Usuario usuario;

    /**
     * Leaves data_envio and numerosPedidos null and liberacaoAutomatico false.
     */
    public ProdutoRecebido(int loja) {
        Loja = loja;
        itemPedidos = new ArrayList<>();
    }

    public ProdutoRecebido(int loja, Calendar data_envio, String numerosPedidos) {
        Loja = loja;
        this.data_envio = data_envio;
        itemPedidos = new ArrayList<>();
        this.numerosPedidos = numerosPedidos;
    }

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        Loja = loja;
    }

    public Calendar getData_envio() {
        return data_envio;
    }

    public void setData_envio(Calendar data_envio) {
        this.data_envio = data_envio;
    }

    public List<ItemPedido> getItemPedidos() {
        return itemPedidos;
    }

    public void setItemPedidos(List<ItemPedido> itemPedidos) {
        this.itemPedidos = itemPedidos;
    }


    public String getNumerosPedidos() {
        return numerosPedidos;
    }

    public List<Integer> getNumerosPedidosSelecionado() {
        return numerosPedidosSelecionado;
    }

    public void setNumerosPedidosSelecionado(List<Integer> numerosPedidosSelecionado) {
        this.numerosPedidosSelecionado = numerosPedidosSelecionado;
    }

    public void setNumerosPedidos(String numerosPedidos) {
        this.numerosPedidos = numerosPedidos;
    }

    public List<Integer> getNumerosSecPedidosSelecionado() {
        return numerosSecPedidosSelecionado;
    }

    public void setNumerosSecPedidosSelecionado(List<Integer> numerosSecPedidosSelecionado) {
        this.numerosSecPedidosSelecionado = numerosSecPedidosSelecionado;
    }

    public boolean isLiberacaoAutomatico() {
        return liberacaoAutomatico;
    }

    public void setLiberacaoAutomatico(boolean liberacaoAutomatico) {
        this.liberacaoAutomatico = liberacaoAutomatico;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    /**
     * Prints only the store, date, items and order-number text. The selected lists, the flag and
     * the user are left out.
     */
    @Override
    public String toString() {
        return "ProdutoRecebido{" +
                "Loja=" + Loja +
                ", data_envio=" + data_envio +
                ", itemPedidos=" + itemPedidos +
                ", numerosPedidos='" + numerosPedidos + '\'' +
                '}';
    }
}
