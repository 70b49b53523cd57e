/*
 * Holds the high-five and comment counts for one workout, keyed by the workout's guid, and passes
 * them between Android components as a Parcelable. An instance comes from a service response
 * entity, from a database cursor row, or back out of a parcel through CREATOR. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.pelvivio.aps.runner.model.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnoro.consumer.spider.apis.response.CommentCheerTotalsResults;

public class HighFiveCommentTotal implements Parcelable {

    private String workoutGuid;
    private int highFiveTotal;
    private int commentTotal;

    public int getCommentTotal() {
        return commentTotal;
    }

    public int getHighFiveTotal() {
        return highFiveTotal;
    }

    public String getWorkoutGuid() {
        return workoutGuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A leading 0 or 1 flag records whether a guid string follows, so a null guid comes back
        // as null instead of being written as a string.
        if (workoutGuid == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(workoutGuid);
        }

        dest.writeInt(highFiveTotal);
        dest.writeInt(commentTotal);
    }

    public HighFiveCommentTotal(CommentCheerTotalsResults.TotalsOfWorkout entity) {
        workoutGuid = entity.getWorkoutGuid();
        highFiveTotal = entity.getHighFiveTotal();
        commentTotal = entity.getCommentTotal();
    }

    public HighFiveCommentTotal(Cursor cursor) {
        // A null cursor leaves the guid null and both totals at zero. Otherwise the cursor must
        // already sit on a row that has guid, high_five_total and comment_total columns.
        if (cursor == null) {
            return;
        }
        workoutGuid = cursor.getString(cursor.getColumnIndex("guid"));
        highFiveTotal = cursor.getInt(cursor.getColumnIndex("high_five_total"));
        commentTotal = cursor.getInt(cursor.getColumnIndex("comment_total"));
    }

    private HighFiveCommentTotal(Parcel in) {
        if (in.readInt() == 1) {
            workoutGuid = in.readString();
        } else {
            workoutGuid = null;
        }
        highFiveTotal = in.readInt();
        commentTotal = in.readInt();
    }

    public static final Creator<HighFiveCommentTotal> CREATOR = new Creator<HighFiveCommentTotal>() {
        @Override
        public HighFiveCommentTotal createFromParcel(Parcel in) {
            return new HighFiveCommentTotal(in);
        }

        @Override
        public HighFiveCommentTotal[] newArray(int size) {
            return new HighFiveCommentTotal[size];
        }
    };
}
