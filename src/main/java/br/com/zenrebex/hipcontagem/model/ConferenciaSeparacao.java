/*
 * Extends Separacao with a list of order numbers and a destination store code; the list stays null
 * and the code 0 until their setters run, and the list is stored and returned by reference.
 */
package br.com.zenrebex.hipcontagem.model;

import java.util.List;

public class ConferenciaSeparacao extends Separacao
{
    private List<Integer> NumerosPedidos;
    private int CodigoLojaDestino;

    public List<Integer> getNumerosPedidos()
    {
        return NumerosPedidos;
    }

    public void setNumerosPedidos(List<Integer> numerosPedidos)
    {
        NumerosPedidos = numerosPedidos;
    }

    public int getCodigoLojaDestino()
    {
        return CodigoLojaDestino;
    }

    public void setCodigoLojaDestino(int codigoLojaDestino)
    {
        CodigoLojaDestino = codigoLojaDestino;
    }
}
