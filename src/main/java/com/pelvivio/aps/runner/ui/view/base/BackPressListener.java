package com.pelvivio.aps.runner.ui.view.base;

/**
 * Receives the back press of the screen it is shown in.
 */
public interface BackPressListener {

    /**
     * @return true if the back press was consumed, false to let the screen go back
     */
    boolean onBackPressed();
}
