/*
 * Shows a feed post made of an image with an optional link, laid out from a layout resource and
 * padded 10 dp at the bottom in init. setImageAndLink loads the image through the application's
 * shared image loader and, only when the post has a target URL, makes the whole view open that URL
 * in an outside app on tap. A post without a target URL has its click listener removed and is made
 * non-clickable, so a recycled view never keeps a link from an earlier post.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.feed.PostImageAndLink;
import com.pelvivio.aps.runner.ui.widget.NetworkLoadingImageLayout;
import com.pelvivio.aps.runner.utils.InviteHelper;

public class ViewPostContentImageAndLink extends RelativeLayout {

    /**
     * Kept from construction so the click listener can start the browsing activity.
     */
    private Context context;
    private NetworkLoadingImageLayout imageLayout;

    public ViewPostContentImageAndLink(Context context) {
        super(context);
        init(context);
    }

    public ViewPostContentImageAndLink(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A null post leaves the view showing whatever it was last bound to.
     */
    public void setImageAndLink(final PostImageAndLink imageAndLink) {

        if (imageAndLink == null) {
            return;
        }

        imageLayout.setImageUrl(imageAndLink.getImageUrl(), RunnerAndroidApplication.getInstance().getImageLoader());

        if (TextUtils.isEmpty(imageAndLink.getTargetUrl())) {
            // Both calls are needed: setting a null listener does not by itself make the view
            // non-clickable again.
            setOnClickListener(null);
            setClickable(false);
        }
        else {
            // The listener captures this post, so binding a new post must replace it, which the
            // next call of this method does.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        // Force an http scheme when the link has none.
                        String link = imageAndLink.getTargetUrl();
                        if (!link.startsWith("http://") && !link.startsWith("https://")) {
                            link = "http://" + link;
                        }
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        // Any exception from starting the activity, such as no installed app that
                        // handles the link, is logged rather than crashing the feed.
                        try {
                            context.startActivity(linkIntent);
                        }
                        catch (Exception e) {
                            Log.e("ImageAndLink", "No activity found for url", e);
                        }
                    }
                }
            });
        }
    }

    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.view_post_content_image_and_link, this);

        imageLayout = findViewById(R.id.framedNetworkLoadingImage);

        // The bottom padding is converted from dp so the gap below the image scales with screen
        // density.
        setPadding(0, 0, 0, InviteHelper.dpToPx(this.context, 10.0f));
    }
}
