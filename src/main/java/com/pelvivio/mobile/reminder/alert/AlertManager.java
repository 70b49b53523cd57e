/*
 * Decides which cached upgrade messages to show and presents them as a single dialog.
 * onGetServiceResponse stores a successful response through AlertCache and then notifies the host
 * callback. showAlertIfNeed later reads that cache and keeps messages whose version is not below
 * the app's version and which are either repeatable or not yet shown. It joins them into one
 * dialog whose update button opens the configured upgrade URL. The singleton holds no state of its
 * own.
 */
package com.pelvivio.mobile.reminder.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.pelvivio.mobile.reminder.R;
import com.pelvivio.mobile.reminder.UpgradeReminder;
import com.pelvivio.mobile.reminder.api.Message;
import com.pelvivio.mobile.reminder.api.MessageResponse;
import com.pelvivio.mobile.reminder.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manager of upgrade reminder.
 *
 */

public class AlertManager {

    private static AlertManager sInstance = new AlertManager();

    public static AlertManager getInstance() {
        return sInstance;
    }

    public void onGetServiceResponse(MessageResponse response) {

        // A failed, null or list-less response leaves the cache and the callback untouched. An
        // empty list still replaces the cache and fires the callback.
        if (response != null && response.isSuccess() && response.getMessageList() != null) {
            AlertCache.storeMessages(response.getMessageList());

            // The callback runs only after storing, so it can read the new messages. It is held
            // weakly and is skipped when it is unset or has been collected.
            if (UpgradeReminder.getInstance().getExecuteCallback() != null) {
                UpgradeReminder.getInstance().getExecuteCallback().onMessageUpdated();
            }
        }
    }

    /**
     * Show alert dialog
     *
     * @param context activity context
     */
    public void showAlertIfNeed(Context context) {

        List<Message> messages = new ArrayList<>(); // messages need to show to user.
        List<Message> storedMessages = AlertCache.getStoredMessage();
        Set<String> shownMessageId = AlertCache.getShownMessageId();

        // Example with app version 2.1 and stored messages 2.0, 2.1 (display-once, id already
        // shown) and 3.0 (repeatable): 2.0 fails the version check, 2.1 fails the shown check, and
        // only 3.0 is displayed.
        if (storedMessages != null && storedMessages.size() > 0) {
            // messages are sorted. so we don't need to compare
            for (Message message : storedMessages) {
                // Versions are compared numerically, segment by segment, so "10.0" sorts after
                // "9.0".
                String currentVersion = UpgradeReminder.getInstance().getConfig().getAppVersion();

                // Every message older than the current version is skipped.
                if (compareVersions(message.getAppVersion(), currentVersion) < 0) {
                    // skipped. we only display messages with greater or equal version
                    continue;
                }

                if (!message.isDisplayOnce()) {

                    messages.add(message);

                } else if (!shownMessageId.contains(String.valueOf(message.getId()))) {
                    messages.add(message);

                }
            }
        }

        if (messages.size() > 0) {
            String title = null;
            // The title comes from the first qualifying message only. When that title is empty,
            // the dialog has no title, even if a later message has one.
            if (!TextUtils.isEmpty(messages.get(0).getTitle())) {
                title = messages.get(0).getTitle();
            }
            if (UpgradeReminder.getInstance().getConfig().isUseV7Support()) {
                showDialog(context, title, mergeContent(messages));
            } else {
                showDialogWithoutV7Support(context, title, mergeContent(messages));
            }

            // Ids are recorded as soon as the dialog is shown, not when the user answers, so a
            // display-once message counts as shown even if it is dismissed.
            AlertCache.messageShown(connectIds(messages));
        }
    }

    private long[] connectIds(List<Message> messages) {

        long[] ids = new long[messages.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = messages.get(i).getId();
        }

        return ids;
    }

    public static int compareVersions(String a, String b) {
        // Segments are split on dots, and a missing segment counts as "0", so "1.2" equals
        // "1.2.0". A null argument throws NullPointerException here.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try {
                // Numeric segments compare as longs, so "1.10" is above "1.9". If either segment
                // fails to parse, string order is used instead: "2a" against "10" is positive
                // because '2' sorts after '1'.
                c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void gotoUpgrade(Context context) {

        UiHelper.openAppWithUri(context, UpgradeReminder
                .getInstance().getConfig().getUpgradeUrl());

    }

    private String mergeContent(List<Message> messages) {

        StringBuilder builder = new StringBuilder();

        // Bodies are separated by one blank line, so "A" and "B" become "A\n\nB".
        for (Message message : messages) {
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append(message.getMessage());
        }

        return builder.toString();
    }

    private void showDialog(Context context, String title, String message) {

        // The AndroidX builder needs a context with an AppCompat theme; otherwise it fails with
        // IllegalStateException.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setNegativeButton(R.string.dismiss, null);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoUpgrade(context);
            }
        });

        builder.create().show();
    }

    private void showDialogWithoutV7Support(Context context, String title, String message) {

        // Framework dialog with the same title, text and buttons, used when the Config flag
        // disables AndroidX support.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoUpgrade(context);
                    }
                });

        builder.create().show();
    }
}
