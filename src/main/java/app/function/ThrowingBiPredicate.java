/*
 * Two-argument boolean test whose test method may throw any exception.
 */
package app.function;

public interface ThrowingBiPredicate<T1, T2> {
    boolean test(T1 object, T2 object2) throws Exception;
}
