/*
 * View contract for screens that can show or hide a loading state.
 */
package com.pelvivio.aps.runner.presenter;

public interface LoadingView extends View2 {

    void setLoading(boolean isLoading);
}
