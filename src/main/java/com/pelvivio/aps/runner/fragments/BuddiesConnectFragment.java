/*
 * Shows a prompt for connecting to buddies, with ConnectClickListener handling taps on the connect
 * text. Each time the fragment resumes it checks whether buddies are connected. If they are, it
 * replaces itself in the R.id.content container with a new BuddiesListFragment tagged
 * "fragment_buddieslistfragment". If not, it sets the action bar to the buddies title with no back
 * button, no right button and an empty left button.
 */
package com.pelvivio.aps.runner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.views.TransparentActionBar;

public class BuddiesConnectFragment extends RunnerBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buddies_connect_layout, container, false);
        View.OnClickListener onClickListener = new ConnectClickListener(this);
        view.findViewById(R.id.textViewConnect).setOnClickListener(onClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so coming back after connecting switches straight to the
        // list.
        if (RunnerAndroidApplication.isBuddiesConnected()) {
            showBuddiesList();
        } else {
            TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
            if (actionBar != null) {
                actionBar.setCenterText(R.string.buddies_label);
                actionBar.hideBackButton();
                actionBar.hideRightButton();
                actionBar.setLeftButton("", null);
            }
        }
    }

    private void showBuddiesList() {
        final String tag = "fragment_buddieslistfragment";
        // The transaction is only built while the fragment is resumed. Otherwise nothing happens,
        // and the next onResume tries again.
        if (isResumed()) {
            BuddiesListFragment buddiesListFragment = new BuddiesListFragment();
            android.support.v4.app.ai_2 fragmentTransaction = getFragmentManager().a();
            fragmentTransaction.b(R.id.content, buddiesListFragment, tag);
            fragmentTransaction.a();
        }
    }
}
