/*
 * Single-method contract for binding one object of type T.
 */
package app.ui.list;

public interface Binder2<T> {
    void bind(T obj);
}
