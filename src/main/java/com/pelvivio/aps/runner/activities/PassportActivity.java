package com.pelvivio.aps.runner.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.notification.NotificationRegistrar;
import com.pelvivio.aps.runner.sync.WorkoutSyncService;
import com.pelvivio.passport.data.PassportSession;
import com.flurry.android.FlurryAgent;

import events.ApiResponseEvent;
import events.ConnectionStatusEvent;
import events.EventBus;
import events.MobileUserEvent;
import events.ProgressEvent;
import passport.PassportCallbacks;
import passport.PassportManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs passport sign-in. A stored session is processed at once; otherwise the manager's initial
 * fragment is shown, and the PassportCallbacks drive fragment navigation until a session arrives.
 * A valid session is saved and starts a progress dialog, which stays up until an EventBus handler
 * ends it: a MobileUserEvent with a user completes sign-in with RESULT_OK, while a missing user or
 * a getLoggedInUser error shows an error and aborts with RESULT_CANCELED. The activity is
 * registered on EventBus in onCreate and unregistered in onDestroy.
 */
public class PassportActivity extends RunnerBaseActionbarActivity implements PassportCallbacks {
    /**
     * Sync after sign-in is on unless the intent carries EXTRA_DO_NOT_SYNC set to true.
     */
    private boolean syncEnabled = true;

    PassportManager passportManager;
    private Fragment fragment;

