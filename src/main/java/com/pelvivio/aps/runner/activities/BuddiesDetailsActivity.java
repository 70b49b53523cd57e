/*
 * Shows the buddy details screen for one friend, using the friend id and display name from the
 * launch intent. When the id is non-empty and a passport session exists, a BuddiesDetailsFragment
 * built from them goes into R.id.content under a fixed tag; otherwise the activity logs which one
 * is missing and closes.
 */
package com.pelvivio.aps.runner.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.fragments.BuddiesDetailsFragment;
import com.pelvivio.passport.data.PassportSession;

public class BuddiesDetailsActivity extends RunnerBaseActivity {
  public static final String TAG = BuddiesDetailsActivity.class.getSimpleName();

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buddies_details);

        String friendId = getIntent().getStringExtra("ARGS_FRIEND_USER_ID");
        String friendNameForBuddy = getIntent().getStringExtra("ARGS_FRIEND_NAME");
        PassportSession session = RunnerAndroidApplication.getPassportSession();
        // The session is checked first for the log message: when both are missing, only the
        // session message is logged.
        if (TextUtils.isEmpty(friendId) || session == null) {
            if(session != null)
            	{Log.e(TAG, "Friend id is empty!");}
            else
            	{Log.e(TAG, "session is empty!");}
            finish();
        }
        else{
        	BuddiesDetailsFragment buddiesDetailsFragment = BuddiesDetailsFragment.newInstance(friendId,friendNameForBuddy);

	        FragmentTransaction ftr = getSupportFragmentManager().a();
	        String tag = "fragment_BuddiesDetailsFragment";
	        ftr.a(R.id.content, buddiesDetailsFragment, tag);
	        ftr.a();
        }
    }
}
