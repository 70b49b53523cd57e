/*
 * Holds a user's profile: names, photo, birthday, email, gender, phone and postal address, copied
 * from a service domain profile and passed between components as a Parcelable. parseGender turns
 * gender into a three-valued enum, and getGenderName turns it back into text. In the parcel, every
 * field after the id comes after a 0/1 presence flag. The parcel constructor must read flags and
 * values in exactly the order writeToParcel writes them.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public class UserProfile implements Parcelable {

    public enum GENDER_CATEGORY {NONE, MALE, FEMALE}

    /**
     * Compares case-insensitively against "MALE" and "FEMALE". Null, empty or any other text gives
     * NONE, so the result is never null. For example "female" gives FEMALE and "other" gives NONE.
     */
    public static GENDER_CATEGORY parseGender(String gender) {
        GENDER_CATEGORY category = GENDER_CATEGORY.NONE;
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("MALE")) {
                category = GENDER_CATEGORY.MALE;
            } else if (gender.equalsIgnoreCase("FEMALE")) {
                category = GENDER_CATEGORY.FEMALE;
            }
        }
        return category;
    }

    private long userId;
    private String profilePhoto;
    private String displayName;
    private String firstName;
    private String lastName;
    /**
     * Held as a Date object; getBirthday returns this same instance, so changing that Date changes
     * the profile.
     */
    private Date birthday;
    private String email;
    private GENDER_CATEGORY gender;
    private String phoneNumber;
    private String street;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress2() {
        return address2;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public GENDER_CATEGORY getGender() {
        return gender;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        // The flags use TextUtils.isEmpty, so an empty string is written as absent and becomes
        // null after the round trip.
        if (TextUtils.isEmpty(this.profilePhoto)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.profilePhoto);
        }
        if (TextUtils.isEmpty(this.displayName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.displayName);
        }
        if (TextUtils.isEmpty(this.firstName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.firstName);
        }
        if (TextUtils.isEmpty(this.lastName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.lastName);
        }
        // The birthday is written as milliseconds since the epoch from getTime, and the parcel
        // constructor rebuilds an equal Date from that long.
        if (this.birthday == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(this.birthday.getTime());
        }
        if (TextUtils.isEmpty(this.email)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.email);
        }
        if (this.gender == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            // Gender is written as its ordinal, so the enum order NONE, MALE, FEMALE must be the
            // same for writing and reading; reordering the constants changes what a parcel decodes
            // to.
            dest.writeInt(this.gender.ordinal());
        }
        if (TextUtils.isEmpty(this.phoneNumber)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.phoneNumber);
        }
        if (TextUtils.isEmpty(this.street)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.street);
        }
        if (TextUtils.isEmpty(this.address2)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.address2);
        }
        if (TextUtils.isEmpty(this.city)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.city);
        }
        if (TextUtils.isEmpty(this.state)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.state);
        }
        if (TextUtils.isEmpty(this.zip)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.zip);
        }
        if (TextUtils.isEmpty(this.country)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(this.country);
        }
    }

    /**
     * Leaves every object field null, gender included, and userId at 0; getGenderName then returns
     * "".
     */
    public UserProfile() {
    }

    public UserProfile(com.ralnoro.consumer.spider.apis.domain.UserProfile resultsProfile) {
        this.profilePhoto = resultsProfile.getProfilePhoto();
        this.displayName = resultsProfile.getDisplayName();
        this.firstName = resultsProfile.getFirstName();
        this.lastName = resultsProfile.getLastName();
        this.birthday = resultsProfile.getBirthday();
        this.email = resultsProfile.getEmail();
        // parseGender turns the service's free-text gender into the enum, so gender is never null
        // after this constructor.
        this.gender = parseGender(resultsProfile.getGender());
        this.phoneNumber = resultsProfile.getPhoneNumber();
        this.street = resultsProfile.getStreet();
        this.address2 = resultsProfile.getAddress2();
        this.city = resultsProfile.getCity();
        this.state = resultsProfile.getState();
        this.zip = resultsProfile.getZip();
        this.country = resultsProfile.getCountry();
    }

    public String getGenderName() {
        // Reverses parseGender for MALE and FEMALE. NONE and null both give an empty string, so
        // parseGender(getGenderName()) gives back the same category, with null treated as NONE.
        return gender == GENDER_CATEGORY.MALE ? "MALE" : gender == GENDER_CATEGORY.FEMALE ? "FEMALE" : "";
    }

    private UserProfile(Parcel in) {
        this.userId = in.readLong();
        // Each string is read only when its flag is 1. A 0 flag was written with no value after
        // it, so reading a string there would shift every following field.
        if (in.readInt() == 1) {
            this.profilePhoto = in.readString();
        }
        if (in.readInt() == 1) {
            this.displayName = in.readString();
        }
        if (in.readInt() == 1) {
            this.firstName = in.readString();
        }
        if (in.readInt() == 1) {
            this.lastName = in.readString();
        }
        if (in.readInt() == 1) {
            this.birthday = new Date(in.readLong());
        }
        if (in.readInt() == 1) {
            this.email = in.readString();
        }
        // A missing string stays null, but a missing gender becomes NONE, so a profile parcelled
        // with a null gender comes back with NONE.
        if (in.readInt() == 1) {
            this.gender = GENDER_CATEGORY.values()[in.readInt()];
        } else {
            this.gender = GENDER_CATEGORY.NONE;
        }
        if (in.readInt() == 1) {
            this.phoneNumber = in.readString();
        }
        if (in.readInt() == 1) {
            this.street = in.readString();
        }
        if (in.readInt() == 1) {
            this.address2 = in.readString();
        }
        if (in.readInt() == 1) {
            this.city = in.readString();
        }
        if (in.readInt() == 1) {
            this.state = in.readString();
        }
        if (in.readInt() == 1) {
            this.zip = in.readString();
        }
        if (in.readInt() == 1) {
            this.country = in.readString();
        }
    }

    /**
     * Android finds this field by name to rebuild UserProfile objects from a parcel, so it must
     * stay public, static, final and named CREATOR.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
