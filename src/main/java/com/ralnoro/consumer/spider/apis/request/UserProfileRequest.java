/*
 * Request body for a profile update. It holds the profile token and every editable profile field,
 * each with a getter and setter and no checks. The Java names are the JSON keys themselves, the
 * same keys UserProfile reads under its renamed fields. A screen can therefore fill this from a
 * UserProfile it got earlier, change some values and send the whole set back. The token is the
 * only field with no counterpart in UserProfile and must be set separately.
 */
package com.ralnoro.consumer.spider.apis.request;

import java.util.Date;

/**
 * Profile fields sent to updateUserProfile; the profile token names the account to update.
 */
public class UserProfileRequest extends FitnessRequest {

    /**
     * Every field starts null; whether unset fields are left out or sent as null depends on the
     * mapper's inclusion settings, not on this class.
     */
    private String profileToken;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Sent as a java.util.Date, so its JSON form comes from the mapper's date handling.
     */
    private Date dateOfBirth;
    private String gender;
    private String phoneNumber;
    /**
     * Maps to UserProfile.street, just as addressLine2, stateProvince and postalCode map to
     * address2, state and zip.
     */
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String stateProvince;
    private String postalCode;
    private String country;

    public String getProfileToken() {
        return profileToken;
    }

    public void setProfileToken(String profileToken) {
        this.profileToken = profileToken;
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

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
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
}
