/*
 * Shows a cheer button and a comment button for one post and passes taps to a listener supplied at
 * bind time. The constructor inflates the layout and finds both buttons, so bind can run only
 * after construction. bind sets the cheer button's selected state from whether the post can still
 * be cheered and attaches click handlers that read the listener field at tap time, so a later bind
 * replaces the callback. The selected state controls both the icon shown and whether a cheer tap
 * is passed on.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.utils.BitmapHelper;

public class ViewCheerCommentBar extends RelativeLayout {

    private Context context;
    private ImageView cheerButton;
    private ImageView commentButton;

    private Post post;
    private CheerCommentListener listener;

    public ViewCheerCommentBar(Context context) {
        super(context);
        initView(context);
    }

    public ViewCheerCommentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        inflate(context, R.layout.view_cheer_comment_bar, this);

        cheerButton = findViewById(R.id.imageViewCheerBtn);
        commentButton = findViewById(R.id.imageViewCommentBtn);
    }

    public void bind(final Post post, CheerCommentListener listener) {
        this.post = post;
        this.listener = listener;

        // A post that can no longer be cheered is shown selected, and the click handler below then
        // ignores taps on it.
        if (post.isCanCheer()) {
            setCheerSelected(false);
        } else {
            setCheerSelected(true);
        }

        cheerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on an already selected button are dropped. When onCheerClick returns false
                // the button is set to unselected again; this handler never sets it to selected.
                if (ViewCheerCommentBar.this.listener != null && !view.isSelected()) {
                    if (!ViewCheerCommentBar.this.listener.onCheerClick(post.getPostId())) {
                        setCheerSelected(false);
                    }
                }
            }
        });

        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewCheerCommentBar.this.listener != null) {
                    ViewCheerCommentBar.this.listener.onCommentClick(post);
                }
            }
        });
    }

    private void setCheerSelected(boolean isSelected) {
        cheerButton.setSelected(isSelected);
        // The selected icon is decoded from its drawable and tinted with the highlight color of
        // the current trainer's theme; the unselected branch restores the plain icon resource with
        // no tint step.
        if (isSelected) {
            // tint with current trainer color
            @ColorRes
            int colorRes = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
            int tint = ContextCompat.getColor(getContext(), colorRes);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_feed_cheer_selected);
            BitmapHelper.applyTintToView(bmp, cheerButton, tint);
        } else {
            cheerButton.setImageResource(R.drawable.ic_feed_cheer);
        }
    }

    /**
     * Host callbacks for bar taps; a false result from onCheerClick makes the bar reset its cheer
     * button to unselected.
     */
    public interface CheerCommentListener {

        boolean onCheerClick(long postId);

        void onCommentClick(Post post);
    }
}
