/*
 * Reuses the connection row layout to show a phone contact with an INVITE button. Clicks on that
 * button go to the contact listener instead of the user callbacks.
 */
package app.connections2;

import android.view.View;

import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.aps.runner.ui.widget.CommunityActionButton;

public class InviteViewHolder extends ConnectionViewHolder {

    private RunnerContact contact;

    InviteViewHolder(View itemView,
                     BaseConnectionsAdapter.UserActionListener listener,
                     BaseConnectionsAdapter.ContactListener cl,
                     int type, CurrentUser c) {
        super(itemView, listener, type, c);
        // This listener is set once for the holder's life. Calling the inherited bind would
        // replace it whenever isSharing or canFollow holds.
        actionButton.setOnClickListener(v -> {
            if (contact != null) {
                // Clicks before bindContact do nothing.
                cl.onContactClick(contact);
            }
        });
    }

    static InviteViewHolder create(View itemView, BaseConnectionsAdapter.UserActionListener listener, BaseConnectionsAdapter.ContactListener cl, CurrentUser c) {
        // Type 4 makes isRequestPending and showsAcceptCancel false for this holder.
        return new InviteViewHolder(itemView, listener, cl, 4, c);
    }

    /**
     * Only the button type and name are set; the widgets' visibility and the row click are left as
     * they were.
     */
    public void bindContact(RunnerContact c) {
        contact = c;
        actionButton.setType(CommunityActionButton.Type.INVITE);
        nameView.setText(c.getLabel());
    }
    @Override
    int getViewType() {
        return 4;
    }
}
