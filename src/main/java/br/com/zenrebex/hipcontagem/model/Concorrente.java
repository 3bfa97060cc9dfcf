package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

/**
 * A competitor of a store. toString gives the name, which is what the spinners show.
 */
public class Concorrente implements Serializable {

    private int Id;
    private String Nome;

    public Concorrente(int id, String nome) {
        Id = id;
        Nome = nome;
    }

    public int getId() {
        return Id;
    }

    public String getNome() {
        return Nome;
    }

    @Override
    public String toString() {
        return Nome;
    }
}
