/*
 * No-op HandlerTaskPesquisaPrecoDAO callbacks; a subclass overrides only the hooks it needs,
 * receiving a ProdutoConcorrente on success and the Exception on error.
 */
package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ProdutoConcorrente;

public abstract class HandlerTaskAdapterPesquisaPrecoDAO implements HandlerTaskPesquisaPrecoDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(ProdutoConcorrente produtoConcorrente) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
