/*
 * Small stateless Android helpers: density-based dp-to-pixel conversion, an API level check, a
 * readable device string and hiding the soft keyboard for a given field.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AndroidUtils {

    public static int dpToPx(Resources r, int dp) {

        float scale = r.getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        int pxToAdjust = (int) (dp * scale + 0.5f);
        return pxToAdjust;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Produces text of the form "Android <release> (API <level>)".
     */
    public static String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append("Android");
        sb.append(" ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" ");
        sb.append("(API ");
        sb.append(Integer.toString(Build.VERSION.SDK_INT));
        sb.append(")");

        return sb.toString();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        if (context == null) {
            return;
        }
        if (editText == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared before hiding, and the edit text's window token tells the input method
        // manager which window's keyboard to close.
        editText.clearFocus();
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
