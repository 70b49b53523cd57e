/*
 * Builds form parameters for a password reset request: a constant action entry, the app id and an
 * email that is cleared once used.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PasswordResetRequestBuilder extends BaseRequestBuilder {
    
    private String email;
    
    public static PasswordResetRequestBuilder create() {
        return new PasswordResetRequestBuilder();
    }
    
    public PasswordResetRequestBuilder setEmail(String email) {
        this.email = email;
        return this;
    }
    
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // The action entry is always first, before client_id.
        postParameters.add(new BasicNameValuePair("action", "getpwd"));
        
        if (getAppId() != null) {
            postParameters.add(new BasicNameValuePair("client_id", getAppId()));
        }
        
        if (email != null) {
            postParameters.add(new BasicNameValuePair("email", email));
            // Cleared so a reused builder needs setEmail again before the next build.
            email = null;
        }
        
        return new RequestParams(postParameters);
    }
}
