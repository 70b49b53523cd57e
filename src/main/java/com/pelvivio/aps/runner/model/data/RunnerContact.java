/*
 * Groups a contact record's id and label with a list of string items that are added one at a time
 * through addItem. It is parcelled as the id, then the label, then the string list, and read back
 * in the same order.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RunnerContact implements Parcelable {

    int recordId;
    String label;

    List<String> items;

    public String getLabel() {
        return label;
    }

    public List<String> getItems() {
        return items;
    }

    public int getRecordId() {
        return recordId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.recordId);
        dest.writeString(this.label);
        dest.writeStringList(this.items);
    }

    public RunnerContact(int recordId, String label) {
        this.recordId = recordId;
        this.label = label;
        this.items = new ArrayList<>();
    }

    public void addItem(String item) {
        items.add(item);
    }

    private RunnerContact(Parcel in) {
        this.recordId = in.readInt();
        this.label = in.readString();
        this.items = new ArrayList<>();
        // readStringList fills a list that already exists, so the list is created first; as a
        // result, items is non-null after either constructor.
        in.readStringList(this.items);
    }

    public static final Creator<RunnerContact> CREATOR = new Creator<RunnerContact>() {
        @Override
        public RunnerContact createFromParcel(Parcel in) {
            return new RunnerContact(in);
        }

        @Override
        public RunnerContact[] newArray(int size) {
            return new RunnerContact[size];
        }
    };
}
