package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;

/**
 * Callbacks of TaskPesquisaPrecoDAO: the price research that was sent or exported.
 */
public interface HandlerTaskPesquisaPrecoDAO {

    void onPreHandle();

    void onSuccess(ProdutoConcorrente produtoConcorrente);

    void onError(Exception erro);
}
