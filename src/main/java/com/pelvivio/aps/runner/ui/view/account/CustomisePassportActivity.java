/*
 * Runs the passport sign-in and sign-up screens and turns a successful login into a finished
 * activity with RESULT_OK. onCreate checks for a stored PassportSession. An unexpired session goes
 * to processSession, which requests the logged-in user; an expired or missing session shows the
 * sign-in or join fragment. Passport sign-in events are posted through the handler back into
 * processSession. The answer to the user request arrives as a CurrentUserEvent (leading to
 * finishWithSuccess) or as a RequestFailedEvent (leading to a passport reset and an error dialog).
 * Lifecycle events from resumed passport fragments relabel the shared transparent action bar.
 */
package com.pelvivio.aps.runner.ui.view.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.config.WelcomeState;
import com.pelvivio.aps.runner.eventbus.CurrentUserEvent;
import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.model.dispatchers.AccountDispatcher;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.EventTypeChecks;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsPassportFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.JoinFragment;
import com.pelvivio.passport.fragments.LoadingDialogHelper;
import com.pelvivio.passport.fragments.ResetPwdFragment;
import com.pelvivio.passport.fragments.SignInFragment;
import com.flurry.android.FlurryAgent;

import util.FragmentUtils;
import v1.TypeRegistry;
import app.content.RegistrationStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the three passport callback interfaces, so the passport library reports events, UI
 * requests (loading and dialogs) and fragment lifecycle changes straight to this activity.
 */
public class CustomisePassportActivity extends RunnerCompatBaseActivity implements ActivePassport.EventListener, ActivePassport.UiCallback, ActivePassport.LifecycleListener{

	private static final String TAG = CustomisePassportActivity.class.getSimpleName();
	/**
	 * Set in onCreate from EXTRA_DO_NOT_SYNC and read by finishWithSuccess to decide whether a
	 * workout sync starts after login.
	 */
	private boolean shouldSync = true;
	/**
	 * Created in onCreate on the activity's main thread; onPassportEvent uses it to run
	 * processSession on that thread.
	 */
	private Handler handler;
	
	/**
	 * Assigned in onCreate only after the initial session check. A showLoading call made during
	 * that check therefore finds it null and shows nothing.
	 */
	private LoadingDialogHelper loadingDialog;
	/**
	 * Notify the top fragment to cancel the request when the Passport Activity is onDestroy.
	 */
	private void notifyTopFragment() {
	    // The last entry of the fragment list is treated as the one on top. A null or empty list
	    // means there is no request to cancel.
	    List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
	    if(fragmentList == null || fragmentList.isEmpty()){
	        return;
	    }
	    
	    Fragment topFragment = fragmentList.get(fragmentList.size() - 1);
	    if(topFragment instanceof AbsPassportFragment){
	        ((AbsPassportFragment) topFragment).cancelRequest();
	    }
    }

    /**
     * Resets sign-in state when a stored session is expired or fetching the logged-in user fails.
     * The passport's Facebook login and logout calls run first, then the stored session is
     * cleared.
     */
    private void initPassport() {
		ActivePassport passport = RunnerAndroidApplication.getPassport();
		passport.loginWithFacebook(this, this);
		passport.logoutFacebook(this);
		// clear the session
		PassportSession.clearSession(this);
		// Replaces whatever PassportSession was registered, so later registry lookups get this
		// newly created session rather than the cleared one.
		TypeRegistry.put(PassportSession.class, PassportSession.create());
	}

