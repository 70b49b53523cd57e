/*
 * An overlay panel that calls its one registered dismiss listener each time onHidden runs; with no
 * listener set, hiding does nothing further.
 */
package com.pelvivio.aps.runner.ui.view.education;

import android.app.Activity;

import app.overlay.OverlayPanel;
import app.overlay.Placement;

public abstract class EducationPopup<D> extends OverlayPanel {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener listener;

    public EducationPopup(Activity activity, int rootId, int viewId, int closeButtonId, Placement placement, Object anchor) {
        super(activity, rootId, viewId, closeButtonId, placement, anchor);
    }

    /**
     * A later call replaces the earlier listener; returning this lets the setter chain.
     */
    public EducationPopup setDismissListener(DismissListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onHidden() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

}
