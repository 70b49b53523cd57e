/*
 * Lists Facebook friends supplied by FacebookPresenter and lets each be followed or unfollowed.
 * refreshFriends chooses the next step from the current access token: log in when there is none or
 * it has expired, ask for the user_friends permission when it lacks it, or load friends when
 * online. onActivityResult records the result code and hands the result to FacebookManager, whose
 * login callback here refreshes again. resultCode, read in onResume, onViewCreated and that
 * callback, makes a cancelled result close this screen. Presenter updates arrive in showFriends.
 */
package app.connections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.BottomOptionsDialog;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.FacebookManager;
import com.pelvivio.runner.pojo.MobileUser;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import app.lifecycle.LiveDataObserver;
import app.lifecycle.ViewModelProviderFactory;

import java.util.ArrayList;
import java.util.List;

import app.connections2.BaseConnectionsAdapter;
import app.connections2.UserListAdapter;
import app.social.FacebookPresenter;

public class FacebookFriendsFragment extends BaseFragment2 implements BaseConnectionsAdapter.UserActionListener {

    private RecyclerView recyclerView;

    private UserListAdapter adapter;

    private BottomOptionsDialog optionsDialog;

    private View emptyView;

    private FacebookPresenter viewModel;

    private FacebookManager facebookLogin = null;

    // Last result code from onActivityResult, guarded by resultLock; a cancelled login closes this screen.
    private int resultCode = 100;

    /**
     * Lock object for resultCode, which onActivityResult writes and loginCallback reads.
     */
    private Object resultLock = new Object();

    /**
     * Registered with FacebookManager in onViewCreated. A successful login loads friends again. A
     * cancel also retries unless the last activity result was RESULT_CANCELED, in which case
     * onResume pops this fragment. An error is shown as a toast with the exception's message.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            refreshFriends(true);
        }

        @Override
        public void onCancel() {
            synchronized (resultLock) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
            }
            refreshFriends(true);
        }

        @Override
        public void onError(FacebookException exception) {
            showToast(exception.getMessage());
        }
    };

    public static FacebookFriendsFragment newInstance() {
        return new FacebookFriendsFragment();
    }

    // Newing objects and creating data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviderFactory.of(this).get(FacebookPresenter.class);
        LiveDataObserver.of(viewModel).observe(this, viewModel -> {
            showFriends(viewModel.getUsers());
        });
    }

    // Creating UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_friends, container, false);
        return view;
    }

    // Updating UI
    @Override
    public void onResume() {
        super.onResume();
        // A cancelled result leaves this screen: the back stack is popped and the session and
        // action bar steps are skipped.
        if (resultCode == Activity.RESULT_CANCELED) {
            getFragmentManager().popBackStack();
            return;
        }

        if (RunnerAndroidApplication.getPassportSession() == null) {
            getActivity().finish();
            return;
        }

        final TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.facebook_friends_label);
            actionBar.showBackButton();
            actionBar.hideRightButton();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optionsDialog = getActivity().findViewById(R.id.dialog_options);
        recyclerView = view.findViewById(R.id.listViewFacebookFriendsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = view.findViewById(R.id.viewEmpty);
        adapter = new UserListAdapter(this);
        recyclerView.setAdapter(adapter);

        // After a cancelled result, facebookLogin is not created and no refresh starts, leaving
        // onResume to pop the fragment.
        if (resultCode != Activity.RESULT_CANCELED) {

            facebookLogin = new FacebookManager(this);
            facebookLogin.setLoginCallback(loginCallback);

            refreshFriends(true);
        }

    }

    /**
     * Handles each presenter update: hides the spinner, then either shows the error and clears it
     * or shows the list. A null or empty list only makes emptyView visible; a non-empty one hides
     * emptyView and gives the users to the adapter.
     */
    private void showFriends(final List<MobileUser> users) {
        hideLoading();

        RunnerException exception = viewModel.getException();
        if (exception == null) {
            if (users == null || users.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                adapter.setData(users);
            }
        } else {
            showError(exception.getCustomerFriendlyTitle(),
                    exception.getCustomerFriendlyMessage(viewModel.getTitle()));
            viewModel.clearError();
            adapter.refresh();
        }
    }

    void showError(final String title, final String message) {
        showErrorDialog(title, message);
        hideLoading();
    }

    void showToast(final String string) {
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Asks FacebookManager for a login that requests the single user_friends permission.
     */
    private void requestFriendsPermission() {
        final List<String> permissions = new ArrayList<>();
        permissions.add("user_friends");
        facebookLogin.logInWithPermissions(permissions);
    }

    private void showPermissionDialog() {
        // Skipped when no activity is attached. Cancel just closes the dialog, and Continue starts
        // the permission request.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.facebook_friends_permission_dialog_title)
                    .setMessage(R.string.facebook_friends_permission_dialog_message)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            requestFriendsPermission();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Requires facebookLogin, which onViewCreated creates. Example: a valid token granted only
     * other permissions passes the expiry check, fails the user_friends test and shows the
     * permission dialog. A valid token with user_friends starts loadFacebookUsers with the token
     * string when online, and shows the no-connection dialog otherwise.
     */
    private void refreshFriends(boolean isRefresh) {
        if (RunnerAndroidApplication.getPassportSession() == null) {
            if (isResumed()) {
                getActivity().finish();
            }
            return;
        }

        final AccessToken token = facebookLogin.getAccessToken();
        if (token == null || token.isExpired()) {
            facebookLogin.logInWithDefaultPermissions();
        } else if (!token.getPermissions()
                .contains("user_friends")) {
            showPermissionDialog();
        } else {
            if (RunnerAndroidApplication.isNetworkConnected()) {
                viewModel.loadFacebookUsers(token.getToken());
                showLoading(isRefresh);
            } else {
                showMessageDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
                hideLoading();
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshFriends(false);
    }

    @Override
    public void onShareClick() {
        // Follows every user the presenter holds in one call.
        viewModel.followAllUsers();
    }

    boolean checkConnection() {
        if (RunnerAndroidApplication.isNetworkConnected()) {
            return true;
        } else {
            showMessageDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
            return false;
        }
    }

    @Override
    public void onUserClick(MobileUser user) {

    }

    @Override
    public void onRemoveClick(MobileUser user) {

    }

    @Override
    public void onFollowClick(final MobileUser user) {
        // Same option-dialog pattern as the other lists: clear, add Unfollow and Cancel, show;
        // Unfollow sends unfollowMatch only when online.
        BottomOptionsDialog dlg = optionsDialog;
        dlg.clearOptions();
        dlg.addOption("Unfollow", view -> {
            if (checkConnection()) {
                viewModel.unfollowMatch(user);
            }
            optionsDialog.dismiss();
        });
        dlg.addOption("Cancel", view -> optionsDialog.dismiss());
        dlg.show();
    }

    @Override
    public void onUnfollowClick(final MobileUser user) {

    }

    @Override
    public void onMessageClick(final MobileUser user) {
        // Follows the user directly through the presenter.
        viewModel.followMatch(user);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The code is stored under the lock before the result reaches facebookLogin, so
        // loginCallback sees it if FacebookManager calls back during handleActivityResult, and
        // onResume sees it when the fragment resumes.
        synchronized (resultLock) {
            this.resultCode = resultCode;
        }
        facebookLogin.handleActivityResult(requestCode, resultCode, data);
    }

}