	/**
	 * Called only when a CurrentUserEvent carries a user. It broadcasts the login, optionally
	 * syncs, registers notifications, logs an analytics event, swaps in the user's session and
	 * closes the activity.
	 */
	private void finishWithSuccess(){
        LoginStatusChangedEvent.post(true);
        // The sync is skipped only when the caller passed EXTRA_DO_NOT_SYNC as true.
        if(shouldSync){
            WorkoutSyncService.startSync(this, 1);
        }
        String gcmRegId = RegistrationStore.getRegistrationId(this);
        // Notification registration runs only when a stored registration id exists; an empty or
        // null id skips it.
        if(!TextUtils.isEmpty(gcmRegId)) {
            RegistrationStore.registerNotifications(gcmRegId);
        }
        // Overrides the RESULT_CANCELED that onCreate sets as the default.
        setResult(Activity.RESULT_OK);

        // track flurry event
        Map<String, String> params = new HashMap<String, String>();
        // method
        final PassportSession ps = PassportSession.load(this);
        // A login-by value of 1 is reported as "facebook". Any other value, or no stored session,
        // is reported as "email".
        if (ps != null && ps.getLoginBy() == 1) {
            params.put("method", "facebook");
        } else {
            params.put("method", "email");
        }
        params.put("userUuid", RunnerAndroidApplication.getInstance().getDeviceUuid());
        UserSession userSession = UserSession.load();
        // mobileUserId is added only when both the user session and its current user are present;
        // otherwise the event is logged without it.
        if(userSession != null && userSession.getCurrentUser() != null) {
            params.put("mobileUserId", userSession.getCurrentUser().getUserIdString());
        }
        if (ps != null) {
            params.put("userName", ps.getActiveUsername());
        }
        FlurryAgent.logEvent("SIGN_IN_SUCCEEDED", params);

        if (userSession != null) {
            // Registers the user session's PassportSession in place of the one set earlier, for
            // example by initPassport.
            TypeRegistry.put(PassportSession.class, userSession.getSession());
        }
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_passport);

		if(getIntent() != null){
		    // A missing intent or missing extra leaves shouldSync true. Only an explicit true
		    // turns syncing off.
		    shouldSync = !getIntent().getBooleanExtra("EXTRA_DO_NOT_SYNC", false);
		}

		handler = new Handler();
        // The stored session decides the first screen. Without one, EXTRA_CREATE_ACCOUNT chooses
        // the join form over the sign-in form.
        PassportSession session = PassportSession.load(this);
		if (session != null) {// has passport session and call getLoggedInUser
            processSession(session);
        } else {
            if(getIntent() != null && getIntent().getBooleanExtra("EXTRA_CREATE_ACCOUNT", false)) {
                startWithStandardSignUp();
            } else {
                startWithStandardSignIn();
            }
        }
		loadingDialog = new LoadingDialogHelper(this, null);

