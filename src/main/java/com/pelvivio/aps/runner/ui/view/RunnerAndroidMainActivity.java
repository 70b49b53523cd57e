/*
 * Main tabbed screen hosting five tab activities: log, community, workout, events and settings, in
 * that index order. onCreate builds the tabs and picks the first tab: community when redirected
 * there and enabled, otherwise workout. It then registers on the event bus, starts workout sync,
 * sets up cloud messaging registration, loads an interstitial ad and may open onboarding and
 * welcome screens. The community tab's badge follows BubbleCounter. refreshBubbles reads the count
 * and posts a message to a handler that shows or hides the badge, on resume and on connection or
 * community events. A static instance lets other screens switch tabs and leave a pending payload.
 * Permission requests map to request codes 51–53, and results come back as PermissionEvent.
 */
package com.pelvivio.aps.runner.ui.view;

import ag.BubbleCounter;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.CommunityStateEvent;
import com.pelvivio.aps.runner.eventbus.ConnectionChangedEvent;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.eventbus.PermissionEvent;
import com.pelvivio.aps.runner.eventbus.UserChangedEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.ui.view.community.TabBuddiesActivity;
import com.pelvivio.aps.runner.ui.view.event.TabEventsActivity;
import com.pelvivio.aps.runner.ui.view.log.TabWorkoutLogActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.config.WelcomeState;
import com.pelvivio.aps.runner.ui.view.workout.KeyFeaturesActivity;
import com.pelvivio.aps.runner.ui.view.workout.TabWorkoutActivity;
import com.pelvivio.aps.runner.utils.UpgradeHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.content.RegistrationStore;
import y.ActivityInitializer;

public class RunnerAndroidMainActivity extends TabActivity implements TabHost.OnTabChangeListener {

    private static final String TAG = "C25kAndroidMainActivity";

    /**
     * Holds the tab id from the latest onTabChanged. It stays null until the user changes tab,
     * because the initial selection happens before the listener is attached.
     */
    private String currentTabTag;

    /**
     * A single shared slot another screen can fill for a tab to pick up later; see
     * setPendingPayload.
     */
    private Object attachedObject;

    private GoogleCloudMessaging gcm;
    private Context appContext;
    private String gcmSenderId;
    /**
     * Loaded from RegistrationStore in onCreate, or written by the background registration task.
     */
    private String registrationId;
    private PublisherInterstitialAd interstitialAd;
    /**
     * Keeps loadInterstitialAd from starting a second request while one is in flight. The ad
     * listener clears it on success or failure.
     */
    private boolean adLoading;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no main activity
     * exists.
     */
    private static RunnerAndroidMainActivity instance;

    private boolean showWelcome = false;
    public enum RunnerPermissionType {
        LOCATION,
        CONTACTS,
        STORAGE;

        /**
         * These codes must match the cases in onRequestPermissionsResult, which maps them back to
         * a type.
         */
        int getRequestCode() {
            int requestCode = 0;
            switch (this) {
                case LOCATION:
                    requestCode = 51;
                    break;
                case CONTACTS:
                    requestCode = 52;
                    break;
                case STORAGE:
                    requestCode = 53;
                    break;
            }
            return requestCode;
        }

        /**
         * Each type asks for exactly one permission.
         */
        String[] getPermissions() {
            String[] permissions = null;
            switch (this) {
                case LOCATION:
                    permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                    break;
                case CONTACTS:
                    permissions = new String[]{"android.permission.READ_CONTACTS"};
                    break;
                case STORAGE:
                    permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    break;
            }
            return permissions;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so screens started during the rest of onCreate can already reach this
        // activity.
        instance = this;
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.main_layout);
        ActivityInitializer.init(RunnerAndroidMainActivity.this);

        currentTabTag = null;

        Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;

        // The tabs are added in a fixed order: 0 log, 1 community, 2 workout, 3 events, 4
        // settings. The setCurrentTab indices, the ids array in selectTab and the badge index 1
        // all rely on it.
        spec = createTab(TabWorkoutLogActivity.class, "tabLog", getString(R.string.tab_log), R.drawable.selector_ic_tab_log);
        tabHost.addTab(spec);

        spec = createTab(TabBuddiesActivity.class, "tabCommunity", getString(R.string.tab_community), R.drawable.selector_ic_tab_buddies);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        spec = createTrainingTab(TabWorkoutActivity.class, "tabWorkout");
        tabHost.addTab(spec);

