/*
 * Sets up app-wide services when the process starts: a shared network request queue, analytics,
 * preferences, the passport login client, an image loader, server-delivered static messages (with
 * a bundled fallback), the session manager and badges. The single instance and several values
 * built here are kept in static fields, and the static accessors read them, so those accessors
 * only work after onCreate has run. It also holds the current trainer and the default and free-run
 * training plans. The trainer is rebuilt whenever the trainer preference changes, and workout and
 * trainer events are pushed to registered observers. Connectivity changes reported to
 * onNetworkChanged start or cancel workout syncing and are re-broadcast to network observers.
 */
package com.pelvivio.aps.runner;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.config.ActivityLifecycleManager;
import com.pelvivio.aps.runner.config.EnvironmentManager;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.config.HurlStackFactory;
import com.pelvivio.aps.runner.config.MeasureManager;
import com.pelvivio.aps.runner.model.data.AppStaticContent;
import com.pelvivio.aps.runner.model.dispatchers.Dispatcher;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.data.trainer.TrainerRepository;
import com.pelvivio.aps.runner.receiver.NetworkChangeReceiver;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.utils.AndroidUtils;
import com.pelvivio.aps.runner.utils.BitmapLruCache;
import com.pelvivio.aps.runner.utils.UpgradeHelper;
import com.pelvivio.aps.runner.utils.UserActionTrackerHelper;
import com.pelvivio.aps.runner.utils.UserIdHelper;
import com.pelvivio.as3client.AS3Client;
import com.pelvivio.mobile.reminder.ExecuteCallback;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.retrofit.config.Environment;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;

import badges.BadgeDataProvider;
import badges.BadgeSyncCallback;
import badges.WorkoutLogBadgeSupplier;
import app.config.AppContextProvider;
import app.content.StaticContentStore;
import app.data.TrainingPlan;
import app.data.TrainingPlanRegistry;
import app.media.VoicePlayer;
import session.SessionManager;
import app.storage2.AppEventTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;

/**
 * Android application base class.
 */
