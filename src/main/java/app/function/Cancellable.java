/*
 * Single-method callback for cancelling something, which may throw any exception.
 */
package app.function;

public interface Cancellable {
	void cancel() throws Exception;
}
