/*
 * A one-argument function whose apply may throw the declared exception type.
 */
package app.util.retry;

public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput item) throws TException;
}
