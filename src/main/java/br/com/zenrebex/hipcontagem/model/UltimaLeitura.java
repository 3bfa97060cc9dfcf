package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

/**
 * The last reading saved on a counting screen, shown again under its form: the code read, the
 * product's description and the quantity (or, in a price research, the price) recorded.
 */
public class UltimaLeitura implements Serializable {

    private Long coidgo;
    private String descricao;
    private double quantidade;
    private double preco;

    public Long getCoidgo() {
        return coidgo;
    }

    public void setCoidgo(Long coidgo) {
        this.coidgo = coidgo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }
}
