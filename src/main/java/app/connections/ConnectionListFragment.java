/*
 * Shared base for the two connection lists. onCreate gets a FindUsersPresenter and observes it.
 * Each change either shows the presenter's exception, starts another loadUsers() when isError()
 * holds, or has the subclass fill its adapter through loadData(). onViewCreated wires the
 * RecyclerView to the subclass's createAdapter() and finds the progress bar, and loadData and
 * hideLoading rely on both. Row taps arrive through UserActionListener and become presenter calls,
 * each behind checkConnection(); two of them first offer choices in the activity's
 * BottomOptionsDialog.
 */
package app.connections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.BottomOptionsDialog;
import com.pelvivio.runner.pojo.MobileUser;

import app.lifecycle.LiveDataObserver;
import app.lifecycle.ViewModelProviderFactory;

import app.connections2.BaseConnectionsAdapter;
import app.social.FindUsersPresenter;

public abstract class ConnectionListFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener, BaseConnectionsAdapter.UserActionListener {

    private static final String TAG = ConnectionListFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private View progressBar;

    protected FindUsersPresenter viewModel;

    private BottomOptionsDialog optionsDialog;

    /**
     * Package-private factories used by the pager; each call returns a new instance of the
     * subclass it builds.
     */
    static ConnectionListFragment newFollowingFragment() {
        return new FollowingListFragment();
    }

    static ConnectionListFragment newFollowersFragment() {
        return new FollowersListFragment();
    }

    // Newing objects and creating data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviderFactory.of(this).get(FindUsersPresenter.class);
        // Handles each presenter update in a fixed order. An exception is shown and cleared, and
        // then the held groups are shown. An error flag without an exception starts another
        // loadUsers(). Otherwise the groups are shown. The progress bar is hidden in all three
        // cases.
        LiveDataObserver.of(viewModel).observe(this, viewModel -> {
            RunnerException exception = viewModel.getException();
            if (exception != null) {
                showError(exception.getCustomerFriendlyTitle(),
                        exception.getCustomerFriendlyMessage(this.viewModel.getTitle()));
                this.viewModel.clearError();
                loadData();
            } else if(viewModel.isError()) {
                this.viewModel.loadUsers();
            } else {
                loadData();
            }
            hideLoading();
        });
    }

    // Creating UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_follow, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = getView().findViewById(com.facebook.R.id.progress_bar);
        // The options dialog is found in the activity's layout, not this fragment's, so the other
        // fragments that look up R.id.dialog_options use the same widget.
        optionsDialog = getActivity().findViewById(R.id.dialog_options);
        recyclerView = getView().findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(createAdapter());

        // Restores state when the view is recreated: a load still running shows the spinner, and a
        // presenter in error state starts a new load at once.
        if(viewModel.isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if(viewModel.isError()) {
            refreshList(false);
        }
    }

    protected abstract BaseConnectionsAdapter createAdapter();

    @Override
    public void hideLoading() {
        super.hideLoading();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Without a passport session nothing is loaded; the activity is finished only while this
     * fragment is resumed, otherwise the call just returns. With a session, loadUsers() runs only
     * when online and showLoading receives isRefresh; offline, checkConnection() has already shown
     * the no-connection dialog, so only the spinner is hidden.
     */
    private void refreshList(boolean isRefresh) {
        if (RunnerAndroidApplication.getPassportSession() == null) {
            if (isResumed()) {
                getActivity().finish();
            }
            return;
        }

        if (checkConnection()) {
            viewModel.loadUsers();
            showLoading(isRefresh);
        } else {
            hideLoading();
        }
    }

    @Override
    public void onRefresh() {
        refreshList(false);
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
        // optionsDialog is one widget reused for every row, so its old options are cleared before
        // Block and Cancel are added; the dialog is dismissed whether or not the block request was
        // sent.
        BottomOptionsDialog dlg = optionsDialog;
        dlg.clearOptions();
        dlg.addOption("Block", view -> {
            if (checkConnection()) {
                viewModel.blockUser(user);
            }
            optionsDialog.dismiss();
        });
        dlg.addOption("Cancel", view -> optionsDialog.dismiss());
        dlg.show();
    }

    @Override
    public void onFollowClick(final MobileUser user) {
        // Same reuse of the shared dialog as onUserClick, with Unfollow sending removeFriend for
        // this user.
        BottomOptionsDialog dlg = optionsDialog;
        dlg.clearOptions();
        dlg.addOption("Unfollow", view -> {
            if (checkConnection()) {
                viewModel.removeFriend(user);
            }
            optionsDialog.dismiss();
        });
        dlg.addOption("Cancel", view -> optionsDialog.dismiss());
        dlg.show();
    }

    /**
     * The remaining row actions call the presenter with no confirmation step, and only when
     * checkConnection() passes; offline, the dialog is shown and nothing is sent.
     */
    @Override
    public void onUnfollowClick(MobileUser user) {
        if (checkConnection()) {
            viewModel.approveRequest(user);
        }
    }

    @Override
    public void onRemoveClick(MobileUser user) {
        if (checkConnection()) {
            viewModel.dismissRequest(user);
        }
    }

    @Override
    public void onMessageClick(MobileUser user) {
        if (checkConnection()) {
            viewModel.followBack(user);
        }
    }

    @Override
    public void onShareClick() {
    }

    /**
     * Subclasses push the presenter's current groups into their adapter here; it is called from
     * the observer and relies on createAdapter() having already run.
     */
    protected abstract void loadData();

    /**
     * The spinner is hidden as well, so an error does not leave it showing.
     */
    void showError(final String title, final String message) {
        showErrorDialog(title, message);
        hideLoading();
    }
}
