/*
 * Records a product by barcode, description and price, with an optional id and a date. The product
 * fields are set through ProdutoGondola's setters. Equality and hashing come from the parent
 * class.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Date;

public class NovoProduto extends ProdutoGondola implements Serializable {

    private Long id;
    private Date data;

    public NovoProduto(Long codBarra, String descricao, Double preco, Long id, Date data) {
        super.setCodBarra(codBarra);
        super.setDescricao(descricao);
        super.setPreco(preco);
        this.id = id;
        this.data = data;
    }

    /**
     * Same as the full constructor but leaves id null.
     */
    public NovoProduto(Long codBarra, String descricao, Double preco, Date data) {
        super.setCodBarra(codBarra);
        super.setDescricao(descricao);
        super.setPreco(preco);
        this.data = data;
    }

    /**
     * Only the barcode is set; description, price, id and date stay null.
     */
    public NovoProduto(Long codBarra) {
        super.setCodBarra(codBarra);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NovoProduto{" +
                "id=" + id +
                ", data=" + data +
                "} " + super.toString();
    }
}
