/*
 * No-op callbacks for HandlerTaskDAO, the same interface HandlerTaskAdapterDAO implements, so a
 * subclass of either adapter can be passed to TaskDAO.
 */
package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ContagemProduto;

public abstract class HandlerTaskAdapterPreContagemDAO implements HandlerTaskDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(ContagemProduto contProduto) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
