/*
 * No-op HandlerTaskColetaDadoDAO callbacks; TaskColetaDadoDAO passes the found Coleta to
 * onSuccess, so subclasses override only what they use.
 */
package br.com.zenrebex.hipcontagem.tasks;

import br.com.zenrebex.hipcontagem.model.Coleta;

public abstract class HandlerTaskAdapterColetaDadoDAO implements HandlerTaskColetaDadoDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(Coleta coleta) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
