/*
 * Collects the orders a user has picked for one store, keeping three parallel lists: a key made of
 * digits per order, a dash-separated label for display, and the Pedido objects themselves.
 * addPedidoSelecionado and removerPedidoSelecionado update all three lists together, so the lists
 * stay in step only while callers go through those methods and not the list setters. The origin
 * and delivery store codes mirror whichever Pedido was added last, and clearAll returns every
 * field except Loja to its constructor state.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PedidoSelecionado implements Serializable {
    private int Loja;
    private List<String> NumerosPedidos;
    /**
     * Final and without a setter, unlike the other two lists, so it changes only through the add,
     * remove and clear methods or through the list its getter hands out.
     */
    private final List<String> NumerosPedidosExbicao;
    private List<Pedido> pedidos;
    private boolean isSelected;
    private boolean isPedidoAgrupado;


    /**
     * Both codes start at 0 and are overwritten on each add, so they hold the values of the last
     * added Pedido; removing a Pedido leaves them as they are.
     */
    private int codigoEntregaLoja;
    private int codigoLojaOrigem;


    public PedidoSelecionado(int loja) {
        Loja = loja;
        NumerosPedidos = new ArrayList<>();
        NumerosPedidosExbicao = new ArrayList<>();
        pedidos = new ArrayList<>();
        this.isSelected = false;
        this.isPedidoAgrupado = false;
        this.codigoEntregaLoja = 0;
        this.codigoLojaOrigem = 0;
    }

    public void addPedidoSelecionado(int numeroPedido, int sequenciaNumeroPedido, Pedido pedido) {

        // Number and sequence are joined with no separator: order 1234 with sequence 5 gives
        // "12345", while the display list below gets "1234-5".
        this.NumerosPedidos.add("" + numeroPedido + "" + sequenciaNumeroPedido);
        this.NumerosPedidosExbicao.add(numeroPedido + "-" + sequenciaNumeroPedido);
        this.pedidos.add(pedido);
        this.codigoLojaOrigem = pedido.getCodigoLojaOrigem();
        this.codigoEntregaLoja = pedido.getCodigoEntregaLoja();
    }

    public void removerPedidoSelecionado(int numeroPedido, int sequenciaNumeroPedido, Pedido pedido) {
        // List.remove(Object) drops only the first equal entry, so an order added twice keeps one
        // copy of each key; a key that is not present is ignored without error.
        this.NumerosPedidos.remove("" + numeroPedido + "" + sequenciaNumeroPedido);
        this.NumerosPedidosExbicao.remove(numeroPedido + "-" + sequenciaNumeroPedido);
        this.pedidos.remove(pedido);
    }

    public void clearAll() {
        this.NumerosPedidos.clear();
        this.pedidos.clear();
        this.NumerosPedidosExbicao.clear();
        this.isSelected = false;
        this.isPedidoAgrupado = false;
        this.codigoEntregaLoja = 0;
        this.codigoLojaOrigem = 0;
    }

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        Loja = loja;
    }

    public List<String> getNumerosPedidos() {
        return NumerosPedidos;
    }

    public List<String> getNumerosPedidosExbicao() {
        return NumerosPedidosExbicao;
    }

    public int getCodigoEntregaLoja() {
        return codigoEntregaLoja;
    }

    public int getCodigoLojaOrigem() {
        return codigoLojaOrigem;
    }

    public void setNumerosPedidos(List<String> numerosPedidos) {
        NumerosPedidos = numerosPedidos;
    }

    public List<Pedido> getPedidos() {
        return pedidos;
    }

    public void setPedidos(List<Pedido> pedidos) {
        this.pedidos = pedidos;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isPedidoAgrupado() {
        return isPedidoAgrupado;
    }

    public void setPedidoAgrupado(boolean pedidoAgrupado) {
        isPedidoAgrupado = pedidoAgrupado;
    }

    @Override
    public String toString() {
        return "PedidoSelecionado{" +
                "Loja=" + Loja +
                ", NumerosPedidos=" + NumerosPedidos +
                ", NumerosPedidosExbicao=" + NumerosPedidosExbicao +
                ", pedidos=" + pedidos +
                ", isSelected=" + isSelected +
                ", isPedidoAgrupado=" + isPedidoAgrupado +
                '}';
    }
}
