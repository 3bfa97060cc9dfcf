package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.List;

/**
 * A label printer of the store, with the labels it prints. toString gives the name, which is what
 * the spinner shows.
 */
public class Impressora implements Serializable {

    private int CodImpressora;
    private String NomeImpressora;
    private List<Etiqueta> Etiquetas;

    public Impressora(int codImpressora, String nomeImpressora) {
        CodImpressora = codImpressora;
        NomeImpressora = nomeImpressora;
    }

    public int getCodImpressora() {
        return CodImpressora;
    }

    public String getNomeImpressora() {
        return NomeImpressora;
    }

    public List<Etiqueta> getEtiquetas() {
        return Etiquetas;
    }

    @Override
    public String toString() {
        return NomeImpressora;
    }
}
