/*
 * Sends or exports one price survey through a PesquisaPrecoDAO on a background thread and hands
 * the resulting ProdutoConcorrente to the handler on the UI thread. The DAO is passed to execute,
 * the constructor's flag picks the call, and a null result counts as failure.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.PesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.model.PesquisaPreco;
import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;

public class TaskPesquisaPrecoDAO extends AsyncTask<PesquisaPrecoDAO, Void, ProdutoConcorrente> {

    private boolean isExportar;
    private Exception exception;
    private PesquisaPreco pesquisaPreco;
    private HandlerTaskPesquisaPrecoDAO handlerTaskDAO;

    public TaskPesquisaPrecoDAO(HandlerTaskPesquisaPrecoDAO handlerTaskPesquisaPrecoDAO, PesquisaPreco pesquisaPreco, boolean isExportar) {
        this.handlerTaskDAO = handlerTaskPesquisaPrecoDAO;
        this.pesquisaPreco = pesquisaPreco;
        this.isExportar = isExportar;
    }

    @Override
    protected ProdutoConcorrente doInBackground(PesquisaPrecoDAO... pesquisaPrecoDAO) {
        ProdutoConcorrente produtoConcorrente = null;
        try {
            // isExportar true calls exportarProdutoPesquisado and false calls
            // enviarProdutoPesquisado; only the first DAO passed to execute is used.
            if(isExportar)
                produtoConcorrente = pesquisaPrecoDAO[0].exportarProdutoPesquisado(pesquisaPreco);
            else
                produtoConcorrente = pesquisaPrecoDAO[0].enviarProdutoPesquisado(pesquisaPreco);
        } catch (Exception e) {
            exception = e;
        }
        return produtoConcorrente;
    }

    @Override
    protected void onPreExecute() {
        handlerTaskDAO.onPreHandle();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ProdutoConcorrente produtoConcorrente) {
        // A DAO that returns null without throwing also goes to onError, with exception still
        // null.
        if(produtoConcorrente != null){
            handlerTaskDAO.onSuccess(produtoConcorrente);
        }else {
            handlerTaskDAO.onError(exception);
        }
    }
}
