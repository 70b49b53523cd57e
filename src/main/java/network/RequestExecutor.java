/*
 * Singleton that flat-maps each dataset RestResponse into zero or one entity, or an error; execute
 * is executeWithFlag with allowEmpty false.
 */
package network;

import com.pelvivio.runner.dataset.retrofit.exception.ServerDataException;
import com.pelvivio.runner.dataset.retrofit.exception.ServerFailedException;
import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import io.reactivex.Observable;

/**
 * Unwraps the RestResponse of a dataset API call into the entity its results carry. A reply
 * whose success flag is not set fails with ServerFailedException (the server's error string and
 * the path); a successful reply without results or entity fails with ServerDataException, unless
 * the caller allows an empty reply. The path only names the call in those errors.
 */
public class RequestExecutor {

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches the holder, and JVM class
     * initialization makes that creation happen once.
     */
    private interface InstanceHolder {
        RequestExecutor INSTANCE = new RequestExecutor();
    }

    private RequestExecutor() {
    }

    public static RequestExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public <T, R extends BaseResults<T>> Observable<T> execute(Observable<RestResponse<R>> call, String path) {
        return executeWithFlag(call, false, path);
    }

    /**
     * @param allowEmpty when true, a successful reply without entity completes without a value
     *                   instead of failing
     */
    public <T, R extends BaseResults<T>> Observable<T> executeWithFlag(Observable<RestResponse<R>> call,
                                                                    final boolean allowEmpty, final String path) {
        // Errors of the call itself pass through flatMap unchanged; only delivered responses are
        // checked.
        return call.flatMap(response -> {
            // The success flag is checked first, so a failed reply fails even when it also carries
            // results.
            if (!response.isSuccess()) {
                return Observable.<T>error(new ServerFailedException(response.getErrorString(), path));
            }
            R results = response.getResults();
            // Missing results and a missing entity are treated alike.
            T entity = results != null ? results.getEntity() : null;
            if (entity == null) {
                // Example: a successful reply with null results completes empty when allowEmpty is
                // true and fails with ServerDataException when false.
                return allowEmpty ? Observable.<T>empty() : Observable.<T>error(new ServerDataException(path, 200));
            }
            return Observable.just(entity);
        });
    }
}