public class RunnerAndroidApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = "RunnerApplication";

    /**
     * Facebook permissions handed to the passport client in initServices.
     */
    private static final List<String> passportScopes = new ArrayList<>(Arrays.asList("user_friends"));
    /**
     * Set in onCreate; the static accessors dereference it, so calling them before onCreate throws
     * NullPointerException.
     */
    private static RunnerAndroidApplication instance = null;
    /**
     * One queue shared by the passport client, the image loader and the static content store.
     */
    private static RequestQueue requestQueue;
    /**
     * Last connectivity state seen; onNetworkChanged compares against it so repeated reports of
     * the same state do nothing.
     */
    private static boolean networkConnected;
    private static ActivePassport passport;
    /**
     * Its current entry supplies every base URL and the environment name used in initServices.
     */
    private EnvironmentManager appConfig;

    /**
     * Null when the registry has no plan for the configured id; refreshTrainer then leaves the
     * trainer unchanged.
     */
    @Nullable
    private TrainingPlan defaultTrainingPlan;
    @Nullable
    private TrainingPlan freeRunPlan;

    private ImageLoader imageLoader;
    private MeasureManager measureManager;
    private BitmapLruCache imageCache;
    private VoicePlayer volumeController;
    /**
     * Flipped to true by messageCallback; nothing in this class resets it except
     * setMessageUpdated.
     */
    private boolean messageUpdated = false;
    private ExecuteCallback messageCallback;
    private SharedPreferences preferences;
    private Trainer trainer;
    /**
     * Carries workout events, trainer refreshes and arbitrary events from notifyObservers(Object).
     */
    private NotifyingObservable observers;
    /**
     * Receives the Boolean connectivity state from onNetworkChanged.
     */
    private Observable networkObservers;
    private static final String UUID_KEY = "UUID";
    private static String serverAppName;
    private static String externalAppName;
    private static boolean appInForeground = false;
    /**
     * Computed once in onCreate; it decides whether getVersionDisplayName appends a suffix.
     */
    private boolean signedBuild;
    /**
     * Reset to false on every onCreate.
     */
    private static boolean sessionFlag = false;

    /**
     * An observable that marks itself changed before notifying its observers.
     */
    class NotifyingObservable extends Observable {
        /**
         * java.util.Observable delivers nothing unless its changed flag is set, and each delivery
         * clears the flag. Setting it first makes every call reach the observers.
         */
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            // The argument is stringified for the log, so a null argument throws
            // NullPointerException before any observer is called.
            Log.d(LOG_TAG, "notifyObservers(" + arg.toString() + ")");
            super.notifyObservers(arg);
        }
    }

    /**
     * Add an observer
     *
     * @param observer An observer
     */
    public void addObserver(Observer observer) {
        observers.addObserver(observer);
    }

    /**
     * Remove an observer
     * @param observer An observer
     */
    public void removeObserver(Observer observer) {
        observers.deleteObserver(observer);
    }

    /**
     * MultiDex must be installed before classes from secondary dex files are loaded, hence here
     * rather than in onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * @return The current trainer
     */
    @Nullable
    public Trainer getTrainer() {
        return trainer;
    }

    /**
     * Get default training plan
     */
    @Nullable
    public TrainingPlan getDefaultTrainingPlan() {
        return defaultTrainingPlan;
    }

    @Nullable
    public TrainingPlan getFreeRunPlan() {
        return freeRunPlan;
    }

    /**
     * @return The image loader to use by adapters and dialogs
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * @return Whether the first-launch measurements are still to be taken
     */
    public MeasureManager getMeasureManager() {
        // Created on first call and the same manager is returned afterwards.
        if (measureManager == null) {
            measureManager = new MeasureManager(this);
        }
        return measureManager;
    }

    public VoicePlayer getVolumeController() {
        return volumeController;
    }
    
    /**
     * Get this device's uuid
     * @return This device uuid string representation.
     */
    public String getDeviceUuid() {
        String uuid = preferences.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(UUID_KEY, uuid).apply();
        }

        return uuid;
    }

    /**
     * Application start
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Published first so anything below that reaches the static accessors finds the instance.
        instance = this;
        serverAppName = getString(R.string.app_name_for_server);
        externalAppName = getString(R.string.app_name_for_external);
        UserIdHelper.ensureAdvertisingId();
        // Must exist before initServices, which hands it to the passport client, the image loader
        // and the static content store.
        requestQueue = Volley.newRequestQueue(this, HurlStackFactory.createStack());

        appConfig = EnvironmentManager.getInstance(this);
        // Must run before FlurryAgent.setVersionName below, because getVersionDisplayName reads
        // signedBuild.
        signedBuild = isSignedByOwner(this);

        Log.i(LOG_TAG, "Using flurry agent version " + FlurryAgent.getAgentVersion());
        FlurryAgent.setVersionName(getVersionDisplayName());
        FlurryAgent.setLogEnabled(false);
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The listener is live from here, before volumeController exists; applyVolumeSetting
        // guards against that window.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Relies on preferences being assigned on the line above.
        FlurryAgent.setUserId(getDeviceUuid());
        // Created before loadDefaultTrainingPlan, whose refreshTrainer notifies these observers.
        observers = new NotifyingObservable();
        volumeController = new VoicePlayer();
        networkObservers = new NotifyingObservable();
        NetworkChangeReceiver.registerForNetworkChanges(this);
        // Seeds the cached state so the first onNetworkChanged call can tell whether anything
        // changed.
        networkConnected = NetworkChangeReceiver.isNetworkAvailable(this);
        loadDefaultTrainingPlan();
        createFreeRunPlan();
        applyVolumeSetting();

        sessionFlag = false;
        initServices();

        // Handed out through getMessageCallback; a message update marks messageUpdated true.
        messageCallback = new ExecuteCallback() {
            @Override
            public void onMessageUpdated() {
                setMessageUpdated(true);
            }
        };
        registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance().getLifecycleCallbacks());
    }

    /**
     * Restful service initialization.
     * Passport service initialization.
     * Image Loader initialization.
     */
    public void initServices() {
        FacebookSdk.sdkInitialize(this);

        // Built from the current environment's login base URL and the general base URL, using the
        // request queue created in onCreate.
        passport = new ActivePassport(requestQueue,
                new com.pelvivio.passport.env.Environment(appConfig.getCurrent().getLoginBaseUrl(), getBaseUrl()),
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                "https://www.passport.example",
                false);
        passport.setFacebookPermissions(passportScopes);

        this.imageCache = new BitmapLruCache(0.25f);
        // The loader fetches through the shared queue and keeps bitmaps in the cache created
        // above.
        this.imageLoader = new ImageLoader(requestQueue, this.imageCache);
        // Get static content
        String staticContentUrl = getBaseUrl().
                concat(getResources().getString(R.string.static_message_path));
        // The content URL is the environment base URL followed by the path from resources.
        StaticContentStore.getInstance().configure(requestQueue, staticContentUrl);
        AppStaticContent appStaticContent = StaticContentStore.getInstance().loadStaticContent();

        // A null result falls back to the JSON bundled in assets.
        if (appStaticContent == null) {
            String staticContent = null;
            try {
                InputStream is = getAssets().open("dynamicMessages.json");
                // The buffer is sized from available() and filled with one read call.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                staticContent = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                // On an IO failure staticContent stays null and the bundled content is skipped.
                Log.e(LOG_TAG, "IOException", ex);
            }

            if (staticContent != null) {
                Log.d(LOG_TAG, "dynamicMessages json = " + staticContent);
                try {
                    // A malformed bundled file is only logged; startup continues.
                    StaticContentStore.getInstance().initializeStaticContent(staticContent);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "JSONException", e);
                }
            }
        }
        Log.d(LOG_TAG, "load dynamicMessages content = " + appStaticContent);
        // Runs whether content came from the store or from the bundled file.
        StaticContentStore.getInstance().synchronizeContent();

        // The environment name is mapped to the spider config enum, falling back to PROD when it
        // is empty or unknown.
        AppContextProvider.init(this, getServerAppName(), parseConfigEnvironment(appConfig.getCurrent().getName()),
                getBaseUrl());
        AS3Client.setEnvironmentUrl(appConfig.getCurrent().getEventSearchUrl());

        Dispatcher.DispatcherPool.createDispatchers();

        UpgradeHelper.initUpgradeReminder();
        UserActionTrackerHelper.initAnalytics();

        SessionManager sessionManager = SessionManager.getInstance();
        // Same name-to-enum mapping with PROD as the fallback, for the other Environment type.
        sessionManager.setEnvironment(parseSpiderEnvironment(appConfig.getCurrent().getName()));
        sessionManager.setMobileBaseUrl(appConfig.getCurrent().getApiBaseUrl());
        // The session manager's user session is set here, after its environment, base URL and app
        // info.
        sessionManager.setUserSession(UserSession.create());
        sessionManager.setAppInfo(getServerAppName(), getVersionDisplayName());
        AppEventTracker.getInstance().initRealm(this);

        // init badges
        BadgeManager badgeManager = BadgeManager.getInstance();
        // init must come before syncBadges, which is followed by caching of the badges bundled as
        // resources.
        badgeManager.init(new BadgeDataProvider(), this).setWorkoutSource(new WorkoutLogBadgeSupplier(this));
        badgeManager.syncBadges(new BadgeSyncCallback());
        initBadges();
    }

    /**
     * Caches the resource badges
     */
    public void initBadges() {
        BadgeManager.getInstance().cacheResourceBadges();
    }

    public boolean isMessageUpdated() {
        return messageUpdated;
    }

    public boolean isSignedBuild() {
        return signedBuild;
    }

    /**
     * Notifies all interested observers that the current workout changed.
     */
    public void notifyWorkoutChanged() {
        observers.notifyObservers("workout");
    }

    /**
     * Notifies all interested observers that the workout was deleted.
     */
    public void notifyWorkoutDeleted() {
        observers.notifyObservers("workout_deleted");
    }

    /**
     * Returns null when the registry has no plan for the free-run id resource, and stores that
     * result in freeRunPlan as well.
     */
    public TrainingPlan createFreeRunPlan() {
        final String PLAN_FREERUN = this.getString(R.string.training_plan_id_freerun);
        freeRunPlan = TrainingPlanRegistry.getInstance().getPlanById(this, PLAN_FREERUN);
        return freeRunPlan;
    }

    /**
     * @param sharedPreferences Shared Preferences map that was changed
     * @param setting           Setting name that was changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String setting) {
        Log.d(LOG_TAG, "Shared preference changed: " + setting);
        // Only these two keys trigger work; other setting changes, and the null key that a clear()
        // reports, are just logged.
        if ("settings_trainer".equals(setting)) {
            refreshTrainer();
        } else if ("settings_volume".equals(setting)) {
            applyVolumeSetting();
        }
    }

    /**
     * Loads the default training plan and refreshes the trainer.
     */
    public TrainingPlan loadDefaultTrainingPlan() {
        // Sets defaultTrainingPlan before refreshTrainer, because refreshTrainer does nothing
        // while the plan is null.
        String DEFAULT_TRAINING_PLAN_ID = getResources().getString(R.string.default_training_plan_id);
        defaultTrainingPlan = TrainingPlanRegistry.getInstance().getPlanById(this, DEFAULT_TRAINING_PLAN_ID);
        refreshTrainer();
        return defaultTrainingPlan;
    }

    /**
     * Read volume setting, apply to voice player
     */
    public void applyVolumeSetting() {
        // An unset volume reads as 100. The null check covers a volume change reported after the
        // listener is registered but before the player is created in onCreate.
        if (volumeController != null)
            volumeController.setVolume(preferences.getInt("settings_volume", 100));
    }

    /**
     * Application Accessors
     */
    public static RunnerAndroidApplication getInstance() {
        return instance;
    }

    public static void setAppInForeground(boolean visible) {
        appInForeground = visible;
    }
    
    /**
     * Get application version
     */
    public static String getAppVersion() {
        // A missing package info is rethrown unchecked, so callers never get a fallback value.
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot get app version");
            throw new RuntimeException(e);
        }
    }

    /**
     * Get application version code
     */
    public static int getAppVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot get app version");
            throw new RuntimeException(e);
        }
    }

    /**
     * Is user log in.
     */
    public static boolean isUserLoggedIn() {
        UserSession session = UserSession.load();
        // True only when a session was loaded, it has an inner session, that session's auth has
        // not expired and a current user is present.
        return !(session == null || session.getSession() == null || session.getSession().isAuthExpired() || session.getCurrentUser() == null);
    }

    /**
     * Get network connect status.
     */
    public static boolean isNetworkConnected() {
        // Asks the receiver for live state rather than returning the cached networkConnected
        // field.
        return NetworkChangeReceiver.isNetworkAvailable(instance);
    }

    /**
     * Whether this build shows the community.
     */
    public static boolean isCommunityEnabled() {
        return instance.getResources().getBoolean(R.bool.community_enabled);
    }

    /**
     * Get the session flag.
     */
    public static boolean getSessionFlag() {
        return sessionFlag;
    }

    /**
     * Get status if app is in foreground
     *
     * @return true if app is in foreground, false otherwise
     */
    public static boolean isAppInForeground() {
        return appInForeground;
    }

    /**
     * Get the current config environment
     *
     * @return configEnvironment of this app
     */
    public static AS3Client.ConfigEnvironment getConfigEnvironment() {
        try {
            // The environment name must match an enum constant exactly; any other name falls back
            // to PROD.
            return AS3Client.ConfigEnvironment.valueOf(instance.appConfig.getCurrent().getName());
        } catch (IllegalArgumentException e) {
            return AS3Client.ConfigEnvironment.PROD;
        }
    }

    /**
     * Get Passport.
     */
    public static ActivePassport getPassport() {
        return passport;
    }

    /**
     * Get Passport session object if it exists
     */
    public static PassportSession getPassportSession() {
        PassportSession passportSession = PassportSession.load(instance);
        // An expired session is reported as null, so callers treat it the same as having no
        // session.
        return passportSession != null && passportSession.isAuthExpired() ? null : passportSession;
    }

    /**
     * Get the environment manager
     */
    public static EnvironmentManager getEnvironmentManager() {
        return instance.appConfig;
    }

    /**
     * Get the current app name for the server
     */
    public static String getServerAppName() {
        return serverAppName;
    }

    /**
     * Get the current app name for external purpose
     */
    public static String getExternalAppName() {
        return externalAppName;
    }

    /**
     * Get the base url of the current environment
     *
     * @return The base url of the current environment
     */
    public static String getBaseUrl() {
        // Reads the environment manager through instance, so it needs onCreate to have run.
        return getEnvironmentManager().getCurrent().getBaseUrl();
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Notify Observers
     *
     * @param event The event that has attempted to notify observers.
     */
    public void notifyObservers(Object event) {
        observers.notifyObservers(event);
    }

    public void onNetworkChanged(boolean connected) {
        // Example: with the cached state false, a true report while in the foreground starts a
        // sync and sends true to network observers. A false report cancels syncing whether or not
        // the app is visible.
        if (networkConnected == connected) {
            Log.d(LOG_TAG, "onNetworkConnectivityChanged no change: " + connected);
        } else {
            Log.i(LOG_TAG, "onNetworkConnectivityChanged " + connected);
            networkConnected = connected;
            if (connected) {
                if (isAppInForeground()) {
                    // On reconnect a sync starts only while the app is in the foreground; in the
                    // background only the cached state and the observers are updated.
                    WorkoutSyncService.startSync(this, 1);
                }
            } else {
                WorkoutSyncService.cancelSync();
            }
            networkObservers.notifyObservers(networkConnected);
        }
    }

    public void setMessageUpdated(boolean messageUpdated) {
        this.messageUpdated = messageUpdated;
    }

    public ExecuteCallback getMessageCallback() {
        return messageCallback;
    }

    public String getVersionDisplayName() {
        try {
            TextUtils.isEmpty("PROD");
            // Example: version name 2.1 shows as 2.1 on a signed build and as 2.1-*** otherwise.
            String versionName = (isSignedBuild()) ? "" : "-***";
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName + versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return "Unknown";
        }
    }

    /**
     * Get app info: app version, device name, device model, os...
     */
    public static String getAppInfo() {
        // The version part carries the same unsigned-build suffix as getVersionDisplayName.
        return String.format("App version: %1$s, Device: %2$s, Model: %3$s, OS: %4$s",
                instance.getVersionDisplayName(), Build.DEVICE, Build.MODEL, AndroidUtils.getDeviceInfo());
    }

    /**
     * Get current user info, user id and name.
     */
    public static String getUserInfo() {
        UserSession userSession = UserSession.load();
        // Uses the same four checks as isUserLoggedIn before reading the user's id and full name.
        if (!(userSession == null || userSession.getSession() == null
                || userSession.getSession().isAuthExpired() || userSession.getCurrentUser() == null)) {
            return String.format("UserId: %s, DisplayName: %s",
                    userSession.getCurrentUser().getUserId(), userSession.getCurrentUser().getFullName());
        }
        return "Not logged in";
    }

    private static boolean isSignedByOwner(Context context) {
        try {
            // Only the first signing certificate is compared, as a char string against this
            // expected value.
            final String expectedSignature = "3082026b308201d4a00302010202044d59aaba300d06092a864886f70d0101050500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130953616e20446965676f311b3019060355040a131254686520416374697665204e6574776f726b31143012060355040b130b466f756e646174696f6e73311730150603550403130e416374697665204e6574776f726b301e170d3131303231343232323034325a170d3336303230383232323034325a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130953616e20446965676f311b3019060355040a131254686520416374697665204e6574776f726b31143012060355040b130b466f756e646174696f6e73311730150603550403130e416374697665204e6574776f726b30819f300d06092a864886f70d010101050003818d003081890281810099d8208b42280fd2faa0184911a7207b35d28f5a01c6bb69a3329c6a4ad90c81749bd511588e9b52abeb95283ff5d0368ac7de72b407a5933ede0a2cbee2830adaed4387b8f42e430738887d41c90a5f32b33852aee93a11f12f492adfbbb7406c44d7e471bd91f577b278dcd37aefbfeec2191c6abf4054a098a81a161acfd50203010001300d06092a864886f70d0101050500038181005e4eecd3e35a2bd0e2ac65bbff47d950d092ca040ddab8e2e234d7a386c1d61fd551c489ce7b1d877d7344e85a5ba442138a264a5ed3de082c3c34d675b74dec3a93abd878e59fbe51c1146494c166786cd070072ddf2cd39d9e696f5785a024ce802b4f0424cb18ff78f27107363210bd32a7cba1514bfe8260263f59de03d2";
            final ComponentName componentName = new ComponentName(context, RunnerAndroidApplication.class.getName());
            PackageManager packageManager = context.getPackageManager();
            final int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = packageManager.getPackageInfo(componentName.getPackageName(), flags);
            final Signature[] signatures = packageInfo.signatures;
            // A package with no signatures, or one whose first certificate differs, counts as not
            // signed.
            if (signatures.length <= 0 || !expectedSignature.equals(signatures[0].toCharsString())) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found the build counts as not signed.
            return false;
        }
        return true;
    }

    /**
     * A null or empty name skips the lookup. An unknown name is logged. Both cases return PROD.
     */
    private Environment parseSpiderEnvironment(final String environmentValue) {
        if (!TextUtils.isEmpty(environmentValue)) {
            try {
                return Environment.valueOf(environmentValue);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Can not find matched spider environment. Make it PROD");
            }
        }
        return Environment.PROD;
    }

    /**
     * Same PROD fallback rule, for the enum type passed to AppContextProvider.
     */
    private com.ralnoro.consumer.spider.config.Environment parseConfigEnvironment(final String environmentValue) {
        if (!TextUtils.isEmpty(environmentValue)) {
            try {
                return com.ralnoro.consumer.spider.config.Environment.valueOf(environmentValue);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Can not find matched spider environment. Make it PROD");
            }
        }
        return com.ralnoro.consumer.spider.config.Environment.PROD;
    }

    /**
     * Same PROD fallback rule, for the passport ENV enum.
     */
    private ActivePassport.ENV parsePassportEnvironment(final String environmentValue) {
        if (!TextUtils.isEmpty(environmentValue)) {
            try {
                return ActivePassport.ENV.valueOf(environmentValue);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Can not find matched passport environment. Make it PROD");
            }
        }
        return ActivePassport.ENV.PROD;
    }

    private void refreshTrainer() {
        // Without a default plan the trainer keeps its last value, which may be null, and observers
        // are not told.
        if (defaultTrainingPlan != null) {
            final String TRAINER_KEY = "settings_trainer";
            // Uses the stored trainer id, or the default id resource when the preference is unset.
            String trainerId = preferences.getString(TRAINER_KEY,
                    getResources().getString(R.string.default_trainer_id));
            trainer = TrainerRepository.getInstance().getTrainer(trainerId, defaultTrainingPlan);

            // Observers receive the preference key string as the event argument.
            observers.notifyObservers(TRAINER_KEY);
        }
    }

    public static String getFormattedString(final int resId, final String... formatArgs) {
        // With no arguments the plain string is returned unformatted. With arguments, the String
        // array is passed on as the format arguments, so getFormattedString(id, "5") fills %1$s
        // with 5.
        if (formatArgs.length > 0) {
            return instance.getString(resId, formatArgs);
        }
        return instance.getString(resId);
    }
}
