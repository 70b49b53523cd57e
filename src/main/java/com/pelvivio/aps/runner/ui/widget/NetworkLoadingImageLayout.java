/*
 * Holds a cropped image view with a centred spinner on top. setImageUrl cancels any running
 * request, clears the old image and calls loadImageIfNeeded, which either starts a Volley request
 * or waits. onLayout calls it again while nothing is loaded, so a request that needs the view's
 * size starts once the view has one. Answers for a URL that has since been replaced are ignored.
 * Leaving the window cancels a running request so a later layout can start it again.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Frame that loads an image from a URL through a Volley {@link ImageLoader} and shows a spinner
 * until it is in. By default the image is asked for at the size of the view; with
 * {@link #setUseViewSize(boolean) setUseViewSize(false)} it comes in full size (e.g. for a
 * preview of the loaded {@link #getBitmap() bitmap}).
 */
public class NetworkLoadingImageLayout extends FrameLayout {

    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * True by default; when false, 0 is passed as both limits, which Volley treats as no limit.
     */
    private boolean useViewSize = true;
    private String url;
    private ImageLoader imageLoader;
    /**
     * Handle of the running or finished request; while non-null, no new request is made until
     * setImageUrl or detaching clears it.
     */
    private ImageLoader.ImageContainer imageContainer;
    /**
     * Kept for getBitmap and so onLayout knows the image is already in.
     */
    private Bitmap bitmap;

    public NetworkLoadingImageLayout(Context context) {
        super(context);
        init(context);
    }

    public NetworkLoadingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NetworkLoadingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /**
     * @param useViewSize true to ask for the image at the size of the view, false for full size
     */
    public void setUseViewSize(boolean useViewSize) {
        this.useViewSize = useViewSize;
    }

    /**
     * @return the image loaded, or null while none is in
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Loads the image at the given URL, replacing the one shown.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Same URL with a request already made: nothing is restarted or cleared, and the shown
        // image stays.
        if (TextUtils.equals(this.url, url) && imageContainer != null) {
            return;
        }
        this.url = url;
        this.imageLoader = imageLoader;
        if (imageContainer != null) {
            // Cancelled so the old request's answer no longer reaches this view.
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        bitmap = null;
        imageView.setImageBitmap(null);
        loadImageIfNeeded();
    }

    private void loadImageIfNeeded() {
        // Also hides the spinner when there is nothing to load, e.g. an empty or null URL or no
        // loader yet.
        if (imageContainer != null || TextUtils.isEmpty(url) || imageLoader == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        int maxWidth = 0;
        int maxHeight = 0;
        if (useViewSize) {
            if (getWidth() == 0 && getHeight() == 0) {
                // Asked again once the layout pass has given the view its size.
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            maxWidth = getWidth();
            maxHeight = getHeight();
        }
        progressBar.setVisibility(View.VISIBLE);
        // Captured so the listener can tell whether url changed after this request started.
        final String requestUrl = url;
        // Volley may call onResponse at once from inside this get call, either with a cached
        // bitmap or with a null bitmap while the real answer is still to come.
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (!requestUrl.equals(url)) {
                    return;
                }
                // A null bitmap is the immediate placeholder answer and leaves the spinner up;
                // only a real bitmap hides it.
                if (response.getBitmap() != null) {
                    bitmap = response.getBitmap();
                    imageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error only the spinner goes; imageContainer stays set, so setImageUrl with
                // the same URL starts no new request.
                if (requestUrl.equals(url)) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts the deferred request once the view has a size; skipped when a request exists or
        // the image is already in.
        if (imageContainer == null && bitmap == null) {
            loadImageIfNeeded();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled so no answer arrives for a detached view; clearing the container lets onLayout
        // restart the load after reattaching if no bitmap came.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
            // With no bitmap the spinner is hidden, since the load it stood for is cancelled.
            if (bitmap == null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        super.onDetachedFromWindow();
    }
}