        // Declared further down; it must be assigned here before any lifecycle event calls the
        // configure methods or onDestroy touches it.
        actionBar = findViewById(R.id.transparentActionBar);
        actionBar.setCenterText(null);
        actionBar.setRightTextColor(R.color.green_grey);
        // Cancellation is the default result, so leaving through CANCEL or back reports
        // RESULT_CANCELED unless finishWithSuccess runs.
        setResult(Activity.RESULT_CANCELED);
	}

	private TransparentActionBar actionBar;
	
	@Override
	protected boolean shouldRegisterForEvents() {
		return true;
	}

	/**
	 * Builds the same layout and view bindings as buildResetPwdArguments. The linker receives one
	 * set as the forgot-password arguments and the other as the reset-password arguments.
	 */
	private AbsForgotPwdFragment.Arguments buildForgotPwdArguments() {
		return new AbsForgotPwdFragment.Arguments(R.layout.fragment_forget_password)
				.addEmailEditText(R.id.email)
				.addResetPwdButton(R.id.reset_pwd_button);
	}

	/**
	 * The sign-in button is bound to the action bar's right view, which configureSignInToolbar
	 * labels "SIGN IN" when the join fragment resumes.
	 */
	private AbsJoinFragment.Arguments buildJoinArguments() {
		return new AbsJoinFragment.Arguments(R.layout.fragment_join)
				.addJoinButton(R.id.join_button)
				.addFirstNameEditText(R.id.firstname)
				.addLastNameEditText(R.id.lastname)
				.addPasswordEditText(R.id.password)
				.addConfirmPasswordEditText(R.id.confirm_password)
				.addEmailEditText(R.id.email)
				.addDobEditText(R.id.dob)
				.addPrivacyPolicyButton(R.id.privacy_policy_link)
				.addSignInButton(R.id.viewActionBarRight)
				.addJoinWithFbButton(R.id.facebook_join);
	}

	private AbsForgotPwdFragment.Arguments buildResetPwdArguments() {
		return new AbsForgotPwdFragment.Arguments(R.layout.fragment_forget_password)
				.addEmailEditText(R.id.email)
				.addResetPwdButton(R.id.reset_pwd_button);
	}

	/**
	 * The join button is bound to the action bar's right view, which configureSignUpToolbar labels
	 * "SIGN UP" when the sign-in fragment resumes.
	 */
	private AbsSignInFragment.Arguments buildSignInArguments() {
		return new AbsSignInFragment.Arguments(R.layout.fragment_sign_in)
				.addEmailEditText(R.id.username)
				.addPasswordEditText(R.id.password)
				.addSignInButton(R.id.signin_button)
				.addJoinButton(R.id.viewActionBarRight)
				.addSignInWithFbButton(R.id.signin_with_facebook_button)
				.addForgotPwdButton(R.id.forgot_pwd_button);
	}

	/**
	 * The back button is hidden only when the welcome screen is not due and the back stack holds
	 * at most one entry. For example, a count of 1 with no welcome hides it, while a count of 2
	 * shows it, and a click pops one entry.
	 */
	private void updateBackButton(){
	    boolean shouldShowWelcome = WelcomeState.shouldShowWelcome(this);
	    boolean hasStackFragment = FragmentUtils.getBackStackCount(this) > 1;
	    if(!shouldShowWelcome && !hasStackFragment){
	        actionBar.hideBackButton();
	    }else{
	        actionBar.showBackButton(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                getSupportFragmentManager().popBackStack();
	            }
	        });
	    }
	}

	/**
	 * All four argument sets go to the linker, which derives the sign-in fragment's arguments from
	 * them. The result replaces whatever fragment_container holds.
	 */
	private void startWithStandardSignIn(){
        AbsJoinFragment.Arguments joinArguments = buildJoinArguments();
        AbsForgotPwdFragment.Arguments forgetPwdArguments = buildForgotPwdArguments();
        AbsSignInFragment.Arguments signInArguments = buildSignInArguments();
        AbsForgotPwdFragment.Arguments resetPwdArguments = buildResetPwdArguments();
        SignInFragment signInFrag = SignInTermsFragment.create(new ActivePassport.FragmentArgumentsLinker(signInArguments, joinArguments, forgetPwdArguments, resetPwdArguments).buildSignInArguments());
        FragmentUtils.replaceFragment(this, R.id.fragment_container, signInFrag);
	}
	
	/**
	 * Mirrors startWithStandardSignIn, but asks the linker for join arguments and shows the join
	 * fragment.
	 */
	private void startWithStandardSignUp(){
	    AbsSignInFragment.Arguments signInArguments = buildSignInArguments();
        AbsForgotPwdFragment.Arguments forgetPwdArguments = buildForgotPwdArguments();
        AbsJoinFragment.Arguments joinArguments = buildJoinArguments();
        AbsForgotPwdFragment.Arguments resetPwdArguments = buildResetPwdArguments();
        
        JoinFragment joinFrag = JoinTermsFragment.create(new ActivePassport.FragmentArgumentsLinker(signInArguments, joinArguments, forgetPwdArguments, resetPwdArguments).buildJoinArguments());
        FragmentUtils.replaceFragment(this, R.id.fragment_container, joinFrag);
	}
	
	/**
	 * Used when a forgot-password or reset-password fragment resumes. It removes the right button,
	 * and its CANCEL finishes the activity with whatever result is currently set.
	 */
	private void configureCancelToolbar(){
	    actionBar.setRightButton(null, null);
        actionBar.setLeftTextAction("CANCEL", new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateBackButton();
	}
	
	/**
	 * Applied when the join fragment resumes, so the right view offers a switch to sign-in.
	 */
	private void configureSignInToolbar(){
	    actionBar.setRightText("SIGN IN");
        actionBar.setLeftTextAction("CANCEL", new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateBackButton();
	}
	
	/**
	 * Applied when the sign-in fragment resumes, so the right view offers a switch to sign-up.
	 */
	private void configureSignUpToolbar(){
	    actionBar.setRightText("SIGN UP");
        actionBar.setLeftTextAction("CANCEL", new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateBackButton();
	}

	/**
     * Shows the loading dialog with the given message.
     */
    @Override
    public void showLoading(String msg) {
        if(loadingDialog != null){
            loadingDialog.setMessageTitle(msg);
            loadingDialog.show();
        }
        
    }

    /**
     * Dismisses the loading dialog.
     */
    @Override
    public void hideProgress() {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Notify the top fragment to cancel the request when the Passport Activity is onDestroy.
     */
    @Override
    public void onDestroy() {
        notifyTopFragment();
        // Restores the white right-text colour after onCreate set it to green_grey.
        actionBar.setRightTextColor(R.color.white);
        super.onDestroy();
    }

    /**
     * Answers the getLoggedInUser request made in processSession. It is ignored while the activity
     * is finishing. A non-null user finishes with success and a null user shows an error; the
     * progress dialog is dismissed in both cases.
     */
    public void onEvent(CurrentUserEvent event) {
        if (this.isFinishing()) {
            return;
        }

        if(event.getUser() != null) {
            finishWithSuccess();
        } else {
            showErrorDialog(this, "Can't get mobile user!");
        }
        hideProgress();

    }

    /**
     * A null session throws at once. An expired session resets the passport and shows sign-in. A
     * valid one requests the logged-in user and shows loading, and the answer comes back through
     * one of the two onEvent handlers.
     */
    private void processSession(PassportSession passportSession){
        if(passportSession == null){
            throw new NullPointerException("passportSession cannot be null");
        }
        if(passportSession.isAuthExpired()){
            hideProgress();
            Log.w(TAG, "processSession token expired");
            initPassport();
            startWithStandardSignIn();
        }else{
            AccountDispatcher.getInstance().getLoggedInUser();
            showLoading("Loading...");
        }
    }

    /**
     * Only failures whose API method matches "/getLoggedInUser" (ignoring case) are handled here.
     * They reset the passport, dismiss progress and show an error; any other failure is ignored.
     */
    public void onEvent(RequestFailedEvent event) {
        if (this.isFinishing()) {
            return;
        }

        if("/getLoggedInUser".equalsIgnoreCase(event.getApiMethod())){
            initPassport();
            hideProgress();
            showErrorDialog(this, "Can't get mobile user!");
        }

    }


    /**
     * Shows an error dialog with the given message.
     */
    @Override
    public void showErrorDialog(Context context, final String message) {
        // The context argument is not used; the dialog is always built on this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.passport_dialog_title));
        builder.setMessage(message);
        builder.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a dialog whose confirm button calls the given listener.
     */
    @Override
    public void showDialog(final Context context, final String title, final String msg, final String confirmMsg,
                           final android.content.DialogInterface.OnClickListener listener) {
        // As in showErrorDialog, the context argument is unused. The confirm button forwards the
        // dialog and button index to the given listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(true).setPositiveButton(confirmMsg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sign-in events process the received session on the main thread.
     */
    @Override
    public void onPassportEvent(PassportEvent event) {
        // Errors are logged and dropped before any event-type check, so an error event never
        // reaches processSession.
        if(event.hasError()){
            Log.e(TAG, "onPassportEvent", event.getError());
            return;
        }
        
        if(event == null){
            return;
        }
        
        // Only sign-in, Facebook sign-in and Facebook sign-up carry a session; the other event
        // types are ignored.
        if(EventTypeChecks.isSignIn(event) || EventTypeChecks.isFbSignIn(event) || EventTypeChecks.isFbSignUp(event)){
            // The cast depends on these three event types being session events.
            final PassportEvent.SessionEvent sessionEvent = (PassportEvent.SessionEvent) event;
            // Posting to the handler moves processSession, which shows dialogs and replaces
            // fragments, onto the main thread whatever thread delivered the event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processSession(sessionEvent.getSession());
                }
            });
        }
    }

    /**
     * Updates the toolbar for the passport fragment that resumed.
     */
    @Override
    public void onLifecycleEvent(PassportLifecycleEvent event) {
        if(event == null){
            return;
        }
        
        // An empty or null tag skips every branch and reaches the unknown-tag log.
        boolean isEmpty = TextUtils.isEmpty(event.getTag());
        if(!isEmpty && AbsForgotPwdFragment.TAG_NAME.equals(event.getTag())){
            // Only onResume acts; other lifecycle stages of a known fragment leave the toolbar
            // unchanged.
            if(PassportLifecycleEvent.Lifecycle.onResume == event.getLifecycle()){
                configureCancelToolbar();
            }
        }else if(!isEmpty && AbsJoinFragment.TAG_NAME.equals(event.getTag())){
            if(PassportLifecycleEvent.Lifecycle.onResume == event.getLifecycle()){
                configureSignInToolbar();
            }
        }else if(!isEmpty && AbsSignInFragment.SIGN_IN_TAG.equals(event.getTag())){
            if(PassportLifecycleEvent.Lifecycle.onResume == event.getLifecycle()){
                configureSignUpToolbar();
            }
        }else if(!isEmpty && ResetPwdFragment.TAG.equals(event.getTag())){
            if(PassportLifecycleEvent.Lifecycle.onResume == event.getLifecycle()){
                configureCancelToolbar();
            }
        }else{
            // Tags that match no known passport fragment, or empty ones, are only logged.
            Log.e(TAG, TAG + " Unknown Tag(" + event.getTag() + ") of Lifecycle");
        }
    }
}
