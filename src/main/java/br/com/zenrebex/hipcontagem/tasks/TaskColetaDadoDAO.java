/*
 * Looks up a Coleta for the given ColetaDado on a background thread and reports it through a
 * HandlerTaskColetaDadoDAO. The DAO arrives as the first execute argument; onPreHandle runs before
 * the lookup, and whether the result is null decides between onSuccess and onError.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.ColetaDadoProdutoDAO;
import br.com.zenrebex.hipcontagem.model.Coleta;
import br.com.zenrebex.hipcontagem.model.ColetaDado;

public class TaskColetaDadoDAO extends AsyncTask<ColetaDadoProdutoDAO, Void, Coleta> {
    private Exception exception;
    private HandlerTaskColetaDadoDAO handlerTaskDAO;
    private ColetaDado coletaDado;

    public TaskColetaDadoDAO(HandlerTaskColetaDadoDAO handlerTaskDAO, ColetaDado coletaDado) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.coletaDado = coletaDado;
    }

    protected Coleta doInBackground(ColetaDadoProdutoDAO... DAO) {
        try {
            // Only the first DAO is used; executing with no argument throws
            // ArrayIndexOutOfBoundsException inside the try, so it is reported as an error.
            return DAO[0].buscarColetaDadoProduto(coletaDado);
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

    protected void onPostExecute(Coleta coleta) {
        // A null Coleta returned by the DAO without throwing also reaches onError, with a null
        // exception.
        if (coleta != null) {
            this.handlerTaskDAO.onSuccess(coleta);
        } else {
            this.handlerTaskDAO.onError(exception);
        }
    }
}