        spec = createTab(TabEventsActivity.class, "tabEvents", getString(R.string.tab_events), R.drawable.selector_ic_tab_events);
        tabHost.addTab(spec);

        spec = createTab(TabSettingsActivity.class, "tabSettings", getString(R.string.tab_settings), R.drawable.selector_ic_tab_settings);
        tabHost.addTab(spec);

        if (getIntent() == null) {
            tabHost.setCurrentTab(2);
        } else {
            // Example: an intent carrying EXTRA_REDIRECT_TO_COMMUNITY=true opens tab 1 only while
            // community is enabled. Otherwise tab 2, workout, is shown.
            if (getIntent().getBooleanExtra("EXTRA_REDIRECT_TO_COMMUNITY", false) && RunnerAndroidApplication.isCommunityEnabled()) {
                tabHost.setCurrentTab(1);
            } else {
                tabHost.setCurrentTab(2);
            }
        }

        Map<String, String> flurryEvents = new HashMap<String, String>();
        flurryEvents.put("tabName", "tabWorkout");
        FlurryAgent.logEvent("TAB_SELECTED", flurryEvents);

        // The listener is attached after the initial selection, so that first choice is not
        // reported through onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // let the volume keys adjust the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        gcmSenderId = getString(R.string.gcm_sender_id);
        appContext = getApplicationContext();

        // Registration lets the onEvent methods below receive bus events until onDestroy
        // unregisters.
        EventBusRegistrar.register(this);

        WorkoutSyncService.startSync(RunnerAndroidMainActivity.this, 1);

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registrationId = RegistrationStore.getRegistrationId(appContext);
            // A blank stored id triggers a fresh background registration. An existing id is handed
            // to registerNotifications again.
            if (registrationId == null || registrationId.trim().length() == 0) {
                registerInBackground();
            } else {
                RegistrationStore.registerNotifications(registrationId);
            }
        } else {
            Log.i("C25kAndroidMainActivity", "No valid Google Play Services APK found.");
        }

