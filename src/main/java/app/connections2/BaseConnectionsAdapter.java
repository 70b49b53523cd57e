/*
 * Base adapter for the follower and following lists. onCreateViewHolder inflates a header row for
 * VIEW_TYPE_HEADER and a user row for any other type, and hands that user row to the subclass's
 * createUserHolder together with the listener given at construction. Subclasses supply the
 * position layout, the item count, the binding and setData, so a header type only appears where a
 * subclass returns it from getItemViewType.
 */
package app.connections2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.List;

public abstract class BaseConnectionsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    protected static final int VIEW_TYPE_HEADER = 1;
    protected static final int VIEW_TYPE_USER = 2;

    private BaseConnectionsAdapter.UserActionListener listener;

    public BaseConnectionsAdapter(Context context, UserActionListener listener) {
        this.listener = listener;
    }

    /**
     * Takes two lists whose roles each subclass defines, such as follow requests plus followers.
     */
    public abstract void setData(List<MobileUser> items1, List<MobileUser> items2);

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        if (VIEW_TYPE_HEADER == viewType) {
            view = from.inflate(R.layout.layout_conn_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            view = from.inflate(R.layout.layout_conn_user, parent, false);
            // Every non-header type falls through to here, not only VIEW_TYPE_USER.
            return createUserHolder(view, this.listener);
        }
    }

    public abstract ConnectionViewHolder createUserHolder(View view, BaseConnectionsAdapter.UserActionListener listener);

    /**
     * Callbacks raised from user rows; onShareClick is the only one that carries no user.
     */
    public interface UserActionListener {
        void onUserClick(MobileUser user);

        void onFollowClick(MobileUser user);

        void onUnfollowClick(MobileUser user);

        void onRemoveClick(MobileUser user);

        void onMessageClick(MobileUser user);

        void onShareClick();
    }

    public interface ContactListener {
        void onContactClick(RunnerContact contact);

        void onInviteClick();
    }
}
