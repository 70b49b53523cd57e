/*
 * Mutable request bean that a caller fills field by field before it is serialized; the class-level
 * NON_NULL rule is what turns untouched fields into missing keys. The date of birth is the only
 * field with its own serializer, and the address fields use names that differ from those
 * UserProfile reads.
 */
package com.pelvivio.runner.dataset.retrofit.request.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeSerializer;
import com.pelvivio.runner.pojo.Gender;

import java.util.Date;

/**
 * Profile update: the profile token names the profile, and only the fields that were set (the
 * changed ones) are sent; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileRequest extends AccountVersionRequest {

    private String profileToken;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Written as UTC text with milliseconds, so a birthday held as midnight UTC on 4 May 1990 goes
     * out as 1990-05-04T00:00:00.000Z, while midnight in UTC-5 on the same day goes out as
     * 1990-05-04T05:00:00.000Z.
     */
    @JsonSerialize(using = ISO8601TimeSerializer.class)
    private Date dateOfBirth;
    private Gender gender;
    private String phoneNumber;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String stateProvince;
    private String postalCode;
    private String country;

    /**
     * Every field starts null, so a request sent without calling any setter carries none of this
     * class's keys.
     */
    public UserProfileRequest() {
        super();
    }

    public String getProfileToken() {
        return profileToken;
    }

    /**
     * The profile token follows the same rule: if it is left null, its key is missing from the
     * JSON too.
     */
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

    /**
     * Passing null removes the key again; under NON_NULL no field can be sent as an explicit null,
     * so null never appears as a value in the body.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * No serializer is set on this field, so gender is written with Jackson's default handling for
     * its type.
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
