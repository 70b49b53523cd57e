/*
 * Builds the settings screen from the app_settings preference XML and connects each entry to an
 * action. An entry may open a sub-screen by replacing the R.id.content fragment on the back stack,
 * start an activity, or show a confirmation dialog that clears data, resets the app, logs out or
 * changes account privacy. The account section is rebuilt by updateAccountPreferences when the
 * screen resumes, when a user or login event arrives, or when a logout dialog is cancelled, so it
 * follows RunnerAndroidApplication.isUserLoggedIn(). A hidden long-press sequence on three entries
 * toggles a developer mode kept in shared preferences, and that mode decides whether the import
 * and export tools appear. Event bus and preference listener registrations last from creation
 * until onDestroy.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.eventbus.CurrentUserEvent;
import com.pelvivio.aps.runner.eventbus.UserChangedEvent;
import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.dispatchers.AccountDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.account.UserProfileEditFragment;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.FacebookManager;
import com.pelvivio.aps.runner.ui.widget.preference.ButtonPreference;
import com.pelvivio.aps.runner.ui.widget.preference.UserInfoPreference;
import com.pelvivio.aps.runner.utils.AndroidUtils;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import dataexport.ExportHelper;
import ag.BubbleCounter;
import com.pelvivio.aps.runner.config.UserSession;
import app.runner.db.LocalDataCleaner;
import flow.LogoutFlow;

/**
 * Shows the application settings.
 */
