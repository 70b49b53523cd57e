/*
 * Base callback that keeps a tag and a cancelled flag; cancel only records the request, so
 * subclasses must check isCancelled to skip their work.
 */
package com.ralnoro.consumer.spider.rest;

public abstract class AbstractCancellableCallback<T> implements CancellableCallback<T> {

    private boolean cancelled = false;
    private String tag;

    public AbstractCancellableCallback() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public AbstractCancellableCallback(String tag) {
        this.tag = tag;
    }
}
