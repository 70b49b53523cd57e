/*
 * Lifecycle contract for presenters: attach a view, detach it, then destroy.
 */
package com.pelvivio.aps.runner.presenter;

public interface Presenter<T extends View2> {

    void attachView(T view);
    void detachView();
    void onDestroy();


}
