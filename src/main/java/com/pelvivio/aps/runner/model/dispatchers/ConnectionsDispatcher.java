/*
 * Sends social-connection requests (approving follow requests, blocking, following, unfollowing,
 * finding users by contacts, by Facebook or as suggestions, and free-text search) to the fitness
 * REST service, and turns the replies into event-bus posts. Each request method except searchUsers
 * first calls verifySession from the base class. That call checks the passport session and lazily
 * builds mFitnessApi. The method then maps its input into a request object and sends it
 * asynchronously. A reply counts as success only when the body is present, flagged successful and
 * carries results; success hands a list to one of the on... methods, which posts a matching event.
 * Anything else is reported through onRequestFailed under the endpoint path, while searchUsers
 * reports to a caller-supplied listener and returns a cancellable callback.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.util.Log;

import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.domain.ContactUser;
import com.ralnoro.consumer.spider.apis.request.ContactsRequest;
import com.ralnoro.consumer.spider.apis.request.FitnessRequest;
import com.ralnoro.consumer.spider.apis.request.MobileUsersRequest;
import com.ralnoro.consumer.spider.apis.request.UserAccessTokenRequest;
import com.ralnoro.consumer.spider.apis.request.UserQueryRequest;
import com.ralnoro.consumer.spider.apis.response.FindUsersResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.UserSearchResults;
import com.ralnoro.consumer.spider.apis.response.UsersByContactInfoResults;
import com.ralnoro.consumer.spider.apis.response.UsersByFacebookResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.ralnoro.consumer.spider.rest.AbstractCancellableCallback;
import com.ralnoro.consumer.spider.rest.CancellableCallback;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.MobileUsersEvent;
import com.pelvivio.aps.runner.eventbus.MobileUsersFetchedEvent;
import com.pelvivio.aps.runner.eventbus.MobileUsersUpdatedEvent;
import com.pelvivio.aps.runner.eventbus.RunnerContactsEvent;
import com.pelvivio.aps.runner.eventbus.MobileUsersSelectedEvent;
import com.pelvivio.aps.runner.eventbus.MobileUsersChangedEvent;
import com.pelvivio.aps.runner.eventbus.MobileUsersRefreshedEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.aps.runner.model.data.RunnerContactResponse;
import com.pelvivio.passport.data.PassportSession;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Single instance whose mFitnessApi is shared by every request, and which the base class rebuilds
 * or clears as login state changes.
 */
public class ConnectionsDispatcher extends Dispatcher {

    private static final String LOGTAG = "ConnectionsDispatcher";
    /**
     * Created eagerly when the class loads; DispatcherPool reaches it only through getInstance.
     */
    private static ConnectionsDispatcher instance = new ConnectionsDispatcher();
    /**
     * Retrofit service carrying the session cookies; null until setupAPIs succeeds and set back to
     * null by clearAPIs on logout.
     */
    private FitnessApi mFitnessApi;

    /**
     * Private so getInstance's object stays the only instance registered on the bus.
     */
    private ConnectionsDispatcher() {
    }

    /**
     * DispatcherPool looks this method up by name through reflection, so renaming it makes
     * createDispatchers log a NoSuchMethodException and skip this dispatcher.
     */
    public static ConnectionsDispatcher getInstance() {
        return instance;
    }

    @Override
    protected void clearAPIs() {
        mFitnessApi = null;
    }

    /**
     * With force false an existing service is kept, which is how verifySession calls it before
     * each request; force true rebuilds it, for example after login, so it picks up the new
     * cookies. With no session the field is left as it was.
     */
    @Override
    protected void setupAPIs(boolean force) {
        if (!force && mFitnessApi != null) {
            return;
        }

        PassportSession passportSession = RunnerAndroidApplication.getPassportSession();
        if (passportSession == null) {
            return;
        }

        // Cookies are fixed into the service when it is built, so a changed session only takes
        // effect after a forced rebuild.
        mFitnessApi = RestClient.createService(FitnessApi.class, Dispatcher.getCookies(passportSession));
    }

