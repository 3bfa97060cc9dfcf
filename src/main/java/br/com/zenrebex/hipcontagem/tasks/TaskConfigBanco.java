/*
 * Runs a database export on a background thread and reports to a HandlerTaskGetListDAO. opcao
 * chooses the branch: 0 reports exportDB's boolean result, 1 treats any return without an
 * exception as success and keeps the returned value for onSuccess, and any other value fails with
 * a null exception.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.BackupDAO;

public class TaskConfigBanco extends AsyncTask<Context, Void, Boolean> {
    private Exception exception;
    private int opcao;
    private HandlerTaskGetListDAO handlertaskGetList;
    /**
     * Set only in case 1; stays null for case 0, so onSuccess then receives null.
     */
    private Object object;

    public TaskConfigBanco(HandlerTaskGetListDAO handlerTaskDAO, int opcao) {
        this.handlertaskGetList = handlerTaskDAO;
        this.opcao = opcao;
    }


    protected Boolean doInBackground(Context... contexts) {
        boolean result = true;
        switch (opcao) {
            case 0:
                try {
                    // A false return from exportDB leaves exception null, so onError is called
                    // with null.
                    result = new BackupDAO(contexts[0]).exportDB();
                } catch (Exception e) {
                    exception = e;
                    result = false;
                }
                break;

            case 1:
                try {
                    // Success here depends only on exportDB not throwing; its return value is
                    // handed to the handler as is.
                    object = new BackupDAO(contexts[0]).exportDB();
                    result= true;
                } catch (Exception e) {
                    exception = e;
                    result= false;
                }
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    protected void onPreExecute() {
        this.handlertaskGetList.onPreHandle();
    }

    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(Boolean existe) {
        // existe is never null because doInBackground returns a boxed primitive boolean, so
        // unboxing here cannot fail.
        if (existe) {
            this.handlertaskGetList.onSuccess(object,this.opcao);
        } else {
            this.handlertaskGetList.onError(exception);
        }
    }
}
