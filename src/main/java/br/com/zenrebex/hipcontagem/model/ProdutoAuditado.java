/*
 * Records, for one store and one PLU, a label quantity and a label code, all set at construction
 * and changeable through setters. The PLU getter is named getCodigoPlu while its setter is setPLU,
 * the same pair of names ProdutoCodBarra exposes, so code that reads the PLU calls getCodigoPlu.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;

public class ProdutoAuditado implements Serializable {
    private int Loja;
    private int PLU;
    private int QtdEtiqueta;
    private int CodigoEtiqueta;


    public ProdutoAuditado(int loja, int PLU, int qtdEtiqueta, int codigoEtiqueta) {
        Loja = loja;
        this.PLU = PLU;
        QtdEtiqueta = qtdEtiqueta;
        CodigoEtiqueta = codigoEtiqueta;
    }

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        Loja = loja;
    }

    public int getCodigoPlu() {
        return PLU;
    }

    public void setPLU(int PLU) {
        this.PLU = PLU;
    }

    public int getQtdEtiqueta() {
        return QtdEtiqueta;
    }

    public void setQtdEtiqueta(int qtdEtiqueta) {
        QtdEtiqueta = qtdEtiqueta;
    }

    public int getCodigoEtiqueta() {
        return CodigoEtiqueta;
    }

    public void setCodigoEtiqueta(int codigoEtiqueta) {
        CodigoEtiqueta = codigoEtiqueta;
    }


    @Override
    public String toString() {
        return "ProdutoAuditado{" +
                "Loja=" + Loja +
                ", PLU=" + PLU +
                ", QtdEtiqueta=" + QtdEtiqueta +
                ", CodigoEtiqueta=" + CodigoEtiqueta +
                '}';
    }
}
