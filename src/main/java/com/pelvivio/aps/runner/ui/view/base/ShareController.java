/*
 * Contract for a share helper that a screen holds. The screen sets a ShareListener, starts a share
 * with an image or a link, forwards its onActivityResult so the helper learns how the share ended,
 * and calls destroy when it goes away. Several methods are pairs with the same meaning under two
 * names, so a caller may use either one.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Shares a screenshot or a link of a screen to Facebook. The outcome is reported to the
 * {@link ShareListener}; the host activity hands its results on through
 * {@link #onActivityResult(int, int, Intent)} and calls {@link #destroy()} when it goes away.
 */
public interface ShareController {

    /**
     * Callbacks of a share. All are optional: a screen implements those it shows.
     */
    interface ShareListener {

        /** The share was posted. */
        default void onShareSuccess() {
        }

        /** Same as {@link #onShareSuccess()}, for screens that name it so. */
        default void onShared() {
        }

        /** The user left the share without posting. */
        default void onShareCancel(boolean isCancel) {
        }

        /** The share could not be made, e.g. no Facebook app is installed. */
        default void onShareFailed(Exception exception) {
        }

        /** Same as {@link #onShareFailed(Exception)}, for screens that name it so. */
        default void onShareError(Exception exception) {
        }

        /** A link share could not be made. */
        default void onShareLinkFailed(Exception exception) {
        }

        /** A share starts (true) or has ended (false). */
        default void onShareProgress(boolean inProgress) {
        }
    }

    /**
     * Sets where outcomes are reported; every ShareListener callback has an empty default, so a
     * listener overrides only what it needs.
     */
    void setShareListener(ShareListener listener);

    /** Same as {@link #setShareListener(ShareListener)}. */
    void setListener(ShareListener listener);

    /** Shares the image from the given activity. */
    void shareImage(Bitmap image, Activity activity);

    /** Same as {@link #shareImage(Bitmap, Activity)}. */
    void shareBitmap(Bitmap image, Activity activity);

    /** Shares the image; the request code tells the share apart in onActivityResult. */
    void shareBitmap(int requestCode, Bitmap image, Activity activity);

    /** Same as {@link #shareBitmap(int, Bitmap, Activity)}. */
    void share(int requestCode, Bitmap image, Activity activity);

    /** Posts a link with its name, message and picture. */
    void postToFacebook(String name, String message, String imageUrl, String linkUrl);

    /**
     * The host activity forwards its results here, because a share ends in another activity and
     * comes back as an activity result matched by request code.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Drops the listener and the activity. */
    void destroy();
}
