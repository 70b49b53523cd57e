/*
 * Logged-out placeholder for the community tab: it shows a connect screen whose button opens
 * CustomisePassportActivity, and once onResume finds the user logged in, it swaps itself for
 * CommunityFragment in the R.id.content container. While the user is logged out, onResume instead
 * resets the activity's TransparentActionBar to a bare community title with both side buttons
 * hidden.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseFragment;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

public class BuddiesConnectFragment extends RunnerBaseFragment {

    /******************************************************************************
     override RunnerBaseFragment methods
     ******************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buddies_connect_layout, container, false);

        View btConnect = view.findViewById(R.id.textViewConnect);
        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connect button clicked
                if (!RunnerAndroidApplication.isUserLoggedIn()) {
                    // Only the logged-out case acts; a click while logged in does nothing.
                    Intent intent = new Intent().setClass(getActivity(), CustomisePassportActivity.class);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from CustomisePassportActivity after logging in
        // triggers the swap.
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            startRefreshing();
        } else {
            TransparentActionBar mObservableScrollView = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
            if (mObservableScrollView != null) {
                mObservableScrollView.setCenterText(R.string.label_community);
                mObservableScrollView.hideLeftButton();
                mObservableScrollView.hideRightButton();
                mObservableScrollView.setRightButton("", null);
            }
        }
    }

    /**
     * replace the content with fragment_community
     */
    private void startRefreshing() {
        // A private method separate from the base class's private startRefreshing: it replaces
        // content rather than showing a spinner. The isResumed check keeps commit() from running
        // outside the resumed state, since a commit after state save throws.
        if (isResumed()) {
            CommunityFragment fragment = new CommunityFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment, "fragment_community");
            fragmentTransaction.commit();
        }
    }
}
