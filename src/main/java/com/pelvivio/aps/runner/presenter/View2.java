package com.pelvivio.aps.runner.presenter;

/**
 * Empty marker type for views.
 */
public interface View2 {
    // marker for View min-heirarchy
}
