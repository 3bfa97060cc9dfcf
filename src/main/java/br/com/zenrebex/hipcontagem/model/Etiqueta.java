/*
 * Pairs a label code with a description; equality rests on the code alone.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class Etiqueta implements Serializable {
    private int etqcodetiq;
    private String etqdescr;

    public Etiqueta (int CodigoEtiqueta, String descricao)
    {
        this.etqcodetiq = CodigoEtiqueta;
        this.etqdescr = descricao;
    }

    /**
     * Leaves the description null, so toString prints it as null, e.g. "5 - null".
     */
    public Etiqueta(int CodigoEtiqueta) {
        this.etqcodetiq = CodigoEtiqueta;
    }

    public int getCodigoEtiqueta() {
        return etqcodetiq;
    }

    public void setCodigoEtiqueta(int codigoEtiqueta) {
        this.etqcodetiq = codigoEtiqueta;
    }

    public String getDescricao() {
        return etqdescr;
    }

    public void setDescricao(String descricao) {
        this.etqdescr = descricao;
    }

    /**
     * Joins code and description with " - ": code 12 with description "A" gives "12 - A".
     */
    @Override
    public String toString() {
        return etqcodetiq + " - " + etqdescr;
    }

    /**
     * Compares codes only, so two labels with code 12 but different descriptions are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Etiqueta)) return false;

        Etiqueta etiqueta = (Etiqueta) o;

        return etqcodetiq == etiqueta.etqcodetiq;

    }
}
