/*
 * Animator listener that sets the container's alpha to 1 on cancel, unless the panel reports
 * itself hidden. Every other animation event falls through to the adapter's empty methods.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listens to an overlay panel's fade-in: an interrupted fade still leaves the panel fully shown,
 * as a finished one does.
 */
class Playlist extends AnimatorListenerAdapter {

    private final OverlayPanel<?> panel;
    private final View container;

    Playlist(OverlayPanel<?> panel, View container) {
        this.panel = panel;
        this.container = container;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (!panel.isHidden()) {
            container.setAlpha(1f);
        }
    }
}
