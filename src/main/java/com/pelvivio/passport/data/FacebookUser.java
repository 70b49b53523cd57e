/*
 * Holds one Facebook profile as plain fields. Jackson fills it through the no-argument constructor
 * and the setters and skips any extra keys in the JSON, while the two- and three-argument
 * constructors build it in code. Nothing is checked, so any field may be null.
 */
package com.pelvivio.passport.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Facebook profile (id, name, email) read by the Facebook login; PassportSession stores it as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookUser implements Serializable {

    private String id;
    private String name;
    private String email;

    /**
     * For Jackson.
     */
    public FacebookUser() {
    }

    /**
     * Leaves email null, which is the same state as a profile read without an email address.
     */
    public FacebookUser(String id, String name) {
        this(id, name, null);
    }

    public FacebookUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "FacebookUser{id='" + id + "', name='" + name + "', email='" + email + "'}";
    }
}
