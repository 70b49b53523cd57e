/*
 * Gives every screen the same lifecycle plumbing. onCreate sets the volume stream and builds the
 * permission requester, then hides the action bar or registers with the event bus as the
 * subclass's hooks decide; onDestroy undoes the registration and drops the loading dialog. Both
 * event-bus calls read shouldRegisterForEvents, so a subclass must answer it the same way for the
 * whole life of the instance, or registration and unregistration go out of step. Permission
 * answers flow from onRequestPermissionsResult into the shared requester and then to
 * onPermissionResult, one call per permission.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.presenter.Presenter;
import com.pelvivio.aps.runner.presenter.View2;
import com.flurry.android.FlurryAgent;

/**
 * Base for the app's AppCompat screens. Subclasses get a Flurry session between onStart and
 * onStop, event-bus registration between onCreate and onDestroy when they ask for it, the trainer
 * colours on the window, a loading dialog, presenter attach/detach and runtime permissions whose
 * answers come back one by one through {@link #onPermissionResult}.
 */
public abstract class RunnerCompatBaseActivity extends AppCompatActivity {
    /**
     * Log tag for the failures that showLoading and showDialogById swallow.
     */
    private static final String TAG = RunnerCompatBaseActivity.class.getSimpleName();

    /**
     * Created in onCreate; requestPermissionsIfNeeded and onRequestPermissionsResult both use it,
     * so neither may run before onCreate.
     */
    private PermissionRequester permissionRequester;
    /**
     * Null until the first showLoading; later calls reuse the same dialog, and hideLoading does
     * nothing while it is null.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream here, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Built here, so subclasses may request permissions once super.onCreate has returned.
        permissionRequester = new ActivityPermissionRequester(this);
        // getSupportActionBar is null when the theme has no action bar, hence the check before
        // hide.
        if (!isActionBarEnabled() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (shouldRegisterForEvents()) {
            EventBusRegistrar.register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period of the screen is one Flurry
        // session.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event reaches the activity while it is being
        // torn down.
        if (shouldRegisterForEvents()) {
            EventBusRegistrar.unregister(this);
        }
        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed while loading.
        hideLoading();
        super.onDestroy();
    }

    /**
     * Whether this screen shows the action bar. Defaults to true.
     */
    protected boolean isActionBarEnabled() {
        return true;
    }

    /**
     * Whether this screen receives event-bus events through onEvent methods. Defaults to false.
     */
    protected boolean shouldRegisterForEvents() {
        return false;
    }

    /******************************************************************************
     Trainer theme
     ******************************************************************************/

    /**
     * Colours the window with the trainer's gradient and the status bar with its header colour.
     *
     * @param trainer the trainer to show, or null for the trainer currently selected
     */
    public void applyTrainerTheme(Trainer trainer) {
        // A null trainer falls back to the application's selected trainer; if that is null too,
        // the window keeps its current colours.
        if (trainer == null) {
            trainer = RunnerAndroidApplication.getInstance().getTrainer();
        }
        if (trainer == null) {
            return;
        }
        // A zero resource id means the trainer has no gradient, so the window background is left
        // as it is.
        if (trainer.getGradientBackgroundId() != 0) {
            getWindow().setBackgroundDrawableResource(trainer.getGradientBackgroundId());
        }
        // setStatusBarColor exists from API 21 on; the theme's header colour is tested for zero,
        // while the colour set comes from getHeaderColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && trainer.getTheme().getHeaderBackgroundColor() != 0) {
            getWindow().setStatusBarColor(trainer.getHeaderColor(this));
        }
    }

    /**
     * Goes back to the selected trainer's colours, for instance after another trainer was previewed.
     */
    public void resetTheme() {
        applyTrainerTheme(null);
    }

    /******************************************************************************
     Loading
     ******************************************************************************/

    public boolean isNetworkAvailable() {
        return RunnerAndroidApplication.isNetworkConnected();
    }

    /**
     * Shows the blocking loading dialog (the app's plain spinner); it is created once and reused.
     */
    public void showLoading() {
        // A finishing activity gets no dialog, so none is left behind on a closing window.
        if (isFinishing()) {
            return;
        }
        // Any exception from building or showing the dialog is logged and dropped, so a failed
        // spinner never ends the screen.
        try {
            if (loadingDialog == null) {
                // setContentView comes after the first show because the window is only built then.
                loadingDialog = new ProgressDialog(this, R.style.transparentDialog);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                loadingDialog.setContentView(R.layout.view_cleanly_progress_bar);
            } else {
                loadingDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't show loading dialog", e);
        }
    }

    public void hideLoading() {
        // isShowing keeps this from dismissing a dialog that is already hidden; the dialog object
        // is kept for the next showLoading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Called when a load has ended well. Hides the loading dialog; subclasses may do more.
     */
    protected void onLoadingFinished() {
        hideLoading();
    }

    /**
     * Sets the result and closes the screen.
     *
     * @param success RESULT_OK if true, RESULT_CANCELED otherwise
     */
    protected void finishScreen(boolean success) {
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Try to show a dialog made by onCreateDialog, only log the failure otherwise
     */
    @SuppressWarnings("deprecation")
    protected void showDialogById(int id) {
        // Same guard and catch as showLoading: a finishing screen shows nothing, and failures are
        // only logged.
        if (isFinishing()) {
            return;
        }
        try {
            showDialog(id);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't show dialog " + id, e);
        }
    }

    /******************************************************************************
     Presenters
     ******************************************************************************/

    protected <V extends View2> void attachPresenter(Presenter<V> presenter, V view) {
        // Only attaches; the caller pairs it with detachPresenter when the screen goes away.
        presenter.attachView(view);
    }

    /**
     * Detaches the view and releases the presenter's work; called when the screen goes away.
     */
    protected void detachPresenter(Presenter<?> presenter) {
        // Null is accepted, so screens whose presenter was never made can call this
        // unconditionally.
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /******************************************************************************
     Permissions
     ******************************************************************************/

    /**
     * Asks in one request for those permissions of the list that are not held yet.
     */
    protected void requestPermissionsIfNeeded(String[] permissions) {
        // Which permissions count as held is decided by the requester; the answers arrive later in
        // onRequestPermissionsResult.
        permissionRequester.requestAppPermissions(permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission is recorded, then reported with the grant result at the same index.
        if (permissions != null && grantResults != null) {
            // The loop stops at the shorter array, and an empty result reports nothing. For
            // example, two permissions with results {GRANTED, DENIED} give onPermissionResult(p0,
            // true, code) and then onPermissionResult(p1, false, code).
            for (int index = 0; index < permissions.length && index < grantResults.length; index++) {
                // Recorded before the callback, so the requester has the permission on record by
                // the time the subclass reacts.
                permissionRequester.recordPermission(permissions[index]);
                onPermissionResult(permissions[index],
                        grantResults[index] == PackageManager.PERMISSION_GRANTED, requestCode);
            }
        }
    }

    /**
     * Called for each permission in a permission result.
     *
     * @param permission  the permission that was just granted or denied.
     * @param wasGranted  If true, the permission was granted. If false, it was denied.
     * @param requestCode the code the permissions were requested with.
     */
    protected void onPermissionResult(String permission, boolean wasGranted, int requestCode) {
        // nop
    }
}
