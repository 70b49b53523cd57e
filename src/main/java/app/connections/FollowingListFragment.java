/*
 * A ConnectionListFragment that shows the sharing group's accepted and requested users in a
 * FollowersAdapter.
 */
package app.connections;

import app.connections2.BaseConnectionsAdapter;
import app.connections2.FollowersAdapter;
import app.social.UserGroups;

public class FollowingListFragment extends ConnectionListFragment {

    private BaseConnectionsAdapter adapter;

    // Newing objects and creating data
    @Override
    protected BaseConnectionsAdapter createAdapter() {
        // Built once and reused, so a recreated view gets the same adapter and loadData writes to
        // the one on screen.
        if (adapter == null) {
            adapter = new FollowersAdapter(getContext(), this);
        }
        return adapter;
    }

    @Override
    protected void loadData() {
        UserGroups userGroups = viewModel.getGroups();
        adapter.setData(userGroups.getSharingGroup().getAccepted(), userGroups.getSharingGroup().getRequested());
        hideLoading();
    }
}
