/*
 * Ties an ImageView to at most one Volley request at a time. loadImage cancels the request for any
 * other URL, stores the new URL and asks the loader; the callback checks that this URL is still
 * current before touching the view, so late answers for an old URL are ignored. onDraw clips the
 * image to a centred circle and strokes a ring just inside it, and detaching cancels the pending
 * request.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Round image (an avatar) loaded from a URL through a Volley {@link ImageLoader}. The picture is
 * clipped to a circle with a thin border around it; an image that had to come from the network
 * fades in. The drawable set in the layout stays as the placeholder for an empty URL.
 */
public class CircleFadingNetworkImageView extends ImageView {

    /**
     * Milliseconds of the fade-in for images that came from the network.
     */
    private static final long FADE_DURATION = 220;

    /**
     * Reused on each draw instead of building a path per frame.
     */
    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Taken in init from the drawable the layout set; shown for an empty URL, a missing loader, an
     * image not yet cached and an error.
     */
    private Drawable placeholder;
    private String url;
    /**
     * Handle to the last request; null when none was made or after it was cancelled.
     */
    private ImageLoader.ImageContainer imageContainer;

    public CircleFadingNetworkImageView(Context context) {
        super(context);
        init();
    }

    public CircleFadingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleFadingNetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        placeholder = getDrawable();
        // Centre-crop fills the whole view, so the circle cut from it has no empty edges.
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * @return the URL last given to {@link #loadImage(String, ImageLoader)}, or null
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the colour of the ring drawn around the picture.
     */
    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Loads the image at the given URL, cancelling a request still running for another one. An
     * empty URL shows the placeholder.
     */
    public void loadImage(String url, ImageLoader imageLoader) {
        if (imageContainer != null) {
            String requested = imageContainer.getRequestUrl();
            // Asking again for the URL already requested keeps the running request and its image
            // instead of restarting it.
            if (requested != null && requested.equals(url)) {
                return;
            }
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        this.url = url;
        // A null or empty URL, or no loader, shows the placeholder without a request, while url
        // still records what was asked for.
        if (TextUtils.isEmpty(url) || imageLoader == null) {
            setImageDrawable(placeholder);
            return;
        }
        // Final copy for the listener; it is compared with the field later to detect a newer
        // loadImage call.
        final String requestUrl = url;
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A newer loadImage call has changed url, so this answer is stale and dropped.
                if (!requestUrl.equals(CircleFadingNetworkImageView.this.url)) {
                    return;
                }
                Bitmap bitmap = response.getBitmap();
                if (bitmap == null) {
                    // Not in the cache: the placeholder shows until the network answers.
                    setImageDrawable(placeholder);
                } else if (isImmediate) {
                    // isImmediate is true when Volley answers from its cache during get, so the
                    // image is set without a fade.
                    setImageBitmap(bitmap);
                } else {
                    // Alpha drops to 0 before the bitmap is set, so the new image does not flash
                    // at full strength before it fades in.
                    setAlpha(0f);
                    setImageBitmap(bitmap);
                    animate().alpha(1f).setDuration(FADE_DURATION);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestUrl.equals(CircleFadingNetworkImageView.this.url)) {
                    setImageDrawable(placeholder);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // Cancelling keeps the callback from reaching a detached view.
            imageContainer.cancelRequest();
            imageContainer = null;
            // Loaded again from the URL once reattached.
            url = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so a view that is not square gets the largest centred circle.
        float radius = Math.min(cx, cy);
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        // The stroke is centred on its circle, so the ring is drawn half a stroke inside the
        // radius to stay whole within the view; for example, a 96 px view with a 6 px stroke draws
        // at radius 48 - 3 = 45.
        float half = borderPaint.getStrokeWidth() / 2f;
        // A view no wider than the stroke gets no ring, since its radius would be zero or
        // negative.
        if (radius > half) {
            canvas.drawCircle(cx, cy, radius - half, borderPaint);
        }
    }
}
