package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.Coleta;

/**
 * Callbacks of TaskColetaDadoDAO: the products of a data collection read from the device.
 */
public interface HandlerTaskColetaDadoDAO {

    void onPreHandle();

    void onSuccess(Coleta coleta);

    void onError(Exception erro);
}
