package app.function;

/**
 * An interface for function that accepts six arguments and return result.
 *
 * @param <T1> The type of first argument.
 * @param <T2> The type of second argument.
 * @param <T3> The type of third argument.
 * @param <T4> The type of fourth argument.
 * @param <T5> The type of fifth argument
 * @param <T6> The type of sixth argument
 * @param <R> The type of results.
 */
public interface ThrowingFunction6<T1, T2, T3, T4, T5, T6, R> {
    /**
     * Same as a six-argument function; callers must handle or rethrow the declared checked
     * exception it allows.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6) throws Exception;
}
