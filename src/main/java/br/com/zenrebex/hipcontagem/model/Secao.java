/*
 * Describes one store section for filtering: its code, name, product count and two flags, one for
 * whether it is selected and one for whether a filter is applied. It is a plain holder with no
 * equality override.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class Secao implements Serializable {
    private int codigoSecao;
    private String nomeSecao;
    /**
     * An int count that stays 0 until setQuantidadeProdutoSecao stores one; nothing here derives
     * it.
     */
    private int quantidadeProdutoSecao;
    /**
     * Selection and filter state are separate flags and both start false. Setting one does not
     * change the other.
     */
    private boolean secaoSelecionada;
    private boolean filtroAplicado;

    /**
     * Leaves the code at 0 and the name null.
     */
    public Secao() {}

    public int getCodigoSecao() {
        return codigoSecao;
    }

    public void setCodigoSecao(int codigoSecao) {
        this.codigoSecao = codigoSecao;
    }

    public String getNomeSecao() {
        return nomeSecao;
    }

    public void setNomeSecao(String nomeSecao) {
        this.nomeSecao = nomeSecao;
    }

    public boolean isSecaoSelecionada() {
        return secaoSelecionada;
    }

    public void setSecaoSelecionada(boolean secaoSelecionada) {
        this.secaoSelecionada = secaoSelecionada;
    }

    public int getQuantidadeProdutoSecao() {
        return quantidadeProdutoSecao;
    }

    public void setQuantidadeProdutoSecao(int quantidadeProdutoSecao) {
        this.quantidadeProdutoSecao = quantidadeProdutoSecao;
    }

    public boolean isFiltroAplicado() {
        return filtroAplicado;
    }

    public void setFiltroAplicado(boolean filtroAplicado) {
        this.filtroAplicado = filtroAplicado;
    }

    /**
     * Ends each string with a newline. A List of Secao therefore prints with each element's text
     * followed by a line break before the list's ", " separator.
     */
    @Override
    public String toString() {
        return "Secao{" +
                "codigoSecao=" + codigoSecao +
                ", nomeSecao='" + nomeSecao + '\'' +
                ", quantidadeProdutoSecao=" + quantidadeProdutoSecao +
                ", secaoSelecionada=" + secaoSelecionada +
                ", filtroAplicado=" + filtroAplicado +
                '}' +"\n";
    }
}
