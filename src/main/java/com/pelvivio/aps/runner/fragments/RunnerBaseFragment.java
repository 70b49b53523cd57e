/*
 * Base class that hooks each of the app's fragments into the host's back-press listeners, the
 * event bus, an analytics session and the action bar controller, and shows one alert dialog at a
 * time. Each hook is paired: the back-press listener runs from onAttach to onDestroy when the host
 * is a TabBuddiesActivity, EventBus from onViewCreated to onDestroyView, and analytics from
 * onStart to onStop. The ActionBarController comes from a RunnerBaseActivity host and stays null
 * otherwise, so attachListView and detachListView check for it.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.activities.RefreshStartedListener;
import com.pelvivio.aps.runner.activities.RunnerBaseActivity;
import com.pelvivio.aps.runner.activities.TabBuddiesActivity;
import com.flurry.android.FlurryAgent;

import Events.EventBus;
import Events.FragmentEvent;

import actionbar.ActionBarController;
import actionbar.BackPressHandler;

public class RunnerBaseFragment extends Fragment implements RefreshStartedListener, BackPressHandler {
    /**
     * Package-visible so the alert dialog fragment logs under the same tag.
     */
    static final String TAG = RunnerBaseFragment.class.getSimpleName();

    /**
     * Null until initActivityHelper finds a RunnerBaseActivity host.
     */
    protected ActionBarController listHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TabBuddiesActivity) {
            ((TabBuddiesActivity)activity).addBackPressListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActivityHelper();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration lasts only as long as the view, so subclass handlers that touch views are
        // unregistered in onDestroyView.
        EventBus.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each visible period is its own analytics session, which is closed in onStop.
        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, TAG + " onDestroy");
        if (getActivity() instanceof TabBuddiesActivity) {
            ((TabBuddiesActivity) getActivity()).removeBackPressListener(this);
        }
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onEvent(FragmentEvent e) {
    }

    protected void showAlertDialogRes(int title, int message) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any dialog already tagged alertDialog is removed in the same transaction that shows the
        // new one, so only one is present; the transaction is added to the back stack.
        Fragment prev = getFragmentManager().findFragmentByTag("alertDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        RunnerBaseFragment$AlertDialogFragment newFragment = RunnerBaseFragment$AlertDialogFragment.newInstanceWithResIds(title, message);
        newFragment.show(transaction, "alertDialog");
    }

    /**
     * Does the same replacement as showAlertDialogRes but with plain text, such as server error
     * messages.
     */
    protected void showAlertDialogText(String title, String message) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alertDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        RunnerBaseFragment$AlertDialogFragment newFragment = RunnerBaseFragment$AlertDialogFragment.newInstanceWithText(title, message);
        newFragment.show(transaction, "alertDialog");
    }

    @Override
    public boolean onBackPressed2() {
        Log.d(TAG, TAG + " onBackPressed");
        return false;
    }

    @Override
    public void onRefreshStarted(View view) {
    }

    protected void initActivityHelper() {
        if (getActivity() instanceof RunnerBaseActivity) {
            listHelper = ((RunnerBaseActivity) getActivity()).getActionBarController();
        }
    }

    /**
     * Fetches the controller if onActivityCreated has not done so, and skips attaching when the
     * host provides none.
     */
    protected void attachListView(View listView) {
        if (listHelper == null) {
            initActivityHelper();
        }
        if (listHelper != null) {
            listHelper.attachView(listView, this);
        }
    }

    protected void detachListView() {
        if (listHelper != null) {
            listHelper.detachView();
        }
    }
}
