/*
 * Holds a department's code, name and list of Secao entries together with selection state: a
 * selected flag, a product count and a filter flag. Only accessors and toString are defined, so
 * every value but the selected flag comes from the setters. The sections list is stored and
 * returned by reference.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.List;

public class Departamento implements Serializable
{
    private int codigoDepartamento;
    private String nomeDepartamento;
    private List<Secao> secoes;
    /**
     * Boxed Boolean starting at false; setDepartamentoSelecionado accepts null, and a caller that
     * unboxes the result of isDepartamentoSelecionado would then throw NullPointerException.
     */
    private Boolean departamentoSelecionado = false;
    private int quantidadeProdutoDepartamento;
    private boolean filtroAplicado;

    public int getCodigoDepartamento() {
        return codigoDepartamento;
    }

    public void setCodigoDepartamento(int codigoDepartamento) {
        this.codigoDepartamento = codigoDepartamento;
    }

    public String getNomeDepartamento() {
        return nomeDepartamento;
    }

    public void setNomeDepartamento(String nomeDepartamento) {
        this.nomeDepartamento = nomeDepartamento;
    }

    public List<Secao> getSecoes() {
        return secoes;
    }

    public void setSecoes(List<Secao> secoes) {
        this.secoes = secoes;
    }

    /**
     * Returns the boxed value, which can be null, not a primitive boolean.
     */
    public Boolean isDepartamentoSelecionado() {
        return departamentoSelecionado;
    }

    public void setDepartamentoSelecionado(Boolean departamentoSelecionado) {
        this.departamentoSelecionado = departamentoSelecionado;
    }

    public int getQuantidadeProdutoDepartamento() {
        return quantidadeProdutoDepartamento;
    }

    public void setQuantidadeProdutoDepartamento(int quantidadeProdutoDepartamento) {
        this.quantidadeProdutoDepartamento = quantidadeProdutoDepartamento;
    }

    public boolean isFiltroAplicado() {
        return filtroAplicado;
    }

    public void setFiltroAplicado(boolean filtroAplicado) {
        this.filtroAplicado = filtroAplicado;
    }

    /**
     * Puts secoes last on its own line and ends with a newline, so a printed list of departments
     * shows each one as a separate block.
     */
    @Override
    public String toString() {
        return "Departamento{" +
                "codigoDepartamento=" + codigoDepartamento +
                ", nomeDepartamento='" + nomeDepartamento + '\'' +
                ", departamentoSelecionado=" + departamentoSelecionado +
                ", quantidadeProdutoDepartamento=" + quantidadeProdutoDepartamento +
                ", filtroAplicado=" + filtroAplicado +
                ",\n secoes=" + secoes +
                "}\n";
    }
}
