/*
 * A queued popup step with a key and request code; the queue runner shows only items flagged done,
 * then clears the flag.
 */
package com.pelvivio.aps.runner.ui.view.education;

import android.app.Activity;

public abstract class EducationItem {

    protected String key;
    protected int requestCode;

    protected boolean done;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public abstract EducationPopup createPopup(Activity activity);

}
