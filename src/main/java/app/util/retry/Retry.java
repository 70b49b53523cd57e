package app.util.retry;

public final class Retry {

    // Applies func repeatedly; the strategy supplies the next input, or null to stop.
    public static <TInput, TResult, TException extends Throwable> TResult retry(
            int numRetries,
            TInput item,
            ThrowingFunction<TInput, TResult, TException> func,
            RetryStrategy<TInput, TResult> strategy
    )
            throws TException {
        // Below 1, func runs exactly once and the strategy is never asked.
        if (numRetries < 1) {
            return func.apply(item);
        }

        TResult result;
        do {
            result = func.apply(item);
            item = strategy.nextInput(item, result);
        } while (item != null && --numRetries >= 1);

        // Returns the last result even when the strategy still wanted another attempt.
        return result;
    }
}
