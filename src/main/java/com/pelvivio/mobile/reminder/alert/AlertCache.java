/*
 * Persists upgrade messages and the ids of messages already displayed, each in its own
 * SharedPreferences file of the application context held by UpgradeReminder. The message list is
 * saved as one sorted JSON string and read back into Message objects. Shown ids form a string set
 * that the shown methods only add to. Every method needs UpgradeReminder initialized with a live
 * context; otherwise it throws NullPointerException.
 */
package com.pelvivio.mobile.reminder.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvivio.mobile.reminder.UpgradeReminder;
import com.pelvivio.mobile.reminder.api.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for cache messages
 *
 */

public class AlertCache {

    private static final String TAG = "AlertCache";

    private static final String KEY_MESSAGE_LIST = "com.pelvivio.mobile.reminder.alert.messages";
    private static final String VALUE_MESSAGE_LIST = "VALUE_MESSAGE_LIST";

    private static final String KEY_MESSAGE_SHOWN = "com.pelvivio.mobile.reminder.alert.shown";
    private static final String VALUE_MESSAGE_SHOWN = "VALUE_MESSAGE_SHOWN";


    /**
     * Read messages which has been shown before.
     *
     * @return Set of (message) id.
     */
    static Set<String> getShownMessageId() {

        // An empty set is returned until messageShown has written at least one id.
        SharedPreferences sp = UpgradeReminder.getInstance().getAppContext()
                .getSharedPreferences(KEY_MESSAGE_SHOWN, Context.MODE_PRIVATE);
        return sp.getStringSet(VALUE_MESSAGE_SHOWN, new HashSet<String>());
    }

    /**
     * Get stored messages
     *
     * @return List of messages. Could be empty
     */
    static List<Message> getStoredMessage() {

        SharedPreferences sp = UpgradeReminder.getInstance().getAppContext()
                .getSharedPreferences(KEY_MESSAGE_LIST, Context.MODE_PRIVATE);
        // With nothing stored, the empty default goes to the parser, and a parse failure raising
        // IOException falls through to the empty list created below.
        String messageJson = sp.getString(VALUE_MESSAGE_LIST, "");

        List<Message> messages = new ArrayList<>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            messages = mapper.readValue(messageJson, mapper.getTypeFactory()
                    .constructCollectionType(List.class, Message.class));

        } catch (IOException e) {
            Log.w(TAG, "Get message failed", e);
        }

        return messages;
    }

    /**
     * Notify current shown messages.
     *
     * @param messageIds id of shown message
     */
    static void messageShown(long[] messageIds) {

        // Copy: the set returned by SharedPreferences must not be modified in place.
        Set<String> shownSet = new HashSet<>(getShownMessageId());

        // A null or empty id array writes nothing and leaves the stored set as it was.
        if (messageIds != null && messageIds.length > 0) {

            SharedPreferences.Editor editor = UpgradeReminder.getInstance()
                    .getAppContext()
                    .getSharedPreferences(KEY_MESSAGE_SHOWN, Context.MODE_PRIVATE)
                    .edit();

            for (long messageId : messageIds) {
                // Ids are saved as decimal strings, so lookups must use String.valueOf(id). Adding
                // an id that is already present changes nothing.
                shownSet.add(String.valueOf(messageId));
            }

            editor.putStringSet(VALUE_MESSAGE_SHOWN, shownSet);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getShownMessageId already sees the new ids.
            editor.apply();

        }
    }

    /**
     * Store newest received messages
     *
     * @param messageList List of <{@link Message}>
     */
    static void storeMessages(List<Message> messageList) {

        SharedPreferences.Editor editor = UpgradeReminder.getInstance()
                .getAppContext()
                .getSharedPreferences(KEY_MESSAGE_LIST, Context.MODE_PRIVATE).edit();
        // clear drops the whole previous list, so the new list replaces it rather than merging
        // with it. If serialization below fails, the cleared state is still applied and the cache
        // is left empty.
        editor.clear();
        // Sorts the caller's list in place, newest version first.
        Collections.sort(messageList);
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonMessageList = mapper.writeValueAsString(messageList);
            editor.putString(VALUE_MESSAGE_LIST, jsonMessageList);

        } catch (JsonProcessingException e) {
            Log.w(TAG, "Store message failed", e);
        }

        editor.apply();
    }


}