public class SystemSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);

    private static final String TAG = "SystemSettingsFragment";

    /**
     * Looked up once in onViewCreated. updateAccountPreferences dereferences both categories
     * without a null check, so it must not run before onViewCreated, and the XML must contain
     * header_user_info and header_account.
     */
    private PreferenceCategory userInfoCategory;
    private PreferenceCategory accountCategory;

    /**
     * Progress through the hidden long-press sequence: 0 idle, 1 after Other apps, 2 after About,
     * 3 after Legal has toggled dev mode. Any long press that does not match the expected next
     * step, Feedback apart, sets it back to 0.
     */
    private int unlockStep=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are inflated here, before any view exists, so that onViewCreated can find
        // every key by findPreference.
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.app_settings);
        // Paired with the unregister call in onDestroy; while registered, the onEvent methods
        // below receive user and login changes.
        EventBusRegistrar.register(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // Read once per view creation. The long-press handler captures this value, so a toggle
        // stores the opposite of what the screen was built with and then restarts the activity so
        // the screen is built again with the new value.
        final boolean devMode = getPreferenceScreen().getSharedPreferences().getBoolean("settings_dev_mode", false);
        // Without dev mode the whole developer category is removed, so the import and export
        // preferences looked up further down are not found and get no handlers.
        if (devMode == false) {
            PreferenceGroup devCategory = (PreferenceGroup)findPreference("header_dev");
            if (null != devCategory) {
                getPreferenceScreen().removePreference(devCategory);
            }
        }

        // The inner configuration category is removed unconditionally, so it never shows on this
        // screen whatever the dev mode.
        PreferenceGroup innerConfigCategory = (PreferenceGroup)findPreference("header_inner_config");
        if (null != innerConfigCategory) {
            getPreferenceScreen().removePreference(innerConfigCategory);
        }

        // Long-pressing Other apps, About and then Legal toggles the developer mode
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View itemView, int position, long itemId) {
                // The list adapter holds the Preference objects themselves, so the item at the
                // pressed position can be matched by its key.
                ListAdapter listAdapter = ((ListView)adapter).getAdapter();
                Object selectedItem = listAdapter.getItem(position);
                if (selectedItem instanceof Preference) {
                    Preference selectedPreference = (Preference) selectedItem;

                    // Trace: long-press Other apps at step 0 gives 1, About gives 2, Legal gives 3
                    // and toggles. Long-pressing About first, at step 0, matches no branch, falls
                    // through to the reset and returns false.
                    if ("settings_about".equals(selectedPreference.getKey()) && unlockStep==1) {
                        unlockStep=2;
                        return true;
                    }
                    else if ("settings_legal".equals(selectedPreference.getKey()) && unlockStep==2) {
                        unlockStep=3;

                        // A short vibration confirms the toggle even if the activity restart below
                        // hides the toast.
                        Vibrator v = (Vibrator) SystemSettingsFragment.this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(300);

                        // commit writes before returning, so the new value is stored before the
                        // activity is finished and started again.
                        SharedPreferences.Editor edit = getPreferenceScreen().getSharedPreferences().edit();
                        edit.putBoolean("settings_dev_mode", !devMode);
                        edit.commit();

                        // The main activity is relaunched with its own intent, with animations
                        // suppressed by the flag and by overridePendingTransition(0, 0), so the
                        // settings are rebuilt with or without the developer category. If no main
                        // activity instance exists, the value is still stored and only the toast
                        // appears.
                        if (RunnerAndroidMainActivity.getInstance() != null) {
                            Intent intent = RunnerAndroidMainActivity.getInstance().getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            SystemSettingsFragment.this.getActivity().finish();
                            SystemSettingsFragment.this.getActivity().overridePendingTransition(0, 0);
                            SystemSettingsFragment.this.startActivity(intent);
                        }

                        // devMode holds the value from before the toggle, so the "disabled" text
                        // is shown when the toggle has just turned dev mode off.
                        Toast toast = Toast.makeText(SystemSettingsFragment.this.getActivity(),
                                (SystemSettingsFragment.this.getResources().getString(devMode ? R.string.toast_dev_mode_disabled : R.string.toast_dev_mode_enabled)),
                                Toast.LENGTH_SHORT);
                        // A text toast of an app that targets Android 11 or later has no view to
                        // colour; it is shown plain.
                        if (toast.getView() != null) {
                            toast.getView().setBackgroundColor(0xFF20C000);
                        }
                        toast.show();
                        return true;
                    } else if ("settings_other_apps".equals(selectedPreference.getKey()) && unlockStep==0) {
                        unlockStep=1;
                        return true;

                    } else if ("settings_feedback".equals(selectedPreference.getKey()) ) {
                        AlertDialog.Builder exportOKAlert = new AlertDialog.Builder(getActivity());
                        exportOKAlert.setMessage("This will send a copy of your workout data to Acme support service. Continue?")
                            .setTitle("Attach workout data")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // exportWorkoutData returns the written file path or null on
                                    // failure; only a path leads on to the email chooser, a
                                    // failure shows a toast.
                                    String path = ExportHelper.exportWorkoutData(getActivity());
                                    if (path!=null)
                                        sendFeedback(path);
                                    else
                                        Toast.makeText(
                                            SystemSettingsFragment.this.getActivity(),R.string.toast_export_failed, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                        exportOKAlert.create().show();
                        return true;
                    }
                }
                // Every unmatched long press restarts the sequence. Returning false tells the list
                // the long press was not consumed.
                unlockStep=0;
                return false;
            }
        });

        // Workout Options ------------------------------------------------------------------------------------------
        Preference workoutOptionsPref = (Preference) findPreference("workout_options");
        if (null != workoutOptionsPref) {
            workoutOptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sub-screens replace the fragment in R.id.content and are added to the back
                    // stack, so Back returns to this settings list.
                    FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                    WorkoutOptionsSettingsFragment workoutOptions = new WorkoutOptionsSettingsFragment();
                    trx
                            .replace(R.id.content, workoutOptions)
                            .addToBackStack("workout_options");
                    trx.commit();

                    return true;
                }
            });
        }

        // Edit Weight ----------------------------------------------------------------------------------------------
        Preference weightPref = (Preference) findPreference("settings_weight");
        if (null != weightPref) {
            weightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openEditWeight();
                    return true;
                }
            });
        }

        // Pace descriptions (optional) -----------------------------------------------------------------------------
        Preference paceDescriptionPref = (Preference) findPreference("pace_description");
        if (null != paceDescriptionPref) {
            // The entry stays only when the settings_show_pace_descriptions boolean resource is
            // true; otherwise it is removed and gets no click handler.
            boolean showPacePref=getResources().getBoolean(R.bool.settings_show_pace_descriptions);
            if (showPacePref==false) {
                getPreferenceScreen().removePreference(paceDescriptionPref);
            }
            else {
                paceDescriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                        PaceDescriptionFragment fragment = new PaceDescriptionFragment();
                        trx
                                .replace(R.id.content, fragment)
                                .addToBackStack("pace_descriptions");
                        trx.commit();
                        return true;
                    }
                });
            }
        }

        // Clear ----------------------------------------------------------------------------------------------------
        Preference clearPref = (Preference) findPreference("settings_clear");
        if (null != clearPref) {
            clearPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showClearDataDialog();
                    return true;
                }
            });
        }

        // Reset application ----------------------------------------------------------------------------------------
        Preference resetPref = (Preference) findPreference("settings_reset");
        if (null != resetPref) {
            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showResetDialog();
                    return true;
                }
            });
        }

        // Sync Data ----------------------------------------------------------------------------------------
        final CheckBoxPreference syncData = (CheckBoxPreference) findPreference("settings_sync_data");
        // Ticking opens the sign-in activity, and unticking starts the two-step logout dialogs.
        // Returning true keeps the new tick, which updateAccountPreferences later sets back to the
        // real login state, for example when a logout dialog is cancelled or the screen resumes
        // after sign-in.
        if (null != syncData) {
            syncData.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        if ((Boolean) newValue) {
                            openPassport();
                        } else {
                            showLogoutDialog();
                        }
                    }
                    return true;
                }
            });
        }

        // About ----------------------------------------------------------------------------------------------------
        Preference aboutPref = (Preference) findPreference("settings_about");
        if (null != aboutPref) {
            aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                    AboutFragment fragment = new AboutFragment();
                    Bundle args = new Bundle();
                    // AboutFragment receives the page name and the texts for its title and back
                    // button through these argument keys.
                    args.putString("EXTRA_PAGE_URL",
                            "about.html");
                    args.putString("EXTRA_LABEL",
                            getActivity().getString(R.string.settings_about));
                    args.putString("EXTRA_BACK_LABEL",
                            getActivity().getString(R.string.settings_label));
                    fragment.setArguments(args);
                    trx.replace(R.id.content, fragment).addToBackStack("about");
                    trx.commit();
                    return true;
                }
            });
        }

        // Legal ----------------------------------------------------------------------------------------------------
        Preference legalPref = (Preference) findPreference("settings_legal");
        if (null != legalPref) {
            legalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
                    TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    trx.replace(R.id.content, fragment).addToBackStack("legal");
                    trx.commit();
                    return true;
                }
            });
        }

        // Feedback -------------------------------------------------------------------------------------------------
        Preference feedbackPref = (Preference) findPreference("settings_feedback");
        if (null != feedbackPref) {
            feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A short click sends feedback without an attachment; sendFeedback returns
                    // true, so the click counts as handled.
                    return sendFeedback(null);
                }
            });
        }

        // Other Apps -----------------------------------------------------------------------------------------------
        Preference appPref = (Preference) findPreference("settings_other_apps");
        if (null != appPref) {
            appPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();

                    trx.replace(R.id.content, new ActiveAppsFragment())
                        .addToBackStack("apps");
                    trx.commit();
                    return true;
                }
            });
        }

        // --------------------------------------------------------------------------------------------------------
        //
        // DEV MODE SETTINGS
        //
        // --------------------------------------------------------------------------------------------------------
        Preference devPref = (Preference) findPreference("settings_dev_import_zip");
        // The value delivered here is a String and is passed to importZip with the activity.
        // Existing data is wiped first by clearData(false, false), which keeps the login but
        // clears all preferences including settings_dev_mode. That is why dev mode is written back
        // to true below; without that write the developer category would vanish after the restart.
        if ( null != devPref ) {
            devPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof String) {
                        clearData(false, false);
                        final boolean ok = ExportHelper.importZip(SystemSettingsFragment.this.getActivity(),
                            (String) newValue
                        );

                        // Plans are reloaded whatever the import's outcome, so the in-memory plans
                        // match what is now stored.
                        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
                        app.loadDefaultTrainingPlan();
                        app.createFreeRunPlan();

                        SharedPreferences.Editor edit = getPreferenceScreen().getSharedPreferences().edit();
                        edit.putBoolean("settings_dev_mode", true);
                        edit.commit();

                        if (RunnerAndroidMainActivity.getInstance() != null) {
                            Intent intent = RunnerAndroidMainActivity.getInstance().getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            SystemSettingsFragment.this.getActivity().finish();
                            SystemSettingsFragment.this.getActivity().overridePendingTransition(0, 0);
                            SystemSettingsFragment.this.startActivity(intent);
                        }

                        Toast.makeText(
                                SystemSettingsFragment.this.getActivity(),
                                ok ? R.string.toast_import_done : R.string.toast_import_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Returning false stops the preference from storing the chosen value; the
                    // value is used only to run the import.
                    return false;
                }
            });
        }

        devPref = (Preference) findPreference("settings_dev_export_sql");
        if ( null != devPref ) {
            devPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Each export helper returns the written file name or null; the toast shows
                    // either the name in the done message or the failure message.
                    String filename = ExportHelper.exportSql(SystemSettingsFragment.this.getActivity());

                    Toast.makeText(SystemSettingsFragment.this.getActivity(),
                            filename==null ?
                                    getString(R.string.toast_export_failed) :
                                    getString(R.string.toast_export_done, filename),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // The KML export below and the GPX export after it follow the same name-or-null contract
        // as the SQL export.
        devPref = (Preference) findPreference("settings_dev_export_kml");
        if ( null != devPref ) {
            devPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String filename = ExportHelper.exportKml(SystemSettingsFragment.this.getActivity());
                    Toast.makeText(SystemSettingsFragment.this.getActivity(),
                            filename==null ?
                                    getString(R.string.toast_export_failed) :
                                    getString(R.string.toast_export_done, filename),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        devPref = (Preference) findPreference("settings_dev_export_gpx");
        if ( null != devPref ) {
            devPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String filename = ExportHelper.exportGpx(SystemSettingsFragment.this.getActivity());
                    Toast.makeText(SystemSettingsFragment.this.getActivity(),
                            filename==null ?
                                    getString(R.string.toast_export_failed) :
                                    getString(R.string.toast_export_done, filename),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // Switch Environment ---------------------------------------------------------------------------------------
        Preference switchEnvPref = (Preference) findPreference("settings_switch_environment");
        if ( null != switchEnvPref ) {
            // The title shows the current environment's name. It is set only when this view is
            // created, so a change made in SwitchEnvironmentActivity shows once the view is
            // created again.
            switchEnvPref.setTitle(RunnerAndroidApplication.getEnvironmentManager().getCurrent().getName());
            switchEnvPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getContext(),
                            SwitchEnvironmentActivity.class));
                    return true;
                }
            });
        }

        // Listener -------------------------------------------------------------------------------------------------

        userInfoCategory = (PreferenceCategory) findPreference("header_user_info");
        accountCategory = (PreferenceCategory) findPreference("header_account");
        // Looked up before refresh and before the first updateAccountPreferences call in onResume,
        // which needs both categories.
        refresh(null, true);

        // Registered after all handlers are wired; it is removed in onDestroy.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // While this screen is shown, the hardware volume keys change the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the host activity and may be absent, hence the null check. Its
        // side buttons are reset so that buttons set by another screen do not remain.
        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_label);
            actionBar.resetRightButton();
            actionBar.resetLeftButton();
        }

        // Run on every resume, so returning from the sign-in or profile screens shows the current
        // login state at once.
        updateAccountPreferences();
        // The returned user is not used here; the call is made only for its side effect, whose
        // result is delivered through the CurrentUserEvent handler below.
        AccountDispatcher.getInstance().getLoggedInUser();
    }

    /**
     * Brings both account categories in line with the login state without creating entries twice.
     * Each item is looked up by key and created only if missing, so the repeated calls from
     * onResume, the event handlers, the dialog cancel paths and logoutUser add nothing extra.
     */
    private void updateAccountPreferences() {

        final UserInfoPreference userInfoPref = (UserInfoPreference) userInfoCategory.findPreference("settings_user_info");
        final ButtonPreference userButtonPref = (ButtonPreference) userInfoCategory.findPreference("settings_sign_in_button");

        final CheckBoxPreference private_Pref = (CheckBoxPreference) accountCategory.findPreference("settings_private");
        final Preference editProfile_Pref = accountCategory.findPreference("settings_edit_profile");
        final Preference logout_Pref = accountCategory.findPreference("settings_sign_out");

        // The sync box shows the login state, which ticking it (sign in) and unticking it (sign
        // out) change.
        final CheckBoxPreference syncData = (CheckBoxPreference) findPreference("settings_sync_data");
        if (null != syncData) {
            syncData.setChecked(RunnerAndroidApplication.isUserLoggedIn());
        }

        // Logged out: the profile card is removed, a sign-in button is added only if its key is
        // not already present, and every account item is dropped.
        if (!RunnerAndroidApplication.isUserLoggedIn()) {
            // disconnected
            if (userInfoPref != null) {
                userInfoCategory.removePreference(userInfoPref);
            }
            if (userButtonPref == null) {
                final ButtonPreference newButtonPref = new ButtonPreference(getActivity());
                newButtonPref.setKey("settings_sign_in_button");

                newButtonPref.setButton(getString(R.string.signin_button_txt), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPassport();
                    }
                });

                userInfoCategory.addPreference(newButtonPref);
            }
            // removeAll drops the edit, privacy and logout items, and the logged-in branch creates
            // them again on the next sign-in.
            accountCategory.removeAll();
        } else {
            // connected
            final CurrentUser user = UserSession.load().getCurrentUser();

            // A missing full name is shown as empty text rather than passed on as null.
            String name = user.getFullName();
            if (name == null) {
                name = "";
            }

            if (userButtonPref != null) {
                userInfoCategory.removePreference(userButtonPref);
            }
            UserInfoPreference newUserInfoPref;
            if (userInfoPref == null) {
                newUserInfoPref = new UserInfoPreference(getActivity());
                newUserInfoPref.setKey("settings_user_info");
                userInfoCategory.addPreference(newUserInfoPref);
            } else {
                newUserInfoPref = userInfoPref;
            }

            // Name and picture are set on every call, so a user or login event updates the card in
            // place.
            newUserInfoPref.setUserInfo(name, user.getPictureUrl());

            Preference editProfile = editProfile_Pref;
            if (null == editProfile) {
                editProfile = new Preference(getActivity());
                editProfile.setKey("settings_edit_profile");

                editProfile.setTitle(R.string.settings_account_edit_profile);
                editProfile.setLayoutResource(R.layout.preference_child);
                accountCategory.addPreference(editProfile);
            }

            CheckBoxPreference pref = private_Pref;
            if (null == pref) {
                pref = new CheckBoxPreference(getActivity());
                pref.setKey("settings_private");

                pref.setTitle(R.string.settings_private_account);
                pref.setLayoutResource(R.layout.preference_child);
                accountCategory.addPreference(pref);
            }

            Preference logout = logout_Pref;
            if (null == logout) {
                logout = new Preference(getActivity());
                logout.setKey("settings_sign_out");

                logout.setTitle(R.string.settings_account_logout);
                logout.setLayoutResource(R.layout.preference_child);
                accountCategory.addPreference(logout);
            }

            // Listeners are set again on every call, reused items included, so each one uses the
            // user object loaded in this call.
            editProfile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openEditProfile();
                    return true;
                }
            });

            // The box means "private", so it is the opposite of isAccess: a user whose isAccess is
            // true sees it unticked.
            pref.setChecked(!user.isAccess());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        // Only a Boolean change is passed on, and updatePrivacy's result decides
                        // whether the new tick is kept.
                        return updatePrivacy((Boolean) newValue, user.isAccess());
                    } else {
                        return false;
                    }
                }
            });
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLogoutDialog();
                    return true;
                }
            });
        }
    }

    /**
     * Used both by the sign-in button and by ticking the sync box.
     */
    private void openPassport() {
        this.startActivity(new Intent().setClass(this.getActivity(),
                CustomisePassportActivity.class));
    }

    /**
     * First of two confirmations. OK dismisses, which does not fire the cancel listener, and opens
     * the second dialog. Cancel or Back cancels, and the cancel listener rebuilds the account
     * entries so the sync box is ticked again.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.account_logout_message)
                .setCancelable(true)
                .setPositiveButton(R.string.account_logout_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showLogoutConfirmDialog();
                    }
                })
                .setNegativeButton(R.string.account_logout_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateAccountPreferences();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.account_logout_title);
        alert.show();
    }

    /**
     * Second confirmation: only its OK runs logoutUser, and cancelling rebuilds the account
     * entries just as in the first dialog.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setMessage(R.string.account_logout_double_confirm_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.account_logout_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing does not fire the cancel listener; the account entries are
                        // rebuilt by logoutUser itself.
                        logoutUser();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.account_logout_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateAccountPreferences();
                    }
                });
        AlertDialog alert2 = builder2.create();
        alert2.setTitle(R.string.account_logout_double_confirm_title);
        alert2.show();
    }


    /**
     * Builds an ACTION_SEND email to the support address and opens a chooser. With a file name,
     * the subject gains a suffix from the extension: "workouts.zip" gives " [with ZIP file]". The
     * file is then attached through FileProvider with read permission granted to the receiver.
     * Returns true in every case.
     */
    private boolean sendFeedback(String fileName) {
        Intent emailNativeIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailNativeIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String[]{getString(R.string.support_email_address)});
        emailNativeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                String.format(getResources().getString(R.string.feedback_subject),
                    getResources().getString(R.string.app_name_for_external)) +
                (TextUtils.isEmpty(fileName) ? "" : " [with "+MimeTypeMap.getFileExtensionFromUrl(fileName).toUpperCase()+" file]") );

        if (!TextUtils.isEmpty(fileName)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            emailNativeIntent.setType(mimeType != null ? mimeType : "*/*");
            // getUriForFile needs a provider declared under this authority whose paths include the
            // exported file; otherwise it throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", new File(fileName));
            emailNativeIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailNativeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The blank lines at the start leave room for the user's message above the device details
        // for support, which end with the device UUID.
        emailNativeIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            "\n\n\n\n\n" +
                String.format("App version: %s\n", ((RunnerAndroidApplication) getActivity().getApplication()).getVersionDisplayName()) +
                String.format("Device: %s\n", Build.DEVICE) +
                String.format("Model: %s\n", Build.MODEL) +
                String.format("Manufacturer: %s\n", Build.MANUFACTURER) +
                String.format("OS: %s\n", AndroidUtils.getDeviceInfo()) +
                String.format("LogId: %s\n", RunnerAndroidApplication.getInstance().getDeviceUuid()));

        emailNativeIntent.setType("plain/text");
        // Activities are matched against the final intent, including its plain/text type. When
        // none match, a dialog reports that no email client was found and no chooser is started.
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(emailNativeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos != null && resInfos.size() != 0) {
            //this section will enable the users to open up share through ACTION_SEND
            startActivity(Intent.createChooser(emailNativeIntent,
                    getResources().getString(R.string.feedback_share_title)));
        } else {
            Log.d(TAG, "No Matching activity can handle the intent.");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.no_email_client_found_messagge))
                    .setTitle(getResources().getString(R.string.no_email_client_found_title))
                    .setPositiveButton(getResources().getString(android.R.string
                        .ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics session, ended by the matching onEndSession call in onStop.
        FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations end here, matching onCreate and onViewCreated.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        EventBusRegistrar.unregister(this);
    }

    @Override
    public void onPause() {
        RunnerAndroidApplication app = (RunnerAndroidApplication)getActivity().getApplication();
        // The app-wide volume controller is stopped whenever this screen leaves the foreground,
        // before the superclass pause runs.
        app.getVolumeController().stop();
        super.onPause();
    }

    // event bus -----------------------------------------------------------------------------------------------------
    public void onEvent(UserChangedEvent event) {
        // All three events lead to the same rebuild of the account entries, which adds nothing
        // when called twice.
        Log.v(TAG, "onEvent " + event);
        updateAccountPreferences();
    }

    public void onEvent(LoginStatusChangedEvent event) {
        Log.v(TAG, "onEvent " + event);
        updateAccountPreferences();
    }

    public void onEvent(CurrentUserEvent event) {
        Log.v(TAG, "onEvent " + event);
        updateAccountPreferences();
    }

    // clear ---------------------------------------------------------------------------------------------------------
    public boolean showClearDataDialog() {
        // Confirming runs clearAllData, which keeps the login and the preferences. The toast
        // appears at once, even while the cloud question raised by clearAllData is still open.
        final Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(resources.getString(R.string.dialog_clear_warning)).setCancelable(true)
                .setPositiveButton(resources.getString(R.string.dialog_clear_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAllData();

                        Toast.makeText(
                                SystemSettingsFragment.this.getActivity(),
                                SystemSettingsFragment.this.getResources().getString(R.string.toast_clear_done),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(resources.getString(R.string.dialog_clear_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(resources.getString(R.string.dialog_clear_title));
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
        return true;
    }

    /**
     * Deletes the local .dat and .json files and offers to delete the workouts in the cloud
     * */
    private void clearAllData() {
        // Only top-level files in the files directory ending in .dat or .json are deleted. Unlike
        // clearData, this does not call LocalDataCleaner and leaves the preferences as they are.
        File[] files = getActivity().getApplicationContext().getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".dat") || filename.endsWith(".json");
            }
        });
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        if (null != files) {
            for (File file : files) {
                if (file.delete()) {
                    Log.v(TAG, "Deleted file " + file.getAbsolutePath());
                } else {
                    Log.e(TAG, "Cannot deleted file " + file.getAbsolutePath());
                }
            }
        }

        // reset the plans/workouts in memory
        RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();
        // Plans are rebuilt in memory after the files are gone, so the app does not keep showing
        // deleted workouts.
        RunnerAndroidApplication.getInstance().createFreeRunPlan();

        // Only the current user's counter is reset here; the full reset in clearData calls
        // resetAll instead.
        BubbleCounter.reset(CurrentUser.getCurrentUserId());

        // The cloud deletion is offered only when a passport session exists and the network is
        // connected; otherwise only local data is cleared.
        if (RunnerAndroidApplication.getPassportSession() != null && RunnerAndroidApplication.isNetworkConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_clear_cloud_workout_msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_clear_cloud_workout_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            WorkoutDispatcher.getInstance().deleteAllEnduranceWorkouts();
                        }
                    })
                    .setNegativeButton(R.string.dialog_clear_cloud_workout_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.dialog_clear_cloud_workout_title);
            alert.show();
        }
    }

    // reset ---------------------------------------------------------------------------------------------------------
    private boolean showResetDialog() {
        final Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(resources.getString(R.string.dialog_reset_warning))
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.dialog_reset_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearData(true, false);

                        Toast.makeText(
                                SystemSettingsFragment.this.getActivity(),
                                SystemSettingsFragment.this.getResources().getString(R.string.toast_reset_done),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(resources.getString(R.string.dialog_reset_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.dialog_reset_title);
        alert.setIcon(R.drawable.ic_dialog_alert);
        alert.show();
        return true;
    }


    /**
     * Clear application data
     * */
    private void clearData(boolean deleteAccountInfo, boolean deleteFromCloud) {
        // delete all local files
        File[] files = getActivity().getApplicationContext().getFilesDir().listFiles();
        // Unlike clearAllData, every top-level entry in the files directory is deleted.
        // File.delete fails on a non-empty directory, and such a failure is only logged.
        if (null != files) {
            for (File file : files) {
                if (file.delete()) {
                    Log.v(TAG, "Deleted file " + file.getAbsolutePath());
                } else {
                    Log.e(TAG, "Cannot deleted file " + file.getAbsolutePath());
                }
            }
        }

        if (deleteFromCloud) {
            WorkoutDispatcher.getInstance().deleteAllEnduranceWorkouts();
        }

        LocalDataCleaner.deleteAll();

        SharedPreferences.Editor ed = getPreferenceScreen().getSharedPreferences().edit();
        // Editor.clear is applied before the puts when the edit is committed, whatever order they
        // were called in, so the two defaults survive the wipe.
        ed.clear();

        // Default the trainer and training plan as for a first time user
        ed.putString(
                "settings_training_plan",
                this.getResources().getString(R.string.default_training_plan_id));
        ed.putString(
                "settings_trainer",
                this.getResources().getString(R.string.default_trainer_id));

        ed.commit();

        // Plans are rebuilt only after the files, the local data and the preferences have been
        // reset.
        RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();

        RunnerAndroidApplication.getInstance().createFreeRunPlan();

        // The reset dialog passes true, so every user's counter is reset and the user is logged
        // out. The dev import passes false and keeps the login.
        if (deleteAccountInfo) {
            BubbleCounter.resetAll();
            logoutUser();
        }
    }

    private void refresh(final String key, final boolean firstLoad) {
        getPreferenceScreen().getSharedPreferences();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Shared preference changed: " + key);
        refresh(key, false);
        return;
    }

    /**
     * Order matters here. UserSession.logout clears the session before updateAccountPreferences
     * reads the login state, so the screen switches to the signed-out layout.
     * UserChangedEvent(false) is posted last.
     */
    private void logoutUser() {
        new LogoutFlow(getActivity(), null);
        FacebookManager.clearSession();

        UserSession.logout();
        updateAccountPreferences();
        UserChangedEvent.post(false);
    }

    private void openEditProfile() {
        FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();

        UserProfileEditFragment fragment = new UserProfileEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        trx.replace(R.id.content, fragment).addToBackStack("editProfile");
        trx.commit();
    }

    private void openEditWeight() {
        Intent i = new Intent(getActivity(), EditWeightActivity.class);
        startActivity(i);
    }

    private boolean updatePrivacy(Boolean newValue, boolean oldValue) {
        // The box means private, so the wanted access value is its opposite. Trace: isAccess true,
        // the user ticks the box, newValue is true, newPrivacy is false, which differs from true,
        // so shareProfile(false) is sent when online and true is returned.
        boolean newPrivacy = !newValue;
        if (oldValue != newPrivacy) {
            if (RunnerAndroidApplication.isNetworkConnected()) {
                AccountDispatcher.getInstance().shareProfile(newPrivacy);
                return true;
            } else {
                // Offline: an error dialog is shown and false is returned, so the box keeps its
                // old state.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.exception_message_network, "update account private"))
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setTitle(R.string.exception_title_network).create().show();
            }
        }
        // Also reached when the wanted value equals the current one; nothing is sent and the tick
        // is left unchanged.
        return false;
    }
}
