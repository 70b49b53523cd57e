/*
 * Reads the device address book in two passes through LoaderManager. Loader 1 lists visible
 * contacts with a non-empty display name and, when it finds any, restarts loader 2 to read e-mail
 * addresses. Each address is attached to the contact with the same record id, and only contacts
 * that gained at least one address are handed to ContactsCallback.onContactsLoaded. allContacts is
 * the state shared between the two passes, so loader 2 must only be started from the first pass.
 */
package app.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvivio.aps.runner.model.data.RunnerContact;
import com.pelvivio.aps.runner.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import androidx.loader.app.LoaderManager;

public class ContactLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private final ContactsCallback callback;
    private Context context;
    /**
     * Filled by pass one and read by pass two; it is replaced with a new list on every pass-one
     * result.
     */
    List<RunnerContact> allContacts;
    private List<RunnerContact> contactsWithEmail;
    private LoaderManager loaderManager;

    public ContactLoader(Context context, LoaderManager loaderManager, ContactsCallback callback) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.callback = callback;
    }

    private void notifyCallback() {
        callback.onContactsLoaded(contactsWithEmail);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new CursorLoader(context, ContactQuery.contentUri, ContactQuery.projection,
                        ContactQuery.selection, null, ContactQuery.sortOrder);

            case 2:
                // data1 holds the e-mail address
                return new CursorLoader(context, EmailQuery.contentUri, EmailQuery.projection,
                        Email.DATA1 + "<>''", null, "contact_id");
        }

        // Ids other than 1 and 2 get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case 1:
                allContacts = new ArrayList<>();
                if (data != null) {
                    if (data.moveToFirst()) {
                        do {
                            // Column indexes follow ContactQuery.projection: 0 is the contact id
                            // and 1 the display name.
                            int recordId = data.getInt(0);
                            String name = data.getString(1);
                            allContacts.add(new RunnerContact(recordId, name));
                        } while (data.moveToNext());
                    }
                }

                // The e-mail pass starts only when at least one contact was read. restartLoader
                // replaces any earlier loader with id 2, so addresses are matched against this
                // fresh list.
                if (allContacts.size() > 0) {
                    loaderManager.restartLoader(2, null, this);
                } else notifyNoContacts();
                break;

            case 2: {
                if (data != null) {
                    if (data.moveToFirst()) {
                        do {
                            // Columns follow EmailQuery.projection: 0 is the owning contact id and
                            // 1 the address.
                            int recordId = data.getInt(0);
                            String email = data.getString(1);

                            attachEmail(recordId, email);
                        } while (data.moveToNext());
                    }
                }
                // Contacts without any attached address are dropped here; for example, three
                // contacts where only one has an address yield a one-element list.
                contactsWithEmail = new ArrayList<>();
                for (RunnerContact contact : allContacts) {
                    if (contact.getItems().size() > 0) contactsWithEmail.add(contact);
                }
                notifyCallback();
            }
            break;

        }
    }

    private void notifyNoContacts() {
    }

    /**
     * Linear search that stops at the first contact with the matching id. An address whose contact
     * was not read in pass one, such as one outside a visible group, is ignored.
     */
    private void attachEmail(int recordId, String email) {
        if (allContacts == null || allContacts.isEmpty()) return;

        for (RunnerContact contact : allContacts) {
            if (contact.getRecordId() == recordId) {
                contact.addItem(email);
                return;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Field initializers of this interface run in textual order, and buildProjection reads
     * sortOrder. sortOrder must therefore stay declared above projection, or the projection would
     * get a null third column.
     */
    interface ContactQuery {
        @SuppressLint("InlinedApi")
        String selection = buildSelection();

        /**
         * Sorts by the primary sort key where AndroidUtils reports Honeycomb or later, otherwise
         * by display name; the same column is added as the projection's third entry.
         */
        @SuppressLint("InlinedApi")
        String sortOrder =
                ((AndroidUtils.isHoneycombOrLater())
                        ?
                        Contacts.SORT_KEY_PRIMARY
                        :
                        Contacts.DISPLAY_NAME
                );
        Uri contentUri = Contacts.CONTENT_URI;
        @SuppressLint("InlinedApi")
        String[] projection = buildProjection();
        Uri filterUri = Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
        private static String buildSelection() {
            StringBuilder selection = new StringBuilder();
            AndroidUtils.isHoneycombOrLater();
            selection.append(Contacts.DISPLAY_NAME).append("<>'' AND ")
                    .append(Contacts.IN_VISIBLE_GROUP).append("=1");
            return selection.toString();
        }

        @SuppressLint("InlinedApi")
        private static String[] buildProjection() {
            return new String[]{
                    Contacts._ID
                    , (((AndroidUtils.isHoneycombOrLater())
                    ?
                    Contacts.DISPLAY_NAME
                    :
                    Phone.DISPLAY_NAME))
                    , sortOrder
            };
        }
    }

    interface ContactsCallback {
        void onContactsLoaded(List<RunnerContact> contacts);
    }

    private interface EmailQuery {
        Uri    contentUri   =   (( CommonDataKinds.Email.CONTENT_URI         ));
        Uri    filterUri   =   (( CommonDataKinds.Email.CONTENT_FILTER_URI ));

        @SuppressLint ( "InlinedApi" )
        String[] projection =
                (
                (( new String[]
                            {

                                    Email.CONTACT_ID
                                    , Email.DATA1

                            }
                        ))
                );
    }
}
