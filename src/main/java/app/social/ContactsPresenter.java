/*
 * Matches address-book contacts against app accounts and lets the user follow the matches. init
 * must run before reloadContacts, which starts ContactLoader. The loader's result arrives in
 * onContactsLoaded, which sends record ids and e-mails to findUsersByContacts. onContactUsers then
 * moves matched contacts out of the contacts list into matchedUsers, so contacts ends up holding
 * the entries with no account. Follow actions change the user's status through undoable() and then
 * go through the BasePresenter request methods.
 */
package app.social;

import android.content.Context;

import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.runner.dataset.retrofit.request.community.ContactsRequest;
import com.pelvivio.runner.pojo.ContactUser;
import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

import app.remote.UserConnections;
import background.BackgroundScheduler;
import androidx.loader.app.LoaderManager;
import mainthread.MainThreadScheduler;

public class ContactsPresenter extends BasePresenter implements ContactLoader.ContactsCallback {

    private ContactLoader loader;
    private LoaderManager loaderManager;
    private UserConnections userConnections = new UserConnections();
    private List<RunnerContact> contacts;
    private List<MobileUser> matchedUsers;

    @Override
    public void onContactsLoaded(List<RunnerContact> items) {
        contacts = new ArrayList<>();
        if ((items != null) && !items.isEmpty()) {
            // Code 0 has no title in onError, so a failed lookup reports the default "find contact
            // users" title.
            action = 0;
            contacts.addAll(items);

            List<ContactsRequest.Contact> requestContacts = new ArrayList<>();
            for (RunnerContact contact : items) {
                ContactsRequest.Contact contactRequest = new ContactsRequest.Contact();
                contactRequest.setRecordId(contact.getRecordId());
                contactRequest.setEmails(contact.getItems());
                requestContacts.add(contactRequest);
            }

            userConnections.findUsersByContacts(requestContacts)
                    .subscribeOn(BackgroundScheduler.get())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(
                            result -> onContactUsers(result),
                            throwable -> {
                                onError();
                                notifyChange();
                            });

        } else notifyChange();
    }

    public void followMatches(List<MobileUser> users) {
        if (users == null || users.isEmpty()) return;

        for (MobileUser user : users) {
            // Users whose isAccess is true are marked as followed at once and the others as
            // requested, before followAll commits or reverts every entry together.
            if (user.isAccess())
                user.undoable().setFriendSharing(MobileUser.ShareStatus.YES);
            else user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
        }
        notifyChange();
        followAll(users);
    }

    @Override
    public String getTitle() {
        return super.getTitle() == null ? "find contact users" : super.getTitle();
    }

    public void reloadContacts() {
        // initLoader reuses an existing loader with id 1 if one was already created, rather than
        // starting a new query.
        loaderManager.initLoader(1, null, loader);
    }

    public List<RunnerContact> getContacts() {
        return contacts;
    }

    public List<MobileUser> getMatchedUsers() {
        return matchedUsers;
    }

    private void removeContact(int recordId) {
        if (contacts != null) {
            for (RunnerContact contact : contacts) {
                if (contact.getRecordId() == recordId) {
                    // Returns right after removing, so the for-each loop never advances over the
                    // modified list.
                    contacts.remove(contact);
                    return;
                }
            }
        }
    }

    /**
     * For each contact with at least one matching account, only the first account is used, and it
     * is listed only if friend sharing is not already YES. matchedUsers stays null until the first
     * successful lookup, and followMatch and unfollowMatch read it, so they need a lookup to have
     * completed.
     */
    private void onContactUsers(List<ContactUser> users) {
        matchedUsers = new ArrayList<>();
        if (!users.isEmpty()) {
            for (ContactUser user : users) {
                if (user.getMobileUsers().size() > 0) {
                    removeContact(user.getRecordId());
                    MobileUser u = (MobileUser) user.getMobileUsers().get(0);
                    if (!MobileUser.ShareStatus.YES.equals(u.getFriendSharing()))
                        matchedUsers.add(u);
                }
            }
        }
        notifyChange();
    }

    public void followMatch(MobileUser user) {
        if (matchedUsers.contains(user)) {
            if (user.isAccess())
                user.undoable().setFriendSharing(MobileUser.ShareStatus.YES);
            else user.undoable().setFriendSharing(MobileUser.ShareStatus.REQUESTED);
            notifyChange();
            follow(user);
        }
    }

    public void unfollowMatch(MobileUser user) {
        if (matchedUsers.contains(user)) {
            user.undoable().setFriendSharing(MobileUser.ShareStatus.NO);
            notifyChange();
            unfollow(user);
        }
    }

    public void init(Context context, LoaderManager loaderManager) {
        this.loaderManager = loaderManager;

        loader = new ContactLoader(context, loaderManager, this);
    }
}
