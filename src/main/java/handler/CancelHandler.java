/*
 * Single-method callback a screen calls to abort its started work.
 */
package handler;

/**
 * Aborts the work a passport screen has started, for example its pending request, when the user
 * cancels.
 */
public interface CancelHandler {

    void cancel();
}
