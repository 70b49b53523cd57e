/*
 * Shows one comment in full form: an avatar loaded through the application-wide image loader, the
 * display name, the time since creation and the message text. The constructor inflates the layout
 * and finds the child views, so bind can run only after construction. Tapping the name reports the
 * commenter's id and name, plus whether the user type equals GLOBAL, to the listener stored by the
 * latest bind.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.PostComment;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.utils.RelativeTimeFormatter;

public class ViewCommentDetails extends LinearLayout {

    private Context context;

    private PostComment comment;

    private CircleFadingNetworkImageView avatar;
    private TextView displayName;
    private TextView time;
    private TextView commentText;

    private ViewPost.UserClickListener userClickListener;

    public ViewCommentDetails(Context context) {
        super(context);
        initView(context);
    }

    public ViewCommentDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        inflate(context, R.layout.view_comment_details, this);

        avatar = findViewById(R.id.imageViewAvatar);
        displayName = findViewById(R.id.textViewDisplayName);
        time = findViewById(R.id.textViewTime);
        commentText = findViewById(R.id.textViewComment);
    }

    public void bind(final PostComment comment, final ViewPost.UserClickListener listener) {
        this.comment = comment;

        // Image fetching is left to the avatar widget, which is given the shared loader held by
        // the application instance.
        avatar.loadImage(comment.getPictureUrl(), RunnerAndroidApplication.getInstance().getImageLoader());

        this.userClickListener = listener;

        displayName.setText(this.comment.getDisplayName());
        displayName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, so with a null listener the name tap
                // does nothing.
                if (ViewCommentDetails.this.userClickListener != null) {
                    ViewCommentDetails.this.userClickListener.onUserClick(ViewCommentDetails.this.comment.getUserId(),
                            comment.getDisplayName(), MobileUser.UserType.GLOBAL.equals(comment.getUserType()));
                }
            }
        });

        // The creation date is shown as text relative to now through RelativeTimeFormatter.
        time.setText(RelativeTimeFormatter.formatTimeAgo(this.comment.getCreatedDate()));

        commentText.setText(this.comment.getMessage());
    }
}
