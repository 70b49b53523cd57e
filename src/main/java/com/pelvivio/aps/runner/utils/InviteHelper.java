/*
 * Helpers for inviting friends by email, plus a dp-to-pixel conversion and a connectivity check.
 * sendInvite wraps one address in a list and hands it to sendInviteEmail. That method builds an
 * ACTION_SEND intent with a localized subject and HTML body. It opens a chooser if some activity
 * can handle the intent, and otherwise shows an alert that no email app is available.
 */
package com.pelvivio.aps.runner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;

import com.pelvivio.aps.c25k.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for Invite: consists of methods to invite via email, plus small display and network helpers.
 */
public class InviteHelper {
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 1.3 dp at density 3 gives 3.9 + 0.5 = 4.4, truncated to 4 px.
        int pxToAdjust = (int) (dp * scale + 0.5f);
        return pxToAdjust;
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts only when an active one exists and reports both available and
        // connected; a missing service or no active network returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    public static void sendInvite(String email, final Context context) {
        List<String> list = new ArrayList<String>();
        list.add(email);
        sendInviteEmail(list, context, false);
    }

    public static void sendInviteEmail(List<String> recipientList, final Context context, boolean isBcc) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.buddies_invite_email_subject));
        // With isBcc the addresses go to the Bcc field, otherwise to To; a null or empty list
        // leaves both unset, so the user fills them in.
        if (recipientList != null && recipientList.size() > 0) {
            if (isBcc) {
                emailIntent.putExtra(android.content.Intent.EXTRA_BCC, (String[]) recipientList.toArray(new String[recipientList.size()]));
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, (String[]) recipientList.toArray(new String[recipientList.size()]));
            }
        }
        // The body string resource is parsed as HTML into styled text.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.buddies_invite_email_content)));
        emailIntent.setType("html/text");
        PackageManager packageManager = context.getPackageManager();
        // Only activities that support the default category count toward deciding whether a
        // chooser can be shown.
        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvedActivityList != null && resolvedActivityList.size() != 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("source", "email");
            // The analytics event with source email is logged only when an email app exists, just
            // before the chooser opens, so it fires even if the user then cancels.
            FlurryAgent.logEvent("BUDDY_INVITED", params);
            context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.buddies_invite_via_title)));
        } else {
            // With no handler, an alert is shown whose single OK button only dismisses it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(context.getResources().getString(R.string.buddies_invite_no_email_message))
                    .setTitle(context.getResources().getString(R.string.buddies_invite_no_email_title))
                    .setPositiveButton(context.getResources().getString(android.R.string.ok), null);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }
}
