package com.pelvivio.runner.dataset.badge.res;

/**
 * A marker interface.
 */
public interface BasicPojo {
}
