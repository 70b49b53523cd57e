/*
 * One-argument consumer whose accept method may throw any exception.
 */
package app.function;

public interface ThrowingConsumer<T> {
    void accept(T t) throws Exception;
}
