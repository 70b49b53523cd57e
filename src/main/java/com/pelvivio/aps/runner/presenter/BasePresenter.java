/*
 * Base class for presenters. It keeps the attached view plus one unkeyed and any number of keyed
 * RxJava disposables. onDestroy detaches the view, disposes every subscription that is still live
 * and drops both references, so a destroyed presenter holds neither the view nor its
 * subscriptions.
 */
package com.pelvivio.aps.runner.presenter;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePresenter<T extends View2> implements Presenter<T> {

    protected T  view;
    protected Disposable disposable;
    protected Map<Object, Disposable> disposables;

    public BasePresenter() {
    }

    @Override
    public void attachView(T view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Disposes only subscriptions that are still live and keeps the map entries; onDestroy then
     * clears the references.
     */
    public void disposeAll() {
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        if(disposables != null && disposables.size() > 0) {
            for(Map.Entry<Object, Disposable> disposable : disposables.entrySet()) {
                if(disposable.getValue() != null && !disposable.getValue().isDisposed()) {
                    disposable.getValue().dispose();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        detachView();
        disposeAll();

        disposable = null;
        disposables = null;
    }

    /**
     * The map is created on first use. Reusing a key replaces the earlier disposable without
     * disposing it.
     */
    protected void addDisposable(Object key, Disposable d) {
        if(disposables == null) {
            disposables = new HashMap<>();
        }
        disposables.put(key, d);
    }
}
