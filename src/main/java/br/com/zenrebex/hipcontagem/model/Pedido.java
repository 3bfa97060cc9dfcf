/*
 * Holds an order header: its number and sequence, invoice number, store codes, names, type, issue
 * and delivery dates, value, a UI-style selection flag and its ItemPedido lines. Orders are equal,
 * and hash alike, when Numero and SequenciaNumero match, whatever the other fields hold.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Pedido implements Serializable {

    private int Numero;
    private int SequenciaNumero;
    private String NumeroNotaFiscal;
    private int CodigoEntregaLoja;
    private int CodigoLojaOrigem;
    private int CodigoLojaDestino;
    private int CodigoLojaTransferencia;
    private String RazaoSocial;
    private String Fantasia;
    private char Tipo;
    private Date DataEmissao;
    private Date DataEntrega;
    private double Valor;
    /**
     * Read through isSelected() and written through setSelected().
     */
    private boolean isSelected;
    /**
     * Stays null until setItemPedidos; the no-arg constructor does not create a list.
     */
    private List<ItemPedido> ItemPedidos;
    private int numeroAgrupador;

    public Pedido() {

    }

    public int getNumero() {
        return Numero;
    }

    public void setNumero(int numero) {
        Numero = numero;
    }

    public int getSequenciaNumero() {
        return SequenciaNumero;
    }

    public void setSequenciaNumero(int sequenciaNumero) {
        SequenciaNumero = sequenciaNumero;
    }

    public String getNumeroNotaFiscal() {
        return NumeroNotaFiscal;
    }

    public void setNumeroNotaFiscal(String numeroNotaFiscal) {
        NumeroNotaFiscal = numeroNotaFiscal;
    }

    public int getCodigoEntregaLoja() {
        return CodigoEntregaLoja;
    }

    public void setCodigoEntregaLoja(int codigoEntregaLoja) {
        CodigoEntregaLoja = codigoEntregaLoja;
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

    public int getCodigoLojaTransferencia() {
        return CodigoLojaTransferencia;
    }

    public void setCodigoLojaTransferencia(int codigoLojaTransferencia) {
        CodigoLojaTransferencia = codigoLojaTransferencia;
    }

    public int getNumeroAgrupador() {
        return numeroAgrupador;
    }

    public void setNumeroAgrupador(int numeroAgrupador) {
        this.numeroAgrupador = numeroAgrupador;
    }

    public String getRazaoSocial() {
        return RazaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        RazaoSocial = razaoSocial;
    }

    public String getFantasia() {
        return Fantasia;
    }

    public void setFantasia(String fantasia) {
        Fantasia = fantasia;
    }

    public char getTipo() {
        return Tipo;
    }

    public void setTipo(char tipo) {
        Tipo = tipo;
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

    public double getValor() {
        return Valor;
    }

    public void setValor(double valor) {
        Valor = valor;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public List<ItemPedido> getItemPedidos() {
        return ItemPedidos;
    }

    public void setItemPedidos(List<ItemPedido> itemPedidos) {
        ItemPedidos = itemPedidos;
    }

    @Override
    public String toString() {
        // Prints each item through ItemPedido.toString. numeroAgrupador is not included, and the
        // trailing newline separates orders when a list is printed.
        return "Pedido{" +
                "Numero=" + Numero +
                ", SequenciaNumero=" + SequenciaNumero +
                ", NumeroNotaFiscal=" + NumeroNotaFiscal +
                ", CodigoEntregaLoja=" + CodigoEntregaLoja +
                ", CodigoLojaOrigem=" + CodigoLojaOrigem +
                ", CodigoLojaDestino=" + CodigoLojaDestino +
                ", CodigoLojaTransferencia=" + CodigoLojaTransferencia +
                ", RazaoSocial='" + RazaoSocial + '\'' +
                ", Fantasia='" + Fantasia + '\'' +
                ", Tipo=" + Tipo +
                ", DataEmissao=" + DataEmissao +
                ", DataEntrega=" + DataEntrega +
                ", Valor=" + Valor +
                ", isSelected=" + isSelected +
                ", ItemPedidos=" + ItemPedidos +
                '}'+"\n";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pedido pedido = (Pedido) o;

        // Only the number and sequence decide equality; value, dates, stores and items are
        // ignored.
        if(Numero!=pedido.Numero || SequenciaNumero!=pedido.SequenciaNumero)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: Numero 10 and SequenciaNumero 2 give 312. The pair (9, 33) also gives 312, and
        // equals then tells the two apart.
        return 31 * Numero + SequenciaNumero;
    }
}
