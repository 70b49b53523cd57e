package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.eventbus.SyncRequestedEvent;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

/**
 * Base for the app's activities. Subclasses get event-bus registration between onCreate and
 * onDestroy, a Flurry session between onStart and onStop, the shared progress dialog and the sync
 * prompt.
 */
public abstract class RunnerBaseActivity extends FragmentActivity {
    protected static AlertDialog updateDialog = null;
    /**
     * Static, so the flag is shared by every activity. While one prompt is open, no other activity
     * opens a second one until a button, cancel or the destruction of its activity clears it.
     */
    private static boolean updatePromptShown = false;
    private AlertDialog ownUpdateDialog = null;
    protected boolean dialogDismissed = false;
    private int dialogId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces a 32-bit window format and dithering so gradients render without banding on
        // devices whose default format is lower depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Hardware volume keys adjust the music stream here, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        EventBusRegistrar.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        EventBusRegistrar.unregister(this);
        if (updateDialog != null && updateDialog == ownUpdateDialog) {
            updateDialog.dismiss();
            updateDialog = null;
            updatePromptShown = false;
        }
        ownUpdateDialog = null;
        super.onDestroy();
    }

    /**
     * Handles dialogs created by subclasses using the android dialog framework
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // 126345 is the id of the progress dialog
        if (id == 126345) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setTitle(getProgressTitle());
            progressDialog.setMessage(getProgressMessage());
            progressDialog.setIndeterminate(true);
            // Not cancelable: the dialog is only hidden by dismissing it
            progressDialog.setCancelable(false);
        } else {
            // Any other id falls through to the framework default. Subclasses override this method
            // to create their own dialogs.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Title of the progress dialog, for subclasses which show one
     */
    protected String getProgressTitle() {
        // A null title and message leave the progress dialog without that text unless a subclass
        // overrides these.
        return null;
    }

    /**
     * Message of the progress dialog, for subclasses which show one
     */
    protected String getProgressMessage() {
        return null;
    }

    /**
     * Try to show a dialog, only log the failure otherwise
     */
    public void showDialogSafely(int id) {
        try {
            // showDialog can throw if the window is gone, for example after the activity has
            // finished. Such failures are only logged.
            showDialog(id);
        } catch (Exception e) {
            Log.e("RunnerBaseActivity", "Couldn't show dialog", e);
        }
    }

    public void hideDialog(int id) {
        // removeDialog also discards the cached instance, so the next show rebuilds it and picks
        // up the current title and message.
        removeDialog(id);
    }

    /**
     * Display the progress dialog, removing any one already displayed.
     * Be sure to call {@link #hideProgressDialog()} as soon as done.
     */
    public void showProgressDialog() {
        // Removing first means the new dialog is built fresh and never stacks on an old one.
        hideProgressDialog();
        showDialogSafely(126345);
    }

    /**
     * Hide whatever progress dialog is displayed (if any)
     */
    public void hideProgressDialog() {
        hideDialog(126345);
    }

    /**
     * Recursively looks for views with the tag specified and set their visibility
     *
     * @param parent    Parent viewGroup
     * @param tagString Tag string to match. Strings are matched case insensitively
     * @param visible   Visible value
     */
    protected void setVisibilityByTag(View parent, String tagString, boolean visible) {
        if ((parent == null) || (tagString == null)) {
            return;
        }
        // A match hides or shows the whole subtree, so its descendants are not searched.
        if ((parent.getTag() != null) && (parent.getTag() instanceof String)) {
            if (tagString.equalsIgnoreCase((String) parent.getTag())) {
                parent.setVisibility(visible ? View.VISIBLE : View.GONE);
                return;
            }
        }
        if (parent instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) parent;
            for (int i = 0; i < v.getChildCount(); i++) {
                View child = v.getChildAt(i);
                setVisibilityByTag(child, tagString, visible);
            }
        }
    }

    /******************************************************************************
     SyncRequestedEvent
     ******************************************************************************/
    public void onEvent(SyncRequestedEvent event) {
        Log.v("RunnerBaseActivity", "onEvent " + event);
        showUpdatePrompt();
    }

    /**
     * Shows a prompt dialog for the user to sync his data
     */
    private synchronized void showUpdatePrompt() {
        // Synchronized and gated on the static flag so repeated SyncRequestedEvents show at most
        // one prompt. It is also skipped while the activity is finishing, because showing a window
        // then can fail.
        if (!updatePromptShown && !isFinishing()) {
            // Set flag so we don't redisplay it until it is dismissed
            updatePromptShown = true;

            updateDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_workout_dialog_title)
                    .setMessage(R.string.update_workout_dialog_message)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear flag so dialog can be shown again
                            updatePromptShown = false;
                            FlurryAgent.logEvent("SYNC_PROMPT_ANSWER", true);
                            // Send sync message to sync service
                            WorkoutSyncService.startSync(RunnerBaseActivity.this, 2);
                        }
                    }).setNegativeButton(R.string.dialog_no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear flag so dialog can be shown again
                            updatePromptShown = false;
                            FlurryAgent.logEvent("SYNC_PROMPT_ANSWER", false);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear flag so dialog can be shown again
                            updatePromptShown = false;
                            FlurryAgent.logEvent("SYNC_PROMPT_ANSWER", false);
                        }
                    }).setCancelable(true).create();
            ownUpdateDialog = updateDialog;
            updateDialog.show();
        }
    }

    /**********************************************************************************
     start RunnerAndroidMainActivity
     **********************************************************************************/
    protected void openMainActivity(boolean goCommunity) {
        Intent intent = new Intent(this, RunnerAndroidMainActivity.class);
        intent.putExtra("EXTRA_REDIRECT_TO_COMMUNITY", goCommunity);
        startActivity(intent);
        // Finishing here means back from the main activity does not return to this screen.
        this.finish();
    }

    /**
     * Dialog fragment that finishes its host activity when cancelled. Its dialog is never assigned
     * in this class, so onCreateDialog returns null.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private WeakReference<Activity> activityRef;
        private boolean dismissPending = false;
        private Dialog dialog = null;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }

        /**
         * Uses a weak reference so the fragment does not keep a dead activity alive.
         */
        public void onCancel(android.content.DialogInterface dialog) {
            super.onCancel(dialog);
            if (activityRef != null && activityRef.get() != null)
                activityRef.get().finish();
        }

        public void onResume() {
            // dismiss() failed earlier, retry now that the fragment is resumed
            if (dismissPending)
                dismiss();
            dismissPending = false;
            super.onResume();
        }

        @Override
        public void dismiss() {
            try {
                super.dismiss();
            } catch (IllegalStateException e) {
                Log.e("RunnerBaseActivity", "Can not dismiss dialog.", e);
                dismissPending = true;
            }
        }
    }
}
