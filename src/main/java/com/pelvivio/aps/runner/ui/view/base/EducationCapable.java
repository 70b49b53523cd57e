package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;

/**
 * A screen part that can show the education popups queued for its screen. Child fragments ask
 * their parent to show them through {@link #showEducation()}.
 */
public interface EducationCapable {

    /**
     * Key of the education queue of this screen.
     */
    String getEducationKey();

    /**
     * Activity the popups are shown in.
     */
    Activity getHostActivity();

    /**
     * Shows the next education popup that is due, if any.
     */
    void showEducation();
}
