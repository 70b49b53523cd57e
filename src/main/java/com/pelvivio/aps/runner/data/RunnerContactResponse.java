/*
 * Parses a server reply that pairs a contact record id with zero or more MobileUser entries, and
 * carries it between components as a Parcelable. The JSON constructor needs recordId and builds
 * one MobileUser per element of the optional mobileUsers array. The parcel form writes the id, the
 * list and an empty array, and the private Parcel constructor reads all three back in that order.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunnerContactResponse implements Parcelable {

    public static final Creator<RunnerContactResponse> CREATOR = new RunnerContactResponseCreator();
    int recordId;
    List<MobileUser> mobileUsers;

    public RunnerContactResponse(JSONObject jsonObject) throws JSONException {
        // getInt throws JSONException when recordId is missing or not numeric.
        this.recordId = jsonObject.getInt("recordId");
        // The list is created before the optional array is checked, so a missing or null
        // mobileUsers gives an empty list rather than null.
        this.mobileUsers = new ArrayList<MobileUser>();

        if (jsonObject.has("mobileUsers") && !jsonObject.isNull("mobileUsers")) {
            JSONArray mobileUsersJson = jsonObject.getJSONArray("mobileUsers");

            for (int i = 0; i < mobileUsersJson.length(); i++) {
                JSONObject jsonObj = mobileUsersJson.getJSONObject(i);
                MobileUser mobileUser = new MobileUser(jsonObj);
                mobileUsers.add(mobileUser);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.recordId);
        // writeList writes MobileUser entries through the Parcel's generic value path, and the
        // Parcel constructor reads them back with readArrayList. The empty array written after
        // them is read back and discarded by this class's constructor.
        dest.writeList(this.mobileUsers);
        dest.writeParcelableArray(new MobileUser[0], flags);
    }

    private RunnerContactResponse(Parcel in) {
        this.recordId = in.readInt();
        this.mobileUsers = in.readArrayList(MobileUser.class.getClassLoader());
        in.readParcelableArray(MobileUser.class.getClassLoader());
    }

    public int getRecordId() {
        return recordId;
    }

    public List<MobileUser> getMobileUsers() {
        return mobileUsers;
    }

}
