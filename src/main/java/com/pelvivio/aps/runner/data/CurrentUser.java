/*
 * Stores and restores the signed-in user in the private "PRE_CURRENT_USER" preferences. save
 * writes the id, display name, picture URL and a presence flag; loadStored rebuilds a user only
 * when that flag is set, and clearStored removes every key, including the flag.
 */
package com.pelvivio.aps.runner.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser extends MobileUser {

    public CurrentUser(long userId) {
        super(userId);
    }

    public CurrentUser(JSONObject json) throws JSONException {
        super(json);
    }

    public void save() {
        Context context = RunnerAndroidApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Saves the result of getDisplayName, which may be built from first and last names. First
        // name, last name and both sharing statuses are not stored.
        editor.putLong("userId", getUserId());
        editor.putString("displayName", getDisplayName());
        editor.putString("pictureUrl", getPictureUrl());
        editor.putBoolean("hasCurrentUser", true);

        // commit writes synchronously, so loadStored sees the new values right after this returns.
        editor.commit();
    }

    public String getUserIdString() {
        return String.valueOf(getUserId());
    }

    public static void clearStored() {
        Context context = RunnerAndroidApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }

    /**
     * Returns null unless save has run since the last clearStored. A restored user has "" for
     * missing strings, and both sharing statuses are NO through the id constructor.
     */
    public static CurrentUser loadStored() {
        Context context = RunnerAndroidApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE);


        CurrentUser currentUser = null;

        boolean hasCurrentUser = preferences.getBoolean("hasCurrentUser", false);
        if (hasCurrentUser) {
            long userId = preferences.getLong("userId", 0);

            currentUser = new CurrentUser(userId);
            currentUser.setDisplayName(preferences.getString("displayName", ""));
            currentUser.setPictureUrl(preferences.getString("pictureUrl", ""));
        }

        return currentUser;
    }
}
