/*
 * No-op HandlerTaskRecibementoMercadoriaDAO callbacks; subclasses override only what they need,
 * getting the ProdutoRecebido on success and the Exception on error.
 */
package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;

public abstract class HandlerTaskAdapterRecibementoMercadoriaDAO implements HandlerTaskRecibementoMercadoriaDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(ProdutoRecebido produtoRecebido) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
