/*
 * Shows an alert dialog with an OK button whose title and message come either from string resource
 * ids or from plain strings. Both are carried in the fragment arguments, so they are available
 * when the dialog is re-created. A dismiss that fails with IllegalStateException is remembered and
 * completed on the next onResume.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.pelvivio.aps.c25k.R;

public class RunnerBaseFragment$AlertDialogFragment extends DialogFragment {
    private boolean dismissPending = false;

    /**
     * Ids go under the id keys; onCreateDialog treats 0 as no id and falls back to the text keys.
     */
    public static RunnerBaseFragment$AlertDialogFragment newInstanceWithResIds(int title, int message) {
        final RunnerBaseFragment$AlertDialogFragment f = new RunnerBaseFragment$AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        f.setArguments(args);

        return f;
    }

    public static RunnerBaseFragment$AlertDialogFragment newInstanceWithText(String title, String message) {
        final RunnerBaseFragment$AlertDialogFragment f = new RunnerBaseFragment$AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("title_str", title);
        args.putString("message_str", message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("message", 0);
        String title_str = getArguments().getString("title_str");
        String message_str = getArguments().getString("message_str");

        // A non-zero id wins over text; newInstanceWithText leaves both ids at 0, so its strings
        // are shown.
        String title_show = (title != 0 ? getString(title) : title_str);
        String message_show = (message != 0 ? getString(message) : message_str);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title_show)
                .setMessage(message_show)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    @Override
    public void onResume() {
        // Completes a dismiss that failed earlier, now that the fragment is resumed; the flag is
        // cleared afterwards.
        if (dismissPending) {
            dismiss();
        }
        dismissPending = false;
        super.onResume();
    }

    @Override
    public void dismiss() {
        try {
            // Can throw IllegalStateException once the host's state has been saved; the failure is
            // logged and the dismiss is retried in onResume instead of crashing.
            super.dismiss();
        } catch (IllegalStateException e) {
            Log.e(RunnerBaseFragment.TAG, "Can not dismiss dialog.", e);
            dismissPending = true;
        }
    }
}
