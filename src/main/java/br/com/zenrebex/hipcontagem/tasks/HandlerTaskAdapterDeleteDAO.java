/*
 * No-op HandlerTaskDeleteDAO callbacks; TaskDeleteDAO reports success with the opcao naming which
 * history was cleared.
 */
package br.com.zenrebex.hipcontagem.tasks;

public abstract class HandlerTaskAdapterDeleteDAO implements HandlerTaskDeleteDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(int opcao) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
