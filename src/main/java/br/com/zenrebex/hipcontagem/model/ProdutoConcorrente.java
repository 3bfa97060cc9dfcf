/*
 * Gathers the ProdutoPesquisa entries recorded for one store, competitor and price survey,
 * together with start and send dates and a product count. The four-argument constructor creates an
 * empty pesquisas list, but the no-argument constructor leaves it null, so pesquisas has to be set
 * before addPoduto or alerarQuantidadeProduto is called. Both methods match entries through
 * ProdutoPesquisa.equals via contains and indexOf, so passing an entry that is already present
 * changes its stored price and does not grow the list.
 */
package br.com.zenrebex.hipcontagem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProdutoConcorrente implements Serializable {

    private int Loja;
    private int IdConcorrente;
    private int idPesquisaPreco;
    private Date DataInicio;
    private Calendar data_envio;
    private List<ProdutoPesquisa> pesquisas;
    /**
     * Kept apart from pesquisas and not updated by the add methods, so it can differ from
     * pesquisas.size().
     */
    private int QtdPodutoPesquisa;



    public ProdutoConcorrente(int loja, int idConcorrente, int idPesquisaPreco, Date dataInicio) {
        Loja = loja;
        IdConcorrente = idConcorrente;
        this.idPesquisaPreco = idPesquisaPreco;
        DataInicio = dataInicio;
        this.pesquisas = new ArrayList<>();
    }

    public ProdutoConcorrente() {
    }

    /**
     * An entry already in the list has the incoming price added to its stored price, e.g. stored 2
     * plus incoming 3 gives 5; otherwise the incoming object itself is appended.
     */
    public void addPoduto(ProdutoPesquisa produtoPesquisa){
        if (pesquisas.contains(produtoPesquisa)) {
            pesquisas.get(pesquisas.indexOf(produtoPesquisa)).setPreco(this.pesquisas.get(this.pesquisas.indexOf(produtoPesquisa)).getPreco() + produtoPesquisa.getPreco());
        }else {
            pesquisas.add(produtoPesquisa);
        }
    }

    /**
     * Overwrites the stored price with the incoming one instead of adding them, e.g. stored 5 and
     * incoming 3 gives 3; an entry not in the list is ignored.
     */
    public void alerarQuantidadeProduto(ProdutoPesquisa produtoPesquisa){
        if (pesquisas.contains(produtoPesquisa)) {
            pesquisas.get(pesquisas.indexOf(produtoPesquisa)).setPreco(produtoPesquisa.getPreco());
        }
    }

    public int getLoja() {
        return Loja;
    }

    public void setLoja(int loja) {
        Loja = loja;
    }

    public int getIdConcorrente() {
        return IdConcorrente;
    }

    public void setIdConcorrente(int idConcorrente) {
        IdConcorrente = idConcorrente;
    }

    public int getIdPesquisaPreco() {
        return idPesquisaPreco;
    }

    public void setIdPesquisaPreco(int idPesquisaPreco) {
        this.idPesquisaPreco = idPesquisaPreco;
    }

    public Date getDataInicio() {
        return DataInicio;
    }

    public void setDataInicio(Date dataInicio) {
        DataInicio = dataInicio;
    }

    public Calendar getData_envio() {
        return data_envio;
    }

    public void setData_envio(Calendar data_envio) {
        this.data_envio = data_envio;
    }

    public List<ProdutoPesquisa> getPesquisas() {
        return pesquisas;
    }

    public void setPesquisas(List<ProdutoPesquisa> pesquisas) {
        this.pesquisas = pesquisas;
    }

    public int getQtdPodutoPesquisa() {
        return QtdPodutoPesquisa;
    }

    public void setQtdPodutoPesquisa(int qtdPodutoPesquisa) {
        QtdPodutoPesquisa = qtdPodutoPesquisa;
    }

    @Override
    public String toString() {
        // Puts pesquisas on its own line after the other fields.
        return "ProdutoConcorrente{" +
                "Loja=" + Loja +
                ", IdConcorrente=" + IdConcorrente +
                ", idPesquisaPreco=" + idPesquisaPreco +
                ", DataInicio=" + DataInicio +
                ", data_envio=" + data_envio +
                ", QtdPodutoPesquisa=" + QtdPodutoPesquisa +
                ",\n pesquisas=" + pesquisas +
                '}';
    }
}
