/*
 * Adds a login check on top of the network guard and supplies the matching error observable.
 */
package app.api;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.app.RunnerSessionMissedException;

import io.reactivex.Observable;

public class SessionGuardedApi extends NetworkGuardedApi {
    /**
     * Always gives an error observable: network-unavailable when offline, otherwise
     * RunnerSessionMissedException.
     */
    protected <T> Observable<T> requireSession() {
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        else {
            return Observable.create(emitter -> {
                emitter.onError(new RunnerSessionMissedException());
            });
        }
    }

    /**
     * The network is checked first, so isUserLoggedIn is not consulted when offline.
     */
    protected boolean isSessionReady() {
        return isNetworkConnected() && RunnerAndroidApplication.isUserLoggedIn();
    }
}
