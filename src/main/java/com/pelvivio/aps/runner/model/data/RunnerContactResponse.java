/*
 * Pairs a contact record id with the app users matched to it, converting each service domain
 * MobileUser into the app's MobileUser. The pair is carried between components through a parcel.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnoro.consumer.spider.apis.domain.ContactUser;

import java.util.ArrayList;
import java.util.List;

public class RunnerContactResponse implements Parcelable {

    int recordId;
    List<MobileUser> mobileUsers;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.recordId);
        // writeList stores each MobileUser together with its class name, which is why reading it
        // back needs a class loader that can resolve that class.
        dest.writeList(this.mobileUsers);
        // Writes an empty array after the list that the parcel constructor reads and discards; it stays
        // at the end so the fields before it still read correctly.
        dest.writeParcelableArray(new MobileUser[]{}, flags);
    }

    public RunnerContactResponse(ContactUser contactUser) {
        this.recordId = contactUser.getRecordId();
        mobileUsers = new ArrayList<>();
        // A null user list from the service leaves an empty list rather than null.
        if (contactUser.getMobileUsers() != null) {
            for (com.ralnoro.consumer.spider.apis.domain.MobileUser resultsUser : contactUser.getMobileUsers()) {
                mobileUsers.add(new MobileUser(resultsUser));
            }
        }
    }

    private RunnerContactResponse(Parcel in) {
        this.recordId = in.readInt();
        // The MobileUser class loader lets the list reader find MobileUser's CREATOR for each
        // element that writeList wrote.
        mobileUsers = in.readArrayList(MobileUser.class.getClassLoader());
        in.readParcelableArray(MobileUser.class.getClassLoader());
    }

    public static final Creator<RunnerContactResponse> CREATOR = new Creator<RunnerContactResponse>() {
        @Override
        public RunnerContactResponse createFromParcel(Parcel in) {
            return new RunnerContactResponse(in);
        }

        @Override
        public RunnerContactResponse[] newArray(int size) {
            return new RunnerContactResponse[size];
        }
    };
}
