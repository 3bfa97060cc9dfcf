package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ContagemProduto;

/**
 * Callbacks of TaskDAO: the count of a balanço read from the device.
 */
public interface HandlerTaskDAO {

    void onPreHandle();

    void onSuccess(ContagemProduto contProduto);

    void onError(Exception erro);
}
