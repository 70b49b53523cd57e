/*
 * Saves the logged-in user to, and loads them from, the private SharedPreferences file
 * "PRE_CURRENT_USER". It also exposes the session user's id as a string. saveCurrentUser writes
 * the fields along with a hasCurrentUser flag. loadCurrentUser returns null unless that flag is
 * set; otherwise it rebuilds the user, filling in defaults. clearPreferences removes everything,
 * so the next load returns null. getCurrentUserId instead goes through UserSession and returns
 * null when there is no session or no user.
 */
package com.pelvivio.aps.runner.model.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;

/**
 * Currently logged in user
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CurrentUser extends com.pelvivio.aps.runner.model.data.MobileUser
{
    public CurrentUser(long userId){
        super(userId);
    }

    public CurrentUser(com.ralnoro.consumer.spider.apis.domain.MobileUser user)
    {
        super(user);
    }

    public static void clearPreferences(){
        // Clearing also removes hasCurrentUser, which makes loadCurrentUser return null.
        RunnerAndroidApplication.getInstance().getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static String getCurrentUserId(){
        String userId = null;
        UserSession userSession = UserSession.load();
        if(userSession != null){

            CurrentUser currentUser = userSession.getCurrentUser();
            if(currentUser!=null){

                // For example, a user id of 42 gives "42".
                userId = currentUser.getUserIdString();

            }
        }

        return userId;
    }

    public String getUserIdString()
    {
        return String.valueOf(getUserId());
    };

    public void saveCurrentUser()
    {
        SharedPreferences prefs = RunnerAndroidApplication.getInstance().getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each key written here must match a key that loadCurrentUser reads back.
        editor.putLong("userId", getUserId());
        editor.putString("displayName", getFullName());
        editor.putString("pictureUrl", getPictureUrl());
        editor.putString("firstName", getFirstName());
        editor.putString("lastName", getLastName());
        editor.putString("pictureUrl", getPictureUrl());
        editor.putBoolean("public", isAccess());
        // This flag is what loadCurrentUser checks before it rebuilds a user.
        editor.putBoolean("hasCurrentUser", true);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public static CurrentUser loadCurrentUser()
    {
        SharedPreferences prefs = RunnerAndroidApplication.getInstance().getSharedPreferences("PRE_CURRENT_USER", Context.MODE_PRIVATE);
        // Without the flag, no user is rebuilt, even if other keys remain.
        if (!prefs.getBoolean("hasCurrentUser", false)) return null;

        // A missing id defaults to 0.
        CurrentUser user = new CurrentUser(prefs.getLong("userId", 0));
        // The value saved from getFullName is restored through setDisplayName.
        user.setDisplayName(prefs.getString("displayName", ""));
        user.setPictureUrl(prefs.getString("pictureUrl", ""));
        user.setFirstName(prefs.getString("firstName", ""));
        user.setLastName(prefs.getString("lastName", ""));
        // A missing access flag defaults to true.
        user.setAccess(prefs.getBoolean("public", true));
        return user;
    }

}
