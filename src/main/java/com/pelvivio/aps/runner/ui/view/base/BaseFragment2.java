/*
 * Ties a fragment's event bus registration and its presenters' views to the view lifecycle, while
 * the presenters themselves live until the fragment is destroyed. Subclasses call attachPresenter
 * once their view exists and initSwipeRefresh once it is laid out. The loading helpers then choose
 * between a blocking dialog and the swipe spinner. The many alert methods all end in one
 * showMessageDialog, which refuses to show once the fragment has left its activity.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.presenter.Presenter;
import com.pelvivio.aps.runner.presenter.View2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the AppCompat fragments. It registers with the event bus from view creation to view
 * destruction, keeps the presenters it attached and releases them with the fragment, and holds the
 * swipe-refresh, loading and alert helpers its subclasses share.
 */
public abstract class BaseFragment2 extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, BackHandlingFragment, BackPressListener {
    private static final String TAG = BaseFragment2.class.getSimpleName();

    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created lazily by showProgressDialog and kept for reuse across shows.
     */
    protected ProgressDialog progressDialog;

    /**
     * Each presenter appears once; the list keeps them across view recreations so that
     * onDestroyView can detach them and onDestroy can release them.
     */
    private final List<Presenter<?>> presenters = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is tied to the view lifecycle, so events never arrive while no view exists.
        EventBusRegistrar.register(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops events from reaching handlers while the view is being torn
        // down.
        EventBusRegistrar.unregister(this);
        // Also dismisses a progress dialog left open, so it does not outlive the view it was shown
        // for.
        hideLoading();
        // The presenters outlive the view; they are attached again when a new view is created.
        for (Presenter<?> presenter : presenters) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        for (Presenter<?> presenter : presenters) {
            presenter.onDestroy();
        }
        // Clearing drops the references, so released presenters are no longer held by the
        // fragment.
        presenters.clear();
        super.onDestroy();
    }

    /**
     * Name of this screen, as shown in reports. Defaults to the class name.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /******************************************************************************
     Presenters
     ******************************************************************************/

    /**
     * Attaches the view to the presenter. The view is detached in onDestroyView and the presenter
     * released in onDestroy.
     */
    protected <V extends View2> void attachPresenter(Presenter<V> presenter, V view) {
        // attachView runs on every call, while the contains check keeps a presenter that is
        // attached again after a view recreation from being listed twice.
        presenter.attachView(view);
        if (!presenters.contains(presenter)) {
            presenters.add(presenter);
        }
    }

    /******************************************************************************
     Back press
     ******************************************************************************/

    @Override
    public boolean handleBackPressed() {
        // Both back interfaces lead to onBackPressed, so a subclass overrides only that one
        // method.
        return onBackPressed();
    }

    /**
     * Returning false lets the activity handle back normally. Subclasses return true to consume it.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /******************************************************************************
     SwipeRefreshLayout
     ******************************************************************************/

    /**
     * Finds R.id.swipeRefreshLayout in this fragment's view and listens to it. The layout is
     * optional; without it swipeRefreshLayout stays null and the helpers skip the spinner.
     */
    protected void initSwipeRefresh() {
        // Without a view there is nothing to search, so a call made before onCreateView returns
        // leaves the field as it was.
        if (getView() == null) {
            return;
        }
        swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        }
    }

    /**
     * Called when the user pulls to refresh. Subclasses that have a refresh layout reload here.
     */
    @Override
    public void onRefresh() {
    }

    /******************************************************************************
     Loading
     ******************************************************************************/

    /**
     * @param blocking true shows the blocking progress dialog (a first load), false the swipe
     *                 spinner (a pull to refresh)
     */
    public void showLoading(boolean blocking) {
        if (blocking) {
            // The blocking dialog is never cancelable from here, so the user cannot dismiss a
            // first load.
            showProgressDialog(false);
        } else if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Clears both indicators, whichever one was shown.
     */
    public void hideLoading() {
        clearLoading();
    }

    public void showProgress(boolean blocking) {
        showLoading(blocking);
    }

    /**
     * Clears both indicators itself rather than through hideLoading, which the post lists
     * override to call this method.
     */
    public void hideProgress() {
        clearLoading();
    }

    private void clearLoading() {
        hideProgressDialog();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the progress dialog; it is created once and reused. Without an attached activity
     * nothing is shown.
     */
    protected void showProgressDialog(boolean cancelable) {
        if (progressDialog == null && getActivity() != null) {
            // setContentView comes after the first show because the window is only built then.
            progressDialog = new ProgressDialog(getActivity(), R.style.transparentDialog);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
            progressDialog.setContentView(R.layout.view_cleanly_progress_bar);
        }
        if (progressDialog != null) {
            // Runs on the first call too, so a new dialog has show called twice; cancelable is
            // applied again because it may differ between calls.
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        // The isShowing check makes this do nothing when no dialog is shown, so hideLoading can be
        // called at any time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /******************************************************************************
     Alerts
     ******************************************************************************/

    protected void showAlert(int title, int message) {
        // A title or message of 0 becomes null through getTextOrNull; for example showAlert(0, id)
        // shows the message with no title.
        showMessageDialog(getTextOrNull(title), getTextOrNull(message));
    }

    protected void showAlert(int title, String message) {
        showMessageDialog(getTextOrNull(title), message);
    }

    protected void showDialog(int title, int message) {
        showAlert(title, message);
    }

    protected void showMessageDialog(int title, int message) {
        showAlert(title, message);
    }

    protected void showErrorDialog(int title, String message) {
        showAlert(title, message);
    }

    protected void showErrorDialog(String title, String message) {
        showMessageDialog(title, message);
    }

    protected void showErrorAlert(String title, String message) {
        showMessageDialog(title, message);
    }

    /**
     * Shows the user-facing title and message of an error.
     */
    protected void showFriendlyError(String title, String message) {
        showMessageDialog(title, message);
    }

    /**
     * Shows a dialog with the title, the message and an OK button. Nothing is shown once the
     * fragment has left its activity.
     */
    protected void showMessageDialog(String title, String message) {
        // A finishing activity is excluded too, because its window may already be gone by the time
        // the dialog shows.
        if (getActivity() == null || !isAdded() || getActivity().isFinishing()) {
            return;
        }
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle(TextUtils.isEmpty(title) ? null : title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        } catch (Exception e) {
            // Any failure to show is logged and swallowed, so an alert never crashes its caller.
            Log.e(TAG, "Couldn't show dialog", e);
        }
    }

    private String getTextOrNull(int resId) {
        // 0 is never a valid resource id, so here it stands for no text.
        return resId == 0 ? null : getString(resId);
    }
}
