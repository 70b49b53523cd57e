/*
 * Holds the high-five and comment counts for one workout, identified by its guid. It can be built
 * from a JSON object, from the current row of a database cursor, or from a Parcel, and missing
 * input leaves a null guid and zero counts.
 */
package com.pelvivio.aps.runner.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HighFiveCommentTotal implements Parcelable {
    private String workoutGuid;
    private int highFiveTotal;
    private int commentTotal;

    /**
     * Only keys that are present are read; absent keys, or a null json, leave the guid null and
     * the counts 0.
     */
    public HighFiveCommentTotal(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("workoutGuid")) {
                workoutGuid = json.getString("workoutGuid");
            }
            if (json.has("highFiveTotal")) {
                highFiveTotal = json.getInt("highFiveTotal");
            }
            if (json.has("commentTotal")) {
                commentTotal = json.getInt("commentTotal");
            }
        }
    }

    /**
     * Reads the current row, so the caller must have moved the cursor to a valid position first.
     */
    public HighFiveCommentTotal(Cursor cursor) {
        if (cursor != null) {
            workoutGuid = cursor.getString(cursor.getColumnIndex("guid"));
            highFiveTotal = cursor.getInt(cursor.getColumnIndex("high_five_total"));
            commentTotal = cursor.getInt(cursor.getColumnIndex("comment_total"));
        }
    }

    public String getWorkoutGuid() {
        return workoutGuid;
    }

    public int getHighFiveTotal() {
        return highFiveTotal;
    }

    public int getCommentTotal() {
        return commentTotal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence flag lets a null guid survive the round trip, unlike the default-URL handling
        // in the user classes.
        if (workoutGuid == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(workoutGuid);
        }
        dest.writeInt(highFiveTotal);
        dest.writeInt(commentTotal);
    }

    public static final Parcelable.Creator<HighFiveCommentTotal> CREATOR = new HighFiveCommentTotalCreator();

    /**
     * Reads the flag, guid, high-five count and comment count in the order writeToParcel wrote
     * them.
     */
    private HighFiveCommentTotal(Parcel in) {
        if (in.readInt() == 1)
            workoutGuid = in.readString();
        else
            workoutGuid = null;
        highFiveTotal = in.readInt();
        commentTotal = in.readInt();
    }
}
