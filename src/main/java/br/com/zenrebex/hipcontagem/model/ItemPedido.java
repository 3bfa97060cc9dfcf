/*
 * Holds one order line for a product, built on Produto, with its counted quantity, order number
 * and sequence, an allocation share (Rateio) with a running total, and a list of order keys. Each
 * constructor fills a different subset of fields. Only the no-arg constructor creates the
 * NumerosPedidos list, creates an empty validades list and sets enviado to true. Quantities and
 * allocations grow through the add methods, while the setters replace values outright. Two items
 * are equal when they have the same exact class and the same codigoPlu.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemPedido extends Produto implements Serializable {

    private int QuantidadeDiasValidos;
    private int CodigoLojaDestino;
    private List<String> NumerosPedidos;
    private boolean enviado;
    private boolean temCodBar;
    private Double Rateio;

    private Double totalRateio; //Serão somados os rateios do campo Rateio do item do pedido
    private int SequenciaNumeroPedido;
    private int NumeroPedido;
    private double QuantidadeConferida;
    private boolean dataInderminada;
    private boolean entregaCentralizada;

    /**
     * Only this constructor creates NumerosPedidos, so addPedido works on an object built here
     * without a prior setNumerosPedidos call; the other constructors leave enviado false.
     */
    public ItemPedido() {
        enviado = true;
        NumerosPedidos = new ArrayList<>();
        setValidades(new ArrayList<>());
    }

    /**
     * Fills only the order identifiers and the allocation share; NumerosPedidos stays null and
     * totalRateio stays null until addRateio or setTotalRateio.
     */
    public ItemPedido(int Numero, int SequenciaNumero, Double rateio) {
        this.NumeroPedido = Numero;
        this.SequenciaNumeroPedido = SequenciaNumero;
        this.Rateio = rateio;
    }

    public ItemPedido(int codigoPlu) {
        super(codigoPlu);
    }

    /**
     * The validity list goes to Produto; QuantidadeConferida becomes the starting point that
     * addQuantidadeConferida later adds to.
     */
    public ItemPedido(double QuantidadeConferida, List<Validade> validades, int CodigoPlu, boolean enviado, String descricao) {
        super(CodigoPlu, descricao, validades);
        this.QuantidadeConferida = QuantidadeConferida;
        this.enviado = enviado;
    }

    /**
     * Same as the list constructor except that Produto receives a single Validade.
     */
    public ItemPedido(double quantidadeConferida, Validade validades, int codigoPlu, boolean enviado, String descricao) {
        super(codigoPlu, descricao, validades);
        this.QuantidadeConferida = quantidadeConferida;
        this.enviado = enviado;
    }

    public ItemPedido(double QuantidadeConferida, int CodigoPlu, boolean enviado, String descricao) {
        super(CodigoPlu, descricao);
        this.QuantidadeConferida = QuantidadeConferida;
        this.enviado = enviado;
    }

    /**
     * totalRateio starts null; the first call treats it as zero when setTotalRateio was not
     * called before.
     */
    public void addRateio (double Rateio){
        // Example: starting from null, addRateio(2.5) gives 2.5, then addRateio(1.5) gives 4.0.
        totalRateio = (totalRateio == null ? 0d : totalRateio)+Rateio;
    }

    public void addPedido(int Numero, int SequenciaNumero) {
        // Builds the key by joining the two numbers with no separator: Numero 12 and
        // SequenciaNumero 3 give "123", and so do 1 and 23. The call needs a non-null list.
        NumerosPedidos.add(""+Numero+""+SequenciaNumero);
    }

    public void addQuantidadeConferida(double quantidade_conferida) {
        // Accumulates across calls, for example 2.0 then 3.5 gives 5.5, whereas
        // setQuantidadeConferida overwrites the total.
        this.QuantidadeConferida += quantidade_conferida;
    }

    public double getQuantidadeConferida() {
        return QuantidadeConferida;
    }

    public void setQuantidadeConferida(double quantidadeConferida) {
        QuantidadeConferida = quantidadeConferida;
    }

    public int getNumeroPedido() {
        return NumeroPedido;
    }

    public void setNumeroPedido(int numero) {
        this.NumeroPedido = numero;
    }

    public int getSequenciaNumeroPedido() {
        return SequenciaNumeroPedido;
    }

    public void setSequenciaNumeroPedido(int sequenciaNumeroPedido) {
        SequenciaNumeroPedido = sequenciaNumeroPedido;
    }

    public int getQuantidadeDiasValidos() {
        return QuantidadeDiasValidos;
    }

    public void setQuantidadeDiasValidos(int quantidadeDiasValidos) {
        QuantidadeDiasValidos = quantidadeDiasValidos;
    }

    public int getCodigoLojaDestino() {
        return CodigoLojaDestino;
    }

    public void setCodigoLojaDestino(int codigoLojaDestino) {
        CodigoLojaDestino = codigoLojaDestino;
    }

    public List<String> getNumerosPedidos() {
        return NumerosPedidos;
    }

    public void setNumerosPedidos(List<String> NumerosPedidos) {
        this.NumerosPedidos = NumerosPedidos;
    }

    public boolean isEnviado() {
        return enviado;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }

    public boolean isTemCodBar() {
        return temCodBar;
    }

    public void setTemCodBar(boolean temCodBar) {
        this.temCodBar = temCodBar;
    }

    public Double getRateio() {
        return Rateio;
    }

    public void setRateio(Double rateio) {
        Rateio = rateio;
    }

    public Double getTotalRateio() {
        return totalRateio;
    }

    public void setTotalRateio(Double totalRateio) {
        this.totalRateio = totalRateio;
    }

    public boolean isDataInderminada() {
        return dataInderminada;
    }

    public void setDataInderminada(boolean dataInderminada) {
        this.dataInderminada = dataInderminada;
    }

    public boolean isEntregaCentralizada() {
        return entregaCentralizada;
    }

    public void setEntregaCentralizada(boolean entregaCentralizada) {
        this.entregaCentralizada = entregaCentralizada;
    }

    @Override
    public String toString() {
        // entregaCentralizada is not part of this text. The output begins with Produto's own
        // toString.
        return super.toString() + " QuantidadeConferida=" + QuantidadeConferida +
            ", NumeroPedido=" + NumeroPedido +
            ", SequenciaNumeroPedido=" + SequenciaNumeroPedido +
            ", QuantidadeDiasValidos=" + QuantidadeDiasValidos +
            ", CodigoLojaDestino=" + CodigoLojaDestino +
            ", NumerosPedidos=" + NumerosPedidos +
            ", enviado=" + enviado +
            ", temCodBar=" + temCodBar +
            ", Rateio=" + Rateio +
            ", totalRateio=" + totalRateio +
            ", dataInderminada=" + dataInderminada +
            '}';
    }


    /**
     * Identity is the product code alone, so lines from different orders with the same codigoPlu
     * compare equal. List contains and remove calls therefore match by product.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemPedido that = (ItemPedido) o;

        return (getCodigoPlu() == that.getCodigoPlu());
    }
}
