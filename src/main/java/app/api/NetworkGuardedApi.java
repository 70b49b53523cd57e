package app.api;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;

import io.reactivex.Observable;

/**
 * <p>
 *     The base class for APIs that require network.
 * </p>
 */
public class NetworkGuardedApi {
    /**
     * <p>
     *     Return an observable which triggers an error with RunnerNetworkUnavailableException error.
     * </p>
     *
     * @return An observable which immediately triggers an error
     *   with RunnerNetworkUnavailableException error.
     */
    protected <T> Observable<T> networkUnavailable() {
        // The error is raised on each subscribe, so every subscriber receives a fresh exception
        // instance.
        return Observable.create(emitter -> {
            emitter.onError(new RunnerNetworkUnavailableException());
        });
    }

    /**
     * Return true if the network is connected. Otherwise return false.
     *
     * @return True if the network is connected, otherwise false.
     */
    protected boolean isNetworkConnected() {
        return RunnerAndroidApplication.isNetworkConnected();
    }
}
