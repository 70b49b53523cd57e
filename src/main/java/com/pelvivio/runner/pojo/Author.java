/*
 * Carries a post author's person ID, display name, picture URL and user type, with value equality
 * over all four fields. It can travel through Java serialization or as an Android Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, and CREATOR
 * is the static field Android uses to rebuild instances.
 */
package com.pelvivio.runner.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Author POJO
 */
public class Author implements Serializable, Parcelable {

    private Long mobilePersonId;
    private String displayName;
    private String pictureUrl;
    private String userType;

    public Author() {}

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Author)) return false;

		Author author = (Author) o;

		// Each field comparison is null-safe: two nulls match, but a null and a value do not.
		if (mobilePersonId != null ? !mobilePersonId.equals(author.mobilePersonId) : author.mobilePersonId != null)
			return false;
		if (displayName != null ? !displayName.equals(author.displayName) : author.displayName != null) return false;
		if (pictureUrl != null ? !pictureUrl.equals(author.pictureUrl) : author.pictureUrl != null) return false;
		return !(userType != null ? !userType.equals(author.userType) : author.userType != null);

	}

    public String getDisplayName() {
        return displayName;
    }

    public Long getMobilePersonId() {
        return mobilePersonId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getUserType() {
        return userType;
    }

    @Override
	public int hashCode() {
		// Mirrors equals field for field, so equal authors hash alike, and a null field adds 0.
		// Example: ID 1 with the other fields null gives 1, then 31, 961 and 29791.
		int result = mobilePersonId != null ? mobilePersonId.hashCode() : 0;
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
		result = 31 * result + (userType != null ? userType.hashCode() : 0);
		return result;
	}

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMobilePersonId(Long mobilePersonId) {
        this.mobilePersonId = mobilePersonId;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }


/* **************************************************************************************************
                                                Parcelable Methods
    **************************************************************************************************/

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag ahead of the Long, which lets a null ID survive the round
        // trip; the three strings follow in the order the constructor reads them.
        dest.writeValue(mobilePersonId);
        dest.writeString(displayName);
        dest.writeString(pictureUrl);
        dest.writeString(userType);
    }

    protected Author(Parcel in) {
        this.mobilePersonId = (Long) in.readValue(Long.class.getClassLoader());
        this.displayName = in.readString();
        this.pictureUrl = in.readString();
        this.userType = in.readString();
    }

    public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
