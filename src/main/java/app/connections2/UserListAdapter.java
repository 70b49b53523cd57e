/*
 * Shows one header at position 0 followed by one row per user. The header is an
 * ActionHeaderViewHolder bound to the user count and to whether any user's sharing status is NO,
 * created with no contact listener; user rows are suggested-style ConnectionViewHolders with no
 * current user. setData copies the list, recomputes that flag and redraws, and refresh reruns it
 * on the adapter's own list.
 */
package app.connections2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int VIEW_TYPE_USER = 2;
    private static final int VIEW_TYPE_CONTACT_HEADER = 3;

    private List<MobileUser> users;
    private BaseConnectionsAdapter.UserActionListener userListener;
    /**
     * Recomputed by every setData; true once any user's status equals NO.
     */
    private boolean anyNotSharing;

    public UserListAdapter(BaseConnectionsAdapter.UserActionListener userListener) {
        this.userListener = userListener;
        // Starts empty so getItemCount is 1 and the header can bind before data arrives.
        setData((List<MobileUser>)null);
    }

    private MobileUser getUser(int position) {
        if(position == headerPosition()) {
            return null;
        }
        // The header holds row 0, so row 1 is users.get(0) and row n is users.get(n-1).
        return this.users.get(position-1);
    }

    public void setData(List<MobileUser> users) {
        anyNotSharing = false;
        if(users == null) {
            this.users = new ArrayList<>();
        } else {
            // A copy, so changes to the caller's list do not reach the adapter until setData runs
            // again.
            this.users = new ArrayList<>(users);
        }

        for (MobileUser user : this.users) {
            if(MobileUser.ShareStatus.NO.equals(user.getFriendSharing())) {
                anyNotSharing = true;
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if(position == headerPosition()) {
            return VIEW_TYPE_CONTACT_HEADER;
        } else {
            return VIEW_TYPE_USER;
        }
    }

    public void refresh() {
        // Passing the adapter's own list makes setData copy it again, recompute anyNotSharing and
        // notify.
        setData(users);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        if (VIEW_TYPE_CONTACT_HEADER == viewType) {
            view = from.inflate(R.layout.layout_conn_header_contact, parent, false);
            return new ActionHeaderViewHolder(view, userListener, null);
        } else {
            view = from.inflate(R.layout.layout_conn_user, parent, false);
            return createUserHolder(view, userListener);
        }
    }

    @Override
    public int getItemCount() {
        // The header is counted even when there are no users.
        return 1 + users.size();
    }

    private ConnectionViewHolder createUserHolder(View view, BaseConnectionsAdapter.UserActionListener userListener) {
        return ConnectionViewHolder.createSuggested(view, userListener, null);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (VIEW_TYPE_CONTACT_HEADER == holder.getViewType()) {
            ActionHeaderViewHolder header = (ActionHeaderViewHolder) holder;
            // Only position 0 has this type, so no position check is needed here.
            header.bind(users.size(), anyNotSharing);
        } else if (VIEW_TYPE_USER == holder.getViewType()) {
            MobileUser user = getUser(position);
            ((ConnectionViewHolder) holder).bind(user);
        }
    }

    private int headerPosition() {
        return 0;
    }
}
