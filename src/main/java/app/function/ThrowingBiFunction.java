/*
 * Two-argument function returning a result, whose apply may throw any exception.
 */
package app.function;

public interface ThrowingBiFunction<T, T2, R> {
    R apply(T t, T2 u) throws Exception;
}
