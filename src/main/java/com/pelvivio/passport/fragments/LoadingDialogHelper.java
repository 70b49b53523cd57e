/*
 * Wraps a spinner-style ProgressDialog that the constructor fully configures and that callers then
 * drive through show, dismiss and title updates. Passing a CancelCallback makes the dialog
 * cancelable by back press or outside touch, and routes that cancel to the callback.
 */
package com.pelvivio.passport.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class LoadingDialogHelper
{
    private ProgressDialog progressDialog;

    public LoadingDialogHelper(Context context, final CancelCallback callback)
    {
        this(context, callback, null);
    }

    public LoadingDialogHelper(Context context, final CancelCallback callback, String title)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(title);
        progressDialog.setIndeterminate(false);
        // With a null callback the user cannot cancel the dialog, so only dismiss() closes it.
        progressDialog.setCancelable(callback != null);
        progressDialog.setCanceledOnTouchOutside(callback != null);
        if (callback != null)
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    callback.cancel();
                }
            });
    }

    public void setMessageTitle(String title)
    {
        progressDialog.setTitle(title);
    }

    public void show()
    {
        // Skipping show() while the dialog is visible lets callers call it repeatedly when it is
        // already open.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    public void dismiss()
    {
        progressDialog.dismiss();
    }

    public interface CancelCallback
    {
        public void cancel();
    }
}
