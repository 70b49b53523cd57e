/*
 * Runs the Settings tab: it shows the account section, local data and cloud workout clearing, app
 * reset, feedback email, links to other screens and a km/mi units choice. The lifecycle sets the
 * order: onCreate loads the preferences and the units context, onViewCreated looks up every view
 * field and presets the units buttons, onActivityCreated wires the click handlers, and onResume
 * refreshes the account section and trainer colours. refreshAccountState runs from onResume, from
 * the dialogs, from signOut and from each event-bus handler. It switches between a sign-in button
 * and the signed-in user's details. Destructive actions always go through confirmation dialogs
 * before files, preferences or the session are touched.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.config.WelcomeState;
import com.pelvivio.aps.runner.eventbus.PlaceholderEvent;
import com.pelvivio.aps.runner.eventbus.CurrentUserEvent;
import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.model.appunits.AppUnitsContext;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.dispatchers.AccountDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.badge.UserBadgesActivity;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment;
import com.pelvivio.aps.runner.ui.view.community.CommunityContainerActivity;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.FacebookManager;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorActionButton;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorToggle;
import com.pelvivio.aps.runner.utils.AndroidUtils;

import app.runner.db.LocalDataCleaner;
import flow.LogoutFlow;

import units.UnitsStore;

import java.io.File;
import java.util.List;

public class SettingsTabFragment extends BaseFragment {

    /**
     * Log tag used when a file in the app files directory cannot be deleted.
     */
    private static final String TAG = SettingsTabFragment.class.getSimpleName();

    private TextView titleView;

    /**
     * Shown and made clickable only when the settings_show_pace_descriptions boolean resource is
     * true.
     */
    private View paceDescriptionsView;

    // account
    private TrainerColorActionButton signInButton;
    private View accountInfoView;
    private CircleFadingNetworkImageView avatarView;
    private TextView userNameView;
    private View userSettingsView;
    private View editProfileView;
    private View myBadgesView;
    private TrainerColorToggle privateAccountToggle;
    private View signOutView;

    // other settings
    private View weightView;
    private View workoutOptionsView;
    private View clearHistoryView;
    private View resetView;

    // about
    private View feedbackView;
    private View aboutView;
    private View termsView;
    private View otherAppsView;

    /**
     * Default shared preferences of the application. Assigned in onCreate and wiped by resetApp.
     */
    private SharedPreferences preferences;

    /**
     * Created in onCreate so it exists before onViewCreated reads the units style. The units radio
     * group writes back into it.
     */
    private AppUnitsContext unitsContext;

    // inner config
    private View categoryInnerConfigView;
    private View switchEnvironmentView;
    private TextView innerConfigTitleView;
    private RadioGroup unitsGroup;
    private RadioButton kmButton;
    private RadioButton miButton;

    public SettingsTabFragment() {
    }

    /**
     * Called at the end of bindClickListeners, so the inner config category is gone once the
     * activity is created.
     */
    private void hideInnerConfig() {
        categoryInnerConfigView.setVisibility(View.GONE);
    }

    /**
     * Always returns true. Local data is removed only after the user confirms; the negative button
     * just cancels the dialog.
     */
    public boolean showClearHistoryDialog() {
        Resources r = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setMessage(r.getString(R.string.dialog_clear_warning))
            .setCancelable(true)
            .setPositiveButton(r.getString(R.string.dialog_clear_confirm), (dialog, id) -> {
                // clearLocalData may open a second dialog about cloud workouts. This toast appears
                // right away, before that second question is answered.
                clearLocalData();
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_clear_done), Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(r.getString(R.string.dialog_clear_cancel), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.setTitle(r.getString(R.string.dialog_clear_title));
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
        return true;
    }

    /**
     * Clears history in a fixed order: files first, then the in-memory plans, then the user's
     * stored workouts, and last an optional cloud deletion. Unlike resetApp it keeps preferences
     * and the login session.
     */
    private void clearLocalData() {
        // Go to data dir
        //noinspection ConstantConditions
        File dir = getActivity().getApplicationContext().getFilesDir();

        // List all *.dat and *.json files
        File[] filenames = dir.listFiles((dir1, name) -> name.endsWith(".dat") || name.endsWith(".json"));

        // Delete them one by one and log failures to logcat
        if (filenames != null) for (File tmpFile : filenames) {
            // A failed delete is only logged, and the loop goes on with the remaining files.
            if (!tmpFile.delete()) {
                Log.e(TAG, "Cannot deleted file " + tmpFile.getAbsolutePath());
            }
        }

        // reset the plans/workouts in memory
        RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();
        // Rebuilds the default training plan and the free-run plan in memory, because their
        // backing files may have just been deleted.
        RunnerAndroidApplication.getInstance().createFreeRunPlan();

        // private areas in App data files
        LocalDataCleaner.deleteWorkouts(CurrentUser.getCurrentUserId());

        // from api
        if (RunnerAndroidApplication.getPassportSession() != null && RunnerAndroidApplication.isNetworkConnected()) {
            // Cloud deletion is offered only when a passport session exists and the network is up.
            // Otherwise cloud workouts are left alone with no prompt. The yes button asks
            // WorkoutDispatcher to delete all endurance workouts.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                .setMessage(R.string.dialog_clear_cloud_workout_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_clear_cloud_workout_yes, (dialog, id) -> WorkoutDispatcher.getInstance().deleteAllEnduranceWorkouts())
                .setNegativeButton(R.string.dialog_clear_cloud_workout_no, (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_clear_cloud_workout_title);
            alert.show();
        }
    }

    /** Show reset warning.
     *  @return True if the reset warning was displayed.
     */
    private boolean showResetDialog() {
        final Resources r = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(r.getString(R.string.dialog_reset_warning))
            .setCancelable(true)
            .setPositiveButton(r.getString(R.string.dialog_reset_confirm), (dialog, id) -> {
                // Passes clearData=true and clearCloudWorkouts=false. The reset therefore wipes
                // local data and signs out, but keeps cloud workouts. Badges are re-initialised
                // after the wipe.
                resetApp(true, false);
                RunnerAndroidApplication.getInstance().initBadges();
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_reset_done), Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(r.getString(R.string.dialog_reset_cancel), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.dialog_reset_title);
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
        return true;
    }

    /**
     * First step of a two-step sign-out. The positive button only opens showLogoutConfirmDialog.
     * Cancelling, through the negative button or by back or outside touch, refreshes the account
     * section.
     */
    private void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_logout_message)
            .setCancelable(true)
            .setPositiveButton(R.string.account_logout_ok, (dialog, id) -> {
                // dismiss does not fire the cancel listener, so no refresh happens on this path.
                dialog.dismiss();
                showLogoutConfirmDialog();
            })
            .setNegativeButton(R.string.account_logout_cancel, (dialog, id) -> dialog.cancel())
            .setOnCancelListener(dialog -> refreshAccountState());
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.account_logout_title);
        alert.show();
    }

    /**
     * Second confirmation. Only its positive button calls signOut; cancelling again refreshes the
     * account section.
     */
    private void showLogoutConfirmDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.account_logout_double_confirm_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.account_logout_ok, (dialog, id) -> {
                    signOut();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.account_logout_cancel, (dialog, id) -> dialog.cancel())
                .setOnCancelListener(dialog -> refreshAccountState());
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.account_logout_double_confirm_title);
            alert.show();
    }

    /**
     * Runs from onActivityCreated, after onViewCreated has assigned every view field used here. A
     * null field would throw at the first setOnClickListener.
     */
    private void bindClickListeners() {
        refreshAccountState();
        weightView.setOnClickListener(v -> openEditWeight());
        workoutOptionsView.setOnClickListener(v -> openWorkoutOptions());
        clearHistoryView.setOnClickListener(v -> showClearHistoryDialog());
        resetView.setOnClickListener(v -> showResetDialog());
        aboutView.setOnClickListener(v -> openAbout());
        termsView.setOnClickListener(v -> openTerms());
        otherAppsView.setOnClickListener(v -> openActiveApps());
        // A null path means the feedback email carries no attachment and no file note in the
        // subject.
        feedbackView.setOnClickListener(v -> sendFeedback(null));

        hideInnerConfig();

    }

    /**
     * Builds an ACTION_SEND email to the support address. An optional file path adds an
     * attachment. Always returns true, whether a chooser or a "no email app" dialog was shown.
     */
    private boolean sendFeedback(String path) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
            getString(R.string.support_email_address)
        });
        // The subject is the feedback_subject format filled with the external app name. With a
        // path a suffix is added; for example "/x/log.txt" gives extension "txt" and the suffix "
        // [with TXT file]".
        intent.putExtra(Intent.EXTRA_SUBJECT,
            String.format(
                getResources().getString(R.string.feedback_subject),
                getResources().getString(R.string.app_name_for_external)
            ) + (TextUtils.isEmpty(path)
                ? ""
                : " [with " + MimeTypeMap.getFileExtensionFromUrl(path).toUpperCase() + " file]"
            )
        );

        if (!TextUtils.isEmpty(path)) {

            String fileExt = MimeTypeMap.getFileExtensionFromUrl(path);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            // If the extension maps to no MIME type, the wildcard type is used.
            intent.setType(type == null ? "*/*" : type);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));;
        }

        RunnerAndroidApplication a = ((RunnerAndroidApplication) getActivity().getApplication());

        // The body starts with five blank lines, followed by app version, device, model,
        // manufacturer, OS info and the device UUID as LogId.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n"
            + String.format("App version: %s\n", a.getVersionDisplayName())
            + String.format("Device: %s\n", Build.DEVICE)
            + String.format("Model: %s\n", Build.MODEL)
            + String.format("Manufacturer: %s\n", Build.MANUFACTURER)
            + String.format("OS: %s\n", AndroidUtils.getDeviceInfo())
            + String.format("LogId: %s\n", RunnerAndroidApplication.getInstance().getDeviceUuid())
        );
        intent.setType("plain/text");

        // Asks the package manager which activities can handle the finished intent. An empty or
        // null result shows a dialog instead of the chooser.
        List<ResolveInfo> emailApps = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((emailApps == null || emailApps.size() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                .setMessage(getResources().getString(R.string.no_email_client_found_messagge))
                .setTitle(getResources().getString(R.string.no_email_client_found_title))
                .setPositiveButton(getResources().getString(android.R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_share_title)));
        }

        return true;
    }

    /**
     * Sends a privacy change only when !checked differs from the access flag captured at bind
     * time. Example: access=true, so the toggle starts unchecked. Checking it gives
     * !checked=false, which differs, so shareProfile(false) is sent. Unchecking it again gives
     * true, which equals the flag, so nothing is sent. Returns true only when the request was
     * dispatched.
     */
    private boolean setProfilePrivate(boolean checked, boolean profileAccess) {
        boolean isPrivate = !checked;
        if (profileAccess != isPrivate) {
            if (RunnerAndroidApplication.isNetworkConnected()) {
                AccountDispatcher.getInstance().shareProfile(isPrivate);
                return true;
            } else {
                // When offline, an error dialog is shown and false is returned. The toggle keeps
                // the state the user set.
                new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.exception_message_network, "update account private"))
                    .setPositiveButton(R.string.dialog_ok, null)
                    .setTitle(R.string.exception_title_network)
                    .create().show();
            }
        }

        return false;
    }

    /**
     * Runs on each resume, so a trainer changed elsewhere recolours the title, the sign-in button
     * and the privacy toggle.
     */
    private void applyTrainerStyle() {
        Trainer t = RunnerAndroidApplication.getInstance().getTrainer();
        titleView.setBackgroundColor(t.getOpaqueColor());
        signInButton.applyTrainerColor();
        privateAccountToggle.applyTrainerColor();
    }

    // ----------------------------------------
    // Intents
    // ----------------------------------------

    private void openEditWeight() {
        Intent intent = new Intent(getActivity(), EditWeightActivity.class);
        startActivity(intent);
    }

    private void openAbout() {
        AboutActivity.start(
            getActivity(),
            "about.html",
            getString(R.string.settings_about),
            getString(R.string.settings_label)
        );
    }

    private void openBadges() {
        UserBadgesActivity.start(getContext(), null);
    }

    private void openActiveApps() {
        ActiveAppsActivity.start(getActivity());
    }

    private void openTerms() {
        TermsAndConditionsActivity.start(getActivity());
    }

    private void openCommunity() {
        CommunityContainerActivity.start(getActivity());
    }

    private void openWorkoutOptions() {
        // The explicit class decides which activity starts. The "workoutOptions" action string
        // only travels with the intent for the receiver to read.
        Intent intent = new Intent("workoutOptions")
            .setClass(getActivity(), SettingsContainerActivity.class);
        startActivity(intent);
    }

    private void openPassport() {
        Intent loginSettingsScreen = new Intent().setClass(getActivity(), CustomisePassportActivity.class);
        startActivity(loginSettingsScreen);
    }

    // ----------------------------------------
    // Account
    // ----------------------------------------

    private void signOut() {
        // LogoutFlow gets a no-op callback, so nothing here waits for its response. The local
        // steps follow at once: Facebook logout, session logout, UI refresh, then a logged-out
        // status event.
        new LogoutFlow(getActivity(), response -> {});
        FacebookManager.logOut();
        UserSession.logout();
        refreshAccountState();
        LoginStatusChangedEvent.post(false);
    }

    /**
     * Reads the login state each time it runs. Listeners and the toggle value are bound again on
     * every call, so they always reflect the profile loaded last.
     */
    private void refreshAccountState() {
        if (!RunnerAndroidApplication.isUserLoggedIn()) {

            // show sign in/up button
            signInButton.setVisibility(View.VISIBLE);
            signInButton.setOnClickListener(v -> openPassport());
            userSettingsView.setVisibility(View.GONE);
            accountInfoView.setVisibility(View.GONE);

        } else {

            signInButton.setVisibility(View.GONE);
            userSettingsView.setVisibility(View.VISIBLE);
            accountInfoView.setVisibility(View.VISIBLE);

            // configure avatar, etc
            CurrentUser userProfile = UserSession.load().getCurrentUser();
            String userName = userProfile.getFullName();

            // A missing full name is shown as empty text rather than passed as null.
            if (userName == null)
                userName = "";

            avatarView.loadImage(userProfile.getPictureUrl(), RunnerAndroidApplication.getInstance().getImageLoader());
            userNameView.setText(userName);

            editProfileView.setOnClickListener(v -> openCommunity());
            // The toggle shows the inverse of the profile's access flag.
            privateAccountToggle.setChecked(!userProfile.isAccess());
            privateAccountToggle.setOnCheckedChangeListener(checked -> setProfilePrivate(checked, userProfile.isAccess()));
            
            myBadgesView.setOnClickListener(v -> openBadges());
            signOutView.setOnClickListener(v -> showSignOutDialog());

        }
    }

    /**
     * Stops the application's volume controller whenever this tab leaves the foreground.
     */
    @Override
    public void onPause() {
        ((RunnerAndroidApplication) getActivity().getApplication()).getVolumeController().stop();
        super.onPause();
    }

    // ----------------------------------------
    // Activity events
    // ----------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application instance, so the preferences do not depend on the hosting activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());
        unitsContext = new AppUnitsContext(new UnitsStore());;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Safe to bind here because onViewCreated has already run and filled every view field.
        bindClickListeners();
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account section and trainer colours are refreshed on each resume. The logged-in user
        // is then requested again from AccountDispatcher.
        refreshAccountState();
        applyTrainerStyle();
        AccountDispatcher.getInstance().getLoggedInUser();
    }

    /**
     * Unlike clearLocalData, deletes every top-level entry in the files directory; a non-empty
     * subdirectory fails to delete and is only logged. It then clears cloud workouts if asked,
     * wipes preferences except the shown version and trainer, empties the request cache and
     * rebuilds the plans. With clearData it also deletes all local data and signs out.
     */
    private void resetApp(boolean clearData, boolean clearCloudWorkouts) {
        // Go to data dir
        //noinspection ConstantConditions
        File dir = getActivity().getApplicationContext().getFilesDir();

        File[] filenames = dir.listFiles();
        // Delete all files one by one and log failures to logcat
        if (filenames != null) for (File tmpFile : filenames) {
            if (!tmpFile.delete()) {
                Log.e(TAG, "Cannot deleted file " + tmpFile.getAbsolutePath());
            }
        }

        if (clearCloudWorkouts) {
            WorkoutDispatcher.getInstance().deleteAllEnduranceWorkouts();
        }

        // clear all shared preferences key/value pairs except for the shown version information
        WelcomeState.getInstance().loadShownVersion(getActivity());
        // clear() removes every key, including the shown version. That value is loaded into
        // WelcomeState just before and saved back just after, so the clear does not lose it.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // Writes the default trainer id back under settings_trainer, so a trainer is set again
        // after the wipe.
        editor.putString("settings_trainer", getResources().getString(R.string.default_trainer_id));
        editor.apply();
        // Must run after apply, or the restored shown version would be wiped with the rest.
        WelcomeState.getInstance().saveShownVersion(getActivity());

        // clear caches
        RunnerAndroidApplication.getRequestQueue().getCache().clear();

        // reset the plans/workouts in memory
        RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();
        // Rebuilds the in-memory plans now that their files are gone.
        RunnerAndroidApplication.getInstance().createFreeRunPlan();

        if (clearData) {
            // Deletes all local data and then signs out. The account section ends in its
            // logged-out state.
            LocalDataCleaner.deleteAll();
            signOut();
        }
    }

    /**
     * Looks up all view fields and sets up the pace descriptions row and the units radio group.
     * onActivityCreated relies on these fields being assigned here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final boolean showPaceDescriptions = getResources().getBoolean(R.bool.settings_show_pace_descriptions);
        paceDescriptionsView = view.findViewById(R.id.layout_pace_descriptions);
        paceDescriptionsView.setVisibility(showPaceDescriptions ? View.VISIBLE : View.GONE);
        if (showPaceDescriptions) {
            paceDescriptionsView.setOnClickListener(v -> PaceDescriptionsActivity.start(getContext()));
        }

        // account
        titleView = view.findViewById(R.id.text_view_title);
        // signed out state
        signInButton = view.findViewById(R.id.button_sign_in);
        // signed in state
        accountInfoView = view.findViewById(R.id.layout_account_info);
        avatarView = view.findViewById(R.id.image_view_user_avatar);
        userNameView = view.findViewById(R.id.text_view_user_name);
        userSettingsView = view.findViewById(R.id.layout_user_settings);
        editProfileView = view.findViewById(R.id.layout_edit_profile);
        myBadgesView = view.findViewById(R.id.layout_my_badges);
        // The badges row is forced visible regardless of its layout default.
        myBadgesView.setVisibility(View.VISIBLE);
        privateAccountToggle = view.findViewById(R.id.toggle_private_account);
        signOutView = view.findViewById(R.id.layout_sign_out);

        // other settings
        weightView = view.findViewById(R.id.layout_weight);
        workoutOptionsView = view.findViewById(R.id.layout_workout_options);
        clearHistoryView = view.findViewById(R.id.layout_clear_history);
        resetView = view.findViewById(R.id.layout_reset);

        // About
        aboutView = view.findViewById(R.id.layout_about);
        termsView = view.findViewById(R.id.layout_terms);
        otherAppsView = view.findViewById(R.id.layout_other_apps);
        feedbackView = view.findViewById(R.id.layout_feedback);

        // inner config fields
        categoryInnerConfigView = view.findViewById(R.id.layout_category_inner_config);
        switchEnvironmentView = view.findViewById(R.id.layout_switch_environment);
        innerConfigTitleView = view.findViewById(R.id.text_view_inner_config_title);

        unitsGroup = view.findViewById(R.id.radio_group_units);

        kmButton = view.findViewById(R.id.radio_km);
        miButton = view.findViewById(R.id.radio_mi);

        // Any units style other than METRIC checks the miles button.
        boolean metricSelected = AppUnitsContext.UnitsStyle.METRIC == unitsContext.getUnitsStyle();
        kmButton.setChecked(metricSelected);
        miButton.setChecked(!metricSelected);

        // Attached after the initial setChecked calls, so presetting the buttons does not write
        // the style back. On each change it reads kmButton instead of the checked id: km gives
        // METRIC and anything else gives IMPERIAL.
        unitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                boolean km = SettingsTabFragment.this.kmButton.isChecked();
                unitsContext.setUnitsStyle(km ? AppUnitsContext.UnitsStyle.METRIC : AppUnitsContext.UnitsStyle.IMPERIAL);
            }
        });
    }

    // ----------------------------------------
    // Eventbus
    // ----------------------------------------

    public void onEvent(PlaceholderEvent event) {
        // Each of the three event handlers ignores the event's contents and just refreshes the
        // account section.
        refreshAccountState();
    }

    public void onEvent(LoginStatusChangedEvent event) {
        refreshAccountState();
    }

    public void onEvent(CurrentUserEvent event) {
        refreshAccountState();
    }

}
