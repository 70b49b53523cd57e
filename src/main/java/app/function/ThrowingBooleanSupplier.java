/*
 * Supplies a boolean from getAsBoolean, which may throw any exception.
 */
package app.function;

public interface ThrowingBooleanSupplier {
	boolean getAsBoolean() throws Exception;
}
