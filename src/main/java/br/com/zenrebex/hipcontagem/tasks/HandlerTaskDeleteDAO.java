package br.com.zenrebex.hipcontagem.tasks;

/**
 * Callbacks of TaskDeleteDAO, with the option that was cleared.
 */
public interface HandlerTaskDeleteDAO {

    void onPreHandle();

    void onSuccess(int opcao);

    void onError(Exception erro);
}
