package com.pelvivio.aps.runner.ui.view.base;

/**
 * A fragment that may consume the back press before its host activity handles it.
 */
public interface BackHandlingFragment {

    /**
     * @return true if the back press was consumed, false to let the activity handle it
     */
    boolean handleBackPressed();
}
