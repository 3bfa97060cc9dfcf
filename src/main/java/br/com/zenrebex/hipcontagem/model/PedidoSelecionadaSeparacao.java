/*
 * Collects the orders a user has chosen for one Separacao, in two parallel lists of
 * PedidoSeparacao objects and order numbers. The adds and removals keep the two lists in step. The
 * constructor takes the store code from the separation, so separacao must not be null.
 * CodigoLojaDestino follows the selection: an add sets it from the new order, and a removal resets
 * it from the first remaining order, or to 0 when none remain.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PedidoSelecionadaSeparacao implements Serializable {

    private Separacao separacao;
    private List<PedidoSeparacao> pedidoSeparacaoList;
    private List<Integer> NumerosPedidos;
    private Usuario usuario;
    private int Loja, CodigoLojaDestino;
    private List<ProdutoSeparacao> Itens;
    private boolean PedidoLiberado;

    public PedidoSelecionadaSeparacao(Separacao separacao, Usuario usuario) {
        this.separacao = separacao;
        this.usuario = usuario;
        Loja = separacao.getCodigoLoja();
        pedidoSeparacaoList = new ArrayList<>();
        NumerosPedidos = new ArrayList<>();
        Itens = new ArrayList<>();
        PedidoLiberado = false;
    }

    public void addPedidoSelecionado(PedidoSeparacao pedido, int NumeroPedido){
        // Each add overwrites the destination with the newest order's value. The last added order
        // therefore wins until a removal recomputes it.
        CodigoLojaDestino = pedido.getCodigoLojaDestino();
        pedidoSeparacaoList.add(pedido);
        NumerosPedidos.add(NumeroPedido);
    }

    public void removerPedidoSelecionado(PedidoSeparacao pedidoSeparacao,int NumeroPedido){
        // Removes the first entry that PedidoSeparacao.equals matches; nothing changes if there is
        // no match.
        pedidoSeparacaoList.remove(pedidoSeparacao);
        // Boxing selects remove(Object), which removes by value. With [101, 205], remove(205) as
        // an int would be taken as an index and throw, while Integer.valueOf(205) removes that
        // number.
        NumerosPedidos.remove(Integer.valueOf(NumeroPedido));
        // Example: add A (destination 3) and then B (destination 5), giving 5; remove B, giving 3;
        // remove A, giving 0.
        if(pedidoSeparacaoList.size()==0)
            CodigoLojaDestino = 0;
        else
            CodigoLojaDestino = pedidoSeparacaoList.get(0).getCodigoLojaDestino();

    }

    public List<Integer> getNumerosPedidos() {
        return NumerosPedidos;
    }

    public void setNumerosPedidos(List<Integer> numerosPedidos) {
        NumerosPedidos = numerosPedidos;
    }

    public Separacao getSeparacao() {
        return separacao;
    }

    public void setSeparacao(Separacao separacao) {
        this.separacao = separacao;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public List<PedidoSeparacao> getPedidoSeparacaoList() {
        return pedidoSeparacaoList;
    }

    public void setPedidoSeparacaoList(List<PedidoSeparacao> pedidoSeparacaoList) {
        this.pedidoSeparacaoList = pedidoSeparacaoList;
    }

    public List<ProdutoSeparacao> getItens() {
        return Itens;
    }

    public void setItens(List<ProdutoSeparacao> itens) {
        Itens = itens;
    }

    public int getCodigoLojaDestino() {
        return CodigoLojaDestino;
    }

    public void setCodigoLojaDestino(int codigoLojaDestino) {
        CodigoLojaDestino = codigoLojaDestino;
    }

    public boolean isPedidoLiberado() {
        return PedidoLiberado;
    }

    public void setPedidoLiberado(boolean pedidoLiberado) {
        PedidoLiberado = pedidoLiberado;
    }

    @Override
    public String toString() {
        // Puts each field on its own line through the embedded newlines.
        return "PedidoSelecionadaSeparacao{" +
                "NumerosPedidos=" + NumerosPedidos +
                ", \n CodigoLojaDestino=" + CodigoLojaDestino +
                ", \n separacao=" + separacao +
                ", \n usuario=" + usuario +
                ", \n pedidoSeparacaoList=" + pedidoSeparacaoList +
                ", \n Itens=" + Itens +
                ", \n PedidoLiberado=" + PedidoLiberado +
                '}';
    }
}
