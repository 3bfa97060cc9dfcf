/*
 * Pairs a price with a minimum quantity as a plain holder; both fields start at zero and change
 * only through their setters.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class PrecoAtacarejo implements Serializable {

    private double Preco;
    private int QuantidadeMinima;

    public double getPreco() {
        return Preco;
    }

    public void setPreco(double preco) {
        Preco = preco;
    }

    public int getQuantidadeMinima() {
        return QuantidadeMinima;
    }

    public void setQuantidadeMinima(int quantidadeMinima) {
        QuantidadeMinima = quantidadeMinima;
    }

    @Override
    public String toString() {
        // Formats as e.g. "Preco= 9.9, QuantidadeMinima= 6", with no class name or braces.
        return "Preco= " + Preco +
                ", QuantidadeMinima= " + QuantidadeMinima;
    }
}
