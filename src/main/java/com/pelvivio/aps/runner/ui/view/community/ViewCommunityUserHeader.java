/*
 * Switches between a user summary and a sign-in prompt inside one inflated layout, depending on
 * the loggedIn flag. That flag starts as true, and setLoggedIn swaps which of the two sub-views is
 * visible. getLayoutHeight reports the dimension for the current state, so callers can size around
 * the header. bind passes data on to the summary, and tapping sign-in opens
 * CustomisePassportActivity.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;

/**
 * User header showing the user summary when logged in, or a sign-in prompt otherwise.
 */
public class ViewCommunityUserHeader extends RelativeLayout {
    private Context context;
    private ViewUserSummary userSummary;
    private View userHeader;
    private View signInView;

    private int loggedInHeight;
    private int loggedOutHeight;

    private boolean loggedIn = true;

    public ViewCommunityUserHeader(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        loggedInHeight = getResources().getDimensionPixelSize(R.dimen.community_header_height);
        loggedOutHeight = getResources().getDimensionPixelSize(R.dimen.community_header_not_sign_height);
        // Inflates straight into this layout, so the findViewById calls below search its children.
        RelativeLayout.inflate(this.context, R.layout.view_feed_home_user_header, this);
        userSummary = findViewById(R.id.layout_user_summary);
	    userHeader = findViewById(R.id.layout_user_header);
	    signInView = findViewById(R.id.text_view_sign_in);
	    signInView.setOnClickListener(view -> openPassport());

		// The visibility is applied once here, because setLoggedIn only updates when the value
		// changes and the default state would otherwise never be shown.
		updateVisibility();
    }

	private void updateVisibility() {
		if (loggedIn) {
			userSummary.setVisibility(VISIBLE);
			userHeader.setVisibility(GONE);
		} else {
			userSummary.setVisibility(GONE);
			userHeader.setVisibility(VISIBLE);
		}
	}

	/**
	 * Gives the dimension chosen for the state, not a measured height, so it is correct even
	 * before layout.
	 */
	public int getLayoutHeight() {
		return loggedIn ? loggedInHeight : loggedOutHeight;
	}

	public void setLoggedIn(boolean loggedIn) {
		// A repeated value is ignored, leaving the views untouched.
		if (this.loggedIn != loggedIn) {
			this.loggedIn = loggedIn;
			updateVisibility();
		}
	}

	public ViewCommunityUserHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewCommunityUserHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only the logged-in summary gets data; the sign-in view has none.
     */
    public void bind(UserSummaryWithBadges userSummaryWithBadges, ViewUserSummary.ActionListener actionListener) {
        userSummary.bind(userSummaryWithBadges, actionListener);
    }

	private void openPassport() {
		Intent intent = new Intent().setClass(context, CustomisePassportActivity.class);
		context.startActivity(intent);
	}
}
