/*
 * Keeps the current passport session in a lazily created singleton and builds account requests
 * from it. The instance reads the session once when it is built. It then replaces the session each
 * time TypeRegistry publishes a new PassportSession, so each request uses the latest session
 * received.
 */
package app.api;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.runner.dataset.retrofit.request.account.AccessTokenRequest;
import com.pelvivio.runner.pojo.UserProfile;

import io.reactivex.Observable;
import app.remote.AccountService;
import v1.TypeRegistry;

public class UserSessionManager {
    /**
     * With the holder idiom, the instance is built on the first getInstance call. Class
     * initialization guarantees it is built only once, even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final UserSessionManager instance = new UserSessionManager();
    }

    public static UserSessionManager getInstance() {
        return SingletonHolder.instance;
    }

    private PassportSession session;

    private UserSessionManager() {
        this.session = RunnerAndroidApplication.getPassportSession();

        TypeRegistry.subscribe(PassportSession.class, this,
            session -> {
                this.session = session;
            });
    }

    private String getAccessToken() {
        // Copying the field into a local means an update between the null check and the getter
        // cannot switch sessions mid-call. A null session gives a null token.
        PassportSession current = session;
        return current == null ? null : current.getExternalToken();
    }

    private String getUserId() {
        PassportSession current = session;
        return current == null ? null : current.getActiveEid();
    }

    public Observable<UserProfile> fetchUserProfile() {
        AccessTokenRequest request = new AccessTokenRequest();
        // A null token is passed into the request as is, with no check here.
        request.setAccessToken(getAccessToken());
        return new AccountService().getUserProfile(request);
    }

    public Observable<Boolean> updateUserProfile(UserProfile userProfile) {
        return new AccountService().updateUserProfile(getUserId(), userProfile);
    }

    public Observable<Boolean> sendVerificationCode(String emailAddress) {
        return new AccountService().uploadAvatar(emailAddress);
    }
}
