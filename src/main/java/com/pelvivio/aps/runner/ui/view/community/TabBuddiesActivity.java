/*
 * Activity that hosts the community screen. It places a CommunityFragment in its content container
 * and shows the reminder activity once when the stored reminder flag is off. It also passes Back
 * presses to fragments that register as listeners. Listeners sit on a stack and only the most
 * recently added one is asked, so a fragment must add itself when it starts handling Back and
 * remove itself when it stops.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;

import com.pelvivio.aps.c25k.R;

import java.util.Stack;

public class TabBuddiesActivity extends CommunityBaseActivity {
    private static final String TAG = TabBuddiesActivity.class.getSimpleName();

    public interface BackPressListener {
        boolean handleBackPress();
    }

    private Stack<BackPressListener> backPressListeners;

    /**
     * Loaded from RemindCommunityActivity in onCreate. False means the reminder screen has not
     * been shown yet.
     */
    private boolean reminderChecked;

    public TabBuddiesActivity() {
        super();
        backPressListeners = new Stack<>();
        reminderChecked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_settings_layout);

        // Runs on every onCreate, including recreation, so the content container always gets a
        // fresh CommunityFragment.
        showCommunityFragment();

        reminderChecked = RemindCommunityActivity.isRemindEnabled(this);
    }

    private void showCommunityFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CommunityFragment communityFragment = new CommunityFragment();
        ft.replace(R.id.content, communityFragment);
        ft.commit();
    }

    @Override
    protected void onPendingRefresh() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set and stored before the reminder starts, so coming back from the reminder
        // screen does not launch it again.
        if (!reminderChecked) {
            reminderChecked = true;
            RemindCommunityActivity.setRemindEnabled(this, reminderChecked);
            startRemindActivity();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, TAG + " onBackPressed");
        boolean intercepted = false;
        // If the top listener returns false, the default Back runs. Listeners lower in the stack
        // are never asked.
        if (backPressListeners.size() > 0) {
            intercepted = backPressListeners.lastElement().handleBackPress();
        }
        if (!intercepted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 52: {
                // No action is taken on the result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    private void startRemindActivity() {
        Intent intent = new Intent(this, RemindCommunityActivity.class);
        startActivityForResult(intent, 0);
    }

    public void addBackPressListener(BackPressListener listener) {
        Log.d("TabBuddiesActivity", "TabBuddiesActivity addBackPressListener " + listener);
        backPressListeners.add(listener);
    }

    public void removeBackPressListener(BackPressListener listener) {
        Log.d("TabBuddiesActivity", "TabBuddiesActivity removeBackPressListener " + listener);
        // Removes the listener by equality from any position, not only from the top.
        backPressListeners.remove(listener);
    }
}
