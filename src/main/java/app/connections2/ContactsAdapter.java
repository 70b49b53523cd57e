/*
 * Shows one list with two sections: users under a header that reports their count and whether any
 * has sharing status NO, then contacts under a header that reports their count. setData copies
 * both lists, recomputes the sharing flag and redraws. The position arithmetic in getItemViewType,
 * getItem and onBindViewHolder all derives from users.size(), so the contacts header moves as the
 * user list grows or shrinks. Both headers use one ActionHeaderViewHolder type, user rows use a
 * suggested-style ConnectionViewHolder and contact rows an InviteViewHolder, all wired to the
 * listeners passed in.
 */
package app.connections2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int VIEW_TYPE_USER = 2;
    private static final int VIEW_TYPE_CONTACT_HEADER = 3;
    private static final int VIEW_TYPE_CONTACT = 4;

    private CurrentUser currentUser;
    private List<MobileUser> users;
    private List<RunnerContact> contacts;
    private BaseConnectionsAdapter.UserActionListener userListener;
    private BaseConnectionsAdapter.ContactListener contactListener;
    /**
     * True when at least one user has sharing status NO; recomputed on every setData and shown by
     * the users header.
     */
    private boolean anyNotSharing;

    public ContactsAdapter(BaseConnectionsAdapter.UserActionListener userListener,
                           BaseConnectionsAdapter.ContactListener contactListener,
                           CurrentUser currentUser) {
        this.userListener = userListener;
        this.contactListener = contactListener;
        this.currentUser = currentUser;
        // Starts with empty lists so sizes and positions are valid before any data arrives.
        setData((List<MobileUser>) null, (List<RunnerContact>) null);
    }

    // Layout: users header, users, contacts header, contacts; headers map to null.
    @SuppressWarnings("unchecked")
    private <T> T getItem(int position) {
        // Example with 2 users and 3 contacts: position 5 gives index 4, minus 2 users is 2, which
        // is past the contacts header, so the result is contacts.get(1). The cast to T is
        // unchecked, so the caller's variable type must match the section or a ClassCastException
        // follows at the call site.
        if (position == usersHeaderPosition()) {
            return null;
        }
        int itemIndex = position - 1;
        if (itemIndex < this.users.size()) {
            return (T) this.users.get(itemIndex);
        }
        itemIndex -= this.users.size();
        if (itemIndex == 0) {
            return null;
        }
        itemIndex -= 1;
        if (itemIndex < this.contacts.size()) {
            return (T) this.contacts.get(itemIndex);
        }
        return null;
    }

    /**
     * Copies into fresh ArrayLists, so later changes to the caller's lists do not show until
     * setData runs again.
     */
    public void setData(List<MobileUser> users, List<RunnerContact> contacts) {
        anyNotSharing = false;
        if(users == null) {
            this.users = new ArrayList<>();
        } else {
            this.users = new ArrayList<>(users);
        }
        if(contacts == null) {
            this.contacts = new ArrayList<>();
        } else {
            this.contacts = new ArrayList<>(contacts);
        }

        // Equals is called on the constant, so a user with a null status is skipped rather than
        // throwing; the loop stops at the first match.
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
        // Headers are tested first because position 0 is also below the contacts header and would
        // otherwise be typed as a user row.
        if(position == usersHeaderPosition() || position == contactsHeaderPosition()) {
            return VIEW_TYPE_CONTACT_HEADER;
        } else if(position < contactsHeaderPosition()) {
            return VIEW_TYPE_USER;
        } else {
            return VIEW_TYPE_CONTACT;
        }
    }

    private int usersHeaderPosition() {
        return 0;
    }

    /**
     * One past the last user row: with 2 users the rows are 0 header, 1 and 2 users, 3 contacts
     * header.
     */
    private int contactsHeaderPosition() {
        return users.size() + 1;
    }

    /**
     * Uses the first entry of each contact's items as its name and skips contacts whose items are
     * null or empty.
     */
    public List<String> getContactNames() {
        List<String> names = new ArrayList<>();
        for(RunnerContact contact : this.contacts) {
            if(contact.getItems() != null && contact.getItems().size() > 0) {
                names.add(contact.getItems().get(0));
            }
        }
        return names;
    }

    /**
     * Broader than anyNotSharing: includes every user whose status is not YES, a null status among
     * them.
     */
    public List<MobileUser> getUsersNotSharing() {
        List<MobileUser> usersNotSharing = new ArrayList<>();
        for (MobileUser user : users) {
            if(!MobileUser.ShareStatus.YES.equals(user.getFriendSharing())) {
                usersNotSharing.add(user);
            }
        }
        return usersNotSharing;
    }

    /**
     * Rebuilds from the current lists, which recomputes anyNotSharing and redraws every row.
     */
    public void refresh() {
        setData(users, contacts);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        View view;
        // Both header rows share one holder type; onBindViewHolder picks bind or bindCount
        // by position.
        if (VIEW_TYPE_CONTACT_HEADER == viewType) {
            view = from.inflate(R.layout.layout_conn_header_contact, parent, false);
            return new ActionHeaderViewHolder(view, userListener, contactListener);
        } else if (VIEW_TYPE_CONTACT == viewType) {
            view = from.inflate(R.layout.layout_conn_user, parent, false);
            return createContactHolder(view, userListener);
        } else {
            view = from.inflate(R.layout.layout_conn_user, parent, false);
            return createUserHolder(view, userListener);
        }
    }

    @Override
    public int getItemCount() {
        // Both headers are always counted, so an adapter with no data still has 2 rows.
        return 1 + users.size() + 1 + contacts.size();
    }

    private ConnectionViewHolder createUserHolder(View view, BaseConnectionsAdapter.UserActionListener userListener) {
        return ConnectionViewHolder.createSuggested(view, userListener, this.currentUser);
    }

    private InviteViewHolder createContactHolder(View view, BaseConnectionsAdapter.UserActionListener userListener) {
        return InviteViewHolder.create(view, userListener, this.contactListener, this.currentUser);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The header type covers two positions; the position decides whether the row shows the
        // user count and sharing flag or just the contact count.
        if (VIEW_TYPE_CONTACT_HEADER == holder.getViewType()) {
            if(usersHeaderPosition() == position) {
                ActionHeaderViewHolder header = (ActionHeaderViewHolder) holder;
                header.bind(users.size(), anyNotSharing);
            } else if(contactsHeaderPosition() == position) {
                ActionHeaderViewHolder header = (ActionHeaderViewHolder) holder;
                header.bindCount(contacts.size());
            }
        } else if (VIEW_TYPE_USER == holder.getViewType()) {
            // T is inferred as MobileUser here and RunnerContact below, matching each section.
            MobileUser user = getItem(position);
            ((ConnectionViewHolder) holder).bind(user);
        } else if (VIEW_TYPE_CONTACT == holder.getViewType()) {
            RunnerContact contact = getItem(position);
            ((InviteViewHolder) holder).bindContact(contact);
        }
    }
}
