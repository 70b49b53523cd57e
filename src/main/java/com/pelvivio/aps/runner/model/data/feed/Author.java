/*
 * Copies a feed author's id, display name, picture URL and user type out of the spider API domain
 * object so the copy can travel through Android Parcels. The spider constructor fills the fields.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances through the Parcel constructor.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.aps.runner.model.data.MobileUser;

public class Author implements Parcelable {
    private long mobilePersonId;
    private String displayName;
    private String pictureUrl;
    MobileUser.UserType userType;

    /**
     * A null source leaves the defaults: id 0, and null name, picture and type.
     */
    public Author(com.ralnoro.consumer.spider.apis.domain.Author spiderAuthor) {
        if (spiderAuthor == null) {
            return;
        }
        mobilePersonId = spiderAuthor.getMobilePersonId();
        displayName = spiderAuthor.getDisplayName();
        pictureUrl = spiderAuthor.getPictureUrl();
        userType = MobileUser.UserType.valueForName(spiderAuthor.getUserType());
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getMobilePersonId() {
        return mobilePersonId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public MobileUser.UserType getUserType() {
        return userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mobilePersonId);
        dest.writeString(this.displayName);
        dest.writeString(this.pictureUrl);
        // The type is stored as its ordinal, with -1 standing for null, so the reader below must
        // use the same UserType constant order.
        dest.writeInt(this.userType == null ? -1 : this.userType.ordinal());
    }

    protected Author(Parcel in) {
        this.mobilePersonId = in.readLong();
        this.displayName = in.readString();
        this.pictureUrl = in.readString();
        int tmpUserType = in.readInt();
        // -1 maps back to null. Any other value indexes values(), so it must be an ordinal written
        // by writeToParcel.
        this.userType = tmpUserType == -1 ? null : MobileUser.UserType.values()[tmpUserType];
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
