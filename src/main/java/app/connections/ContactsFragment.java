/*
 * Shows contacts (RunnerContact) alongside the app users matched from them, taking data from
 * ContactsPresenter and using FindUsersPresenter only to set its error flag. onCreate observes the
 * contacts presenter, initializes it with the context and loader manager, and starts the first
 * reload before any view exists. onViewCreated later builds the list and its ContactsAdapter. Each
 * update passes through showContacts, which either fills the adapter or shows and clears the
 * presenter's error. Row callbacks follow, invite or offer to unfollow matched users, and several
 * listener methods do nothing here.
 */
package app.connections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.BottomOptionsDialog;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.runner.pojo.MobileUser;

import app.lifecycle.LiveDataObserver;
import app.lifecycle.ViewModelProviderFactory;

import java.util.List;

import app.connections2.BaseConnectionsAdapter;
import app.connections2.ContactsAdapter;
import app.social.ContactsPresenter;
import app.social.FindUsersPresenter;

public class ContactsFragment extends BaseFragment2 implements BaseConnectionsAdapter.UserActionListener,
        BaseConnectionsAdapter.ContactListener {

    private static final String TAG = ContactsFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private BottomOptionsDialog optionsDialog;

    private View emptyView;

    private ContactsAdapter adapter;

    private CurrentUser currentUser;

    private FindUsersPresenter connectionsViewModel;

    private ContactsPresenter friendsViewModel;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    // Newing objects and creating data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user is read once here and handed to ContactsAdapter in onViewCreated.
        currentUser = UserSession.load().getCurrentUser();
        connectionsViewModel = ViewModelProviderFactory.of(this).get(FindUsersPresenter.class);
        friendsViewModel = ViewModelProviderFactory.of(this).get(ContactsPresenter.class);
        LiveDataObserver.of(friendsViewModel).observe(this, viewModel -> {
            showContacts(viewModel.getMatchedUsers(), viewModel.getContacts());

        });
        friendsViewModel.init(getContext(), getLoaderManager());
        // The first load passes true as isRefresh to showLoading.
        refreshContacts(true);
    }

    // Creating UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        return view;
    }

    // Updating UI
    @Override
    public void onResume() {
        super.onResume();

        // Without a session the activity is finished and the action bar is left as it is.
        if (RunnerAndroidApplication.getPassportSession() == null) {
            getActivity().finish();
            return;
        }
        final TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.contact_label);
            actionBar.showBackButton();
            // This screen has no right-hand action, so a right button set by another screen, such
            // as ConnectionsFragment's add-people button, is hidden.
            actionBar.hideRightButton();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optionsDialog = getActivity().findViewById(R.id.dialog_options);
        recyclerView = view.findViewById(R.id.userListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = view.findViewById(R.id.viewEmpty);
        adapter = new ContactsAdapter(this, this, currentUser);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called for every presenter update. With no exception, connectionsViewModel gets setError()
     * and the adapter receives both lists. ConnectionListFragment starts a new loadUsers() when
     * its presenter reports isError(), so this flag asks the connection lists to reload when they
     * use the same presenter. With an exception, the error dialog is shown, the error cleared, and
     * adapter.refresh() is called instead of passing new data.
     */
    private void showContacts(List<MobileUser> users, List<RunnerContact> contacts) {
        hideLoading();

        RunnerException exception = friendsViewModel.getException();
        if (exception == null) {
            connectionsViewModel.setError();
            adapter.setData(users, contacts);
        } else {
            showError(exception.getCustomerFriendlyTitle(),
                    exception.getCustomerFriendlyMessage(friendsViewModel.getTitle()));
            friendsViewModel.clearError();
            adapter.refresh();
        }
    }

    void showError(String title, String message) {
        showErrorDialog(title, message);
        hideLoading();
    }

    /**
     * Works like ConnectionListFragment.refreshList but tests connectivity inline, hiding the
     * spinner before the no-connection dialog; without a session the activity is finished only
     * while this fragment is resumed.
     */
    private void refreshContacts(boolean isRefresh) {
        if (RunnerAndroidApplication.getPassportSession() == null) {
            if (isResumed()) {
                getActivity().finish();
            }
            return;
        }

        if (RunnerAndroidApplication.isNetworkConnected()) {
            friendsViewModel.reloadContacts();
            showLoading(isRefresh);
        } else {
            hideLoading();
            showMessageDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    @Override
    public void onRefresh() {
        refreshContacts(false);
    }

    @Override
    public void onShareClick() {
        // Follows, in one call, each matched user that the adapter reports as not sharing.
        List<MobileUser> usersNotShared = adapter.getUsersNotSharing();
        friendsViewModel.followMatches(usersNotShared);
    }

    @Override
    public void onInviteClick() {
        // The getContactNames() result is passed to InviteHelper as the address list; a null or
        // empty list sends nothing.
        List<String> emails = adapter.getContactNames();
        if(emails != null && !emails.isEmpty()) {
            InviteHelper.sendInviteEmail(emails, getActivity(), true);
        }
    }

    @Override
    public void onContactClick(RunnerContact contact) {
        // A contact with no items cannot be invited; otherwise only its first item is used.
        if(contact.getItems() != null && !contact.getItems().isEmpty()) {
            InviteHelper.sendInvite(contact.getItems().get(0), getActivity());
        }
    }

    /**
     * Returns whether the device is online; when it is not, the no-connection dialog is shown
     * before returning false.
     */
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
        // Reuses the activity's options dialog as ConnectionListFragment does: old options are
        // cleared, Unfollow sends unfollowMatch only when online, and both options dismiss the
        // dialog.
        BottomOptionsDialog dlg = optionsDialog;
        dlg.clearOptions();
        dlg.addOption("Unfollow", view -> {
            if (checkConnection()) {
                friendsViewModel.unfollowMatch(user);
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
        // Follows the matched user through followMatch with no confirmation step.
        friendsViewModel.followMatch(user);
    }


}
