package app.function;

/**
 * An interface for function that accepts four arguments and return result.
 *
 * @param <T1> The type of first argument.
 * @param <T2> The type of second argument.
 * @param <T3> The type of third argument.
 * @param <T4> The type of fourth argument.
 * @param <R> The type of results.
 */
public interface ThrowingFunction4<T1, T2, T3, T4, R> {
    /**
     * Same as a four-argument function; callers must handle the checked exception it declares.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4) throws Exception;
}
