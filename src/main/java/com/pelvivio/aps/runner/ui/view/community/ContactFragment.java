/*
 * Builds a two-section list from the device address book: people the server reports as app users,
 * who can be followed, and contacts with an email address, who can be invited. A contacts cursor
 * load fills deviceContacts, then restarts an email cursor load that attaches addresses, derives
 * nonAppContacts and sends every device contact to ConnectionsDispatcher.findUsersByContacts. The
 * onEvent methods take the replies: a contacts response moves matched contacts into appUsers,
 * follow and revoke events change share statuses in place, and request errors raise an alert.
 * ContactAdapter reads the three list fields directly, so handlers replace or edit those lists and
 * then call notifyDataSetChanged.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.ContactsResponseEvent;
import com.pelvivio.aps.runner.eventbus.FollowUsersEvent;
import com.pelvivio.aps.runner.eventbus.FriendsRevokedEvent;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.aps.runner.model.data.RunnerContactResponse;
import com.pelvivio.aps.runner.model.dispatchers.ConnectionsDispatcher;
import com.pelvivio.aps.runner.ui.widget.PinnedSectionListView;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.DisplayUtils;
import com.pelvivio.aps.runner.utils.EventUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides UI for the view with List.
 */
public class ContactFragment extends ShareStatusBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = ContactFragment.class.getSimpleName();

    private PinnedSectionListView listView;

    private View emptyView;
    private ContactAdapter adapter;
    /**
     * App users matched to device contacts, rebuilt on each contacts response with only users
     * whose share status was not YES at that moment, then edited in place by follow and revoke
     * events.
     */
    private List<MobileUser> appUsers;
    /**
     * Device contacts with at least one email that no contacts response has matched yet; these are
     * the rows of the second section.
     */
    private List<RunnerContact> nonAppContacts;
    /**
     * Every contact from the last contacts cursor load, with addresses attached by the email load;
     * the whole list is sent to the server search.
     */
    private List<RunnerContact> deviceContacts;

    /**
     * Creates a new fragment instance.
     *
     * @return created ContactFragment instance
     */
    public static ContactFragment startRefreshing() {
        ContactFragment fragment = new ContactFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a session the layout is still inflated and returned; showSignIn is called in
        // addition, and onResume repeats the check.
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        if(RunnerAndroidApplication.getSession() == null) {
            Log.e(TAG, "Do not have session!");
            showSignIn();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lists are created before the adapter is attached because ContactAdapter.getCount
        // reads their sizes as soon as the list view asks for rows.
        appUsers = new ArrayList<>();
        nonAppContacts = new ArrayList<>();
        deviceContacts = new ArrayList<>();

        listView = ((PinnedSectionListView) getView().findViewById(R.id.listViewContact));
        emptyView = getView().findViewById(R.id.viewEmpty);
        listView.setEmptyView(emptyView);

        adapter = new ContactAdapter(getActivity());
        listView.setAdapter(adapter);

        // Init loader here, later use restart.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is only set with a session; without one the sign-in prompt is shown again on
        // every resume.
        if(RunnerAndroidApplication.getSession() != null) {
            TransparentActionBar actionBar = (TransparentActionBar) getActivity().
                    findViewById(R.id.transparentActionBar);

            // The bar is looked up in the activity's layout, so an activity without it simply
            // skips the title.
            if (actionBar != null) {
                actionBar.setCenterText(R.string.contact_label);
                actionBar.refreshButtons();
                actionBar.refreshLayout();
            }
        }
        else {
            showSignIn();
        }
    }

    public void onEvent(ContactsResponseEvent event)
    {
        Log.v(TAG, "onEvent " + event);

        // Progress is hidden before the null check so the state started by searchContacts ends
        // even when the event carries no responses.
        hideProgress();

        if (event == null || event.getResponses() == null)
        {
            return;
        }

        // App users whose share status is not yet YES.
        appUsers = new ArrayList<>();
        // Each response with at least one user matches a device contact by id: that contact leaves
        // the invite section, and the first user joins appUsers unless already shared. Example:
        // responses for ids 4 and 9, both with users, one of them YES, drop 4 and 9 from
        // nonAppContacts and add one user to appUsers.
        for (RunnerContactResponse response : event.getResponses())
        {
            if (response.getUsers().size() > 0) {
                removeContact(nonAppContacts, response.getId());

                if(!MobileUser.ShareStatus.YES.equals(response.getUsers().get(0).getShareStatus())){
                    appUsers.add(response.getUsers().get(0));
                }
            }
        }

        // The list is only refreshed while resumed; otherwise the replaced lists are shown at the
        // adapter's next notification.
        if (isResumed())
        {
            showProgressDialog();
        }
    }

    /**
     * Error replies for the three connection calls are matched by path, ignoring case; any other
     * path is left alone here and progress stays as it is.
     */
    public void onEvent(ApiResponseEvent event)
    {
        Log.v(TAG, "onEvent " + event);

        String request = null;

        if ("/findUsersByContacts".equalsIgnoreCase(event.getPath()))
        {
            request = "find users by contacts";
        }
        else if ("/followUsers".equalsIgnoreCase(event.getPath()))
        {
            request = "follow user";
        }
        else if ("/unfollowUsers".equalsIgnoreCase(event.getPath()))
        {
            request = "unfollow user";
        }

        // The request label is passed into the friendly message so it names the action that
        // failed.
        if (request != null) {
            showAlertDialog(event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage(request));
            hideProgress();
        }
    }

    /**
     * Marks followed users in place: for each event user, each app user with the same id becomes
     * YES when public or REQUESTED when private, and only such a match triggers a refresh.
     */
    public void onEvent(FollowUsersEvent event)
    {
        hideProgress();

        boolean changed = false;

        if (event.getUsers().size() > 0)
        {
            for (MobileUser eventUser : event.getUsers())
            {
                for (MobileUser user : appUsers)
                {
                    if (user.getId() == eventUser.getId() &&
                            (!MobileUser.ShareStatus.YES.equals(user.getShareStatus()) ||
                                    !MobileUser.ShareStatus.REQUESTED.equals(user.getShareStatus())))
                    {
                        if (user.isPublic()) {
                            // Public.
                            user.setShareStatus(MobileUser.ShareStatus.YES);
                        } else{
                            // Private.
                            user.setShareStatus(MobileUser.ShareStatus.REQUESTED);
                        }
                        changed = true;
                    }
                }
            }
        }

        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets each app user whose id is in the event back to NO unless it already is NO.
     */
    public void onEvent(FriendsRevokedEvent event) {

        hideProgress();

        boolean changed = false;

        if (event.getUsers().size() > 0)
        {
            for (MobileUser eventUser : event.getUsers())
            {
                for (MobileUser user : appUsers)
                {
                    if (user.getId() == eventUser.getId() &&
                            !MobileUser.ShareStatus.NO.equals(user.getShareStatus()))
                    {
                        user.setShareStatus(MobileUser.ShareStatus.NO);
                    }
                    changed = true;  // Anyway need to update list.
                }
            }
        }

        // changed is set on every inner pass, so the list refreshes whenever the event and
        // appUsers are both non-empty, even when no id matched.
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Clears the lists when the device has no contacts and refreshes the list. */
    private void showProgressDialog() {
        // With no device contacts the email load never runs, so appUsers and nonAppContacts could
        // still hold rows from an earlier load; replacing them leaves getCount at 2, just the two
        // headers.
        if(deviceContacts.size() == 0) {
            // No contacts in phone.
            appUsers = new ArrayList<>();
            nonAppContacts = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes at most the first contact with the given id; a null list is ignored.
     */
    private void removeContact(List<RunnerContact> list, int id) {
        if(list != null) {
            for (RunnerContact contact : list) {
                if(contact.getId() == id) {
                    list.remove(contact);
                    // Leaving right after the removal stops the for-each from advancing its
                    // iterator over the changed ArrayList, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /** Call our search. */
    private void searchContacts(boolean showProgress) {

        // Without a session nothing is sent; the sign-in prompt is only shown while resumed, since
        // this also runs from a loader callback.
        if(RunnerAndroidApplication.getSession() == null)
        {
            if(isResumed()) {
                showSignIn();
            }
            return;
        }

        // All device contacts are sent, including those without an address, and the showProgress
        // flag only takes effect when a request actually goes out.
        if (RunnerAndroidApplication.isConnected())
        {
            // Send action.
            ConnectionsDispatcher.getInstance().findUsersByContacts(deviceContacts);
            showProgress(showProgress);
        }
        else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title,
                    R.string.buddies_dialog_no_connect_message);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh resends the contacts already in memory without reloading either cursor, and
        // passes false to showProgress.
        searchContacts(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the two query ids are handled; any other id returns a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case ContactsQuery.QUERY_ID:
                // Reads contacts with a non-empty name in a visible group, returning columns _ID
                // then display name as ContactsQuery defines.
                loader = new CursorLoader(getActivity(),
                        ContactsQuery.CONTENT_URI,
                        ContactsQuery.PROJECTION,
                        ContactsQuery.SELECTION,
                        null,
                        ContactsQuery.SORT_ORDER);
                break;
            case EmailQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(),
                        EmailQuery.CONTENT_URI,
                        EmailQuery.PROJECTION,
                        EmailQuery.SELECTION,
                        null,
                        EmailQuery.SORT_ORDER);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId())
        {
            case ContactsQuery.QUERY_ID:
                // A fresh list replaces the old one so contacts deleted from the device since the
                // last load do not linger.
                deviceContacts = new ArrayList<>();

                // moveToFirst returns false for an empty or null-guarded cursor, so the do-while
                // only runs when a first row exists; column 0 is _ID and column 1 the display
                // name, in PROJECTION order.
                if(data != null && data.moveToFirst()) {
                    do {
                        int id = data.getInt(0);
                        String name = data.getString(1);
                        deviceContacts.add(new RunnerContact(id, name));
                    }while(data.moveToNext());
                }

                // The email load starts only after contacts exist, so applyNameToContact has
                // contacts to match; restartLoader makes every new contacts result rerun the email
                // query. With zero contacts the lists are reset and no server search is made.
                if(deviceContacts.size() > 0) {
                    // Restart.
                    getLoaderManager().restartLoader(EmailQuery.QUERY_ID, null, this);
                }
                else {
                    showProgressDialog();
                }
                break;
            case EmailQuery.QUERY_ID:
                // Rows come sorted by contact id; each address is appended to its contact, so a
                // contact with two addresses gets both in row order.
                if(data != null && data.moveToFirst()) {
                    do{
                        // contact_id, data1.
                        applyNameToContact(data.getInt(0), data.getString(1));
                    }while(data.moveToNext());
                }

                // Only contacts that gained an address become invite rows; e.g. 5 contacts of
                // which 3 have addresses give 3 rows in the second section until the server reply
                // removes matched ones.
                nonAppContacts = new ArrayList<>();
                for(RunnerContact contact: deviceContacts) {
                    if(contact.getEmails().size() > 0) {
                        nonAppContacts.add(contact);
                    }
                }

                // The whole deviceContacts list is searched, not just those with addresses, and
                // true is passed on to showProgress.
                searchContacts(true);

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * The name argument receives the address from column 1 of the email cursor; it is appended to
     * the first contact with that id, and ids missing from deviceContacts are dropped.
     */
    private void applyNameToContact(int id, String name){

        if(deviceContacts != null && deviceContacts.size() > 0) {
            for(RunnerContact contact: deviceContacts) {
                if(contact.getId() == id) {
                    contact.getEmails().add(name);
                    break;
                }
            }
        }
    }

    /**
     * Caches the two child views of an item row; stored as that row view's tag.
     */
    static class ContactViewHolder
    {
        TextView nameView;
        ShareStatusButton actionButton;
    }

    /**
     * Renders header 1, the app users, header 2, then the invite contacts, reading the fragment's
     * list fields on every call.
     */
    class ContactAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter
    {
        protected Context context;

        public ContactAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Both header rows are always counted, so the total never drops below 2; e.g. 2 app
            // users and 3 contacts give 7 rows.
            return appUsers.size() + nonAppContacts.size() + 2;
        }

        /**
         * With 2 app users, positions 1 and 2 give appUsers 0 and 1; position 3 becomes i=0 after
         * subtracting the users and returns null as the second header; position 4 goes i=3, then
         * 1, then 0 after skipping that header, giving nonAppContacts 0. Position 0 and positions
         * past the end also return null.
         */
        @Override
        public Object getItem(int i)
        {
            // Minus header.
            i--;

            if (i != -1) // Header is index 0.
            {
                if (i < appUsers.size())
                {
                    return appUsers.get(i);
                }
                else
                {
                    // Minus second header.
                    i -= appUsers.size();

                    if (i != 0)
                    {
                        i--; // Avoid second header.

                        if (i < nonAppContacts.size())
                        {
                            return nonAppContacts.get(i);
                        }
                    }
                }
            }

            return null; // We have 2 headers.
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            int type = getItemViewType(i);
            ContactViewHolder holder;

            // Header rows are inflated anew on each call and never tagged, with text and click
            // handling rebuilt from the current lists.
            if (type == ITEM_VIEW_TYPE_HEADER_1 ||
                    type == ITEM_VIEW_TYPE_HEADER_2)
            {
                view = LayoutInflater.from(context).inflate(R.layout.view_follow_list_header, viewGroup, false);
                TextView textViewFriendsAmount = (TextView) view.findViewById(R.id.textViewFriendsAmount);
                ShareStatusButton textViewFollowAll = (ShareStatusButton) view.findViewById(R.id.textViewFollowAll);
                textViewFollowAll.setType(ShareStatusButton.ButtonType.BLUE_BORDER);

                if (type == ITEM_VIEW_TYPE_HEADER_1)
                {
                    // The feed_friend string is used unless the count is above 1, so 0 and 1 both
                    // take it; 3 users take feed_friends.
                    textViewFriendsAmount.setText(getString(R.string.feed_follow_friends_on_amount,
                            appUsers.size(),
                            appUsers.size() > 1 ? getString(R.string.feed_friends) : getString(R.string.feed_friend),
                            getString(R.string.app_name)));
                    textViewFollowAll.setText(R.string.share_status_follow_all);

                    // The button shows only when hasNonSharingUser finds a user; INVISIBLE keeps
                    // its space so the header layout does not shift.
                    if (hasNonSharingUser(appUsers))
                    {
                        textViewFollowAll.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textViewFollowAll.setVisibility(View.INVISIBLE);
                    }

                    textViewFollowAll.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The list is collected at click time, so only users whose status is
                            // still NO are sent, not those already REQUESTED or YES.
                            List<MobileUser> list = new ArrayList<>();
                            for (MobileUser user : appUsers) {
                                if (MobileUser.ShareStatus.NO.equals(user.getShareStatus())) {
                                    list.add(user);
                                }
                            }
                            followUsers2(list);
                        }
                    });
                }
                else
                {
                    textViewFriendsAmount.setText(getString(R.string.feed_follow_friends_not_on_amount,
                            nonAppContacts.size(),
                            nonAppContacts.size() > 1 ? getString(R.string.feed_friends) : getString(R.string.feed_friend),
                            getString(R.string.app_name)));
                    textViewFollowAll.setText(R.string.share_status_invite_all);

                    // Invite all is offered only when the section has at least one contact.
                    if (nonAppContacts.size() > 0)
                    {
                        textViewFollowAll.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textViewFollowAll.setVisibility(View.INVISIBLE);
                    }

                    textViewFollowAll.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Built at click time from the current nonAppContacts; contacts
                            // without addresses are skipped.
                            List<String> inAppEmails = new ArrayList<>();
                            for(RunnerContact contact: nonAppContacts) {
                                if(contact.getEmails() != null && contact.getEmails().size() > 0) {
                                    // Only the first address of each contact is used.
                                    inAppEmails.add((String) contact.getEmails().get(0));
                                }
                            }

                            EventUtils.sendInvites(inAppEmails, getActivity(), true);
                        }
                    });
                }
            }
            else
            {
                // A recycled view is reused only when it carries a holder; a view without a tag,
                // such as an untagged header, leads to a fresh inflate.
                if (view != null)
                {
                    holder = (ContactViewHolder) view.getTag();
                }
                else
                {
                    holder = null;
                }

                if (view == null || holder == null)
                {
                    holder = new ContactViewHolder();

                    view = LayoutInflater.from(context)
                            .inflate(R.layout.view_contacts_item, viewGroup, false);

                    holder.nameView = (TextView) view.findViewById(R.id.textViewFriendName);
                    holder.actionButton = (ShareStatusButton) view.findViewById(R.id.textViewAction);

                    view.setTag(holder);
                }

                Object object = getItem(i);
                if(object instanceof MobileUser)
                {
                    final MobileUser u = (MobileUser) object;

                    bindShareStatusButton(holder.actionButton, u);

                    // A null name shows as empty text so a recycled row does not keep the previous
                    // user's name.
                    holder.nameView.setText(u.getName() == null ? "" : u.getName());
                }
                else if(object instanceof RunnerContact)
                {
                    final RunnerContact contact = (RunnerContact) object;

                    // Text, type and listener are all set each time because the row may be
                    // recycled from a MobileUser row that bindShareStatusButton set up
                    // differently.
                    holder.actionButton.setText(R.string.share_status_invite);
                    holder.actionButton.setType(ShareStatusButton.ButtonType.BLUE_BORDER);
                    holder.nameView.setText(contact.getName());
                    holder.actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Only the first address is invited; a contact with none does nothing
                            // on click.
                            if(contact.getEmails() != null && contact.getEmails().size() > 0) {
                                EventUtils.sendInvite((String) contact.getEmails().get(0), getActivity());
                            }
                        }
                    });
                }
            }

            return view;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType)
        {
            // Both header types stay pinned at the top while their section scrolls under them.
            return viewType != ITEM_VIEW_TYPE_ITEM;
        }

        /**
         * The list view's recycler needs type values from 0 to getViewTypeCount minus 1; these
         * three fill that range.
         */
        static final int ITEM_VIEW_TYPE_ITEM = 0;
        static final int ITEM_VIEW_TYPE_HEADER_1 = 1;
        static final int ITEM_VIEW_TYPE_HEADER_2 = 2;

        @Override
        public int getItemViewType(int position)
        {
            // The second header sits right after the app users: with 0 users it is position 1,
            // with 2 users position 3.
            if (position == 0) // First header.
            {
                return ITEM_VIEW_TYPE_HEADER_1;
            }
            else if (position == appUsers.size() + 1)
            {
                return ITEM_VIEW_TYPE_HEADER_2;
            }

            return ITEM_VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount()
        {
            // Matches the three type constants, so recycled views are only handed back to rows of
            // the same type.
            return 3;
        }
    }

    /**
     * Query parameters for Email data.
     */
    public interface EmailQuery {
        /**
         * An identifier for the loader
         */
        int QUERY_ID = 2;

        // Selection clause: only rows with a non-empty address.
        static final String SELECTION = ContactsContract.CommonDataKinds.Email.DATA + "<>''";

        // Sort order
        static final String SORT_ORDER = ContactsContract.CommonDataKinds.Email.CONTACT_ID;

        /**
         * URI used for all queries in this class
         */
        static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        // The filter URI for email data
        static final Uri CONTENT_FILTER_URI = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;

        /**
         * Column order fixes the cursor reads in onLoadFinished: index 0 is the contact id, index
         * 1 the address.
         */
        @SuppressLint("InlinedApi")
        static final String[] PROJECTION = {
                // The contact ID
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,

                // The email address
                ContactsContract.CommonDataKinds.Email.DATA};
    }

    /**
     * Query parameters for Contacts data.
     */
    public interface ContactsQuery
    {
        // An identifier for the loader
        static final int QUERY_ID = 1;

        // Selection clause
        @SuppressLint("InlinedApi")
        static final String SELECTION = buildSelection();

        // Sort order
        @SuppressLint("InlinedApi")
        static final String SORT_ORDER = DisplayUtils.hasSortKey() ?
                ContactsContract.Contacts.SORT_KEY_PRIMARY :
                ContactsContract.Contacts.DISPLAY_NAME;

        /**
         * Yields DISPLAY_NAME<>'' AND IN_VISIBLE_GROUP=1, so contacts with an empty name or
         * outside visible groups are not loaded.
         */
        private static String buildSelection()
        {
            StringBuilder builder = new StringBuilder();
            if (DisplayUtils.hasSortKey()) {
            }
            builder.append(ContactsContract.Contacts.DISPLAY_NAME);
            builder.append("<>''");
            builder.append(" AND ");
            builder.append(ContactsContract.Contacts.IN_VISIBLE_GROUP);
            builder.append("=1");

            return builder.toString();
        }

        // The query projection (columns to fetch from the provider)
        @SuppressLint("InlinedApi")
        static final String[] PROJECTION = buildProjection();

        /**
         * PROJECTION is declared after SORT_ORDER and interface fields initialize in textual
         * order, so SORT_ORDER is already set here; placed above it, the third column would be
         * null. onLoadFinished reads only columns 0 and 1.
         */
        private static String[] buildProjection() {
            return new String[]{
                    ContactsContract.Contacts._ID,
                    DisplayUtils.hasSortKey() ?
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
                    SORT_ORDER
            };
        }

        /**
         * URI used for all queries in this class
         */
        static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

        // The filter URI for the contacts table
        static final Uri CONTENT_FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
    }
}
