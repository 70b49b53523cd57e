/*
 * Horizontal bar of two equal-width buttons whose clicks run callbacks held in fields, so the
 * callbacks can be swapped after the buttons exist. setOnShareListener installs the usual pair:
 * Facebook hides the panel and notifies the listener, and e-mail sends the notes of the session
 * given to shareSession through an ACTION_SEND chooser. shareSession must come before a choice for
 * the e-mail to carry anything; with no session the e-mail choice only hides the panel.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvivio.aps.c25k.R;

import app.data.WorkoutSession;

/**
 * Share panel with a Facebook and an e-mail choice. The screen says what each choice does; the
 * panel hides itself when the e-mail is chosen, and the screen hides it for Facebook.
 */
public class WidgetShare extends LinearLayout {

    /**
     * Either may be null; a click then does nothing, beyond the e-mail button hiding the panel.
     */
    private Runnable facebookCallback;
    private Runnable emailCallback;

    public WidgetShare(Context context) {
        super(context);
        init(context);
    }

    public WidgetShare(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WidgetShare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        Button facebookButton = new Button(context);
        facebookButton.setText(R.string.share_via_facebook);
        facebookButton.setOnClickListener(v -> {
            if (facebookCallback != null) {
                facebookCallback.run();
            }
        });
        // Width 0 with weight 1 gives each button half of the bar.
        addView(facebookButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        Button emailButton = new Button(context);
        emailButton.setText(R.string.share_via_email);
        emailButton.setOnClickListener(v -> {
            // Hidden before the callback runs, so the panel goes away even when no e-mail callback
            // is set.
            setShown(false);
            if (emailCallback != null) {
                emailCallback.run();
            }
        });
        addView(emailButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * @param facebookCallback run when Facebook is chosen
     * @param emailCallback    run when e-mail is chosen
     */
    public void setShareCallbacks(Runnable facebookCallback, Runnable emailCallback) {
        this.facebookCallback = facebookCallback;
        this.emailCallback = emailCallback;
    }

    public void setShown(boolean shown) {
        setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void show() {
        setShown(true);
    }

    /**
     * Opens the mail apps' chooser with the given subject and HTML body.
     */
    public void sendEmail(String title, String htmlBody) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The body is sent as styled text made by Html.fromHtml; a null body becomes an empty
        // string.
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, htmlBody == null ? "" : Html.fromHtml(htmlBody));
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(getContext() instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(chooser);
    }

    /**
     * Told when the user picks Facebook to share the workout run the panel was opened for.
     */
    public interface OnShareListener {
        void onShare();
    }

    /**
     * The run the panel was last opened for; its notes go into the e-mail choice.
     */
    private WorkoutSession sharedSession;

    /**
     * Facebook runs the listener after hiding the panel; e-mail sends the run's notes.
     */
    public void setOnShareListener(final OnShareListener listener) {
        setShareCallbacks(() -> {
            setShown(false);
            if (listener != null) {
                listener.onShare();
            }
        }, () -> {
            // With no session yet the e-mail choice does nothing more than hide the panel.
            if (sharedSession != null) {
                // The week's name is both the subject and the chooser title; the run's comments
                // are the body, read as HTML.
                sendEmail(sharedSession.getWeek().getName(), sharedSession.getStats().getComments());
            }
        });
    }

    /**
     * Opens the panel for the given run.
     */
    public void shareSession(WorkoutSession session) {
        // Read by the e-mail callback at click time, so the last session passed in is the one
        // sent.
        this.sharedSession = session;
        show();
    }

    /**
     * While a share is being prepared the choices cannot be picked.
     */
    public void setLoading(boolean loading) {
        // Covers every child, which here means both buttons.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(!loading);
        }
    }
}
