/*
 * Displays the image of a badge-style post inside a loading image frame with 10 dp of bottom
 * padding. Unless it is read-only, tapping it opens a preview of the loaded bitmap. bind loads the
 * URL through the application-wide image loader. The preview opens only when the view's context is
 * an Activity and getBitmap returns a bitmap.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.feed.PostImageAndLink;
import com.pelvivio.aps.runner.ui.view.community.ImagePreviewDialog;
import com.pelvivio.aps.runner.ui.widget.NetworkLoadingImageLayout;
import com.pelvivio.aps.runner.utils.InviteHelper;

public class ViewPostContentBadge extends RelativeLayout {

    private Context context;

    private NetworkLoadingImageLayout imageLayout;

    public ViewPostContentBadge(Context context) {
        super(context);
        initView(context);
    }

    public ViewPostContentBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        inflate(context, R.layout.view_post_content_badge, this);

        imageLayout = findViewById(R.id.framedNetworkLoadingImage);

        setPadding(0, 0, 0, InviteHelper.dpToPx(this.context, 10f));
    }

    public void bind(PostImageAndLink content, boolean readOnly) {
        if (content == null) return;

        // setUseViewSize(false) is applied only in interactive mode; a read-only bind leaves the
        // current setting unchanged.
        if (!readOnly) {
            imageLayout.setUseViewSize(false);
        }

        imageLayout.setImageUrl(content.getImageUrl(), RunnerAndroidApplication.getInstance().getImageLoader());

        // A read-only bind clears both the listener and clickability, so an instance bound as
        // interactive earlier stops responding to taps.
        if (readOnly) {
            imageLayout.setOnClickListener(null);
            imageLayout.setClickable(false);
        } else {
            imageLayout.setOnClickListener(v -> {
                // A tap does nothing until getBitmap returns a non-null bitmap.
                if (context != null && context instanceof Activity) {
                    Bitmap bitmap = imageLayout.getBitmap();
                    if (bitmap != null) {
                        ImagePreviewDialog.showImagePreview(context, bitmap);
                    }
                }
            });
        }
    }
}
