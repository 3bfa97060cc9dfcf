/*
 * Holds the counts for one store and one inventory code as a list of ProdutoContagem items, plus a
 * description and a one-character flag. Items are merged with addPoduto, overwritten with
 * alerarQuantidadeProduto, removed by product code with removeProduto, zeroed with limparaContagem
 * and summed with getQuantidadeProduto. Every lookup among these goes through
 * ProdutoContagem.equals. Two instances are equal when store and inventory code match, whatever
 * their items.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContagemProduto implements Serializable {
    private int Loja ;
    private int Balanco;
    private String descricaoBalanco;
    private char Substituir;

    public List<ProdutoContagem> getProdutoContagens() {
        return ProdutoContagens;
    }

    public void setProdutoContagens(List<ProdutoContagem> produtoContagens) {
        this.ProdutoContagens = produtoContagens;
    }

    /**
     * Declared after its accessors; the two- and zero-argument constructors fill it with a new
     * empty list.
     */
    private List<ProdutoContagem> ProdutoContagens;



    /**
     * Keeps the given list reference, so outside changes to that list show here, and a null
     * argument makes the item methods throw NullPointerException.
     */
    public ContagemProduto(int codLoja, int balanco, String descricaoBalanco, List<ProdutoContagem> produtoContagem){
        this.Loja = codLoja;
        this.Balanco = balanco;
        this.descricaoBalanco = descricaoBalanco;
        this.ProdutoContagens = produtoContagem;

    }

    public ContagemProduto(int loja, int balanco) {
        this.Loja = loja;
        this.Balanco = balanco;
        this.ProdutoContagens = new ArrayList<>();
    }

    public ContagemProduto() {
        this.ProdutoContagens = new ArrayList<>();

    }

    /**
     * Merges like Coleta.addPoduto: an equal entry with 3 and an incoming item with 2 leave one
     * entry with 5, and the incoming object is dropped; without a match the object itself is
     * appended.
     */
    public void addPoduto(ProdutoContagem produtoContagem) {
        if (ProdutoContagens.contains(produtoContagem)) {
        ProdutoContagem produtoContagemAux = ProdutoContagens.get(ProdutoContagens.indexOf(produtoContagem));
            produtoContagemAux.setQuantidade(
                    ProdutoContagens.get(ProdutoContagens.indexOf(produtoContagem)).getQuantidade() + produtoContagem.getQuantidade());
        } else {
            ProdutoContagens.add(produtoContagem);
        }
    }

    /**
     * Overwrites the matching entry's quantity; with no match nothing changes and nothing is
     * added.
     */
    public void alerarQuantidadeProduto(ProdutoContagem produtoContagem){
        if (ProdutoContagens.contains(produtoContagem)) {
            ProdutoContagem produtoContagemAux = ProdutoContagens.get(ProdutoContagens.indexOf(produtoContagem));
            produtoContagemAux.setQuantidade(produtoContagem.getQuantidade());
        }
    }

    public String getDescricaoBalanco() {
        return descricaoBalanco;
    }

    public void setDescricaoBalanco(String descricaoBalanco) {
        this.descricaoBalanco = descricaoBalanco;
    }

    public char getSubstituir() {
        return Substituir;
    }

    public void setSubstituir(char substituir) {
        Substituir = substituir;
    }

    /**
     * Keeps every entry but sets its quantity to 0.0, so getQuantidadeProduto then returns 0.0
     * while the list size is unchanged.
     */
    public void limparaContagem(){
        for (int i = 0; i < ProdutoContagens.size(); i++){
            ProdutoContagens.get(i).setQuantidade(0.0);
        }

    }

    /**
     * Adds up all quantities: entries with 1.5 and 2.0 give 3.5, and an empty list gives 0.0.
     */
    public double getQuantidadeProduto() {
        double quantidade = 0.0;
        if (!ProdutoContagens.isEmpty()){
            for (ProdutoContagem produtoContagem: ProdutoContagens){
                quantidade += produtoContagem.getQuantidade();
            }
        }
        return quantidade;
    }


    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        this.Loja = loja;
    }

    public int getBalanco() {
        return Balanco;
    }

    public void setBalanco(int balanco) {
        this.Balanco = balanco;
    }

    @Override
    public String toString() {
        return "ContagemProduto{" +
                "Loja=" + Loja +
                ", Balanco=" + Balanco +
                ", descricaoBalanco='" + descricaoBalanco + '\'' +
                ", ProdutoContagens=" + ProdutoContagens +
                ", Substituir=" + Substituir +
                '}';
    }

    /**
     * Compares only Balanco and Loja, so two counts for store 1 and code 10 are equal even with
     * different items or descriptions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof ContagemProduto)) return false;

        ContagemProduto contagemProduto = (ContagemProduto) o;

        return  Balanco == contagemProduto.Balanco && Loja == contagemProduto.Loja;

    }

    /**
     * Passing an object rather than an int selects List.remove(Object), which drops the first
     * entry that ProdutoContagem.equals matches against a new ProdutoContagem built from the code;
     * with no match the list is unchanged.
     */
    public void removeProduto(int codigoProduto) {
        this.ProdutoContagens.remove(new ProdutoContagem (codigoProduto));
    }
}
