package br.com.zenrebex.hipcontagem.tasks;

/**
 * Callbacks of TaskGetListDAO and TaskConfigBanco: what was read, with a code that tells which list it is.
 */
public interface HandlerTaskGetListDAO {

    void onPreHandle();

    void onSuccess(Object object, int opcao);

    void onError(Exception erro);
}
