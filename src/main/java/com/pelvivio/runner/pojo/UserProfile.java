/*
 * Read-side profile bean: Jackson fills it by setter names from the dataset reply, with custom
 * deserializers for the birthday and for gender. Keys not listed here are skipped. The bean has no
 * serializers of its own, so writing it uses the mapper's defaults for every field.
 */
package com.pelvivio.runner.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelvivio.runner.dataset.retrofit.GenderDeserializer;
import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeDeserializer;

import java.io.Serializable;
import java.util.Date;

/**
 * POJO for the signed-in user's profile as the dataset API returns it. A new instance has every
 * field null (gender NONE), so a profile holding only the edited fields can be sent as an update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile implements Serializable {

    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Empty or unreadable birthday text leaves null, so callers must treat a missing date and a
     * malformed date the same way.
     */
    @JsonDeserialize(using = ISO8601TimeDeserializer.class)
    private Date birthday;
    /**
     * The NONE default survives a reply that omits gender; when the key is present, whatever
     * GenderDeserializer returns replaces it.
     */
    @JsonDeserialize(using = GenderDeserializer.class)
    private Gender gender = Gender.NONE;
    private String phoneNumber;
    /**
     * The address keys are street, address2, city, state and zip, taken from these field names as
     * they stand; UserProfileRequest sends the address under different names.
     */
    private String street;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;
    /**
     * Kept as a plain string; nothing here checks its form.
     */
    private String profilePhoto;

    public UserProfile() {
    }

    public String getDisplayName() {
        return displayName;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * Accepts null, which undoes the NONE default.
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }
}
