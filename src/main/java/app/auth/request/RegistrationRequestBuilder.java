/*
 * Collects registration fields through chained setters and turns them into form parameters. build
 * emits client_id, then dob, email, firstname, lastname, password and passwordrepeat in that fixed
 * order whatever order the setters ran in. Each set field is nulled after use, so a reused builder
 * starts empty.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationRequestBuilder extends BaseRequestBuilder {
    
    private String firstname;
    private String lastname;
    private String email;
    private String password;
    private String passwordRepeat;
    private String dob;
    
    public static RegistrationRequestBuilder create() {
        return new RegistrationRequestBuilder();
    }
    
    public RegistrationRequestBuilder setDob(String dob) {
        this.dob = dob;
        return this;
    }
    
    public RegistrationRequestBuilder setEmail(String email) {
        this.email = email;
        return this;
    }
    
    public RegistrationRequestBuilder setFirstname(String firstname) {
        this.firstname = firstname;
        return this;
    }
    
    /**
     * Example with an app id, after setFirstname("A").setEmail("e"): client_id, email=e,
     * firstname=A; unset fields are omitted, not sent empty.
     */
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        
        if (getAppId() != null) {
            postParameters.add(new BasicNameValuePair("client_id", getAppId()));
        }
        
        if (dob != null) {
            postParameters.add(new BasicNameValuePair("dob", dob));
            dob = null;
        }
        
        if (email != null) {
            postParameters.add(new BasicNameValuePair("email", email));
            email = null;
        }
        
        if (firstname != null) {
            postParameters.add(new BasicNameValuePair("firstname", firstname));
            firstname = null;
        }
        
        if (lastname != null) {
            postParameters.add(new BasicNameValuePair("lastname", lastname));
            lastname = null;
        }
        
        if (password != null) {
            postParameters.add(new BasicNameValuePair("password", password));
            password = null;
        }
        
        if (passwordRepeat != null) {
            // The key is the lowercase "passwordrepeat", not the field name.
            postParameters.add(new BasicNameValuePair("passwordrepeat", passwordRepeat));
            passwordRepeat = null;
        }
        
        return new RequestParams(postParameters);
    }
    
    public RegistrationRequestBuilder setPasswordRepeat(String passwordRepeat) {
        this.passwordRepeat = passwordRepeat;
        return this;
    }
    
    public RegistrationRequestBuilder setPassword(String password) {
        this.password = password;
        return this;
    }
    
    public RegistrationRequestBuilder setLastname(String lastname) {
        this.lastname = lastname;
        return this;
    }
}
