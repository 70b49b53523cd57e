/*
 * Volley image listener for one request of an AnimatedNetworkImageView. An error shows the view's
 * error image, and a bitmap is shown at once when cachedLocally is true or faded in otherwise. An
 * answer without a bitmap falls back to the default image. Both fallbacks are skipped when their
 * resource id is 0.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Receives the image an {@link AnimatedNetworkImageView} requested: shows the error image on a
 * failure, the bitmap at once when it came from the cache, and otherwise fades it in.
 */
class ImageLoadListener implements ImageLoader.ImageListener {

    private final AnimatedNetworkImageView view;
    /**
     * Whether the request was made during a layout pass; only then is an immediate answer put off
     * with post.
     */
    private final boolean isInLayoutPass;
    /**
     * Chooses between setting the bitmap directly and the fade-in.
     */
    private final boolean cachedLocally;

    ImageLoadListener(AnimatedNetworkImageView view, boolean isInLayoutPass, boolean cachedLocally) {
        this.view = view;
        this.isInLayoutPass = isInLayoutPass;
        this.cachedLocally = cachedLocally;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (view.errorImageResId != 0) {
            view.setImageResource(view.errorImageResId);
        }
    }

    @Override
    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
        // An immediate answer inside a layout pass must not request a new layout: it is
        // delivered again once the pass is over.
        if (isImmediate && isInLayoutPass) {
            view.post(() -> onResponse(response, false));
            return;
        }

        Bitmap bitmap = response.getBitmap();
        if (bitmap != null) {
            if (cachedLocally) {
                view.setImageBitmap(bitmap);
            } else {
                // Snaps the view to hidden and shrunk; FadeListener swaps in the bitmap and
                // fades it in.
                view.animate().scaleY(0.95f).scaleX(0.95f).alpha(0)
                        .setDuration(0)
                        .setListener(new FadeListener(view, bitmap));
            }
        } else if (view.defaultImageResId != 0) {
            view.setImageResource(view.defaultImageResId);
        }
    }
}
