/*
 * Checks email addresses against a fixed regular expression and shows simple AlertDialogs. The
 * check and the two dialog builders share no state. Each dialog is built and shown in a single
 * call, so the context passed in must be one that can host a dialog.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.regex.Pattern;

/**
 * Email format check for the passport forms, and the plain dialogs the passport fragments fall
 * back to when their host activity does not show messages itself.
 */
public final class EmailValidator {

    /**
     * Same pattern the older passport screens use (PassportFragment.isValidEmail).
     */
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    private EmailValidator() {
    }

    /**
     * @return true when {@code email} holds an address of the form name@domain.tld
     */
    public static boolean isValid(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).find();
    }

    /**
     * Shows {@code msg} in a dialog with an OK button that closes it.
     */
    public static void showMessage(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a dialog whose positive button, labelled {@code positiveText}, calls {@code callback}.
     */
    public static void showDialog(Context context, String title, String msg, String positiveText,
                                  DialogInterface.OnClickListener callback) {
        // No negative button is added. The callback runs only for the positive button, so
        // cancelling with back calls nothing.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(positiveText, callback)
                .show();
    }
}
