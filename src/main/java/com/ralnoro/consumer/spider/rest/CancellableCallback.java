/*
 * Retrofit callback that can be marked cancelled and carries a tag to identify it.
 */
package com.ralnoro.consumer.spider.rest;

import retrofit.Callback;

public interface CancellableCallback<T> extends Callback<T> {

    public void cancel();

    public String getTag();

}
