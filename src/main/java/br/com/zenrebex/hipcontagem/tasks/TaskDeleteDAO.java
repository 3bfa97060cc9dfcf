/*
 * Clears one kind of history for a store on a background thread and reports to a
 * HandlerTaskDeleteDAO. opcao picks the DAO: 1 pre-count, 3 goods receipt, 6 collection, 7 price
 * survey; other values clear nothing. Each cleared case returns the marker "ok", which
 * onPostExecute turns into onSuccess(opcao); anything else goes to onError.
 */
package br.com.zenrebex.hipcontagem.tasks;

import android.content.Context;
import android.os.AsyncTask;

import br.com.zenrebex.hipcontagem.dao.HistoricoColetaDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPesquisaPrecoDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoPreContagemDAO;
import br.com.zenrebex.hipcontagem.dao.HistoricoRecibementoMercadoriaDAO;

public class TaskDeleteDAO extends AsyncTask<Context, Void, String> {
    private Exception exception;
    private HandlerTaskDeleteDAO handlerTaskDAO;
    /**
     * Store whose history is removed, passed unchanged to limparHistorico.
     */
    private int codigo_loja;
    private int opcao;

    public TaskDeleteDAO(HandlerTaskDeleteDAO handlerTaskDAO, int opcao, int codigo_loja) {
        this.handlerTaskDAO = handlerTaskDAO;
        this.opcao = opcao;
        this.codigo_loja = codigo_loja;
    }

    protected String doInBackground(Context... contexts) {

        // exception is assigned when limparHistorico throws, so onError receives the failure. For an
        // unknown option onError receives null.
        try {
        switch (opcao) {
            case 1:
                new HistoricoPreContagemDAO(contexts[0]).limparHistorico(codigo_loja);
                return "ok";
            case 3:
                new HistoricoRecibementoMercadoriaDAO(contexts[0]).limparHistorico(codigo_loja);
                return "ok";
            case 6://coleta
                new HistoricoColetaDAO(contexts[0]).limparHistorico(codigo_loja);
                return "ok";
            case 7: //Pesquisa de preço
                new HistoricoPesquisaPrecoDAO(contexts[0]).limparHistorico(codigo_loja);
                return "ok";
        }
        } catch (Exception e) {
            exception = e;
        }
        // Reached only after an exception or an unmatched opcao; the empty string fails the "ok"
        // test below.
        return "";
    }

    protected void onPreExecute() {
        this.handlerTaskDAO.onPreHandle();
    }

    protected void onProgressUpdate(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(String valor) {
        // Comparing from the literal avoids a null check; doInBackground returns either "ok" or an
        // empty string.
        if ("ok".equalsIgnoreCase(valor)) {
            this.handlerTaskDAO.onSuccess(opcao);
        } else {
            this.handlerTaskDAO.onError(exception);
        }
    }
}
