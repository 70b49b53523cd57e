/*
 * Signs a user in with a Facebook account and hands the resulting token to the passport server.
 * The constructor registers a login callback, and setCallback or login then starts
 * requestPermissions. That call either reuses a current, unexpired token that already holds every
 * requested permission, or opens the Facebook login screen. On success the Graph "me" request
 * reads id, name and email, handleLoginResult rejects an empty email, and sendToServer queues a
 * FacebookLoginRequest whose outcome reaches the TokenListener. The host must forward
 * onActivityResult so the CallbackManager can deliver the login result.
 */
package flow;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.FacebookUser;
import com.pelvivio.passport.network.FacebookLoginRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.FbWithoutEmailError;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.request.RequestParams;
import app.auth.request.TokenLoginRequestBuilder;

public class FacebookLoginFlow extends PassportFlow {

    CallbackManager callbackManager;
    private TokenRequest.TokenListener listener;
    /**
     * These are always requested, and the email checks further down depend on the email
     * permission.
     */
    private static final List<String> defaultPermissions = new ArrayList<String>(Arrays.asList("public_profile", "email"));
    /**
     * This is static, so a list set through setExtraPermissions applies to every instance. While
     * it is null, only the default permissions are asked for.
     */
    private static List<String> extraPermissions = null;
    private Fragment fragment;
    private FacebookUser user;

    private DialogCallback callback;

    public FacebookLoginFlow(Fragment fragment, TokenRequest.TokenListener listener) {
        super(fragment.getActivity());

        this.listener = listener;
        this.fragment = fragment;

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the shared LoginManager instance. It fires only when
        // onActivityResult feeds the result into callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Set<String> decline = loginResult.getRecentlyDeniedPermissions();
                // A user can grant the profile but deny email in the dialog. That case is reported
                // as decline_email instead of going on to the profile fetch.
                if (decline.contains("email")) {
                    FacebookLoginFlow.this.listener.onErrorResponse(new PassportError("decline_email", null));
                } else {
                    fetchProfile(loginResult.getAccessToken(), false);
                }
            }

            @Override
            public void onCancel() {
                FacebookLoginFlow.this.listener.onErrorResponse(new PassportError("cancel", null));
            }

            @Override
            public void onError(FacebookException error) {
                // Uses the localized message when the fragment is set, and a fixed English message
                // otherwise.
                if (FacebookLoginFlow.this.fragment != null) {
                    FacebookLoginFlow.this.listener.onErrorResponse(new VolleyError(FacebookLoginFlow.this.fragment.getString(R.string.passport_error_facebook_cannot_login), error));
                } else {
                    FacebookLoginFlow.this.listener.onErrorResponse(new VolleyError("Facebook error! Can not login", error));
                }

            }
        });
    }

    public void login() {
        // Passes true when no extra permissions are configured, so requestPermissions asks only
        // for the defaults.
        requestPermissions(extraPermissions == null);
    }

    private void handleLoginResult(String id, String email, String name) {
        user = new FacebookUser(id, name, email);

        // A Graph profile without an email yields FbWithoutEmailError carrying the user just
        // built, and nothing is sent to the server.
        if (TextUtils.isEmpty(email)) {
            listener.onErrorResponse(new FbWithoutEmailError(user));
            return;
        }

        // Goes to the server only with a live token that holds both public_profile and email.
        // Otherwise login() runs the permission request again.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()
                && containsAll(defaultPermissions, AccessToken.getCurrentAccessToken().getPermissions())) {
            sendToServer(AccessToken.getCurrentAccessToken());
            if (callback != null) {
                callback.onFinished();
            }
        } else {
            login();
        }
    }

    private void fetchProfile(AccessToken accessToken, final boolean requestExtra) {
        // The dialog callback is notified as soon as the profile fetch starts, before the Graph
        // response arrives.
        if (callback != null) {
            callback.onFinished();
        }
        // Cleared so that a user from an earlier attempt is not carried into this one.
        user = null;
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String email = null;
                        String name = null;
                        String id = null;
                        // Reads the response body rather than the object argument. A null body
                        // leaves id, name and email null, and a field that fails to parse is
                        // logged and stays null.
                        JSONObject jsonObject = response.getJSONObject();
                        if (jsonObject != null) {
                            if (jsonObject.has("email")) {
                                try {
                                    email = jsonObject.getString("email");
                                } catch (JSONException e) {
                                    Log.e("FacebookLoginGroup", "JSONException", e);
                                }
                            }
                            if (jsonObject.has("name")) {
                                try {
                                    name = jsonObject.getString("name");
                                } catch (JSONException e) {
                                    Log.e("FacebookLoginGroup", "JSONException", e);
                                }
                            }
                            if (jsonObject.has("id")) {
                                try {
                                    id = jsonObject.getString("id");
                                } catch (JSONException e) {
                                    Log.e("FacebookLoginGroup", "JSONException", e);
                                }
                            }
                        }

                        // With requestExtra, the profile is kept without an email. When an email
                        // is present, the permission request runs again and includes the extras
                        // when they are configured.
                        if (requestExtra) {
                            user = new FacebookUser(id, name);

                            if (TextUtils.isEmpty(email)) {
                                listener.onErrorResponse(new FbWithoutEmailError(user));
                                return;
                            }
                            requestPermissions(extraPermissions == null);
                        } else {
                            handleLoginResult(id, email, name);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Asks the Graph API for only these three fields.
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static void setExtraPermissions(List<String> permissions) {
        extraPermissions = permissions;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
        // Setting the callback also starts the permission request immediately.
        requestPermissions(extraPermissions == null);
    }

    private void requestPermissions(boolean justRequestEmail) {
        // Copied so that adding extras never alters the shared default list.
        List<String> permissions = new ArrayList<String>(defaultPermissions);
        if (!justRequestEmail && extraPermissions != null) {
            permissions.addAll(extraPermissions);
        }
        // Example: with no extras, a current token holding public_profile and email goes straight
        // to the server without showing the login screen. When extras are set, the token must hold
        // those too.
        if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()
                && containsAll(permissions, AccessToken.getCurrentAccessToken().getPermissions())) {
            sendToServer(AccessToken.getCurrentAccessToken());

        } else {
            // The result of this call comes back through the fragment's onActivityResult and then
            // the registered callback.
            LoginManager.getInstance().logInWithReadPermissions(this.fragment, permissions);
        }
    }

    private void sendToServer(AccessToken accessToken) {
        TokenLoginRequestBuilder builder = TokenLoginRequestBuilder.create();
        // Only the token string goes into the request parameters. It is also passed to
        // FacebookLoginRequest together with the fetched user, which is null if no profile has
        // been fetched yet.
        TokenLoginRequestBuilder loginRequestBuilder = builder
                .setFbat(accessToken.getToken());

        RequestParams params = loginRequestBuilder.build();

        FacebookLoginRequest loginRequest = new FacebookLoginRequest(params, accessToken.getToken(), listener, user);
        ActivePassport.getRequestQueue().add(loginRequest);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host's onActivityResult, or the registered login callback never
        // fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when every element of self is in other. A null or empty other matches only a
     * null or empty self. Example: self [public_profile, email] against other [public_profile] is
     * false because email is missing.
     */
    public static <T> boolean containsAll(Collection<T> self, Collection<T> other) {
        if (other == null || other.size() == 0) return self == null || self.size() == 0;
        HashSet<T> set = new HashSet<T>(other);
        for (T t : self) {
            if (!set.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Notified by fetchProfile when a profile fetch starts, and by handleLoginResult after a token
     * is sent to the server.
     */
    public interface DialogCallback {
        void onFinished();
    }

}
