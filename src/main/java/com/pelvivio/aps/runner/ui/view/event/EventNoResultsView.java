/*
 * Shows either a no-results message (a title plus a cause) or a lost-connection panel in the same
 * space, with its children inflated from a layout when the view is built. Each show method hides
 * the other panel and makes the whole view visible, so callers switch state with a single call;
 * hide removes the whole view.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.LoseConnectionView;

public class EventNoResultsView extends LinearLayout {

    private View noResultsView;
    private LoseConnectionView loseConnectionView;
    private TextView titleView;
    private TextView causeView;

    public EventNoResultsView(Context context) {
        // The shorter constructors chain to the three-argument one, so initViews runs once
        // whichever constructor is used.
        this(context, null);
    }


    public EventNoResultsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public EventNoResultsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }


    private void initViews(Context context) {
        inflate(context, R.layout.layout_event_no_results, this);

        noResultsView = findViewById(R.id.view_not_results);

        titleView  = findViewById(R.id.tv_no_results_found);
        causeView  = findViewById(R.id.tv_cause);

        loseConnectionView = findViewById(R.id.view_lose_connection);
    }

    /**
     * Hide lose connection view
     */
    private void hideLoseConnection() {
        loseConnectionView.hide();
    }

    /**
     * Hide no results view
     */
    private void hideNoResults() {
        noResultsView.setVisibility(View.GONE);
    }

    /**
     * Show this view
     */
    private void showView() {
        setVisibility(View.VISIBLE);
    }

    public void showMessage(String message) {
        showTitleAndCause(message, null);
    }

    public void showCauseMessage(String cause) {
        showTitleAndCause(null, cause);
    }

    public void clearMessages() {
        hideLoseConnection();
        // A null title leaves the existing title text in place, so this hides the connection panel
        // and empties only the cause.
        showMessage((String) null);
    }

    public void setTextBlack() {
        titleView.setTextColor( getResources().getColor( R.color.black ) );
        causeView.setTextColor( getResources().getColor( R.color.black ) );
    }

    public void showTitleAndCause(String title, String cause) {
        hideLoseConnection();
        noResultsView.setVisibility(View.VISIBLE);
        showView();
        // A null title keeps the previous title. The cause is always set, so null empties it; for
        // example, showCauseMessage("x") keeps the old title and shows "x".
        if (title != null) {
            titleView.setText(title);
        }
        causeView.setText(cause);
    }
    /**
     * Show lose connection view with a retry listener
     */
    public void showRetryLoseConnection(View.OnClickListener clickListener) {
        // The no-results panel is hidden first so that only the connection panel and its retry
        // listener are shown.
        hideNoResults();
        loseConnectionView.show(clickListener);
        showView();
    }

    public void showLoseConnection() {
        loseConnectionView.stop();
    }

    /**
     * Hide this view
     */
    public void hide() {
        setVisibility(View.GONE);
    }
}
