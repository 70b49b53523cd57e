/*
 * Shows a list of MobileUser rows, all inflated from one layout and all built as incoming holders
 * (type 3). setUsers swaps in the caller's list and redraws every row. Each row is then bound to
 * the user at its position.
 */
package app.connections2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionViewHolder> {

    private List<MobileUser> users;
    private BaseConnectionsAdapter.UserActionListener listener;
    private CurrentUser currentUser;

    public ConnectionsAdapter(BaseConnectionsAdapter.UserActionListener listener, CurrentUser c) {
        this.listener = listener;
        users = new ArrayList<>();
        this.currentUser = c;
    }

    /**
     * The list reference is kept as given, so later changes to it show only after another notify,
     * and a null list makes getItemCount throw.
     */
    public void setUsers(List<MobileUser> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public ConnectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_conn_user, parent, false);
        // viewType is ignored; every row uses the same layout and holder kind.
        return createHolder(view, listener);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(ConnectionViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    private ConnectionViewHolder createHolder(View view, BaseConnectionsAdapter.UserActionListener l) {
        return ConnectionViewHolder.createIncoming(view, l, currentUser);
    }
}
