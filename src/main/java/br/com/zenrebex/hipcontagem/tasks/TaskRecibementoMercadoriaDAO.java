/*
 * Runs the order-receipt submission off the main thread. onPreExecute tells the handler that work
 * is starting, and doInBackground hands the selected order to the first PedidoDAO passed to
 * execute. onPostExecute then sends a non-null ProdutoRecebido to onSuccess, or passes the caught
 * exception to onError when the result is null.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.PedidoDAO;
import br.com.zenrebex.hipcontagem.model.PedidoSelecionado;
import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;

public class TaskRecibementoMercadoriaDAO extends AsyncTask<PedidoDAO, Void, ProdutoRecebido> {

    private HandlerTaskRecibementoMercadoriaDAO handlerTaskDAO;

    private PedidoSelecionado pedidoSelecionado;

    private Exception exception;

    public TaskRecibementoMercadoriaDAO(HandlerTaskRecibementoMercadoriaDAO handlerTaskDAO, PedidoSelecionado pedidoSelecionado) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.pedidoSelecionado = pedidoSelecionado;
    }

    @Override
    protected ProdutoRecebido doInBackground(PedidoDAO... pedidoDAO) {
        try {
            return pedidoDAO[0].enviarPedidoRecebido(pedidoSelecionado);
        } catch (Exception e) {
            // Kept in a field because only onPostExecute, which runs back on the main thread,
            // reports errors, and a null return is what tells it to do so.
            this.exception = e;
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        handlerTaskDAO.onPreHandle();
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ProdutoRecebido result) {
        // A null return from enviarPedidoRecebido that threw nothing also lands in onError, with a
        // null exception.
        if (result != null) {
            handlerTaskDAO.onSuccess(result);
        } else {
            handlerTaskDAO.onError(exception);
        }
    }
}
