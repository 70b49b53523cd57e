/*
 * Renders one feed post as a card. It has a header with the author's avatar, a clickable author
 * name followed by the post-type title, a caption and a relative time, then a content area chosen
 * by post type, a block of likes and comments, and an optional cheer/comment action bar. bind
 * stores the post, the detailed flag and a FeedListener, then builds each part. Every child widget
 * gets its own small listener that forwards to the FeedListener. The content and comment
 * containers are emptied and refilled on each bind. setActionBarVisible needs a post, so bind must
 * run before it.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.PostCheer;
import com.pelvivio.aps.runner.model.data.feed.PostComment;
import com.pelvivio.aps.runner.model.data.feed.PostImageAndLink;
import com.pelvivio.aps.runner.model.data.feed.PostWorkout;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.utils.RelativeTimeFormatter;

import java.util.List;

public class ViewPost extends LinearLayout {

    private Context context;

    private Post post;

    private CircleFadingNetworkImageView avatar;
    private TextView titleView;
    private TextView captionView;
    private TextView timeView;
    private FrameLayout contentContainer;
    private LinearLayout commentContainer;
    private FrameLayout actionsContainer;
    private ViewCheerCommentBar cheerCommentBar;

    private FeedListener listener;

    /**
     * When true, the card shows at most three compact ViewComment rows, a single-line likes
     * summary, a "View all" row, the action bar and a whole-card click handler. When false, every
     * comment is shown as a ViewCommentDetails.
     */
    private boolean detailed = false;

    public ViewPost(Context context) {
        super(context);
        initView(context);
    }

    public ViewPost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        inflate(context, R.layout.view_post, this);
        setBackgroundResource(R.drawable.shape_card);
        setOrientation(LinearLayout.VERTICAL);

        avatar = findViewById(R.id.imageViewAvatar);
        titleView = findViewById(R.id.textViewDisplayNameAndTitle);
        timeView = findViewById(R.id.textViewTime);
        captionView = findViewById(R.id.textViewCaption);

        contentContainer = findViewById(R.id.viewContentContainer);

        commentContainer = findViewById(R.id.viewCommentContainer);
        actionsContainer = findViewById(R.id.viewActionsContainer);
    }

    public void bind(Post post, boolean detailed, FeedListener listener) {
        this.detailed = detailed;
        this.listener = listener;
        this.post = post;

        // setFeedViews and setCheersAndComments read the detailed and listener fields, so those
        // fields are assigned before these calls.
        setFeedViews(post);
        setContent(post, detailed);

        setCheersAndComments(post.getCheers(), post.getHighFiveTotal(), post.getComments(), post.getCommentTotal());

        // When detailed is false the action bar is left untouched here, so it keeps whatever state
        // setActionBarVisible last gave it.
        if (detailed) {
            setActionBarVisible(true);
        }
    }

    public void setActionBarVisible(boolean visible) {
        // The bar binds against the current post, so calling this before bind throws.
        if (post == null) {
            throw new NullPointerException("Post haven't been set");
        }

        // The old bar is removed and its field cleared before visibility is decided, so repeated
        // calls never stack bars.
        actionsContainer.removeAllViews();
        cheerCommentBar = null;

        if (visible) {
            actionsContainer.setVisibility(View.VISIBLE);

            cheerCommentBar = new ViewCheerCommentBar(context);
            actionsContainer.addView(cheerCommentBar);
            // Cheer taps return FeedListener.onCheerClick's result to the bar, which resets its
            // button when the result is false.
            cheerCommentBar.bind(post, new ViewCheerCommentBar.CheerCommentListener() {
                @Override
                public boolean onCheerClick(long postId) {
                    return listener.onCheerClick(postId);
                }

                @Override
                public void onCommentClick(Post post) {
                    listener.onCommentClick(post);
                }
            });
        } else {
            actionsContainer.setVisibility(View.GONE);
        }
    }

    private void setFeedViews(final Post post) {
        // The title stays empty when the post type is missing or its title resource id is not
        // positive.
        String title = "";
        if (post.getPostType() != null && post.getPostType().getTitleResId() > 0) {
            title = context.getString(post.getPostType().getTitleResId());
        }

        String name = "";
        boolean isGlobal = false;
        if (post.getAuthor() != null) {
            name = post.getAuthor().getDisplayName();
            isGlobal = MobileUser.UserType.GLOBAL.equals(post.getAuthor().getUserType());
        }

        // The header text is "name title", and the bold, underline-free span covers only the name;
        // for name "Ann" the span is 0–3. With no author the name is empty and the text starts
        // with a space.
        SpannableString ss = new SpannableString(String.format("%s %s", name, title));

        // The value is copied into a final local so the anonymous span can capture it.
        final boolean authorIsGlobal = isGlobal;
        ClickableSpan cs = new ClickableSpan() {
            public void onClick(View widget) {
                if (ViewPost.this.listener != null) {
                    ViewPost.this.listener.onUserClick(post.getAuthor().getMobilePersonId(),
                            post.getAuthor().getDisplayName(), authorIsGlobal);
                }
            }

            public void updateDrawState(TextPaint ds) {
                // no underline, bold
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ds.setUnderlineText(false);
            }
        };

        ss.setSpan(cs, 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        titleView.setText(ss);

        titleView.setMovementMethod(LinkMovementMethod.getInstance());

        if (post.getAuthor() != null) {
            avatar.loadImage(post.getAuthor().getPictureUrl(), RunnerAndroidApplication.getInstance().getImageLoader());
        } else {
            avatar.loadImage(null, RunnerAndroidApplication.getInstance().getImageLoader());
        }

        // The caption is hidden with GONE when the message is null or empty, so it takes no space
        // in the card.
        if (!TextUtils.isEmpty(post.getMessage())) {
            captionView.setText(post.getMessage());
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setText("");
            captionView.setVisibility(View.GONE);
        }

        if (post.getCreatedDate() != null) {
            timeView.setText(RelativeTimeFormatter.formatTimeAgo(post.getCreatedDate()));
        } else {
            timeView.setText("");
        }

        // The whole-card tap that opens the post is attached only in detailed mode and goes to
        // onPostClick with the post bound here.
        if (detailed) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPostClick(post);
                    }
                }
            });
        }
    }

    /**
     * readOnly receives the detailed flag from bind, and only the badge content uses it. The
     * container is emptied first and stays empty for a missing or unhandled type or a missing
     * payload.
     */
    private void setContent(Post post, boolean readOnly) {
        contentContainer.removeAllViews();

        if (post == null || post.getPostType() == null) return;

        switch (post.getPostType()) {
            case ENDURANCEWORKOUT:
                if (post.getWorkout() != null) {
                    setWorkoutView(post.getWorkout());
                }
                break;
            // These three post types share the badge view, and each reads its image from
            // getImageAndLink.
            case BADGE:
            case WORKOUT_COMPLETE:
            case PROGRAM_COMPLETE:
                if (post.getImageAndLink() != null) {
                    setBadgeView(post.getImageAndLink(), readOnly);
                }
                break;
            case IMAGEANDLINK:
                if (post.getImageAndLink() != null) {
                    setImageAndLink(post.getImageAndLink());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each content setter shows the container and adds a newly built child for a non-null payload,
     * and hides the container when given null.
     */
    private void setWorkoutView(PostWorkout workout) {
        if (workout != null) {
            contentContainer.setVisibility(View.VISIBLE);
            ViewPostContentWorkout wv = new ViewPostContentWorkout(context);
            wv.setWorkout(workout);
            contentContainer.addView(wv);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void setImageAndLink(PostImageAndLink content) {
        if (content != null) {
            contentContainer.setVisibility(View.VISIBLE);
            ViewPostContentImageAndLink v = new ViewPostContentImageAndLink(context);
            v.setImageAndLink(content);
            contentContainer.addView(v);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    private void setBadgeView(PostImageAndLink badge, boolean readOnly) {
        if (badge != null) {
            contentContainer.setVisibility(View.VISIBLE);
            ViewPostContentBadge v = new ViewPostContentBadge(context);
            v.bind(badge, readOnly);
            contentContainer.addView(v);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the likes row if there is one, then the comment rows, then either a "View all" row or
     * an empty-state message. lp1 applies side padding only, and lp2 also adds a top margin to
     * space the rows apart.
     */
    private void setCheersAndComments(List<PostCheer> cheers, final int totalCheers, List<PostComment> comments,
        int totalComments) {
        boolean cheersLayout = false;
        commentContainer.removeAllViews();

        final int padding = context.getResources().getDimensionPixelSize(R.dimen.feed_comment_padding);
        final int topMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_comment_top_margin);
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = padding;
        lp1.rightMargin = padding;
        // The likes row appears only when the cheer list is non-empty; totalCheers is shown as
        // given and can be larger than the list.
        if (cheers != null && cheers.size() > 0) {
            ViewCheers cheersView = new ViewCheers(context);
            cheersView.setCheers(cheers, totalCheers, detailed, new UserClickListener() {
                @Override
                public void onUserClick(long userId, String name, boolean isGlobal) {
                    if (listener != null) {
                        listener.onUserClick(userId, name, isGlobal);
                    }
                }
            });
            commentContainer.addView(cheersView, lp1);
            cheersLayout = true;
        }

        // The same lp2 object is assigned to several children, so changing it later would affect
        // all of them.
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp2.topMargin = topMargin;
        lp2.leftMargin = padding;
        lp2.rightMargin = padding;
        if (comments != null) {
            int commentNumber = 0;
            for (PostComment c : comments) {
                commentNumber++;
                // The counter is increased before the check, so detailed mode renders comments 1–3
                // and stops when it reaches the fourth.
                if (detailed && commentNumber > 3) break;

                if (detailed) {
                    ViewComment v = new ViewComment(context);
                    v.bind(c, new UserClickListener() {
                        @Override
                        public void onUserClick(long userId, String name, boolean isGlobal) {
                            if (listener != null) {
                                listener.onUserClick(userId, name, isGlobal);
                            }
                        }
                    }, new CommentActionListener() {
                        @Override
                        public void onAction() {
                            if (listener != null) {
                                listener.onPostClick(post);
                            }
                        }
                    });
                    if (cheersLayout || commentNumber > 1) {
                        // if cheers haven't been added, don't add top margin
                        // for the first comment
                        v.setLayoutParams(lp2);
                    }

                    commentContainer.addView(v);
                } else {
                    ViewCommentDetails v = new ViewCommentDetails(context);
                    v.bind(c, new UserClickListener() {
                        @Override
                        public void onUserClick(long userId, String name, boolean isGlobal) {
                            if (listener != null) {
                                listener.onUserClick(userId, name, isGlobal);
                            }
                        }
                    });
                    // In full mode only the first comment gets explicit params, with a top margin
                    // and no side padding; later ones are added without params.
                    if (commentNumber == 1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = topMargin;
                        commentContainer.addView(v, lp);
                    } else {
                        commentContainer.addView(v);
                    }
                }
            }

            // The total from the server is used, not the list size: with totalComments 5 and three
            // rows rendered, "View all 5 comments" is added. This row appears only when the
            // comment list is non-null.
            if (detailed && totalComments > 3) {
                final TextView view = new TextView(context);
                view.setTextAppearance(context, R.style.feed_view_all_comments);
                view.setText(String.format("View all %d comments", totalComments));
                view.setLayoutParams(lp2);
                commentContainer.addView(view);
            }
        }

        // The empty-state row appears only when nothing at all was added, meaning no likes row and
        // no comment rows.
        if (commentContainer.getChildCount() == 0) {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, R.style.feed_view_all_comments);
            textView.setText(R.string.feed_comment_empty);
            commentContainer.addView(textView, lp1);
        }
    }

    // region callback interfaces

    protected interface UserClickListener {
        /**
         * isGlobal is passed as true by the child views when the user's type equals
         * MobileUser.UserType.GLOBAL.
         */
        void onUserClick(long userId, String name, boolean isGlobal);
    }

    protected interface CommentActionListener {
        /**
         * This is fired by the message part of a compact comment, and ViewPost maps it to
         * onPostClick for the bound post.
         */
        void onAction();
    }

    /**
     * Host callbacks for the card; returning false from onCheerClick makes the action bar reset
     * its cheer button to unselected.
     */
    public interface FeedListener {

        boolean onCheerClick(long postId);

        void onCommentClick(Post post);

        void onUserClick(long userId, String name, boolean isGlobal);

        void onPostClick(Post post);
    }

    // endregion
}
