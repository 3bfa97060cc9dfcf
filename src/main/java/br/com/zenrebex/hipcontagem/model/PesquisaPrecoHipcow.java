/*
 * Groups a list of Produto objects under one store number and one date, as a plain holder with
 * getters and setters and no constructor of its own. Produtos stays null until setProdutos is
 * called, and toString prints each Produto through Produto.toString, which shows only its PLU
 * code.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PesquisaPrecoHipcow implements Serializable {
    private int Loja;
    private Date Data;
    private List<Produto> Produtos;

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        Loja = loja;
    }

    public Date getData() {
        return Data;
    }

    public void setData(Date data) {
        Data = data;
    }

    public List<Produto> getProdutos() {
        return Produtos;
    }

    public void setProdutos(List<Produto> produtos) {
        Produtos = produtos;
    }

    @Override
    public String toString() {
        return "PesquisaPrecoHipcow{" +
                "Loja=" + Loja +
                ", Data=" + Data +
                ", Produtos=" + Produtos +
                '}';
    }
}
