/*
 * Reads a ContagemProduto for one store and balance through a PreContagemProdutoDAO in the
 * background and passes it to the handler on the UI thread.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.PreContagemProdutoDAO;
import br.com.zenrebex.hipcontagem.model.ContagemProduto;

public class TaskPreContagemDAO extends AsyncTask<PreContagemProdutoDAO, Void, ContagemProduto> {

    private int codigo_loja;
    private int codigo_balanco;
    private Exception exception;
    private HandlerTaskDAO handlerTaskDAO;

    public TaskPreContagemDAO(HandlerTaskDAO handlerTaskContagemDAO, int codigo_loja, int codigo_balanco) {
        this.handlerTaskDAO = handlerTaskContagemDAO;
        this.codigo_loja = codigo_loja;
        this.codigo_balanco = codigo_balanco;
    }

    @Override
    protected ContagemProduto doInBackground(PreContagemProdutoDAO... contagemProdutoDAO) {
        ContagemProduto contagemProduto = null;
        try {
            // The store and balance codes come from the constructor; only the first DAO given to
            // execute is used, and any exception is kept for onError.
            contagemProduto = contagemProdutoDAO[0].buscarConaContagemProduto(codigo_loja, codigo_balanco);
        } catch (Exception e) {
            exception = e;
        }
        return contagemProduto;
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
    protected void onPostExecute(ContagemProduto contProduto) {
        // A null result means failure, and exception is null when the DAO returned null without
        // throwing.
        if(contProduto != null){
            handlerTaskDAO.onSuccess(contProduto);
        }else {
            handlerTaskDAO.onError(exception);
        }
    }
}
