package br.com.zenrebex.hipcontagem.tasks;

/**
 * Callbacks of one TaskRest or TaskRestChecked request, called on the UI thread.
 */
public interface HandlerTask {

    void onPreHandle();

    void onSuccess(String valueRead);

    void onError(Exception erro);
}
