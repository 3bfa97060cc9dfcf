/*
 * Pairs a Coleta with a file path string, keeping both as given references and adding no behavior
 * beyond accessors.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class ColetaArquivo implements Serializable {

    private Coleta coleta;
    private String Path;

    public ColetaArquivo(Coleta coleta, String path) {
        this.coleta = coleta;
        Path = path;
    }

    public Coleta getColeta() {
        return coleta;
    }

    public void setColeta(Coleta coleta) {
        this.coleta = coleta;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }
}
