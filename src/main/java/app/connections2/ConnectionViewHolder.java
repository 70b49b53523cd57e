/*
 * Binds one MobileUser row: a name, a single action button, and accept and cancel widgets. The
 * stored viewType comes from the factories (outgoing 1, suggested 2, incoming 3) or from
 * InviteViewHolder (4). It combines with the user's sharing statuses to decide which controls show
 * and which listener callback each click reaches. getViewType returns 2 whatever viewType holds;
 * viewType only feeds the pending and accept/cancel checks.
 */
package app.connections2;

import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.ui.widget.CommunityActionButton;
import com.pelvivio.aps.runner.ui.widget.ConnActionsWidget;
import com.pelvivio.runner.pojo.MobileUser;

class ConnectionViewHolder extends BaseViewHolder {
    TextView nameView;
    CommunityActionButton actionButton;
    private MobileUser user;
    private ConnActionsWidget acceptWidget;
    private ConnActionsWidget cancelWidget;
    private BaseConnectionsAdapter.UserActionListener listener;
    private final int viewType;
    private CurrentUser currentUser;

    /**
     * The accept and cancel widgets get their action types once here; bind attaches all click
     * listeners later.
     */
    ConnectionViewHolder(View view, BaseConnectionsAdapter.UserActionListener l, int t, CurrentUser c) {
        super(view);
        nameView = view.findViewById(R.id.tv_user_name);
        actionButton = view.findViewById(R.id.action_button);
        acceptWidget = view.findViewById(R.id.action_accept);
        acceptWidget.showAction(ConnActionsWidget.ActionType.ACCEPT);
        cancelWidget = view.findViewById(R.id.action_cancel);
        cancelWidget.showAction(ConnActionsWidget.ActionType.CANCEL);
        listener = l;
        viewType = t;
        this.currentUser = c;

    }

    /**
     * Every handler ignores clicks before bind has set a user or when no listener was given.
     * Accept leads to onUnfollowClick, secondary to onMessageClick, follow to onFollowClick,
     * cancel to onRemoveClick, and remove to onUserClick.
     */
    private void onAcceptClick() {
        if (user != null && listener != null) {
            listener.onUnfollowClick(user);
        }
    }

    private void onSecondaryClick() {
        if (user != null && listener != null) {
            listener.onMessageClick(user);
        }
    }

    private void onFollowClick() {
        if (user != null && listener != null) {
            listener.onFollowClick(user);
        }
    }


    private void onCancelClick() {
        if (user != null && listener != null) {
            listener.onRemoveClick(user);
        }
    }

    private void onRemoveClick() {
        if (user != null && listener != null) {
            listener.onUserClick(user);
        }
    }

    /**
     * The factories differ only in the stored viewType, which decides whether pending requests and
     * accept/cancel apply.
     */
    static ConnectionViewHolder createIncoming(View view, BaseConnectionsAdapter.UserActionListener l, CurrentUser c) {
        return new ConnectionViewHolder(view, l, 3, c);
    }

    static ConnectionViewHolder createOutgoing(View view, BaseConnectionsAdapter.UserActionListener l, CurrentUser c) {
        return new ConnectionViewHolder(view, l, 1, c);
    }

    static ConnectionViewHolder createSuggested(View view, BaseConnectionsAdapter.UserActionListener l, CurrentUser c) {
        return new ConnectionViewHolder(view, l, 2, c);
    }


    /**
     * u must be non-null, since isRequestPending reads its sharing status.
     */
    public void bind(MobileUser u) {
        user = u;
        // The row is self only when a current user exists; a null user id then throws when it is
        // unboxed.
        boolean self = currentUser != null && (user.getUserId().longValue() == currentUser.getUserId());
        if (self) {
            actionButton.setType(CommunityActionButton.Type.SELF);
        } else {
            // YES gives FOLLOWING, REQUESTED gives REQUEST, and any other status, including null,
            // gives FOLLOW.
            if (MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) {
                actionButton.setType(CommunityActionButton.Type.FOLLOWING);
            } else if (MobileUser.ShareStatus.REQUESTED.equals(user.getFriendSharing())) {
                actionButton.setType(CommunityActionButton.Type.REQUEST);
            } else {
                actionButton.setType(CommunityActionButton.Type.FOLLOW);
            }
        }


        // A pending request swaps the action button for the accept and cancel widgets.
        boolean visible = isRequestPending(user);
        acceptWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
        cancelWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(visible ? View.GONE : View.VISIBLE);

        // Listeners are only assigned and never cleared here, so a recycled holder keeps any
        // listener from an earlier bind. Each lambda reads the current user field when it is
        // clicked.
        if (visible) {
            acceptWidget.setOnClickListener(v -> onAcceptClick());
            cancelWidget.setOnClickListener(v -> onCancelClick());
        }

        if (showsAcceptCancel(user) || canFollow(user)) {
            itemView.setOnClickListener(v -> onRemoveClick());
        }

        // isSharing and canFollow are mutually exclusive, so at most one of these two sets the
        // button listener. Neither applies to a pending request.
        if (isSharing(user)) {
            actionButton.setOnClickListener(v -> onFollowClick());
        }

        if (canFollow(user)) {
            actionButton.setOnClickListener(v -> onSecondaryClick());
        }


        nameView.setText(user.getDisplayName());
    }

    private boolean isRequestPending(MobileUser user) {
        // Only outgoing rows (type 1) can be pending, and only when the user's own sharing status
        // is REQUESTED.
        return 1 == viewType && MobileUser.ShareStatus.REQUESTED.equals(user.getUserSharing());
    }

    boolean canFollow(MobileUser user) {
        // canFollow compares with == on the enum, so a null friend status gives false here but
        // true in isSharing.
        return !isRequestPending(user) && MobileUser.ShareStatus.NO == user.getFriendSharing();
    }

    boolean isSharing(MobileUser user) {
        return !isRequestPending(user) && MobileUser.ShareStatus.NO != user.getFriendSharing();
    }

    boolean showsAcceptCancel(MobileUser user) {
        // This parses as (type 1 and not pending) or type 3. For example, an outgoing row without
        // a request gives true, incoming gives true, and suggested or invite gives false.
        return 1 == viewType && !isRequestPending(user) || (3 == viewType);
    }

    @Override
    int getViewType() {
        return 2;
    }
}
