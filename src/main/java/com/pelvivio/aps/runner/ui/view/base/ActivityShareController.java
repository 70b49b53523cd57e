/*
 * Shares a picture or a text post through the installed Facebook app, using a send intent started
 * for a result, and turns that result into listener callbacks. Each share checks that the app is
 * present, reports progress on, stores its request code and starts the intent. The host activity
 * forwards the result to onActivityResult, which matches the code, reports progress off and then
 * success or cancel. The activity is held weakly, and destroy drops both it and the listener.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.runner.exception.MissingFacebookAppException;

import java.lang.ref.WeakReference;

/**
 * Share controller of an activity. It hands the picture or the link to the installed Facebook app
 * through a send intent and reports the result the app returns.
 */
public class ActivityShareController implements ShareController {
    private static final String TAG = ActivityShareController.class.getSimpleName();

    /** Package of the Facebook app the shares go to. */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    /** Request code of a share made without one of the caller's. */
    public static final int REQUEST_CODE_SHARE = 0xFB5;

    private WeakReference<Activity> activityRef;
    private ShareListener listener;
    /**
     * -1 means no share is waiting; a new share overwrites it, so only the latest share's result
     * is reported.
     */
    private int pendingRequestCode = -1;

    public ActivityShareController(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void setShareListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void setListener(ShareListener listener) {
        setShareListener(listener);
    }

    @Override
    public void shareImage(Bitmap image, Activity activity) {
        // shareImage, both shareBitmap forms and share all end in the four-argument shareBitmap,
        // which gets REQUEST_CODE_SHARE when no code is given.
        shareBitmap(REQUEST_CODE_SHARE, image, activity);
    }

    @Override
    public void shareBitmap(Bitmap image, Activity activity) {
        shareBitmap(REQUEST_CODE_SHARE, image, activity);
    }

    @Override
    public void share(int requestCode, Bitmap image, Activity activity) {
        shareBitmap(requestCode, image, activity);
    }

    @Override
    public void shareBitmap(int requestCode, Bitmap image, Activity activity) {
        if (activity != null) {
            // A non-null activity replaces the held one, so later link posts also go through it.
            activityRef = new WeakReference<>(activity);
        }
        Activity host = activityRef.get();
        // A missing host or image returns with no callback at all.
        if (host == null || image == null) {
            return;
        }
        if (!isFacebookInstalled(host)) {
            notifyFailed(new MissingFacebookAppException("The Facebook app is not installed"), false);
            return;
        }
        notifyProgress(true);
        try {
            // The bitmap is stored in the media store so the intent can carry it as a stream URI;
            // a null path is turned into an exception so that the catch below reports it.
            String path = MediaStore.Images.Media.insertImage(host.getContentResolver(), image, "share", null);
            if (path == null) {
                throw new IllegalStateException("The image could not be stored for sharing");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            intent.setPackage(FACEBOOK_PACKAGE);
            pendingRequestCode = requestCode;
            host.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "share image failed", e);
            notifyProgress(false);
            notifyFailed(e, false);
        }
    }

    @Override
    public void postToFacebook(String name, String message, String imageUrl, String linkUrl) {
        Activity host = activityRef.get();
        if (host == null) {
            return;
        }
        if (!isFacebookInstalled(host)) {
            notifyFailed(new MissingFacebookAppException("The Facebook app is not installed"), true);
            return;
        }
        StringBuilder text = new StringBuilder();
        // Empty or null parts are skipped and the rest are joined by newlines; for example name
        // "Run", an empty message and link "u" give "Run" and "u" on two lines.
        for (String part : new String[] {name, message, linkUrl}) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        notifyProgress(true);
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            intent.setPackage(FACEBOOK_PACKAGE);
            pendingRequestCode = REQUEST_CODE_SHARE;
            host.startActivityForResult(intent, REQUEST_CODE_SHARE);
        } catch (Exception e) {
            Log.e(TAG, "post link failed", e);
            notifyProgress(false);
            notifyFailed(e, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the share this controller started is taken.
        if (pendingRequestCode < 0 || requestCode != pendingRequestCode) {
            return;
        }
        pendingRequestCode = -1;
        notifyProgress(false);
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onShareSuccess();
            listener.onShared();
        } else {
            // Any other result code, such as RESULT_CANCELED, becomes onShareCancel(true).
            listener.onShareCancel(true);
        }
    }

    @Override
    public void destroy() {
        listener = null;
        // A later bitmap share that passes an activity makes the controller usable again.
        activityRef.clear();
    }

    private static boolean isFacebookInstalled(Activity activity) {
        try {
            // The lookup throws NameNotFoundException when the package is absent, which is read as
            // not installed.
            activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void notifyProgress(boolean inProgress) {
        if (listener != null) {
            listener.onShareProgress(inProgress);
        }
    }

    private void notifyFailed(Exception e, boolean link) {
        if (listener == null) {
            return;
        }
        // Link failures also get onShareLinkFailed; every failure then goes to both onShareFailed
        // and onShareError.
        if (link) {
            listener.onShareLinkFailed(e);
        }
        listener.onShareFailed(e);
        listener.onShareError(e);
    }
}
