/*
 * Supplies the key that picks a popup queue and the popup's activity.
 */
package com.pelvivio.aps.runner.ui.view.education;

import android.app.Activity;

public interface EducationHost {

    String getKey();

    Activity getHostActivity();

}
