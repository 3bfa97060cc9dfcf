package br.com.zenrebex.hipcontagem.tasks;

/**
 * Callbacks of TaskDAOVerificar: the answer of the check chosen by opcao.
 */
public interface HandlerTaskDAOVerificar {

    void onPreHandle();

    void onSuccess(Boolean existes, int opcao);

    void onError(Exception erro);
}
