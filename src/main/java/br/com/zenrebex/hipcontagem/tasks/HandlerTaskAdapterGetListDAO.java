/*
 * No-op HandlerTaskGetListDAO callbacks; TaskConfigBanco calls onSuccess with its stored object,
 * null unless opcao was 1, plus that opcao.
 */
package br.com.zenrebex.hipcontagem.tasks;

public abstract class HandlerTaskAdapterGetListDAO implements HandlerTaskGetListDAO {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(Object object,int opcao) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
