/*
 * Links one PLU to its list of Barras, with BarraList null until setBarraList is called; toString
 * prints only the PLU, as Produto's does.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.List;

public class ProdutoCodBarra implements Serializable {

    private int PLU;
    private List<Barras> BarraList;

    public int getCodigoPlu() {
        return PLU;
    }

    public void setPLU(int PLU) {
        this.PLU = PLU;
    }

    public List<Barras> getBarraList() {
        return BarraList;
    }

    public void setBarraList(List<Barras> barraList) {
        this.BarraList = barraList;
    }

    @Override
    public String toString() {
        return String.valueOf(this.PLU);
    }

}
