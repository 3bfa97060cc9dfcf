/*
 * No-op HandlerTaskDAOVerificar callbacks; onSuccess receives TaskDAOVerificar's Boolean answer
 * together with the opcao that selected the check.
 */
package br.com.zenrebex.hipcontagem.tasks;

public abstract class HandlerTaskAdapterDAOVerificar implements HandlerTaskDAOVerificar {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(Boolean existes, int opcao) {

    }

    @Override
    public void onError(Exception erro) {

    }

}
