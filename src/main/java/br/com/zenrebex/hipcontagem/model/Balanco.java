/*
 * Groups a store number, a code and a description with a list of ProdutoContagem items, a send
 * time and a list of integer codes, as a Serializable carrier with only accessors and toString.
 * Lists are stored and returned by reference, so changes made through a getter's result show up in
 * this object.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class Balanco implements Serializable
{
    private int Loja;
    private int Codigo;
    private String Descricao;
    private Calendar data_envio;
    private List<ProdutoContagem> produtoContagens;
    private List<Integer> PLUList;

    /**
     * Leaves data_envio and PLUList null; the list argument is kept as the same reference, not
     * copied.
     */
    public Balanco(int loja, int codigo, String descricao, List<ProdutoContagem> produtoContagens)
    {
        Loja = loja;
        Codigo = codigo;
        Descricao = descricao;
        this.produtoContagens = produtoContagens;
    }

    /**
     * All references stay null and both ints 0 until setters run.
     */
    public Balanco()
    {
    }

    public int getLoja()
    {
        return Loja;
    }

    public void setLoja(int loja)
    {
        Loja = loja;
    }

    public int getCodigo()
    {
        return Codigo;
    }

    public void setCodigo(int codigo)
    {
        Codigo = codigo;
    }

    public String getDescricao()
    {
        return Descricao;
    }

    public void setDescricao(String descricao)
    {
        Descricao = descricao;
    }

    public Calendar getData_envio()
    {
        return data_envio;
    }

    public void setData_envio(Calendar data_envio)
    {
        this.data_envio = data_envio;
    }

    /**
     * Reads the list stored by setPLUList, and returns null until that setter is called.
     */
    public List<Integer> getCodigoPluList()
    {
        return PLUList;
    }

    public void setPLUList(List<Integer> PLUList)
    {
        this.PLUList = PLUList;
    }

    public List<ProdutoContagem> getProdutoContagens()
    {
        return produtoContagens;
    }

    public void setProdutoContagens(List<ProdutoContagem> produtoContagens)
    {
        this.produtoContagens = produtoContagens;
    }

    /**
     * Omits data_envio and PLUList, so two objects that differ only in those print the same text.
     */
    @Override
    public String toString()
    {
        return "Balanco{" +
                "Loja=" + Loja +
                ", Codigo=" + Codigo +
                ", Descricao='" + Descricao + '\'' +
                ", produtoContagens=" + produtoContagens +
                '}';
    }
}
