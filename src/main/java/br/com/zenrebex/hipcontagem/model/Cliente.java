/*
 * Holds a customer's name, email and two phone numbers as strings set once by the constructor;
 * there are no setters, so a Cliente never changes after it is built.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

/**
 * The customer of a DAV order.
 */
public class Cliente implements Serializable {

    private String Nome;
    private String Email;
    private String Fone1;
    private String Fone2;

    public Cliente(String nome, String email, String fone1, String fone2) {
        Nome = nome;
        Email = email;
        Fone1 = fone1;
        Fone2 = fone2;
    }

    public String getNome() {
        return Nome;
    }

    public String getEmail() {
        return Email;
    }

    public String getFone1() {
        return Fone1;
    }

    public String getFone2() {
        return Fone2;
    }
}
