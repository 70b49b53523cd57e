/*
 * Base fragment that hooks a subclass into the host's back-press listeners, the event bus and
 * Flurry sessions, and gives it alert dialogs and two kinds of progress indicator. Back-press
 * registration spans onAttach to onDestroy, while bus registration spans onViewCreated to
 * onDestroyView, so events arrive only while a view exists. initRefreshLayout runs in
 * onActivityCreated and binds the optional swipe layout, which showProgress(false) and
 * hideProgress then drive; showProgress(true) uses a lazily built dialog instead. The
 * showAlertDialog overloads all go through AlertDialogFragment under one tag, so a new alert
 * replaces the one on screen.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.BugFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.eventbus.PlaceholderEvent;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.flurry.android.FlurryAgent;

public class RunnerBaseFragment extends BugFragment implements SwipeRefreshLayout.OnRefreshListener, TabBuddiesActivity.BackPressListener {
    /**
     * Built from this base class, so subclasses log under the base class's simple name, not their
     * own.
     */
    private static final String TAG = RunnerBaseFragment.class.getSimpleName();
    protected SwipeRefreshLayout refreshLayout;
    protected ProgressDialog progressDialog;

    /******************************************************************************
     override BugFragment methods
     ******************************************************************************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a TabBuddiesActivity host collects back-press listeners; under any other host
        // handleBackPress is not registered here.
        if (activity instanceof TabBuddiesActivity) {
            ((TabBuddiesActivity) activity).addBackPressListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so getView() here is the view from onCreateView; a subclass
        // must return a non-null view, or initRefreshLayout fails on getView().
        initRefreshLayout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so the subscription follows the view's
        // lifetime rather than the fragment's.
        EventBusRegistrar.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session starts and ends with the fragment's visibility, using the host
        // activity as context.
        FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusRegistrar.unregister(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, TAG + " onDestroy");
        Activity activity = getActivity();
        // Mirrors onAttach, removing the listener from the same host type before the fragment goes
        // away.
        if (activity instanceof TabBuddiesActivity) {
            ((TabBuddiesActivity) activity).removeBackPressListener(this);
        }
        super.onDestroy();
    }

    public void onEvent(PlaceholderEvent event) {
    }

    protected void showAlertDialog(int title, int message) {
        // The old alert with the same tag is removed and the new one shown in a single
        // transaction, which show() commits; the back-stack entry lets the whole swap be popped as
        // a unit.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alertDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(title, message);
        newFragment.show(ft, "alertDialog");
    }

    protected void showAlertDialog(int title, String message) {
        // Same remove-then-show sequence as the int/int overload; only the argument form differs.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alertDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(title, message);
        newFragment.show(ft, "alertDialog");
    }

    protected void showAlertDialog(String title, String message) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("alertDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(title, message);
        newFragment.show(ft, "alertDialog");
    }

    /**
     * refreshLayout initialization
     */
    protected void initRefreshLayout() {
        // Layouts without a view of this id leave refreshLayout null; startRefreshing and
        // hideProgress check for null, so a non-blocking showProgress then shows nothing.
        refreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        }
    }

    /******************************************************************************
     implement BackPressListener methods
     ******************************************************************************/
    @Override
    public boolean handleBackPress() {
        // The base handler only logs and returns false; subclasses override it to give the host
        // another answer.
        Log.d(TAG, TAG + " onBackPressed");
        return false;
    }

    /******************************************************************************
     implement SwipeRefreshLayout.OnRefreshListener method
     ******************************************************************************/
    @Override
    public void onRefresh() {

    }

    /******************************************************************************
     ProgressDialog and SwipeRefreshLayout
     ******************************************************************************/
    protected void showProgress(boolean blocking) {
        // true shows the blocking dialog and false uses the swipe spinner.
        if (blocking) {
            showProgressDialog();
        } else {
            startRefreshing();
        }
    }

    private void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    private void showProgressDialog() {
        // The dialog is created at most once per fragment instance and only while attached, since
        // it needs the activity as context; later calls reuse it.
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.transparentDialog);
            // show() comes before setContentView because ProgressDialog builds its own layout when
            // first shown, which would replace a view set earlier.
            progressDialog.show();
            progressDialog.setContentView(R.layout.view_cleanly_progress_bar);
        }
        if (progressDialog != null) {
            // Also reached when the dialog already exists, re-showing it after an earlier
            // hideProgress.
            progressDialog.show();
        }
    }

    protected void hideProgress() {
        // Clears both indicators whatever showProgress started; the dialog is dismissed but kept,
        // so showProgressDialog reuses it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /******************************************************************************
     sub class AlertDialogFragment
     ******************************************************************************/
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Set when dismiss() throws IllegalStateException, so the next onResume retries the
         * dismissal.
         */
        private boolean dismissPending = false;

        /**
         * Each factory stores only its own keys; onCreateDialog prefers a non-zero resource id and
         * falls back to the string key otherwise.
         */
        public static AlertDialogFragment newInstance(int title, int message) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("message", message);
            frag.setArguments(args);
            return frag;
        }

        public static AlertDialogFragment newInstance(int title, String message) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putString("message_str", message);
            frag.setArguments(args);
            return frag;
        }

        public static AlertDialogFragment newInstance(String title, String message) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title_str", title);
            args.putString("message_str", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Absent int keys read as 0. For newInstance(R.string.a, "Oops"), title is non-zero so
            // title_str becomes getString(title), while the message key is absent, so message
            // stays 0 and message_str keeps "Oops".
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message", 0);

            String title_str = getArguments().getString("title_str");
            String message_str = getArguments().getString("message_str");

            if (title != 0) {
                title_str = getString(title);
            }

            if (message != 0) {
                message_str = getString(message);
            }

            // The OK button has no listener; pressing it just closes the dialog.
            return new AlertDialog.Builder(getActivity()).setTitle(title_str).setMessage(message_str).setPositiveButton(R.string.dialog_ok, null).create();
        }

        @Override
        public void onResume() {
            // Retries a dismissal that failed earlier; the flag is cleared right after, so if this
            // retry fails too it is not tried again on a later resume.
            if (dismissPending)
                this.dismiss();
            dismissPending = false;
            super.onResume();
        }

        @Override
        public void dismiss() {
            try {
                super.dismiss();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Can not dismiss dialog.", e);
                dismissPending = true;
            }
        }
    }
}
