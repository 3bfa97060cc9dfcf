/*
 * No-op implementations of onPreHandle, onSuccess and onError, so a subclass overrides only the
 * callbacks it needs.
 */
package br.com.zenrebex.hipcontagem.tasks;

public abstract class HandlerTaskAdapter implements HandlerTask {

    @Override
    public void onPreHandle() {

    }

    @Override
    public void onSuccess(String valueRead) {

    }

    @Override
    public void onError(Exception error) {

    }
}
