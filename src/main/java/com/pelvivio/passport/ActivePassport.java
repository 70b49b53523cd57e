/*
 * Holds process-wide passport configuration in static fields and declares the callback contracts
 * used by the passport screens. Each constructor overwrites the shared environment, request queue,
 * debug flag and app name. ActivePassportApi, FacebookLoginCallback and the network requests then
 * read these through the static getters, so an instance must be constructed before any request is
 * sent, and the last one constructed wins. FragmentArgumentsLinker wires the sign-in, join and
 * password argument objects to one another, and the instance methods drive Facebook logout and
 * permissions.
 */
package com.pelvivio.passport;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import flow.FacebookLoginFlow;
import flow.LogoutFlow;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.env.Environment;
import com.pelvivio.passport.env.EnvironmentUrls;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.RequestQueue;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.List;

public class ActivePassport {

    public interface FragmentCallback {
        void onFragmentResult(int resultCode, Fragment fragment, String tag);
    }

    /**
     * Named environments; the first constructor turns one into an Environment through
     * EnvironmentUrls.environmentFor.
     */
    public enum ENV {PINT, INT, QA, REG, STAGE, PROD}

    /**
     * Sent as the API version on the profile request that FacebookLoginCallback issues in debug
     * mode when an app name is set.
     */
    private static Integer apiVersion = 3;

    /**
     * Static, so every instance shares it; each constructor resets it to null, which sends the
     * debug Facebook path to MobileUserRequest.
     */
    private static String appName;
    private static Environment environment;
    /**
     * Null until a constructor runs; ActivePassportApi.forgotPassword and FacebookLoginCallback
     * add requests to it without checking.
     */
    private static RequestQueue requestQueue;
    private static boolean debugMode;
    /**
     * When set, sign in goes through ActivePassportApi.signInSilently, which reports errors only.
     */
    private static boolean silentSignInEnabled;

    public static Integer getApiVersion() {
        return apiVersion;
    }

    @Deprecated
    public interface ErrorCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    public interface UiCallback {
        void showErrorDialog(Context context, String msg);
        void hideProgress();
        void showLoading(String message);
        void showDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener noticeListener);
    }

    public interface EventListener {
        void onPassportEvent(PassportEvent event);
    }

    /**
     * Links argument objects so each screen's arguments can reach the others. The builders call
     * the add methods on the stored objects themselves, so running buildJoinArguments after
     * buildSignInArguments clears the join and forgot-password links on the stored sign-in
     * arguments.
     */
    public static class FragmentArgumentsLinker {
        private AbsSignInFragment.Arguments signInArguments;
        private AbsJoinFragment.Arguments joinArguments;
        private AbsForgotPwdFragment.Arguments forgotPwdArguments;
        private AbsForgotPwdFragment.Arguments resetPwdArguments;

        public FragmentArgumentsLinker(AbsSignInFragment.Arguments signInArguments, AbsJoinFragment.Arguments joinArguments,
                                       AbsForgotPwdFragment.Arguments forgotPwdArguments, AbsForgotPwdFragment.Arguments resetPwdArguments) {
            this.signInArguments = signInArguments;
            this.joinArguments = joinArguments;
            this.forgotPwdArguments = forgotPwdArguments;
            this.resetPwdArguments = resetPwdArguments;
        }

        /**
         * Reset-password arguments are not checked, so they may be null and are passed on as such.
         */
        private boolean hasAllArguments(){
            if (signInArguments == null){
                return false;
            }
            if (joinArguments == null){
                return false;
            }
            if (forgotPwdArguments == null){
                return false;
            }
            return true;
        }

        /**
         * Returns null when any of the three required argument objects is missing.
         */
        public AbsSignInFragment.Arguments buildSignInArguments(){
            if (!hasAllArguments()){
                return null;
            }
            // Unlinks the join arguments from forgot-password and sign-in before nesting them
            // under sign-in, so the nested join arguments do not point back at sign-in.
            joinArguments.addForgotPwdArguments(null).addSignInArguments(null);
            return signInArguments.addJoinArguments(joinArguments).addForgotPwdArguments(forgotPwdArguments).addResetPwdArguments(resetPwdArguments).addSelf(signInArguments);
        }

        public AbsJoinFragment.Arguments buildJoinArguments(){
            if (!hasAllArguments()){
                return null;
            }
            // Mirror of the sign-in case: sign-in keeps its reset-password link but drops join and
            // forgot-password before being nested under join.
            signInArguments.addJoinArguments(null).addForgotPwdArguments(null).addResetPwdArguments(resetPwdArguments);
            return joinArguments.addSignInArguments(signInArguments).addForgotPwdArguments(forgotPwdArguments).addSelf(joinArguments);
        }
    }

    public interface LifecycleListener {
        void onLifecycleEvent(PassportLifecycleEvent event);
    }

    /**
     * Host of the passport screens: told when a session is ready or cleared, when a request
     * starts or fails, and when the shown passport fragment changes.
     */
    public interface PassportListener {
        boolean shouldHandle(String fragmentTag);

        void onSessionReady(PassportSession session);

        void onSessionCleared();

        void onFragmentSwitch(Fragment activeFragment);

        void onError(Exception e);

        void onRequestStarted();

        void onPassportError(PassportError passportError, String message);

        PassportError getLastError();

        String getToken();
    }

    /**
     * Resolves the named environment to its host set and delegates to the Environment constructor.
     */
    public ActivePassport(RequestQueue requestQueue, ENV env, String appId, String appSecret, String redirectUrl, boolean debugMode) {
        this(requestQueue, EnvironmentUrls.environmentFor(env), appId, appSecret, redirectUrl, debugMode);
    }

    /**
     * As above, on the hosts of the given environment instead of those of a named one.
     */
    public ActivePassport(RequestQueue requestQueue, Environment environment, String appId, String appSecret, String redirectUrl, boolean debugMode) {
        // Assigns the static queue; the this qualifier still writes the shared field, not
        // per-instance state.
        this.requestQueue = requestQueue;
        ActivePassport.environment = environment;
        // Credentials and redirect URL are stored on the Environment object itself, so
        // getEnvironment callers see them.
        environment.setAppId(appId);
        environment.setAppSecret(appSecret);
        environment.setRedirectUrl(redirectUrl);
        ActivePassport.debugMode = debugMode;
        ActivePassport.appName = null;
    }

    /**
     * Same as the named-environment constructor with debug mode off.
     */
    public ActivePassport(RequestQueue requestQueue, ActivePassport.ENV env, String appId, String appSecret, String redirectUrl) {
        this(requestQueue, env, appId, appSecret, redirectUrl, false);
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static String getAppName() {
        return appName;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isSilentSignInEnabled() {
        return silentSignInEnabled;
    }

    public static void setSilentSignInEnabled(boolean enabled) {
        silentSignInEnabled = enabled;
    }

    public void loginWithFacebook(Context context, EventListener eventListener) {
        new LogoutFlow(context, eventListener);
    }

    /**
     * The SDK is initialized with the application context first when needed, since LoginManager is
     * used right after.
     */
    public void logoutFacebook(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        LoginManager.getInstance().logOut();
    }

    /**
     * Stored statically on FacebookLoginFlow, so the permissions apply to Facebook logins started
     * later through ActivePassportApi.facebookLogin.
     */
    public void setFacebookPermissions(List<String> permissions) {
        FacebookLoginFlow.setExtraPermissions(permissions);
    }
}