    /**
     * Sends only the user ids; on success posts MobileUsersEvent with the caller's own list rather
     * than anything from the server. An empty list is still sent, as an empty id list.
     */
    public void approveFollowRequest(final List<MobileUser> usersApproved) {
        if (!verifySession("/approveFollowRequests")) {
            return;
        }

        MobileUsersRequest request = new MobileUsersRequest();

        List<Long> userListToApprove = new ArrayList<>();

        for (MobileUser userInfor : usersApproved) {
            userListToApprove.add(userInfor.getUserId());
        }

        request.setMobileUserIdList(userListToApprove);

        mFitnessApi.approveFollowRequests(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> response, Response response2) {
                // A null body reaches the failure branch with a null error string, since
                // getErrorString can only be read from a present body.
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    onApproveFollowRequest(usersApproved);
                } else {
                    // response has failure info.
                    onRequestFailed("/approveFollowRequests", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network and HTTP errors are converted into a RunnerServerException and reported
                // under the same path as an unsuccessful reply.
                onRequestFailed("/approveFollowRequests", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Same id-list request as approveFollowRequest; on success the blocked users go out through
     * onBlockUser as a MobileUsersFetchedEvent.
     */
    public void blockUsers(final List<MobileUser> userInforList) {
        if (!verifySession("/blockUsers")) {
            return;
        }

        MobileUsersRequest request = new MobileUsersRequest();

        List<Long> userListToApprove = new ArrayList<>();

        for (MobileUser userInfor : userInforList) {
            userListToApprove.add(userInfor.getUserId());
        }

        request.setMobileUserIdList(userListToApprove);

        mFitnessApi.blockUsers(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> response, Response response2) {
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    onBlockUser(userInforList);
                } else {
                    // response has failure info.
                    onRequestFailed("/blockUsers", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/blockUsers", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Each contact becomes one request entry with its record id, and its items are sent as the
     * emails field. Matched users come back as RunnerContactResponse objects posted in a
     * RunnerContactsEvent.
     */
    public void findUsersByContacts(List<RunnerContact> runnerContacts) {
        if (!verifySession("/findUsersByContacts")) {
            return;
        }

        ContactsRequest contactsRequest = new ContactsRequest();

        List<ContactsRequest.Contact> senderContacts = new ArrayList<>();

        for (RunnerContact runnerContact : runnerContacts) {
            ContactsRequest.Contact tmpContact = new ContactsRequest.Contact();
            tmpContact.setRecordId(runnerContact.getRecordId());
            tmpContact.setEmails(runnerContact.getItems());

            senderContacts.add(tmpContact);
        }

        contactsRequest.setContacts(senderContacts);

        mFitnessApi.findUsersByContacts(contactsRequest, new Callback<RestResponse<UsersByContactInfoResults>>() {
            @Override
            public void success(RestResponse<UsersByContactInfoResults> response, Response response2) {
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    List<ContactUser> searchUserResults = response.getResults().getFindUsersByContactInfo().getContacts();
                    List<RunnerContactResponse> domainUsers = new ArrayList<>();

                    // A null or empty contact list from the server still counts as success and
                    // posts an empty list.
                    if (searchUserResults != null && searchUserResults.size() > 0) {
                        for (ContactUser iter : searchUserResults) {
                            domainUsers.add(new RunnerContactResponse(iter));
                        }
                    }

                    onReceiveUsersByContacts(domainUsers);
                } else {
                    // response has failure info.
                    onRequestFailed("/findUsersByContacts", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }

            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/findUsersByContacts", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });

    }

    /**
     * Only the access token goes into the request; matched users are converted to app MobileUser
     * objects and posted as a MobileUsersRefreshedEvent.
     */
    public void findUsersByFacebook(final String usersId, String accessToken) {
        if (!verifySession("/findUsersByFacebook")) {
            return;
        }

        UserAccessTokenRequest request = new UserAccessTokenRequest();
        request.setAccessToken(accessToken);

        mFitnessApi.findUsersByFacebook(request, new Callback<RestResponse<UsersByFacebookResults>>() {
            @Override
            public void success(RestResponse<UsersByFacebookResults> response, Response response2) {
                // This branch also requires the Facebook info container to be non-null before its
                // user list is read.
                if (response != null
                        && response.isSuccess()
                        && response.getResults() != null
                        && response.getResults().getFindUsersByFacebookInfo() != null) {
                    List<com.ralnoro.consumer.spider.apis.domain.MobileUser> searchUserResults = response.getResults().getFindUsersByFacebookInfo().getUsers();
                    List<MobileUser> domainUsers = new ArrayList<>();

                    // No matches produce an empty list, which is still delivered as a success.
                    if (searchUserResults != null && searchUserResults.size() > 0) {
                        for (com.ralnoro.consumer.spider.apis.domain.MobileUser iter : searchUserResults) {
                            domainUsers.add(new MobileUser(iter));
                        }
                    }

                    onReceiveUsersByFacebook(domainUsers);
                } else {
                    // response has failure info.
                    onRequestFailed("/findUsersByFacebook", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }

            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/findUsersByFacebook", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Sends the ids of the users to follow; on success the caller's list is posted as a
     * MobileUsersSelectedEvent.
     */
    public void followUsers(final List<MobileUser> usersToFollow) {
        if (!verifySession("/followUsers")) {
            return;
        }

        MobileUsersRequest request = new MobileUsersRequest();

        List<Long> userListToFollow = new ArrayList<>();

        for (MobileUser userInfor : usersToFollow) {
            userListToFollow.add(userInfor.getUserId());
        }

        request.setMobileUserIdList(userListToFollow);

        mFitnessApi.followUsers(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> response, Response response2) {
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    onFollowUser(usersToFollow);
                } else {
                    // response has failure info.
                    onRequestFailed("/followUsers", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/followUsers", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Mirrors followUsers against the unfollow endpoint; on success the list is posted as a
     * MobileUsersUpdatedEvent.
     */
    public void unFollowUsers(final List<MobileUser> usersToFollow) {
        if (!verifySession("/unfollowUsers")) {
            return;
        }

        MobileUsersRequest request = new MobileUsersRequest();

        List<Long> userListToUnfollow = new ArrayList<>();

        for (MobileUser userInfor : usersToFollow) {
            userListToUnfollow.add(userInfor.getUserId());
        }

        request.setMobileUserIdList(userListToUnfollow);

        mFitnessApi.unfollowUsers(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> response, Response response2) {
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    onUnFollowUser(usersToFollow);
                } else {
                    // response has failure info.
                    onRequestFailed("/unfollowUsers", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/unfollowUsers", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Requests suggested users with an empty FitnessRequest; the reply's user results become app
     * MobileUser objects posted as a MobileUsersChangedEvent.
     */
    public void findUsersForConnections() {
        if (!verifySession("/findUsersForConnections")) {
            return;
        }

        FitnessRequest request = new FitnessRequest();
        mFitnessApi.findUsersForConnections(request, new Callback<RestResponse<FindUsersResults>>() {
            @Override
            public void success(RestResponse<FindUsersResults> response, Response response2) {
                if (response != null && response.isSuccess() && response.getResults() != null) {
                    List<com.ralnoro.consumer.spider.apis.domain.MobileUser> searchUserResults = response.getResults().getUserResults().getUsers();
                    List<MobileUser> domainUsers = new ArrayList<>();

                    if (searchUserResults != null && searchUserResults.size() > 0) {
                        for (com.ralnoro.consumer.spider.apis.domain.MobileUser iter : searchUserResults) {
                            domainUsers.add(new MobileUser(iter));
                        }
                    }

                    onReceiveUsersForConnections(domainUsers);
                } else {
                    // response has failure info.
                    onRequestFailed("/findUsersForConnections", new RunnerResponseFailedResultException(response != null ? response.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the other requests, a transport error here is also written to the log
                // before being reported.
                Log.e(LOGTAG, "RetrofitError", error);
                onRequestFailed("/findUsersForConnections", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Results go straight to the listener instead of the event bus, and each callback passes back
     * the query so the listener can tell which search a reply belongs to. It does not call
     * verifySession, so it relies on mFitnessApi having been built by onCreate or an earlier
     * request.
     */
    public CancellableCallback searchUsers(final String query, final SearchUserListener listener) {
        UserQueryRequest userQueryRequest = new UserQueryRequest();
        userQueryRequest.setQuery(query);

        AbstractCancellableCallback<RestResponse<UserSearchResults>> cb = new AbstractCancellableCallback<RestResponse<UserSearchResults>>() {
            @Override
            public void success(RestResponse<UserSearchResults> response, Response response2) {
                // Once cancelled, a reply is dropped and the listener hears nothing, whether the
                // reply succeeded or not.
                if (isCancelled()) return;  // need to check for the cancel flag here too

                if (response != null && response.isSuccess() && response.getResults() != null) {
                    List<com.ralnoro.consumer.spider.apis.domain.MobileUser> searchUserResults = response.getResults().getMobileUserList();
                    List<MobileUser> domainUsers = new ArrayList<>();

                    if (searchUserResults != null && searchUserResults.size() > 0) {
                        for (com.ralnoro.consumer.spider.apis.domain.MobileUser iter : searchUserResults) {
                            domainUsers.add(new MobileUser(iter));
                        }
                    }

                    listener.onSearchResults(domainUsers, query);
                } else {
                    // response has failure info.
                    listener.onSearchResultsFailed(query);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A cancelled search's transport error is dropped the same way as its success.
                if (isCancelled()) return;  // need to check for the cancel flag here too

                listener.onSearchResultsFailed(RunnerServerException.buildExceptionFormRetrofitError(error, null), query);
            }
        };

        mFitnessApi.searchUsersForConnections(userQueryRequest, cb);

        // The same callback is returned so the caller can cancel it later; cancelling only stops
        // listener delivery, checked inside both callbacks.
        return cb;
    }

    /**
     * Each of these on... methods only forwards its list to a static post on one event class;
     * subscribers tell the operations apart by event type.
     */
    public void onApproveFollowRequest(List<MobileUser> usersApproved) {
        MobileUsersEvent.post(usersApproved);
    }

    public void onReceiveUsersByContacts(List<RunnerContactResponse> domainUsers) {
        RunnerContactsEvent.post(domainUsers);
    }

    /**
     * Blocked users are announced as a MobileUsersFetchedEvent.
     */
    public void onBlockUser(List<MobileUser> usersBlocked) {
        MobileUsersFetchedEvent.post(usersBlocked);
    }

    public void onFollowUser(List<MobileUser> usersToFollow) {
        MobileUsersSelectedEvent.post(usersToFollow);
    }


    /**
     * Facebook matches are announced as a MobileUsersRefreshedEvent.
     */
    public void onReceiveUsersByFacebook(List<MobileUser> domainUsers) {
        MobileUsersRefreshedEvent.post(domainUsers);
    }

    public void onReceiveUsersForConnections(List<MobileUser> domainUsers) {
        MobileUsersChangedEvent.post(domainUsers);
    }

    public void onUnFollowUser(List<MobileUser> usersToFollow) {
        MobileUsersUpdatedEvent.post(usersToFollow);
    }

    /**
     * Receives searchUsers outcomes on the Retrofit callback path; the exception overload is used
     * for transport errors and the query-only overload for unsuccessful replies.
     */
    public interface SearchUserListener {
        public void onSearchResults(List<MobileUser> results, String queryInfor);

        public void onSearchResultsFailed(RunnerException exception, String query);

        public void onSearchResultsFailed(String query);
    }

}
