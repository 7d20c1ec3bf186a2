/*
 * Implements every callback of the result subscriber as a no-op, for callers that ignore all
 * outcomes.
 */
package com.midero.novel.callback;

public class EmptyResultSubscriber<T> extends ResultSubscriber<T> {
    @Override
    public void onSuccess(T t) {

    }

    @Override
    public void onFailure(String err) {

    }

    @Override
    public void onFinish(boolean result, T t, Throwable throwable) {

    }

    @Override
    public void onStart() {

    }
}
