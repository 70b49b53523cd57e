/*
 * Host screen for one buddy's details: it reads the friend id and name from the launching intent
 * and, when the id is non-empty and a passport session exists, adds a BuddiesDetailsFragment to
 * R.id.content. Otherwise it logs the reason and finishes at once, so the screen never shows
 * without that fragment.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.pelvivio.passport.data.PassportSession;

/**
 * BuddiesDetailsActivity to show buddies' details
 */
public class BuddiesDetailsActivity extends RunnerBaseActivity {
    public static final String TAG = BuddiesDetailsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buddies_details);

        String friendId = getIntent().getStringExtra("ARGS_FRIEND_USER_ID");
        String friendName = getIntent().getStringExtra("ARGS_FRIEND_NAME");
        PassportSession session = RunnerAndroidApplication.getPassportSession();
        // Both checks must pass; an empty id is treated like a missing one.
        if (friendId != null && friendId.length() > 0 && session != null) {
            BuddiesDetailsFragment fragment = BuddiesDetailsFragment.newInstance(friendId, friendName);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content, fragment, "fragment_BuddiesDetailsFragment");
            fragmentTransaction.commit();
        } else {
            // When both checks fail, only the session message is logged.
            if (session != null) {
                Log.e(TAG, "Friend id is empty!");
            } else {
                Log.e(TAG, "session is empty!");
            }
            this.finish();
        }
    }
}
