package app.function;

/**
 * An interface for function that accepts five arguments and return result.
 *
 * @param <T1> The type of first argument.
 * @param <T2> The type of second argument.
 * @param <T3> The type of third argument.
 * @param <T4> The type of fourth argument.
 * @param <T5> The type of fifth argument
 * @param <R> The type of results.
 */
public interface ThrowingFunction5<T1, T2, T3, T4, T5, R> {
    /**
     * Same as a five-argument function; callers must handle or rethrow the declared checked
     * exception.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) throws Exception;
}
