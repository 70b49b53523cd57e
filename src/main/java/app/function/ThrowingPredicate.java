package app.function;

/**
 * Represents a predicate (boolean-valued function) of one argument, which may throw an exception.
 *
 * @param <T> the type of the input to the predicate
 */
public interface ThrowingPredicate<T> {
    /**
     * Evaluates this predicate on the given argument
     *
     * @param t the input argument
     * @return {@code true} if the input argument matches the predicate, otherwise {@code false}
     * @throws Exception if unable to compute a result
     */
    boolean test(T t) throws Exception;
}
