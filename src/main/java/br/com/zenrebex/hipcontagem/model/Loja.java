package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

/**
 * A store. Two stores are equal when their codes are equal, so a list can be searched with a
 * Loja built from the code alone. toString gives the name, which is what the spinners show.
 */
public class Loja implements Serializable {

    private int Cod;
    private String Nome;
    private boolean HabilitaSeparacaoDuasEtapas;

    public Loja(int cod) {
        Cod = cod;
    }

    public Loja(int cod, String nome) {
        Cod = cod;
        Nome = nome;
    }

    public Loja(int cod, String nome, boolean habilitaSeparacaoDuasEtapas) {
        Cod = cod;
        Nome = nome;
        HabilitaSeparacaoDuasEtapas = habilitaSeparacaoDuasEtapas;
    }

    public int getCod() {
        return Cod;
    }

    public String getNome() {
        return Nome;
    }

    public boolean isHabilitaSeparacaoDuasEtapas() {
        return HabilitaSeparacaoDuasEtapas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Loja)) return false;
        return Cod == ((Loja) o).Cod;
    }

    @Override
    public int hashCode() {
        return Cod;
    }

    @Override
    public String toString() {
        return Nome;
    }
}
