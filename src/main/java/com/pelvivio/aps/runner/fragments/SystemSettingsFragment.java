/*
 * Builds the settings screen from an XML resource chosen by API level, then hands each known
 * preference key a click or change listener object that receives this fragment, skipping any key
 * the loaded XML lacks. The account rows are rebuilt from login state when the view is created, on
 * every resume, and whenever a ConnectionStatusEvent arrives through the event bus registered in
 * onCreate and unregistered in onDestroy. The dialog helpers attach listener objects to their
 * buttons, and several helpers are package-private so those listener classes in this package can
 * reach them. A shared-preference listener is registered in onViewCreated and removed in
 * onDestroy, and Flurry sessions bracket onStart and onStop.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ActivityIntents;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.activities.ConnectActivity;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.CurrentUserHolder;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.passport.data.PassportSession;
import com.flurry.android.FlurryAgent;

import counters.BubbleCounter;
import events.ConnectionStatusEvent;
import events.Events;
import facebook.FacebookSessionManager;
import workouts.WorkoutStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class SystemSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
    int counter = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // API level 11 is the split between the two layouts, so both XML files must define every
        // key looked up in onViewCreated, or that row simply gets no listener.
        if(Build.VERSION.SDK_INT >= 11)
            addPreferencesFromResource(R.xml.app_settings);
        else
            addPreferencesFromResource(R.xml.app_settings_low);

        // Pairs with Events.unregister in onDestroy; between the two calls onEvent can refresh the
        // account rows.
        Events.register(this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Reads the flag from the same SharedPreferences that back this screen, defaulting to
        // false, so dev options stay hidden unless the flag was stored as true.
        final boolean isDevModeEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("settings_dev_mode", false);

        // remove the dev-only options if the prefs hidden toggle is not on
        if(!isDevModeEnabled)
        {
            // Removing the whole group also removes its children from the screen, so the later
            // lookups of the settings_dev_* keys return null and those listeners are skipped when
            // dev mode is off.
            PreferenceGroup devGroup = (PreferenceGroup) findPreference("header_dev");
            if(devGroup != null)
                getPreferenceScreen().removePreference(devGroup);
        }

        // attach the long-click listener, telling it whether dev mode is on
        getListView().setOnItemLongClickListener(new BubbleHandler(this, isDevModeEnabled));

        // One variable is reused for every lookup below; each branch checks it for null because a
        // key may be absent from the chosen XML or already removed.
        Preference preference = null;

        preference = findPreference("workout_options");

        if(preference != null)
            preference.setOnPreferenceClickListener(new WorkoutOptionsClickListener(this));

        preference = findPreference("pace_description");

        if(preference != null)
        {
            // A boolean resource decides whether the pace description row exists at all; when
            // false the row is dropped and gets no listener.
            boolean shouldShow = getResources().getBoolean(R.bool.settings_show_pace_descriptions);
            if(!shouldShow)
            {
                getPreferenceScreen().removePreference(preference);
            }
            else
            {
                preference.setOnPreferenceClickListener(new PaceDescriptionClickListener(this));
            }
        }

        preference = findPreference("settings_clear");

        if(preference != null)
            preference.setOnPreferenceClickListener(new ClearListener(this));

        preference = findPreference("settings_reset");

        if(preference != null)
            preference.setOnPreferenceClickListener(new ResetClickListener(this));

        // Runs before the remaining rows are wired and again in onResume, so the account and
        // edit-profile rows match the current login state.
        refreshAccountPreferences();

        preference = findPreference("settings_sync_data");

        // The cast requires settings_sync_data to be a CheckBoxPreference in the XML; any other
        // type throws ClassCastException here.
        if(preference != null)
            ((CheckBoxPreference) preference).setOnPreferenceChangeListener(new BackPressListener(this));

        preference = findPreference("settings_about");

        if(preference != null)
            preference.setOnPreferenceClickListener(new AboutClickListener(this));

        preference = findPreference("settings_legal");

        if(preference != null)
            preference.setOnPreferenceClickListener(new LegalClickListener(this));

        preference = findPreference("settings_feedback");

        if(preference != null)
            preference.setOnPreferenceClickListener(new FeedbackClickListener(this));

        preference = findPreference("settings_other_apps");

        if(preference != null)
            preference.setOnPreferenceClickListener(new OtherAppsClickListener(this));

        // Unlike the other rows, the import entry reacts to a value change rather than a click.
        preference = findPreference("settings_dev_import_zip");

        if(preference != null)
            preference.setOnPreferenceChangeListener(new ImportZipChangeListener(this));

        preference = findPreference("settings_dev_export_sql");

        if(preference != null)
            preference.setOnPreferenceClickListener(new ExportSqlClickListener(this));

        preference = findPreference("settings_dev_export_kml");

        if(preference != null)
            preference.setOnPreferenceClickListener(new ExportKmlClickListener(this));

        preference = findPreference("settings_dev_export_gpx");

        if(preference != null)
            preference.setOnPreferenceClickListener(new ExportGpxClickListener(this));

        onSettingChanged(null, true);
        // Stays registered until onDestroy, so changes made while the fragment is stopped but not
        // destroyed still reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Makes the hardware volume keys adjust the media stream while this screen is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The action bar belongs to the host activity's layout, so the null check lets the
        // fragment run in a host without one.
        final TransparentActionBar transparentActionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (transparentActionBar != null)
        {
            transparentActionBar.setCenterText(R.string.settings_label);
            transparentActionBar.hideLeftButton();
            transparentActionBar.hideRightButton();
        }

        // Refreshing on every resume means a return from ConnectActivity, started by
        // startConnectActivity, shows the new login state.
        refreshAccountPreferences();
    }

    /**
     * Switches the account row between logout mode and login mode and replaces its click listener
     * each time, so the row never keeps the listener of the other mode. The edit-profile row is
     * enabled only when logged in; when logged out it is just disabled, keeping any listener set
     * earlier.
     */
    final void refreshAccountPreferences()
    {
        Preference pref = findPreference("settings_account");
        Preference prefEdit = findPreference("settings_edit_profile");
        if (pref != null)
        {
            if(RunnerAndroidApplication.isLoggedIn())
            {
                pref.setTitle(R.string.settings_account_logout);
                // Assumes CurrentUserHolder holds a user whenever isLoggedIn is true; a null
                // display name shows as an empty summary.
                String sName = CurrentUserHolder.getInstance().getUser().getDisplayName();
                pref.setSummary(sName!=null ? sName : "");
                pref.setOnPreferenceClickListener(new LogoutClickListener(this));
                if (prefEdit != null){
                    prefEdit.setEnabled(true);
                    prefEdit.setOnPreferenceClickListener(new EditProfileClickListener(this));
                }
            }
            else        {
                pref.setTitle(R.string.settings_account_login);
                pref.setSummary("");
                pref.setOnPreferenceClickListener(new LoginClickListener(this));
                if (prefEdit != null){
                    prefEdit.setEnabled(false);
                }
            }
        }

    }

    final void startConnectActivity()
    {
        Intent intent = new Intent().setClass(getActivity(), ConnectActivity.class);
        // Starts ConnectActivity for a result with request code 13.
        startActivityForResult(intent, 13);
    }

    /**
     * The dialog can end three ways, each with its own listener: the positive button, the negative
     * button, or a cancel by back press or outside touch, which goes to LogoutDismissListener.
     */
    final void showLogoutDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_logout_message)
                .setCancelable(true)
                .setPositiveButton(
                        R.string.account_logout_ok,
                        new LogoutConfirmListener(SystemSettingsFragment.this))
                .setNegativeButton(
                        R.string.account_logout_cancel,
                        new LicenseCallbackImpl(SystemSettingsFragment.this))
                .setOnCancelListener(new LogoutDismissListener(this));

        final AlertDialog alert = builder.create();
        alert.setTitle(R.string.account_logout_title);
        alert.show();
    }

    /**
     * Same three-way structure as showLogoutDialog, with a separate set of listeners for the
     * second confirmation.
     */
    final void showLogoutDoubleConfirmDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_logout_double_confirm_msg)
                .setCancelable(true)
                .setPositiveButton(
                        R.string.account_logout_ok,
                        new LogoutDoubleConfirmListener(SystemSettingsFragment.this))
                .setNegativeButton(
                        R.string.account_logout_cancel,
                        new LogoutDoubleCancelListener(SystemSettingsFragment.this))
                .setOnCancelListener(new LogoutDoubleDismissListener(this));

        final AlertDialog alert = builder.create();
        alert.setTitle(R.string.account_logout_double_confirm_title);
        alert.show();
    }

    private boolean sendFeedbackEmail(String attachmentFilePath)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.support_email_address)});

        StringBuilder subject = new StringBuilder();
        subject.append(String.format(getResources().getString(R.string.feedback_subject), getResources().getString(R.string.app_name_for_external)));

        if(!TextUtils.isEmpty(attachmentFilePath))
            subject.append(" [with " + MimeTypeMap.getFileExtensionFromUrl(attachmentFilePath).toUpperCase() + " file]");

        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());

        if(!TextUtils.isEmpty(attachmentFilePath))
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachmentFilePath);
            String fileMimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            intent.setType(fileMimetype == null ? "*/*" : fileMimetype);
            Uri uri = Uri.parse("file://" + attachmentFilePath);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        StringBuilder text = new StringBuilder();
        text.append("\n\n\n\n\n");
        text.append(String.format("App version: %s\n", ((RunnerAndroidApplication) getActivity().getApplication()).getVersionName()));
        text.append(String.format("Device: %s\n", Build.DEVICE));
        text.append(String.format("Model: %s\n", Build.MODEL));
        text.append(String.format("Manufacturer: %s\n", Build.MANUFACTURER));
        text.append(String.format("OS: %s\n", ActivityIntents.getOsVersion()));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());


        intent.setType("plain/text");


        // only start the chooser if some activity can handle the intent

        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list == null || list.size() == 0)
        {
            Log.d(SystemSettingsFragment.class.getSimpleName(), "No Matching activity can handle the intent.");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.no_email_client_found_messagge))
                    .setTitle(getResources().getString(R.string.no_email_client_found_title))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null);

            AlertDialog alert = builder.create();
            alert.show();

        }
        else
        {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_share_title)));
        }

        return true;
    }

    /**
     * Starts a Flurry session with the key from string resources; onStop ends it, so one session
     * spans each visible period.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Matches the registration in onViewCreated; the listener is dropped only when the
        // fragment is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        Events.unregister(this);
    }

    @Override
    public void onPause()
    {
        // Asks the application's data manager to flush before super.onPause, so this happens every
        // time the screen leaves the foreground.
        final RunnerAndroidApplication theMainApp = ((RunnerAndroidApplication) getActivity().getApplication());
        theMainApp.getDataManager().flush();

        super.onPause();
    }

    /**
     * Login state can change without this screen resuming, so each delivered connection status
     * event rebuilds the account rows.
     */
    public void onEvent(ConnectionStatusEvent connectionStatusEvent)
    {
        Log.v("SystemSettingsFragment", "onEvent " + connectionStatusEvent);
        refreshAccountPreferences();

    }


    /**
     * Returns true so a click listener can pass the result straight back as handled; the positive
     * and negative buttons go to ClearConfirmListener and ClearCancelListener.
     */
    public boolean showClearDialog()
    {
        final Resources theResources = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(theResources.getString(R.string.dialog_clear_warning)).setCancelable(true).setPositiveButton(theResources.getString(R.string.dialog_clear_confirm), new ClearConfirmListener(this)).setNegativeButton(theResources.getString(R.string.dialog_clear_cancel), new ClearCancelListener(this));
        AlertDialog alert = builder.create();
        alert.setTitle(theResources.getString(R.string.dialog_clear_title));
        // Unlike the logout dialogs, the clear and reset dialogs carry a warning icon.
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();

        return true;
    }

    /**
     * Deletes only the files in the app's private files directory that DataFileFilter accepts,
     * then removes workouts and workout state through the application and recomputes the bubble
     * count.
     */
    final void clearWorkoutData()
    {
        File[] theDirContents =
                getActivity()
                        .getApplicationContext()
                        .getFilesDir()
                        .listFiles(new DataFileFilter(this));

        // listFiles returns null when the directory cannot be listed; the loop is then skipped but
        // the workout and state reset below still run.
        if (theDirContents != null)
        {
            for (File eachDataFile : theDirContents)
            {
                // A failed delete is logged and the loop moves on, so one locked file does not
                // stop the rest from being removed.
                if (eachDataFile.delete())
                    Log.v("SystemSettingsFragment", "Deleted file " + eachDataFile.getAbsolutePath());
                else
                    Log.e("SystemSettingsFragment", "Cannot deleted file " + eachDataFile.getAbsolutePath());
            }
        }

        RunnerAndroidApplication.getInstance().deleteWorkouts();
        RunnerAndroidApplication.getInstance().resetWorkoutState();
        // The count is read after the deletions, for the user id stored in the passport session,
        // so the badge reflects the workouts that remain for that user.
        BubbleCounter.setCount(WorkoutStore.countWorkouts(PassportSession.getUserId(getActivity())));

        // if the user has an account and is online, ask whether to delete the cloud workouts too
        if(RunnerAndroidApplication.getAccount() != null && RunnerAndroidApplication.isOnline())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_clear_cloud_workout_msg)
                    .setCancelable(true)
                    .setPositiveButton(
                            R.string.dialog_clear_cloud_workout_yes,
                            new CloudWorkoutYesListener(this))
                    .setNegativeButton(
                            R.string.dialog_clear_cloud_workout_no,
                            new CloudWorkoutNoListener(this));

            AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_clear_cloud_workout_title);
            alert.show();
        }
    }

    /**
     * Returns true like showClearDialog; the positive button is handled by LicenseRetryTask and
     * the negative by ResetCancelListener.
     */
    public boolean showResetDialog()
    {
        final Resources theResources = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(theResources.getString(R.string.dialog_reset_warning)).setCancelable(true).setPositiveButton(theResources.getString(R.string.dialog_reset_confirm), new LicenseRetryTask(this)).setNegativeButton(theResources.getString(R.string.dialog_reset_cancel), new ResetCancelListener(this));
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.dialog_reset_title);
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();

        return true;
    }

    private void clearAppData(final boolean backToStart, final boolean unregisterDevice)
    {
        File dirPrivate = getActivity().getApplicationContext().getFilesDir();
        File[] files = dirPrivate.listFiles();

        if (files != null)
            for (File eachFile : files)
                if (eachFile.delete())
                    Log.v("SystemSettingsFragment", "Deleted file " + eachFile.getAbsolutePath());
                else
                    Log.e("SystemSettingsFragment", "Cannot deleted file " + eachFile.getAbsolutePath());

        if (unregisterDevice)
        {
            RunnerAndroidApplication theMainApp2 = RunnerAndroidApplication.getInstance();
            final ApiClient theService = new ApiClient(theMainApp2, RunnerAndroidApplication.getDataStore());
            theService.unregisterDevice();
        }

        final SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.clear();
        editor.putString("settings_training_plan", getResources().getString(R.string.default_training_plan_id));
        editor.putString("settings_trainer", getResources().getString(R.string.default_trainer_id));
        editor.commit();

        if (backToStart)
        {
            // clear the bubble counter
            BubbleCounter.clear();

            resetSession();
        }
    }

    private void onSettingChanged(final String theKey, final boolean theNoLogFlag)
    {
        final SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();

    }

    /**
     * Logs every changed key, including keys written elsewhere while this listener is registered,
     * then forwards it with logging enabled.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        Log.d(SystemSettingsFragment.class.getSimpleName(), "Shared preference changed: " + key);

        onSettingChanged(key, false);
    }

    /**
     * Logs out of the session manager, closes the Facebook session and clears the cached user
     * before refreshing, so the account row is rebuilt only after all three are cleared.
     */
    final void resetSession()
    {
        RunnerAndroidApplication.getSessionManager().logout(getActivity());
        FacebookSessionManager.closeSession();
        CurrentUserHolder.clear();
        refreshAccountPreferences();
    }
}
