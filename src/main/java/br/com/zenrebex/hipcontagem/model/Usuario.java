/*
 * Carries one user's login name, password, a store string and a set of boolean permission flags,
 * all serializable. The three constructors fill different subsets: credentials only, a profile
 * without password, or a profile plus the usuarioZenrebex flag. Accessors read and write single
 * fields with no checks, and toString renders most fields as one line of text.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class Usuario implements Serializable {

    /**
     * Fields keep capitalized names while accessors use standard bean names, so getUsername reads
     * Username and setPass writes Pass.
     */
    private String Username;
    private String Pass;
    /**
     * Lojas is one String, stored and returned as given; nothing in this class splits or checks
     * it.
     */
    private String Lojas;
    private boolean AuditoriaGondola;
    private boolean Balanco;
    private boolean Pedidos;
    private boolean PesquisaPreco;
    private boolean Config;
    private boolean Alteracao;
    /**
     * Of the three constructors, only the nine-argument one can set this true; otherwise
     * setUsuarioZenrebex is the only way to change it.
     */
    private boolean usuarioZenrebex;

    /**
     * Credentials-only constructor. Lojas stays null, and every permission flag, including
     * usuarioZenrebex, stays false.
     */
    public Usuario(String Username, String Pass) {
        this.Username = Username;
        this.Pass = Pass;
    }

    /**
     * Profile constructor without a password. Pass stays null, and usuarioZenrebex is fixed to
     * false.
     */
    public Usuario(String username, String lojas, boolean auditoriaGondola, boolean balanco, boolean pedidos, boolean pesquisaPreco, boolean config, boolean alteracao) {
        Username = username;
        Lojas = lojas;
        AuditoriaGondola = auditoriaGondola;
        Balanco = balanco;
        Pedidos = pedidos;
        PesquisaPreco = pesquisaPreco;
        Config = config;
        Alteracao = alteracao;
        this.usuarioZenrebex = false;
    }

    /**
     * Same as the constructor above, but usuarioZenrebex is taken from the caller.
     */
    public Usuario(String username, String lojas, boolean auditoriaGondola, boolean balanco, boolean pedidos, boolean pesquisaPreco, boolean config, boolean alteracao, boolean usuarioZenrebex) {
        Username = username;
        Lojas = lojas;
        AuditoriaGondola = auditoriaGondola;
        Balanco = balanco;
        Pedidos = pedidos;
        PesquisaPreco = pesquisaPreco;
        Config = config;
        Alteracao = alteracao;
        this.usuarioZenrebex = usuarioZenrebex;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getPass() {
        return Pass;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    public String getLojas() {
        return Lojas;
    }

    public void setLojas(String lojas) {
        Lojas = lojas;
    }

    public boolean isAuditoriaGondola() {
        return AuditoriaGondola;
    }

    public void setAuditoriaGondola(boolean auditoriaGondola) {
        AuditoriaGondola = auditoriaGondola;
    }

    public boolean isBalanco() {
        return Balanco;
    }

    public void setBalanco(boolean balanco) {
        Balanco = balanco;
    }

    public boolean isPedidos() {
        return Pedidos;
    }

    public void setPedidos(boolean pedidos) {
        Pedidos = pedidos;
    }

    public boolean isPesquisaPreco() {
        return PesquisaPreco;
    }

    public void setPesquisaPreco(boolean pesquisaPreco) {
        PesquisaPreco = pesquisaPreco;
    }

    public boolean isConfig() {
        return Config;
    }

    public void setConfig(boolean config) {
        Config = config;
    }

    /**
     * Alteracao is set by both profile constructors but is the only flag that toString leaves out.
     */
    public boolean isAlteracao() { return Alteracao; }

    public void setAlteracao(boolean alteracao) { Alteracao = alteracao; }

    public boolean isUsuarioZenrebex() {
        return usuarioZenrebex;
    }

    public void setUsuarioZenrebex(boolean usuarioZenrebex) {
        this.usuarioZenrebex = usuarioZenrebex;
    }



    /**
     * Lists every field except Alteracao, including Pass as stored, and ends with a newline, so
     * several users concatenated print one per line.
     */
    @Override
    public String toString() {
        return "Usuario{" +
                "Username=" + Username +
                ", Pass=" + Pass +
                ", Lojas=" + Lojas +
                ", AuditoriaGondola=" + AuditoriaGondola +
                ", Balanco=" + Balanco +
                ", Pedidos=" + Pedidos +
                ", PesquisaPreco=" + PesquisaPreco +
                ", Config=" + Config +
                ", UsuarioZenrebex=" + usuarioZenrebex +
                '}' + "\n";
    }
}
