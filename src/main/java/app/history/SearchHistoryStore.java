/*
 * Keeps a search history of at most ten strings in private shared preferences, stored as one JSON
 * array under a single key. Each public operation reads and parses the whole array, edits a copy,
 * and writes it back. An empty result removes the key instead of storing an empty array. Matching
 * is case-insensitive, so a query that differs only in case counts as already present. Writes go
 * through apply, so they are asynchronous.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SearchHistoryStore {
    private static final String LOG_TAG = "a";

    public static void addHistory(Context context, String queryHistory) {
        String[] history = getHistory(context);
        // An existing match keeps its position; repeating a search does not move it to the end.
        if (!containsItem(history, queryHistory)) {
            history = appendItem(history, queryHistory);
            saveHistory(context, history);
        }
    }

    public static void clearHistory(Context context) {
        saveHistory(context, null);
    }

    /**
     * Returns null rather than an empty array when nothing is stored or the stored JSON cannot be
     * parsed.
     */
    public static String[] getHistory(Context context) {
        String history = getPrefs(context).getString(Fields.history, null);
        return parseHistory(history);
    }

    public static boolean hasHistory(Context context) {
        String[] history = getHistory(context);
        return null != history && history.length > 0;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("sp.event.search.history", Context.MODE_PRIVATE);
    }

    public static void removeHistory(Context context, String queryHistory) {
        String[] history = getHistory(context);
        history = removeItem(history, queryHistory);
        saveHistory(context, history);
    }

    /**
     * Returns null when the list would become empty, and the same array when nothing matches.
     * Otherwise it returns a copy without the first match. Example: removing "B" from [a, b, c]
     * finds index 1, copies [a], then copies the 1 remaining element c, giving [a, c].
     */
    private static String[] removeItem(String[] history, String queryHistory) {
        if (null == history || history.length == 0)
            return null;

        int index = indexOfItem(history, queryHistory);
        if(-1 == index)
            return history;

        if (1 == history.length)
            return null;

        int newSize = history.length - 1;
        String[] newHistory = new String[newSize];
        System.arraycopy(history, 0, newHistory, 0, index);
        System.arraycopy(history,
                index + 1,
                newHistory,
                index,
                newSize - index);

        return newHistory;
    }

    private static int indexOfItem(String[] history, String queryHistory) {
        if (null == history || history.length == 0)
            return -1;

        for (int i = 0; i < history.length; i++) {
            // queryHistory is the receiver of equalsIgnoreCase, so it must be non-null. A null
            // stored entry simply fails to match.
            if (queryHistory.equalsIgnoreCase(history[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends at the end. When exactly ten entries exist, it drops the oldest first. Example: with
     * ten entries, newSize stays 10, elements 1 to 9 shift to 0 to 8, and the new query lands at
     * index 9.
     */
    private static String[] appendItem(String[] history, String queryHistory) {
        int newSize = null == history ? 1 : history.length + 1;
        boolean dropLeadingItem = null != history && 10 == history.length;
        if (dropLeadingItem)
            newSize = 10;

        String[] newHistory = new String[newSize];

        if (null == history) {
            newHistory[0] = queryHistory;
        } else {
            int leadingDropNumber = dropLeadingItem ? 1 : 0;
            System.arraycopy(history,
                    leadingDropNumber,
                    newHistory, 0,
                    history.length - leadingDropNumber);

            newHistory[newSize - 1] = queryHistory;
        }

        return newHistory;
    }

    private static boolean containsItem(String[] history, String queryHistory) {
        int index = indexOfItem(history, queryHistory);
        return -1 != index;
    }

    private static void saveHistory(Context context, String[] history) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        if(null != history && history.length > 0){
            String historyJson = toJson(history);
            editor.putString(Fields.history, historyJson);
        }else {
            editor.remove(Fields.history);
        }

        editor.apply();
    }

    private static String[] parseHistory(String jsonHistory) {
        // A missing or empty stored value means no history.
        if (TextUtils.isEmpty(jsonHistory))
            return null;

        String[] history = null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            history = objectMapper.readValue(jsonHistory, new TypeReference<String[]>() {
            });
        } catch (IOException e) {
            // Malformed JSON is logged and yields null, so the next addHistory starts a fresh list
            // that overwrites it.
            Log.e(LOG_TAG, "IOException", e);
        }
        return history;
    }

    private static String toJson(String[] history) {
        if (null == history || history.length == 0)
            return null;

        String historyJson = null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            historyJson = objectMapper.writeValueAsString(history);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException", e);
        }

        return historyJson;
    }

    private static class Fields {
        /**
         * Preference key under which the serialized array is stored.
         */
        private static final String history = "history_json";
    }
}
