/*
 * Models a user's profile, holding names, avatar, birth date, contact details, postal address and
 * gender. A profile can be filled from a server JSON object, edited through setters and passed
 * between Android components as a Parcelable. The JSON constructor copies each present, non-null
 * key and converts dateOfBirth and gender through the static parse helpers, which
 * getDateOfBirthString and getGenderString reverse. writeToParcel and the private Parcel
 * constructor exchange profileId, then one 0/1 presence flag plus value per optional field, so
 * both must list the fields in the same order.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {

    private static final String TAG = UserProfile.class.getSimpleName();
    public static final Creator<UserProfile> CREATOR = new UserProfileCreator();
    /**
     * Assigned only by the Parcel constructor; otherwise it keeps its default of 0. It leads every
     * parcel.
     */
    private long profileId;
    private String avatarUrl;
    private String displayName;
    private String firstName;
    private String lastName;
    /**
     * Parsed in the device's default time zone, since neither formatter sets one.
     */
    private Date dateOfBirth;
    private String email;
    /**
     * Null after the no-argument constructor or a null JSON object; the JSON and Parcel
     * constructors otherwise set at least NONE.
     */
    private Gender gender;
    private String phoneNumber;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String stateProvince;
    private String postalCode;
    private String country;

    /**
     * Leaves every field at its default, including a null gender; values come in through the
     * setters.
     */
    public UserProfile() {
    }

    /**
     * A null object returns at once and leaves every field null, including gender, whereas a
     * missing gender key gives NONE.
     */
    public UserProfile(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        if (jsonObject.has("avatarUrl") && !jsonObject.isNull("avatarUrl")) {
            avatarUrl = jsonObject.getString("avatarUrl");
        }
        if (jsonObject.has("displayName") && !jsonObject.isNull("displayName")) {
            displayName = jsonObject.getString("displayName");
        }
        if (jsonObject.has("firstName") && !jsonObject.isNull("firstName")) {
            firstName = jsonObject.getString("firstName");
        }
        if (jsonObject.has("lastName") && !jsonObject.isNull("lastName")) {
            lastName = jsonObject.getString("lastName");
        }
        if (jsonObject.has("dateOfBirth") && !jsonObject.isNull("dateOfBirth")) {
            // A value that fails to parse is logged and leaves dateOfBirth null rather than
            // failing the whole profile.
            dateOfBirth = parseDateOfBirth(jsonObject.getString("dateOfBirth"));
        }
        if (jsonObject.has("email") && !jsonObject.isNull("email")) {
            email = jsonObject.getString("email");
        }
        if (jsonObject.has("gender") && !jsonObject.isNull("gender")) {
            gender = parseGender(jsonObject.getString("gender"));
        } else {
            gender = Gender.NONE;
        }
        if (jsonObject.has("phoneNumber") && !jsonObject.isNull("phoneNumber")) {
            phoneNumber = jsonObject.getString("phoneNumber");
        }
        if (jsonObject.has("addressLine1") && !jsonObject.isNull("addressLine1")) {
            addressLine1 = jsonObject.getString("addressLine1");
        }
        if (jsonObject.has("addressLine2") && !jsonObject.isNull("addressLine2")) {
            addressLine2 = jsonObject.getString("addressLine2");
        }
        if (jsonObject.has("city") && !jsonObject.isNull("city")) {
            city = jsonObject.getString("city");
        }
        if (jsonObject.has("stateProvince") && !jsonObject.isNull("stateProvince")) {
            stateProvince = jsonObject.getString("stateProvince");
        }
        if (jsonObject.has("postalCode") && !jsonObject.isNull("postalCode")) {
            postalCode = jsonObject.getString("postalCode");
        }
        if (jsonObject.has("country") && !jsonObject.isNull("country")) {
            country = jsonObject.getString("country");
        }
    }

    /**
     * Matches MALE or FEMALE ignoring case, so "female" gives FEMALE. Null, empty or any other
     * text maps to NONE, and an unknown value never throws.
     */
    public static Gender parseGender(String genderString) {
        Gender gender = Gender.NONE;
        if (!TextUtils.isEmpty(genderString)){
            if (genderString.equalsIgnoreCase("MALE")) {
                gender = Gender.MALE;
            } else if (genderString.equalsIgnoreCase("FEMALE")) {
                gender = Gender.FEMALE;
            }
        }
        return gender;
    }

    /**
     * Inverse of parseGender. NONE or a null gender gives an empty string, which parseGender maps
     * back to NONE.
     */
    public String getGenderString() {
        String genderString = "";
        if (gender == Gender.MALE) {
            genderString = "MALE";
        } else if (gender == Gender.FEMALE) {
            genderString = "FEMALE";
        }
        return genderString;
    }

    /**
     * Expects a three-letter English month, a two-digit day, a comma and a four-digit year.
     * Locale.US keeps English month names readable on devices set to other languages. Returns null
     * for empty input or text that fails to parse.
     */
    public static Date parseDateOfBirth(String dateOfBirthString) {
        Date dateOfBirth = null;
        if (!TextUtils.isEmpty(dateOfBirthString)) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            try {
                dateOfBirth = formatter.parse(dateOfBirthString);
            } catch (ParseException e) {
                Log.e(TAG, "birth day time format error: " + e.getMessage());
            }
        }
        return dateOfBirth;
    }

    /**
     * Returns null when no birth date is set. The time of day is dropped, so a Date carrying hours
     * parses back as midnight of that day.
     */
    public String getDateOfBirthString() {
        String dateOfBirthString = null;
        if (dateOfBirth != null) {
            // This formatter uses Locale.US, like parseDateOfBirth, so its output parses back
            // on any device.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            dateOfBirthString = formatter.format(dateOfBirth);
        }
        return dateOfBirthString;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDateOfBirth() {
        return this.dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty strings are sent as absent, so after a round trip they read back as null. A birth date
     * goes as its millisecond value and the gender as its enum ordinal.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(profileId);

        if (TextUtils.isEmpty(avatarUrl)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(avatarUrl);
        }

        if (TextUtils.isEmpty(displayName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(displayName);
        }

        if (TextUtils.isEmpty(firstName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(firstName);
        }

        if (TextUtils.isEmpty(lastName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(lastName);
        }

        if (dateOfBirth == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(dateOfBirth.getTime());
        }

        if (TextUtils.isEmpty(email)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(email);
        }

        // Writing the ordinal ties the parcel to the declaration order of Gender's constants,
        // because the reader indexes Gender.values() with the same number.
        if (gender == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(gender.ordinal());
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(phoneNumber);
        }

        if (TextUtils.isEmpty(addressLine1)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(addressLine1);
        }

        if (TextUtils.isEmpty(addressLine2)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(addressLine2);
        }

        if (TextUtils.isEmpty(city)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(city);
        }

        if (TextUtils.isEmpty(stateProvince)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(stateProvince);
        }

        if (TextUtils.isEmpty(postalCode)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(postalCode);
        }

        if (TextUtils.isEmpty(country)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(country);
        }
    }

    /**
     * Fields whose flag is 0 keep their Java default of null, except gender, which is set to NONE.
     * A profile written with a null gender therefore comes back with NONE.
     */
    private UserProfile(Parcel in) {
        this.profileId = in.readLong();

        if (in.readInt() == 1) {
            this.avatarUrl = in.readString();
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
            // Rebuilds the same instant from milliseconds, so no time-zone conversion happens
            // across the parcel.
            this.dateOfBirth = new Date(in.readLong());
        }

        if (in.readInt() == 1) {
            this.email = in.readString();
        }

        if (in.readInt() == 1) {
            this.gender = Gender.values()[in.readInt()];
        } else {
            this.gender = Gender.NONE;
        }

        if (in.readInt() == 1) {
            this.phoneNumber = in.readString();
        }

        if (in.readInt() == 1) {
            this.addressLine1 = in.readString();
        }

        if (in.readInt() == 1) {
            this.addressLine2 = in.readString();
        }

        if (in.readInt() == 1) {
            this.city = in.readString();
        }

        if (in.readInt() == 1) {
            this.stateProvince = in.readString();
        }

        if (in.readInt() == 1) {
            this.postalCode = in.readString();
        }

        if (in.readInt() == 1) {
            this.country = in.readString();
        }
    }

}
