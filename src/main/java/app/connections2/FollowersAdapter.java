/*
 * Lists pending follow requests and then followers, each under its own header, with outgoing-style
 * user rows built for the session's current user. setData replaces both lists and marks the
 * adapter loaded. getItemViewType and onBindViewHolder share one position test, so rows 1 to
 * requests.size() and every row after the second header bind users, while positions 0 and
 * requests.size()+1 bind headers. Before the first setData both lists are empty and the headers
 * show without their empty-list messages.
 */
package app.connections2;

import android.content.Context;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends BaseConnectionsAdapter {

    private List<MobileUser> followers = new ArrayList<>();
    private List<MobileUser> followRequests = new ArrayList<>();
    /**
     * Keeps empty-section messages hidden until data has arrived at least once.
     */
    private boolean loaded = false;
    private CurrentUser currentUser;

    public FollowersAdapter(Context context, BaseConnectionsAdapter.UserActionListener listener) {
        super(context, listener);
        this.currentUser = UserSession.load().getCurrentUser();
    }

    @Override
    public void setData(List<MobileUser> followers, List<MobileUser> followRequests) {
        if (followers == null) {
            this.followers = new ArrayList<>();
        } else {
            this.followers = new ArrayList<>(followers);
        }
        if (followRequests == null) {
            this.followRequests = new ArrayList<>();
        } else {
            this.followRequests = new ArrayList<>(followRequests);
        }
        this.loaded = true;
        notifyDataSetChanged();
    }

    // Layout: requests header, requests, followers header, followers.
    @Override
    public int getItemViewType(int position) {
        // With 2 requests: 0 header, 1 and 2 requests, 3 followers header, 4 onward followers.
        if ((position > 0 && position <= followRequests.size())
                || position > followRequests.size() + 1) {
            return VIEW_TYPE_USER;
        } else {
            return VIEW_TYPE_HEADER;
        }
    }

    @Override
    public int getItemCount() {
        // Two headers are always present, even with no data.
        return 2 + followRequests.size() + followers.size();
    }

    @Override
    public ConnectionViewHolder createUserHolder(View view, BaseConnectionsAdapter.UserActionListener listener) {
        return ConnectionViewHolder.createOutgoing(view, listener, currentUser);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if ((position > 0 && position <= followRequests.size())
                || position > followRequests.size() + 1) {
            MobileUser user;
            if (position <= followRequests.size()) {
                user = followRequests.get(position - 1);
            } else {
                // Skips both headers and all requests: with 2 requests, position 5 maps to
                // followers.get(1).
                user = followers.get(position - 2 - followRequests.size());
            }
            ((ConnectionViewHolder) holder).bind(user);
        } else {
            String label = position == 0 ? "Follow Request" : "Followers";

            if (position == 0) {
                // An empty section gets its message only after loading, so the header does not
                // report emptiness while data is still pending.
                if (followRequests.isEmpty() && loaded) {
                    ((HeaderViewHolder) holder).bindHeaderWithMessage(false, label, R.string.connections_followers_empty_follow_requests);
                } else {
                    ((HeaderViewHolder) holder).bindHeader(false, label);
                }
            } else {
                if (followers.isEmpty() && loaded) {
                    ((HeaderViewHolder) holder).bindHeaderWithMessage(true, label, R.string.connections_followers_empty_following);
                } else {
                    ((HeaderViewHolder) holder).bindHeader(true, label);
                }
            }
        }
    }
}
