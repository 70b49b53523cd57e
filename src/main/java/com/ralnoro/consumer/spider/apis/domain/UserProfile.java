/*
 * Read-only holder for the signed-in user's account profile: photo, names, birth date, contact
 * details and postal address. Several Java names differ from their JSON keys, which the
 * @JsonProperty annotations map. A profile read here can be copied field by field into a
 * UserProfileRequest, whose field names are those same keys.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Account profile returned by getUserProfile; the address keys are the ones updateUserProfile
 * sends.
 */
public class UserProfile implements Serializable {

    private String profilePhoto;
    private String displayName;
    private String firstName;
    private String lastName;
    /**
     * Renamed fields: birthday, street, address2, state and zip read the keys named in their
     * annotations, so a Java rename is harmless only while the annotation stays.
     */
    @JsonProperty("dateOfBirth")
    private Date birthday;
    private String email;
    private String gender;
    private String phoneNumber;
    @JsonProperty("addressLine1")
    private String street;
    @JsonProperty("addressLine2")
    private String address2;
    private String city;
    @JsonProperty("stateProvince")
    private String state;
    @JsonProperty("postalCode")
    private String zip;
    private String country;

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * A java.util.Date with no time-zone handling of its own; it holds whatever instant the mapper
     * parsed.
     */
    public Date getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }
}
