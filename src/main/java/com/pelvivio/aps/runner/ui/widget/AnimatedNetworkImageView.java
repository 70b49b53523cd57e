package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that loads its image through an {@link ImageLoader}, with fade animation support.
 *
 */
public class AnimatedNetworkImageView extends ImageView
{
    /** The URL of the network image to load */
    private String url;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    int defaultImageResId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    int errorImageResId;

    /** Local copy of the ImageLoader. */
    private ImageLoader imageLoader;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageLoader.ImageContainer imageContainer;

    /**
     * Image view that loads from a URL through a Volley ImageLoader. The request is deferred until
     * the view has a size, and it is cancelled on detach.
     */
    public AnimatedNetworkImageView(Context context)
    {
        this(context, null);
    }

    public AnimatedNetworkImageView(Context context, AttributeSet attrs)
    {
        // The three-argument constructor below already reads the src attribute, so this second
        // read only repeats it.
        this(context, attrs, 0);

        loadDefaultImageFromAttributes(context, attrs);
    }

    public AnimatedNetworkImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        loadDefaultImageFromAttributes(context, attrs);
    }

    private void loadDefaultImageFromAttributes(Context context, AttributeSet attrs)
    {
        // The android:src attribute, if set, becomes the placeholder shown while the URL is empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        defaultImageResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
    }

    /**
     * Sets URL of the image that should be loaded into this view. If the URL is empty, the default
     * image specified by {@link AnimatedNetworkImageView#setDefaultImageResId(int)} is shown.
     *
     * NOTE: If applicable, {@link AnimatedNetworkImageView#setDefaultImageResId(int)} and
     * {@link AnimatedNetworkImageView#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader)
    {
        this.url = url;
        this.imageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNeeded(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage)
    {
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage)
    {
        errorImageResId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNeeded(final boolean isInLayoutPass)
    {
        int width = getWidth();
        int height = getHeight();

        // getLayoutParams() is null before the view is attached to a parent; the load then waits
        // for a layout pass.
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean isFullyWrapContent = params != null
                && params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // if the view's bounds aren't known yet, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent)
        {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(url))
        {
            if (imageContainer != null)
            {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            // Only positive resource ids are valid here, so 0 means no placeholder.
            if (defaultImageResId > 0)
            {
                setImageResource(defaultImageResId);
            }
            else
            {
                setImageBitmap(null);
            }
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null)
        {
            // A repeat call for the same URL keeps the current request or image instead of
            // refetching it.
            if (imageContainer.getRequestUrl().equals(url))
            {
                // if the request is from the same URL, return.
                return;
            }
            else
            {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                // The old image is cleared so a stale picture is not shown while the new URL
                // loads.
                setImageBitmap(null);
            }
        }

        int maxWidth = width;
        int maxHeight = height;

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        boolean imageCachedLocaly = imageLoader.isCached(url, maxWidth, maxHeight);
        ImageLoader.ImageContainer newContainer =
                imageLoader.get(url, new ImageLoadListener(this, isInLayoutPass, imageCachedLocaly), maxWidth, maxHeight);

        // update the ImageContainer to be the new bitmap container.
        imageContainer = newContainer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass is the first point where the bounds are known, so a deferred load starts
        // here.
        loadImageIfNeeded(true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (imageContainer != null)
        {
            // If the view was bound to an image request, cancel it and clear out the image from the view
            imageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Sets the {@link Bitmap} without a fade animation.
     *
     * @param bitmap The {@link Bitmap} to display in the {@link ImageView}
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap)
    {
        // Every external bitmap set bypasses the fade. The fade path is reached only through
        // setBitmapWithFade with true.
        setBitmapWithFade(bitmap, false);
    }

    private void setBitmapWithFade(final Bitmap bitmap, final boolean shouldFadeIn)
    {
        if (!shouldFadeIn)
        {
            super.setImageBitmap(bitmap);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            {

                // A zero-duration animation snaps the view to hidden and shrunk. FadeListener then
                // swaps in the bitmap when it ends.
                animate().scaleY(0.95f).scaleX(0.95f).alpha(0)
                        .setDuration(0)
                        .setListener(new FadeListener(this, bitmap));
            }
            else
            {
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]
                {
                        new ColorDrawable(android.R.color.transparent),
                        new BitmapDrawable(getResources(), bitmap)
                });

                super.setImageDrawable(transitionDrawable);
                // This is the fallback for old platforms: a 220 ms cross-fade from the first layer
                // to the bitmap.
                transitionDrawable.startTransition(220);
            }
        }
    }

}
