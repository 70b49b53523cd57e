/*
 * Wraps the account endpoints as RxJava observables that all follow one pattern. Each reads the
 * session cookie, builds a cookie-bearing AccountEndpoint client, and passes the call with a path
 * string to the shared request executor. A missing cookie never throws to the caller; it becomes
 * an error observable before any client is built. Profile updates first map a UserProfile onto a
 * request object, and avatar uploads build a multipart part from a local file.
 */
package app.remote;

import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.AccountEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.request.account.AccessTokenRequest;
import com.pelvivio.runner.dataset.retrofit.request.account.UserProfileRequest;
import com.pelvivio.runner.pojo.UserProfile;

import io.reactivex.Observable;

import java.io.File;
import java.net.URLConnection;

import network.ErrorObservables;
import network.RequestExecutor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import session.SessionManager;

public class AccountService {
    /**
     * retrieve  user profile from server
     */
    public Observable<UserProfile> getUserProfile(AccessTokenRequest request) {
        String cookieToken = null;
        try {
            cookieToken = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<UserProfile>forError(e).toObservable();
        }

        AccountEndpoint endpoint = ApiClientFactory.createWithCookie(AccountEndpoint.class, cookieToken);
        // The second argument is the path string handed to the executor together with the call.
        return RequestExecutor.getInstance().execute(endpoint.getUserProfile(request), "/api?action=getUserProfile");
    }

    /**
     * update user profile
     */
    public Observable<Boolean> updateUserProfile(String token, UserProfile userProfile) {
        String cookieToken = null;
        try {
            cookieToken = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        AccountEndpoint endpoint = ApiClientFactory.createWithCookie(AccountEndpoint.class, cookieToken);
        UserProfileRequest updateUserProfileRequest = buildProfileRequest(token, userProfile);
        return RequestExecutor.getInstance().execute(endpoint.updateUserProfile(updateUserProfileRequest), "/api?action=updateUserProfile");
    }

    private UserProfileRequest buildProfileRequest(String token, UserProfile profile) {
        UserProfileRequest request = new UserProfileRequest();
        request.setAddressLine1(profile.getStreet());
        request.setAddressLine2(profile.getAddress2());
        request.setCity(profile.getCity());
        request.setCountry(profile.getCountry());
        request.setDateOfBirth(profile.getBirthday());
        request.setEmail(profile.getEmail());
        request.setDisplayName(profile.getDisplayName());
        request.setFirstName(profile.getFirstName());
        request.setGender(profile.getGender());
        request.setLastName(profile.getLastName());
        request.setPhoneNumber(profile.getPhoneNumber());
        request.setPostalCode(profile.getZip());
        request.setStateProvince(profile.getState());
        request.setProfileToken(token);
        return request;
    }

    /**
     * Returns an error observable, never an exception, for a missing cookie, a file that does not
     * exist, or a name with no known MIME type.
     */
    public Observable<Boolean> uploadAvatar(String fileName) {
        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        File file = new File(fileName);
        if (file.exists()) {
            String name = file.getName();
            // The MIME type is looked up from the file name alone through the JDK file-name map
            // (for example, photo.jpg gives image/jpeg). The file's content is never inspected.
            String mimeType = URLConnection.getFileNameMap().getContentTypeFor(name);
            if (mimeType == null) {
                return ErrorObservables.<Boolean>withMessage("Unknown content type for " + fileName).toObservable();
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), file);
            // Sent as the form field "avatar", using the file's own name as the part's file name.
            MultipartBody.Part fileBodyPart = MultipartBody.Part.createFormData("avatar", file.getName(), requestBody);

            AccountEndpoint endpoint = ApiClientFactory.createWithCookie(AccountEndpoint.class, token);
            String appName = SessionManager.getInstance().getAppName();
            // The endpoint's second part is the app name, which the session holds.
            return RequestExecutor.getInstance().execute(endpoint.uploadAvatar(3, appName, name, fileBodyPart), "/fitness/uploadUserAvatar");
        } else {
            return ErrorObservables.<Boolean>withMessage("Cannot find file by " + fileName).toObservable();
        }
    }
}
