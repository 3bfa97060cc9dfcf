/*
 * Fetches a ContagemProduto for a store and balance code on a background thread and hands it to a
 * HandlerTaskDAO. The DAO is the first execute argument; onPreHandle fires first, then a non-null
 * result goes to onSuccess and a null one, whether from an exception or from the DAO, goes to
 * onError.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.ContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;

public class TaskDAO extends AsyncTask<ContagemProdutoDAO, Void, ContagemProduto> {
    private Exception exception;
    private HandlerTaskDAO handlerTaskDAO;
    /**
     * Store and balance codes are fixed at construction and passed unchanged to the DAO query.
     */
    private int codigo_loja;
    private int codigo_balanco;

    public TaskDAO(HandlerTaskDAO handlerTaskDAO, int codigo_loja,int codigo_balanco) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.codigo_loja = codigo_loja;
        this.codigo_balanco = codigo_balanco;
    }

    protected ContagemProduto doInBackground(ContagemProdutoDAO... DAO) {
        try {
            return DAO[0].buscarConaContagemProduto(codigo_loja,codigo_balanco);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    protected void onPreExecute() {
        this.handlerTaskDAO.onPreHandle();
    }

    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(ContagemProduto contProduto) {
        if (contProduto != null) {
            this.handlerTaskDAO.onSuccess(contProduto);
        } else {
            // exception is null when the DAO returned null without throwing.
            this.handlerTaskDAO.onError(exception);
        }
    }
}
