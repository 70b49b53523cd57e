/*
 * Holds a contact record's numeric id, a label and a growing list of email addresses, passed
 * between components as a Parcelable and sent out as JSON through toJson. The parcel form writes
 * the id, the label and the email list in that order, and the Parcel constructor reads them back
 * in the same order.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunnerContact implements Parcelable {

    public static final Creator<RunnerContact> CREATOR = new RunnerContactCreator();
    int recordId;
    String label;
    List<String> emails;

    public RunnerContact(int recordId, String label) {
        this.recordId = recordId;
        this.label = label;
        emails = new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.recordId);
        dest.writeString(this.label);
        dest.writeStringList(this.emails);
    }

    RunnerContact(Parcel in) {
        this.recordId = in.readInt();
        this.label = in.readString();
        // readStringList fills the list it is given, so the list must exist before the call.
        this.emails = new ArrayList<String>();
        in.readStringList(this.emails);
    }

    public int getRecordId() {
        return recordId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this contact.
     */
    public List<String> getEmails() {
        return emails;
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    /**
     * The JSON carries only recordId and the emails in list order; the label is left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("recordId", recordId);

        JSONArray emailsArray = new JSONArray();
        for (String email : emails) {
            emailsArray.put(email);
        }
        jsonObject.put("emails", emailsArray);

        return jsonObject;
    }

}
