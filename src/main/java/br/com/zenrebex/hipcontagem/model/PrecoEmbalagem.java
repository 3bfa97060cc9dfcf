/*
 * Adds a price field to the state inherited from Barras, with no other members of its own.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class PrecoEmbalagem extends Barras implements Serializable {
    private double Preco;

    public double getPreco() {
        return Preco;
    }

    public void setPreco(double preco) {
        Preco = preco;
    }

}
