package app.util.retry;

/**
 * Decides whether {@link Retry} tries again, and with which input.
 */
public interface RetryStrategy<TInput, TResult> {

    /**
     * @param item   the input of the attempt that just ran
     * @param result what that attempt returned
     * @return the input for the next attempt, or null to stop
     */
    TInput nextInput(TInput item, TResult result);
}
