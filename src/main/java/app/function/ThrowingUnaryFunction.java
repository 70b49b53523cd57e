package app.function;

/**
 * Represents a function that accepts one argument and produces a result and may throw an exception.
 *
 * @param <T> the type of the argument to the function
 * @param <R> the type of the result of the function
 */
public interface ThrowingUnaryFunction<T, R> {
    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     * @throws Exception if unable to compute a result
     */
    R apply(T t) throws Exception;
}
