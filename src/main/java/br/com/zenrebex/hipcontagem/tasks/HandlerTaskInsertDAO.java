package br.com.zenrebex.hipcontagem.tasks;

/**
 * Callbacks of TaskInsertDAO, with the option that was saved.
 */
public interface HandlerTaskInsertDAO {

    void onPreHandle();

    void onSuccess(int opcao);

    void onError(Exception erro);
}
