/*
 * Lists pending follow requests and then followed users, each under its own header, with
 * incoming-style user rows built for the session's current user. setData copies both lists, sets
 * the loaded flag and redraws. One position test, repeated in getItemViewType and
 * onBindViewHolder, treats positions 0 and requests.size()+1 as headers and every other position
 * as a user row. Until the first setData both sections are empty and their headers bind without a
 * message.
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

public class FollowingAdapter extends BaseConnectionsAdapter {

    private List<MobileUser> following = new ArrayList<>();
    private List<MobileUser> followRequests = new ArrayList<>();
    /**
     * False until setData first runs; gates the empty-section messages.
     */
    private boolean loaded = false;
    private CurrentUser currentUser;

    public FollowingAdapter(Context context, BaseConnectionsAdapter.UserActionListener listener) {
        super(context, listener);
        this.currentUser = UserSession.load().getCurrentUser();
    }

    @Override
    public void setData(List<MobileUser> following, List<MobileUser> followRequests) {
        if (following == null) {
            this.following = new ArrayList<>();
        } else {
            this.following = new ArrayList<>(following);
        }
        if (followRequests == null) {
            this.followRequests = new ArrayList<>();
        } else {
            this.followRequests = new ArrayList<>(followRequests);
        }
        this.loaded = true;
        notifyDataSetChanged();
    }

    // Layout: requests header, requests, following header, following.
    @Override
    public int getItemViewType(int position) {
        // With 3 requests: 0 header, 1 to 3 requests, 4 following header, 5 onward followed users.
        if ((position > 0 && position <= followRequests.size())
                || position > followRequests.size() + 1) {
            return VIEW_TYPE_USER;
        } else {
            return VIEW_TYPE_HEADER;
        }
    }

    @Override
    public int getItemCount() {
        // The two headers are counted whether or not either list has entries.
        return 2 + followRequests.size() + following.size();
    }

    @Override
    public ConnectionViewHolder createUserHolder(View view, BaseConnectionsAdapter.UserActionListener listener) {
        // Rows here use the incoming variant, bound to the current user read at construction.
        return ConnectionViewHolder.createIncoming(view, listener, currentUser);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if ((position > 0 && position <= followRequests.size())
                || position > followRequests.size() + 1) {
            MobileUser user;
            if (position <= followRequests.size()) {
                user = followRequests.get(position - 1);
            } else {
                // Subtracts both headers and the request rows: with 3 requests, position 6 maps to
                // following.get(1).
                user = following.get(position - 2 - followRequests.size());
            }
            ((ConnectionViewHolder) holder).bind(user);
        } else {
            String label = position == 0 ? "Follow Request" : "Following";

            if (position == 0) {
                if (followRequests.isEmpty() && loaded) {
                    ((HeaderViewHolder) holder).bindHeaderWithMessage(false, label, R.string.connections_following_empty_follow_requests);
                } else {
                    ((HeaderViewHolder) holder).bindHeader(false, label);
                }
            } else {
                // The message appears only once data has loaded and the list is still empty.
                if (following.isEmpty() && loaded) {
                    ((HeaderViewHolder) holder).bindHeaderWithMessage(true, label, R.string.connections_followers_empty_following);
                } else {
                    ((HeaderViewHolder) holder).bindHeader(true, label);
                }
            }
        }
    }
}
