/*
 * Represents a friend's completed workout, parsed from a server JSON object, carried between
 * Android components as a Parcelable and compared by value. The JSON constructor requires
 * completionDate and displayName and takes the other keys only when present; the date is parsed
 * with one shared UTC formatter. writeToParcel and the private Parcel constructor must keep the
 * same field order. That order is friendId, then completion time in milliseconds, then
 * flag-prefixed feeling and message, then displayName written directly, then flag-prefixed
 * pictureUrl and guid. equals and hashCode cover the same seven fields, so equal instances share a
 * hash.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentFriendsWorkout implements Parcelable {

    /**
     * Shared by every instance. It expects a three-letter English weekday and month, a two-digit
     * day, 24-hour time, the literal UTC and a four-digit year, and reads the text as UTC so the
     * result does not depend on the device time zone.
     */
    private static final DateFormat dateFormat;
    public static final Creator<RecentFriendsWorkout> CREATOR;
    String friendId;
    Date completionDate;
    Integer feeling;
    String message;
    String displayName;
    String pictureUrl;
    String guid;

    static {
        dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        CREATOR = new RecentFriendsWorkoutCreator();
    }

    public RecentFriendsWorkout(JSONObject jsonObject) throws ParseException, JSONException {
        if (jsonObject.has("userId") && !jsonObject.isNull("userId")) {
            this.friendId = jsonObject.getString("userId");
        } else if (jsonObject.has("facebookId") && !jsonObject.isNull("facebookId")) {
            this.friendId = jsonObject.getString("facebookId");
        }
        // Unlike the optional keys, completionDate is mandatory. A missing key throws
        // JSONException and text not matching dateFormat throws ParseException, so completionDate
        // is never null once this constructor returns.
        this.completionDate = dateFormat.parse(jsonObject.getString("completionDate"));
        if (jsonObject.has("feeling") && !jsonObject.isNull("feeling")) {
            this.feeling = jsonObject.getInt("feeling");
        }
        if (jsonObject.has("message") && !jsonObject.isNull("message")) {
            this.message = jsonObject.getString("message");
        }
        // displayName is likewise required; getString throws JSONException when the key is
        // missing.
        this.displayName = jsonObject.getString("displayName");
        if (jsonObject.has("guid") && !jsonObject.isNull("guid")) {
            this.guid = jsonObject.getString("guid");
        }
        if (jsonObject.has("pictureUrl") && !jsonObject.isNull("pictureUrl")) {
            this.pictureUrl = jsonObject.getString("pictureUrl");
        }
        if (TextUtils.isEmpty(pictureUrl)) {
            this.pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * completionDate must be non-null here, as it is after either constructor. friendId and
     * displayName go through writeString directly, which carries null as well as text, so they
     * need no presence flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(friendId);
        dest.writeLong(completionDate.getTime());

        // feeling is boxed so that a missing value stays distinct from 0, and the flag keeps that
        // difference across the parcel.
        if (feeling == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(feeling);
        }

        if (TextUtils.isEmpty(message)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(message);
        }

        dest.writeString(displayName);

        if (TextUtils.isEmpty(pictureUrl)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(pictureUrl);
        }

        if (TextUtils.isEmpty(guid)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(guid);
        }
    }

    /**
     * The Date is rebuilt from its millisecond value, so the original and the copy stay equal on
     * that field.
     */
    private RecentFriendsWorkout(Parcel in) {
        this.friendId = in.readString();
        this.completionDate = new Date(in.readLong());
        if (in.readInt() == 1) {
            this.feeling = in.readInt();
        } else {
            this.feeling = null;
        }
        if (in.readInt() == 1) {
            this.message = in.readString();
        } else {
            this.message = null;
        }
        this.displayName = in.readString();
        if (in.readInt() == 1) {
            this.pictureUrl = in.readString();
        } else {
            this.pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
        if (in.readInt() == 1) {
            this.guid = in.readString();
        } else {
            this.guid = null;
        }
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public Integer getFeeling() {
        return feeling;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getMessage() {
        return message;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Two null fields count as equal, and a null against a value counts as different. An empty
     * message, pictureUrl or guid reads back changed after a parcel round trip, so such a copy is
     * not equal to its source.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecentFriendsWorkout)) return false;

        RecentFriendsWorkout that = (RecentFriendsWorkout) o;

        return !(completionDate != null ? !completionDate.equals(that.completionDate) : that.completionDate != null) &&
                !(displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) &&
                !(feeling != null ? !feeling.equals(that.feeling) : that.feeling != null) &&
                !(friendId != null ? !friendId.equals(that.friendId) : that.friendId != null) &&
                !(message != null ? !message.equals(that.message) : that.message != null) &&
                !(pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) &&
                !(guid != null ? !guid.equals(that.guid) : that.guid != null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares with the usual multiplier of 31, using 0
        // for each null, so equal objects give equal hashes.
        int result = friendId != null ? friendId.hashCode() : 0;
        result = 31 * result + (completionDate != null ? completionDate.hashCode() : 0);
        result = 31 * result + (feeling != null ? feeling.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (guid != null ? guid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RecentFriendsWorkout{" +
                "mFriendId='" + friendId + '\'' +
                ", mCompletionDate=" + completionDate +
                ", mFeeling=" + feeling +
                ", mMessage='" + message + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mPictureUrl='" + pictureUrl + '\'' +
                ", mGuid='" + guid + '\'' +
                '}';
    }

}
