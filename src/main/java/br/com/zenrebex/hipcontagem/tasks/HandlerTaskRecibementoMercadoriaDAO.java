package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.ProdutoRecebido;

/**
 * Callbacks of TaskRecibementoMercadoriaDAO: the goods received, read from the device.
 */
public interface HandlerTaskRecibementoMercadoriaDAO {

    void onPreHandle();

    void onSuccess(ProdutoRecebido produtoRecebido);

    void onError(Exception erro);
}
