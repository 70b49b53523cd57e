/*
 * Vertical, centred pair of title and message texts built in code. show makes the notice visible
 * and replaces its click listener. Each tap starts an endless pulse and then calls the retry
 * listener. stop and hide clear the pulse, so the caller can end it when the retry answers.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

/**
 * "No connection" notice with a retry action. Tapping the notice calls the retry listener and
 * pulses the notice until {@link #stop()} or {@link #hide()}.
 */
public class LoseConnectionView extends LinearLayout {

    private TextView titleView;
    private TextView messageView;

    public LoseConnectionView(Context context) {
        super(context);
        init(context);
    }

    public LoseConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoseConnectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.no_network_connection_title);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(R.string.no_network_connection_message);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the notice; a tap retries through the listener.
     */
    public void show(final View.OnClickListener retryListener) {
        // Clears any pulse left from an earlier retry, so a notice shown again starts out steady.
        stop();
        setVisibility(View.VISIBLE);
        // Replaced on every show, so only the latest retry listener is called.
        setOnClickListener(v -> {
            // The pulse starts before the retry, so a retry that answers at once and calls stop
            // from inside the listener still leaves the notice steady.
            startPulse();
            if (retryListener != null) {
                retryListener.onClick(v);
            }
        });
    }

    public void hide() {
        stop();
        setVisibility(View.GONE);
    }

    /**
     * Ends the pulse of a running retry; the notice stays as it is.
     */
    public void stop() {
        clearAnimation();
    }

    private void startPulse() {
        // Fades from full to 30% opacity over 600 ms and then reverses, so one full pulse takes
        // 1.2 s and repeats until clearAnimation.
        AlphaAnimation pulse = new AlphaAnimation(1.0f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }
}
