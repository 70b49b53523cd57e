/*
 * Fetches and updates the signed-in user's account data through two Retrofit services and reports
 * outcomes on the event bus. setupAPIs builds FitnessApi and AccountApi with cookies taken from
 * the current passport session, and clearAPIs drops them so the next setup rebuilds both. Each
 * request method sends an async call. A successful response is converted into an app model and
 * handed to an onXxx hook that posts an event, while a failed result or a transport error goes to
 * onRequestFailed with a per-request key. shareProfile chains into getLoggedInUser, so a
 * successful sharing change is followed by a fresh current-user event.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import com.ralnoro.consumer.spider.apis.AccountApi;
import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.domain.MobileUser;
import com.ralnoro.consumer.spider.apis.domain.UserProfile;
import com.ralnoro.consumer.spider.apis.request.ShareProfileRequest;
import com.ralnoro.consumer.spider.apis.request.UserAccessTokenRequest;
import com.ralnoro.consumer.spider.apis.request.UserProfileRequest;
import com.ralnoro.consumer.spider.apis.response.MobileUserResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.UserProfileResults;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.CurrentUserEvent;
import com.pelvivio.aps.runner.eventbus.IdRequestedEvent;
import com.pelvivio.aps.runner.eventbus.UserProfileEvent;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.passport.data.PassportSession;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountDispatcher extends Dispatcher {
    /**
     * Created eagerly at class load. The private constructor keeps this the only instance, so the
     * two service fields are shared by every caller.
     */
    private static AccountDispatcher instance = new AccountDispatcher();
    private FitnessApi mFitnessApi;
    private AccountApi mAccountApi;

    public static AccountDispatcher getInstance() {
        return instance;
    }

    private AccountDispatcher() {

    }

    @Override
    protected void setupAPIs(boolean force) {
        // Rebuilds only when forced or when either service is missing. Both services are rebuilt
        // together so they carry the same cookie.
        if (!force && mFitnessApi != null && mAccountApi != null) return;

        PassportSession accessToken = RunnerAndroidApplication.getPassportSession();

        // With no passport session the fields keep their previous values, which may be null.
        if (accessToken == null) return;
        String cookie = Dispatcher.getCookies(accessToken);

        mFitnessApi = RestClient.createService(FitnessApi.class, cookie);

        mAccountApi = RestClient.createService(AccountApi.class, cookie);
    }

    @Override
    protected void clearAPIs() {
        mFitnessApi = null;
        mAccountApi = null;
    }

    public void getLoggedInUser() {
        final String key = "/getLoggedInUser";
        // Sends nothing when verifySession returns false for this key.
        if (!verifySession(key)) return;
        PassportSession accessToken = RunnerAndroidApplication.getPassportSession();
        UserAccessTokenRequest request = new UserAccessTokenRequest();
        // Sends the session's external token in the request body, in addition to the cookie the
        // service was created with.
        request.setAccessToken(accessToken.getExternalToken());
        mFitnessApi.getLoggedInUser(request, new Callback<RestResponse<MobileUserResults>>() {
            @Override
            public void success(RestResponse<MobileUserResults> mobileUserResultsRestResponse, Response response) {
                // Success needs a non-null response, isSuccess() true and non-null results.
                // Anything else is a failed result whose message is the server's error string, or
                // null when the response itself was null.
                if (mobileUserResultsRestResponse != null && mobileUserResultsRestResponse.isSuccess() && mobileUserResultsRestResponse.getResults() != null) {
                    MobileUser mobileUser = mobileUserResultsRestResponse.getResults().getMobileUser();
                    CurrentUser currentUser = new CurrentUser(mobileUser);
                    // The user is saved before CurrentUserEvent is posted, so listeners that read
                    // the stored user see the new one.
                    currentUser.saveCurrentUser();
                    onReceiveLoggedInUser(currentUser);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(mobileUserResultsRestResponse == null ? null : mobileUserResultsRestResponse.getErrorString()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport and HTTP errors become a RunnerServerException and are reported under
                // the same key as failed results.
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void getUserProfile() {
        final String key = "/api?action=getUserProfile";
        if (!verifySession(key)) return;
        PassportSession accessToken = RunnerAndroidApplication.getPassportSession();
        UserAccessTokenRequest request = new UserAccessTokenRequest();
        request.setAccessToken(accessToken.getExternalToken());
        mAccountApi.getUserProfile(request, new Callback<RestResponse<UserProfileResults>>() {
            @Override
            public void success(RestResponse<UserProfileResults> mobileUserResultsRestResponse, Response response) {
                if (mobileUserResultsRestResponse != null && mobileUserResultsRestResponse.isSuccess() && mobileUserResultsRestResponse.getResults() != null) {
                    UserProfile userProfile = mobileUserResultsRestResponse.getResults().getUserProfile();
                    // Wraps the API's UserProfile in the app's model class of the same simple
                    // name, hence the fully qualified name.
                    onReceiveUserProfile(new com.pelvivio.aps.runner.model.data.UserProfile(userProfile));
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(mobileUserResultsRestResponse == null ? null : mobileUserResultsRestResponse.getErrorString()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void onReceiveUserProfile(com.pelvivio.aps.runner.model.data.UserProfile userProfile) {
        UserProfileEvent.post(userProfile);
    }

    public void onReceiveLoggedInUser(CurrentUser currentUser) {
        CurrentUserEvent.post(currentUser);
    }

    public void shareProfile(boolean isSharing) {
        ShareProfileRequest request = new ShareProfileRequest();
        request.setSharing(isSharing);

        // Success here only needs isSuccess(); results are not checked. Both kinds of failure are
        // reported under "/setProfilePublic".
        mFitnessApi.setShareProfile(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> restResponse, Response response) {
                if (restResponse != null && restResponse.isSuccess()) {
                    onShareUserProfile();
                } else {
                    onRequestFailed("/setProfilePublic", new RunnerResponseFailedResultException(restResponse == null ? null : restResponse.getErrorString()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/setProfilePublic", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Re-fetches the logged-in user so a CurrentUserEvent follows a successful sharing change.
     */
    public void onShareUserProfile() {
        getLoggedInUser();
    }

    public void saveProfile(com.pelvivio.aps.runner.model.data.UserProfile userProfile) {
        final String key = "/api?action=updateUserProfile";
        if (!verifySession(key)) return;
        UserSession userSession = UserSession.load();
        // userId falls back to 0 when no session or no current user is stored, and that 0 is what
        // gets posted on success.
        long userId = userSession == null || userSession.getCurrentUser() == null ? 0 : userSession.getCurrentUser().getUserId();
        UserProfileRequest request = new UserProfileRequest();
        request.setAddressLine1(userProfile.getStreet());
        request.setAddressLine2(userProfile.getAddress2());
        request.setCity(userProfile.getCity());
        request.setCountry(userProfile.getCountry());
        request.setDateOfBirth(userProfile.getBirthday());
        request.setEmail(userProfile.getEmail());
        request.setDisplayName(userProfile.getDisplayName());
        request.setFirstName(userProfile.getFirstName());

        // Gender is left unset when it is null or NONE, so the request never carries a NONE value.
        if (userProfile.getGender() != null &&
                !userProfile.getGender().equals(com.pelvivio.aps.runner.model.data.UserProfile.GENDER_CATEGORY.NONE))
        {
            request.setGender(userProfile.getGenderName());
        }
        request.setLastName(userProfile.getLastName());
        request.setPhoneNumber(userProfile.getPhoneNumber());
        request.setPostalCode(userProfile.getZip());
        request.setStateProvince(userProfile.getState());

        // The profile token is the passport session's active eid.
        request.setProfileToken(RunnerAndroidApplication.getPassportSession().getActiveEid());

        // Final copy so the anonymous callback can capture the id read before the call.
        final long userIdToPost = userId;
        mAccountApi.updateUserProfile(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> restResponse, Response response) {
                if (restResponse != null && restResponse.isSuccess() && restResponse.getResults() != null) {
                    // Unlike shareProfile, success here also requires non-null results.
                    onUpdateUserProfile(userIdToPost);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(restResponse == null ? null : restResponse.getErrorString()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Posts the user id captured when the save was sent, not one taken from the response.
     */
    public void onUpdateUserProfile(long userId) {
        IdRequestedEvent.post(userId);
    }
}
