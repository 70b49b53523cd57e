// Stand-in for the push-messaging client of Google Play services (com.google.android.gms.gcm),
// which no registry serves. A plain device service: it hands out a registration id made and kept
// on the device, and tells the type of a received push intent. Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** A message could not be sent upstream. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** Messages were dropped while the device was offline. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A regular message with a payload in the extras. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS_NAME = "gcm_standin_registrations";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Registers the device for the given senders and returns its registration id. The id is made
     * on the device at the first registration for a sender list and returned again afterwards.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder key = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
            if (key.length() > 0) {
                key.append(',');
            }
            key.append(senderId.trim());
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(key.toString(), null);
        if (registrationId == null) {
            // The id is random and known to no push server, so nothing can be pushed to it; the
            // library's client gets its id from Google's servers over the network and throws
            // IOException when they cannot be reached.
            registrationId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key.toString(), registrationId).commit();
        }
        return registrationId;
    }

    /**
     * Type of a received push intent: its "message_type" extra, a regular message when absent,
     * null for an intent without extras.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
