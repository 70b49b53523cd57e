/*
 * Abstract serializable base for reply payloads, where each subclass exposes its main decoded
 * value through getEntity.
 */
package com.pelvivio.runner.dataset.retrofit.response;

import java.io.Serializable;

public abstract class BaseResults<T> implements Serializable {

    public abstract T getEntity();

}
