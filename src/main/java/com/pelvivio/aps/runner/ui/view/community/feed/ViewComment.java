/*
 * Displays a compact comment as "name: message" in one text view with two tap regions. The bold
 * name with its colon reports the commenter to the user listener, and the rest fires the action
 * listener. bind builds a SpannableString carrying both spans and installs LinkMovementMethod so
 * that taps reach the spans. Both spans read the listener fields when tapped, so they call
 * whichever listeners the latest bind stored.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.PostComment;

public class ViewComment extends AppCompatTextView {

    private Context context;
    private ViewPost.UserClickListener userClickListener;
    private ViewPost.CommentActionListener actionListener;

    public ViewComment(Context context) {
        super(context);
        initView(context);
    }

    public ViewComment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewComment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        setTextAppearance(context, R.style.feed_comment_text);
    }

    public void bind(final PostComment comment, ViewPost.UserClickListener listener,
        ViewPost.CommentActionListener actionListener) {
        userClickListener = listener;
        this.actionListener = actionListener;

        SpannableString ss = new SpannableString(
                String.format("%s: %s", comment.getDisplayName(), comment.getMessage()));

        // Both colors come from the same resource, so the name and the message differ only in
        // weight and not in color.
        final int textColor = getResources().getColor(R.color.text_message);
        final int linkColor = getResources().getColor(R.color.text_message);

        ClickableSpan cs = new ClickableSpan() {
            public void onClick(View widget) {
                if (userClickListener != null) {
                    userClickListener.onUserClick(comment.getUserId(), comment.getDisplayName(),
                            MobileUser.UserType.GLOBAL.equals(comment.getUserType()));
                }
            }

            public void updateDrawState(TextPaint ds) {
                // no underline, bold
                ds.setColor(textColor);
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan actionSpan = new ClickableSpan() {
            public void onClick(View widget) {
                if (ViewComment.this.actionListener != null) {
                    ViewComment.this.actionListener.onAction();
                }
            }

            public void updateDrawState(TextPaint ds) {
                // no underline
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        };
        // the name span includes the ':' character
        ss.setSpan(cs, 0, comment.getDisplayName().length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The action span starts right after the colon and runs to the end; for "Ann: hi" the name
        // span covers 0–4 and the action span covers 4–7.
        ss.setSpan(actionSpan, comment.getDisplayName().length() + 1, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(ss);

        // Without a link movement method the TextView does not dispatch taps to
        // ClickableSpan.onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
