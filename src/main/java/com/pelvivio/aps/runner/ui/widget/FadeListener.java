/*
 * Second half of the fade-in that ImageLoadListener starts: once the instant hide ends, it sets
 * the bitmap and animates the view back to full size and opacity.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Ends the hide step of a fade-in: sets the bitmap on the hidden view, then scales and fades it
 * back in over 220 ms.
 */
class FadeListener extends AnimatorListenerAdapter {

    private static final long FADE_IN_DURATION = 220;

    private final ImageView view;
    private final Bitmap bitmap;

    FadeListener(ImageView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setImageBitmap(bitmap);
        // Clearing the listener keeps this end handler from running again when the fade-in ends,
        // since the view's animator keeps its listener between animations.
        view.animate().scaleY(1f).scaleX(1f).alpha(1f)
                .setDuration(FADE_IN_DURATION)
                .setListener(null);
    }
}