    private ProgressDialog progressDialog;
    int pendingRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_passport);

        boolean doNotSync = false;
        if (getIntent() != null) {
            doNotSync = getIntent().getBooleanExtra("EXTRA_DO_NOT_SYNC", false);
            syncEnabled = !doNotSync;
        }

        ActionBar actionBar = b();
        actionBar.a(true);
        actionBar.a(R.string.passport_sign_in_title);

        passportManager = RunnerAndroidApplication.getPassportManager();

        // With a stored session, the login fragment is never shown up front.
        PassportSession session = PassportSession.getSession(this);
        if (session != null) {
            processSession(session);
        } else {
            fragment = passportManager.getInitialFragment();
            showFragment(fragment, true);
        }

        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onEvent(MobileUserEvent event) {
        // Forced, so the dialog closes no matter how many requests were counted.
        endProgress(true);
        if (event.getUser() != null) {
            // The user is saved before completeSignIn posts its events and finishes the activity.
            event.getUser().save();
            completeSignIn();
        } else {
            showError("Can't get mobile user!");
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ApiResponseEvent event) {
        // handle getLoggedInUser error
        if ("/fitness/getLoggedInUser".equalsIgnoreCase(event.getPath())) {
            endProgress(true);
            showError("Can't get mobile user!");
        }
    }

    protected void processSession(PassportSession passportSession) {
        Log.v("PassportActivity", "processSession " + passportSession);

        if (passportSession == null) {
            // Fails fast with an explicit message instead of failing later on isExpired.
            throw new NullPointerException("passportSession cannot be null");
        }

        // An expired token clears all session state. The initial fragment is shown only if none is
        // held yet, so an already visible login flow is not duplicated.
        if (passportSession.isExpired()) {
            Log.w("PassportActivity", "processSession token expired");
            abortSignIn();

            if (fragment == null) {
                fragment = passportManager.getInitialFragment();
                showFragment(fragment, true);
            }
        } else {
            // Once the session store is saved, the progress dialog opens. Only the two onEvent
            // handlers end it.
            RunnerAndroidApplication ctx = RunnerAndroidApplication.getInstance();
            ctx.getSessionStore().save();
            beginProgress();
        }
    }

    /**
     * The dialog is shown, the failure is logged to analytics, and abortSignIn then runs at once,
     * without waiting for the user to dismiss the dialog.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.login_error_title)
                .setMessage(message).setNegativeButton(R.string.link_facebook_ok,
                new SignInFailedListener(this)).show();

        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("errorMessage", message);
        FlurryAgent.logEvent("SIGN_IN_FAILED", eventData);

        abortSignIn();
    }

    /**
     * Registers this activity as a manager listener, clears the manager's session and the stored
     * PassportSession, and sets RESULT_CANCELED. The activity itself is not finished here.
     */
    final void abortSignIn() {
        PassportManager passportManager = RunnerAndroidApplication.getPassportManager();
        passportManager.addListener(this);
        passportManager.clearSession(this);
        PassportSession.clear(this);
        setResult(RESULT_CANCELED);
        popBackStack();
    }

    /**
     * Steps run in this order: progress completes, connection status is posted as true, a sync is
     * triggered if enabled, a non-empty push registration id is stored, RESULT_OK is set, and
     * analytics records login type 1 as facebook and any other type as email. The activity then
     * finishes.
     */
    private void completeSignIn() {
        ProgressEvent.complete();
        ConnectionStatusEvent.post(true);

        if (syncEnabled) {
            WorkoutSyncService.triggerSync(this, 1);
        }

        String registrationId = NotificationRegistrar.getRegistrationId(this);
        if (!TextUtils.isEmpty(registrationId)) {
            NotificationRegistrar.storeRegistrationId(registrationId);
        }

        setResult(RESULT_OK);

        Map<String, String> eventData = new HashMap<String, String>();
        PassportSession session = PassportSession.getSession(this);
        if (session != null && session.getLoginType() == 1) {
            eventData.put("method", "facebook");
        } else {
            eventData.put("method", "email");
        }
        FlurryAgent.logEvent("SIGN_IN_SUCCEEDED", eventData);

        finish();
    }

    /**
     * A null fragment is ignored. A root fragment is added under the tag "home" without a
     * back-stack entry. Any other fragment replaces the container with enter and exit animations
     * and is added to the back stack, so back returns to the previous screen.
     */
    private void showFragment(Fragment fragment, boolean isRoot) {
        if (fragment != null) {
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().a();
            if (isRoot) {
                transaction.add(R.id.fragment_container, fragment, "home");
            } else {
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.b(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
            }

            try {
                transaction.a();
            } catch (IllegalStateException e) {
                transaction.b();
            }
        }
    }

    private void popBackStack() {
        if (getSupportFragmentManager().d() > 0) {
            getSupportFragmentManager().c();
        }
    }

    @Override
    public void onSessionReady(PassportSession passportSession) {
        // The session is attached and one fragment is popped before the session goes through the
        // same path as a stored session.
        passportSession.attach(this);
        popBackStack();
        processSession(passportSession);
    }

    @Override
    public void onFragmentSwitch(Fragment newFragment) {
        // A non-null fragment is pushed as a non-root screen with animation.
        if (newFragment == null) {
            getSupportFragmentManager().c();
        } else {
            showFragment(newFragment, false);
        }
    }

    @Override
    public void onError(Exception exception) {
        Log.e("PassportActivity", "Passport error", exception);
        String message = exception.getMessage();

        // With an empty exception message the default error text is used; otherwise the message is
        // inserted into the formatted error string.
        String errorMessage = TextUtils.isEmpty(message) ? getResources().getString(
                R.string.passport_dialog_error_default) : getResources().getString(
                R.string.passport_dialog_error, message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.passport_dialog_title));
        builder.setMessage(errorMessage);

        // The dialog is cancelable, and its OK button listener receives this activity.
        builder.setCancelable(true).setPositiveButton(android.R.string.ok, new ErrorDialogOkListener(this));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPopRequested() {
        popBackStack();
    }

    @Override
    public void onSkip() {
    }

    @Override
    public boolean isAllowed(String capability) {
        // Every capability is reported as allowed.
        return true;
    }

    private void showProgress() {
        // A new dialog is created only when none is showing, so repeated calls never stack
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, getString(R.string.passport_progress_dialog_title), getString(R.string.connect_singing));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void beginProgress() {
        // Each begin adds one pending request, and the dialog opens on the first.
        pendingRequests++;
        showProgress();
    }

    private void endProgress(boolean force) {
        // Unforced calls close the dialog only when the count reaches zero or below, and the count
        // is reset to zero. After two begins, endProgress(false) leaves 1 with the dialog up;
        // endProgress(true) then resets to 0 and dismisses it.
        pendingRequests--;
        if (pendingRequests <= 0 || force) {
            pendingRequests = 0;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar home item behaves like the back button; other items fall through to
            // the superclass.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
