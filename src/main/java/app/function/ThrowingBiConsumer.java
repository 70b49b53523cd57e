/*
 * Two-argument consumer whose accept method may throw any exception.
 */
package app.function;

public interface ThrowingBiConsumer<T1,T2> {
    void accept(T1 t, T2 u) throws Exception;
}
