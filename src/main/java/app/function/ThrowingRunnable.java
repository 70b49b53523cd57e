/*
 * Task taking no arguments and returning nothing, whose run may throw any exception.
 */
package app.function;

public interface ThrowingRunnable {
    void run() throws Exception;
}
