/*
 * Profile screen for one user that adds a UserProfileFragment under the fixed title bar, built
 * from the user id, display name and no-session flag extras; a missing id defaults to 0.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.R;

/**
 * 用户的个人资料页面
 */
public class FeedProfileActivity extends AbsFixedHeaderActivity {

    @Override
    protected void onPendingRefresh() {
        // After a logout, leaves this profile on the next resume through back handling.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the restored fragment is reused, so nothing is added.
        if (savedInstanceState != null) return;
        UserProfileFragment newFragment = UserProfileFragment.newInstance(
                getIntent().getLongExtra("EXTRA_USER_ID", 0L),
                getIntent().getStringExtra("EXTRA_USER_DISPLAY_NAME"),getIntent().getBooleanExtra("EXTRA_GLOBAL_NO_SESSION", false));

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content, newFragment, "fragment_feed_profile");
        ft.commit();
    }
}