        initInterstitialAd();
        // Posting to this thread's looper defers the ad request until after onCreate and the rest
        // of the queued work have run.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadInterstitialAd();
            }
        });

        showOnBoardingIfNeeded();

        // Read into a field before startWelcomeIfNeeded uses it.
        showWelcome = WelcomeState.shouldShowWelcome(this);
        startWelcomeIfNeeded();
    }

    private void showOnBoardingIfNeeded() {
        if (RunnerAndroidApplication.getInstance().getMeasureManager().isFirstLaunch()) {
            // The first-launch flag is cleared before onboarding starts, so weight onboarding
            // opens only once.
            RunnerAndroidApplication.getInstance().getMeasureManager().finishFirstLaunch();
            Intent intent = new Intent(this, EditWeightActivity.class);
            intent.putExtra("EXTRA_ON_BOARDING", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {

        EventBusRegistrar.unregister(this);

        super.onDestroy();

        instance = null;
        Log.d(TAG, "Main activity onDestroy");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Only the community redirect is acted on. Any other new intent leaves the current tab
        // unchanged.
        if (intent.getBooleanExtra("EXTRA_REDIRECT_TO_COMMUNITY", false) && RunnerAndroidApplication.isCommunityEnabled()) {
            getTabHost().setCurrentTab(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static RunnerAndroidMainActivity getInstance() {
        return instance;
    }

    /**
     * The indicator is a custom inflated view with the label and icon. The tab content is the
     * given activity, started by the TabHost.
     */
    private TabHost.TabSpec createTab(Class<?> activityClass, String name, String label, int imgId) {

        Intent intent = new Intent().setClass(this, activityClass);

        View tab = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.view_tab_item, null);
        TextView textView = tab.findViewById(R.id.tab_text);
        textView.setText(label);
        ImageView imageView = tab.findViewById(R.id.tab_icon);
        imageView.setImageResource(imgId);

        return getTabHost().newTabSpec(name).setIndicator(tab).setContent(intent);
    }

    private TabHost.TabSpec createTrainingTab(Class<?> activityClass, String name) {
        Intent intent = new Intent().setClass(this, activityClass);
        View tab = LayoutInflater.from(getTabHost().getContext()).inflate(R.layout.view_tab_training, null);
        return getTabHost().newTabSpec(name).setIndicator(tab).setContent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(RunnerAndroidMainActivity.this);

        Log.d(TAG, "Main activity onStart");

        // Activity-private preferences record that the main page has been reached, so
        // FIRST_GET_INTO_MAIN_PAGE is logged only once.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        boolean alreadyGetIntoMainPage = preferences.getBoolean("GetIntoMainPage", false);
        if (!alreadyGetIntoMainPage) {
            FlurryAgent.logEvent("FIRST_GET_INTO_MAIN_PAGE");
            preferences.edit().putBoolean("GetIntoMainPage", true).apply();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Main activity onResume");
        // The badge count may have changed while the activity was away, for example through a push
        // message, so it is refreshed on each resume.
        refreshBubbles();
        onUserChanged();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before the dialog is shown, so each update raises the upgrade dialog
        // only once.
        if (RunnerAndroidApplication.getInstance().isMessageUpdated()) {
            RunnerAndroidApplication.getInstance().setMessageUpdated(false);
            UpgradeHelper.showUpgradeDialog(RunnerAndroidMainActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(RunnerAndroidMainActivity.this);
        Log.d(TAG, "Main activity onStop");
    }

    public void onEvent(UserChangedEvent userChangedEvent) {
        Log.v(TAG, "onEvent " + userChangedEvent);
        onUserChanged();
    }

    private void startWelcomeIfNeeded() {
        if (showWelcome) {
            startActivity(new Intent(this, KeyFeaturesActivity.class));
        }
    }

    private void onUserChanged() {
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.v(TAG, "onTabChanged " + tabId);
        currentTabTag = tabId;
        Map<String, String> flurryEvents = new HashMap<String, String>();
        flurryEvents.put("tabName", currentTabTag);
        FlurryAgent.logEvent("TAB_SELECTED", flurryEvents);
    }

    /**
     * Replaces any earlier object and does not copy it.
     */
    public void setAttachedObject(Object attachedObject) {
        this.attachedObject = attachedObject;
    }

    public void clearAttachedObject() {
        if (this.attachedObject != null) {
            this.attachedObject = null;
        }
    }

    public Object getAttachedObject() {
        return this.attachedObject;
    }

    public void onEvent(ConnectionChangedEvent event) {
        Log.d(TAG, "on Event: " + event);
        refreshBubbles();
    }

    public void onEvent(CommunityStateEvent event) {
        Log.d(TAG, "on Event: " + event);
        refreshBubbles();
    }

    /**
     * The handler binds to the looper of the thread that builds the activity, so badge view
     * changes always run there. what 1 hides the community badge. what 2 shows the "bubbleNumber"
     * count, and a missing or non-positive count leaves the badge as it is.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    clearTabBubble(1);
                    break;
                case 2:
                    int number = msg.getData().getInt("bubbleNumber", -1);
                    if (number > 0)
                        setTabBubble(1, number);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Does nothing when no user is signed in. Example: a count of 5 sends what=2 with bubbleNumber
     * 5, which gives setTabBubble(1, 5). A count of 0 sends what=1 and hides the badge.
     */
    public void refreshBubbles() {
        CurrentUser user = UserSession.load().getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getUserIdString())) {
            return;
        }
        int num = BubbleCounter.getCount(user.getUserIdString());
        if (num > 0) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("bubbleNumber", num);
            msg.setData(data);
            msg.what = 2;
            messageHandler.sendMessage(msg);
        } else {
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable problem shows the Play Services dialog, using 9000 as its request code.
        // Otherwise the activity finishes. Either way the method returns false, so messaging
        // registration is skipped.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Leaves a payload for a tab to pick up when it is shown, e.g. the workout to select on the
     * workout tab.
     */
    public void setPendingPayload(Intent payload) {
        // Stored in the shared attached-object slot. A later call overwrites a payload that has
        // not been picked up yet.
        setAttachedObject(payload);
    }

    /**
     * Brings the workout tab to the front with the given workout (or the free run) pending: the
     * tab's screen selects it when it resumes.
     */
    public void updateWorkoutTab(boolean isFreeRun, int workoutIndex) {
        Intent payload = new Intent();
        payload.putExtra("action", "tabworkout");
        // The free run is the workout tab's page after the plan's weeks.
        payload.putExtra("workoutindex", isFreeRun
                ? RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeekCount() : workoutIndex);
        setPendingPayload(payload);
        // Pending payload is stored before the tab switch, so the workout screen finds it when it
        // resumes.
        selectTab(R.id.tab_workout);
    }

    /**
     * Shows the tab of the given tab id (R.id.tab_log ... R.id.tab_settings, in tab order).
     */
    public void selectTab(int tabId) {
        // This order must match the tab creation order in onCreate. An id not in the list leaves
        // the current tab unchanged.
        int[] tabIds = {R.id.tab_log, R.id.tab_community, R.id.tab_workout, R.id.tab_events, R.id.tab_settings};
        for (int index = 0; index < tabIds.length; index++) {
            if (tabIds[index] == tabId) {
                getTabHost().setCurrentTab(index);
                return;
            }
        }
    }

    /**
     * Registers the application with GCM servers asynchronously and stores
     * the registration ID.
     */
    private void registerInBackground() {
        // Registration runs off the main thread because gcm.register blocks on the network. It
        // writes the gcm and registrationId fields from that background thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(appContext);
                    }
                    // On an IOException nothing is saved, so the stored id stays blank and the
                    // next onCreate tries again.
                    registrationId = gcm.register(gcmSenderId);
                    msg = "Device registered, registration ID=" + registrationId;
                    Log.d(TAG, "Device registered");

                    // The id is sent to the notification backend before it is saved locally.
                    RegistrationStore.registerNotifications(registrationId);
                    RegistrationStore.saveRegistrationId(appContext, registrationId);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d(TAG, "registerInBackground fail. " + msg);
                }
                return msg;
            }

        }.execute(null, null, null);
    }

    /**
     * Indices past the tab count are ignored. The number is clamped to 0..99, so 150 shows as 99
     * and -3 as 0.
     */
    private void setTabBubble(final int index, int number) {
        final int max = 99;
        TabWidget widget = getTabHost().getTabWidget();
        if (index >= widget.getTabCount()) {
            return;
        }
        number = (number >= max) ? max : number;
        number = (number < 0) ? 0 : number;
        final View tab = widget.getChildTabViewAt(index);
        final View bubble = tab.findViewById(R.id.viewBubble);
        bubble.setVisibility(View.VISIBLE);
        final TextView textNumber = tab.findViewById(R.id.textViewBubbleNumber);
        textNumber.setText(String.valueOf(number));
    }

    /**
     * Hides the badge view with GONE. An index past the tab count is ignored.
     */
    private void clearTabBubble(final int index) {
        TabWidget widget = getTabHost().getTabWidget();
        if (index >= widget.getTabCount()) {
            return;
        }
        final View tab = widget.getChildTabViewAt(index);
        final View bubble = tab.findViewById(R.id.viewBubble);
        bubble.setVisibility(View.GONE);
    }

    private void initInterstitialAd() {
        interstitialAd = new PublisherInterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_interstitial));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                Log.d(TAG, "AD: onAdClosed");
            }

            // The ad is shown as soon as it finishes loading, without waiting for any other
            // trigger.
            @Override
            public void onAdLoaded() {
                adLoading = false;
                interstitialAd.show();
                Log.d(TAG, "AD: onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoading = false;
                Log.d(TAG, "AD: onAdFailedToLoad. errorCode - " + errorCode);
            }
        });
    }

    private void loadInterstitialAd() {
        // Skips the request while one is in flight or an ad is already loaded but not yet shown.
        if (adLoading || interstitialAd.isLoaded()) {
            return;
        }
        adLoading = true;
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public void requestPermission(RunnerPermissionType type) {
        // A null type is ignored, so no request is made.
        if (type != null) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, type.getPermissions(), type.getRequestCode());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RunnerPermissionType type = null;
        // Unknown request codes leave type null, and a PermissionEvent with a null type is still
        // posted.
        switch (requestCode) {
            case 51:
                type = RunnerPermissionType.LOCATION;
                break;
            case 52:
                type = RunnerPermissionType.CONTACTS;
                break;
            case 53:
                type = RunnerPermissionType.STORAGE;
                break;
        }
        // Only the first result counts. An empty array, as in a cancelled request, counts as
        // denied.
        boolean resultOK = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PermissionEvent.post(type, resultOK);
    }
}
