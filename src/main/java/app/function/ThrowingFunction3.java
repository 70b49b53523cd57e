package app.function;

/**
 * An interface for function that accepts three arguments and return results.
 *
 * @param <T1> The type of first argument.
 * @param <T2> The type of second argument.
 * @param <T3> The type of third argument.
 * @param <R> The type of results.
 */
public interface ThrowingFunction3<T1, T2, T3, R> {
    /**
     * Same as a three-argument function, except the body may throw any checked exception.
     */
    R apply(T1 t1, T2 t2, T3 t3) throws Exception;
}
