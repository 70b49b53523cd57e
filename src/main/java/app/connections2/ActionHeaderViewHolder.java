/*
 * Binds the header row that carries a bulk action button above a group of friends. bind shows the
 * friends who are on the service, with a FOLLOW_ALL button. bindCount shows the friends who are
 * not, with an INVITE_ALL button. Each binding goes through setTitle, which records the mode in
 * onCouch. A button click reads that flag to choose between the share callback and the invite
 * callback.
 */
package app.connections2;

import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.CommunityActionButton;

public class ActionHeaderViewHolder extends BaseViewHolder {
    private CommunityActionButton actionButton;
    private TextView titleView;
    private View topLine;
    /**
     * This is the mode of the latest bind; it is false until the first bind or bindCount.
     */
    private boolean onCouch;
    private BaseConnectionsAdapter.UserActionListener listener;
    private BaseConnectionsAdapter.ContactListener friendListener;

    ActionHeaderViewHolder(View itemView, BaseConnectionsAdapter.UserActionListener listener,
                           BaseConnectionsAdapter.ContactListener f) {
        super(itemView);
        this.listener = listener;
        this.friendListener = f;
        actionButton = itemView.findViewById(R.id.action_button);
        titleView = itemView.findViewById(R.id.tv_header_title);
        topLine = itemView.findViewById(R.id.view_top_line);

        actionButton.setOnClickListener(v -> onActionClick());
    }

    private void onActionClick() {
        // After bind, onCouch is true and the click reaches onShareClick; after bindCount it
        // reaches onInviteClick on the contact listener.
        if (onCouch) {
            listener.onShareClick();
        } else {
            friendListener.onInviteClick();
        }
    }

    private void updateInviteAll(int count) {
        // A zero or negative count hides the button, so no invite-all action is offered for an
        // empty group.
        if (count > 0) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setType(CommunityActionButton.Type.INVITE_ALL);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the "on" wording; the button shows only when show is true, and the top divider is
     * hidden.
     */
    public void bind(int count, boolean show) {
        setTitle(count, true);
        updateFollowButton(show);
        topLine.setVisibility(View.GONE);
    }

    /**
     * Uses the "not on" wording; the button depends on count, and the top divider is shown.
     */
    public void bindCount(int count) {
        setTitle(count, false);
        updateInviteAll(count);
        topLine.setVisibility(View.VISIBLE);
    }

    private void updateFollowButton(boolean show) {
        if (show) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setType(CommunityActionButton.Type.FOLLOW_ALL);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    int getViewType() {
        // Fixed type 3, alongside header 1, connection 2 and invite 4.
        return 3;
    }

    /**
     * This also sets the click mode. Only exactly 1 gets the singular: for example, 1 gives "1
     * Friend on …" and 0 gives "0 Friends not on …".
     */
    private void setTitle(int count, boolean onCouch) {
        this.onCouch = onCouch;
        StringBuilder builder = new StringBuilder();
        String friendStr;
        if (count == 1) {
            friendStr = "Friend";
        } else {
            friendStr = "Friends";
        }
        if (onCouch) {
            builder.append(count)
                    .append(" ")
                    .append(friendStr)
                    .append(" on Couch to 5K");
        } else {
            builder.append(count)
                    .append(" ")
                    .append(friendStr)
                    .append(" not on Couch to 5K");
        }
        titleView.setText(builder.toString());
    }

}
