/*
 * Builds form parameters for a token-based login: an optional fbat value, which is cleared after
 * use, plus a remember flag. No client id or redirect URL is sent.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TokenLoginRequestBuilder extends BaseRequestBuilder {
    
    private String fbat;
    private String remember;
    
    public static TokenLoginRequestBuilder create() {
        return new TokenLoginRequestBuilder();
    }
    
    /**
     * Example after setFbat("t"): fbat=t, remember=true; with fbat unset only remember=true is
     * sent.
     */
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        
        if (fbat != null) {
            postParameters.add(new BasicNameValuePair("fbat", fbat));
            fbat = null;
        }
        
        // The defaulted "true" stays stored in the field, because remember is not nulled after
        // use.
        if (remember == null) {
            remember = "true";
        }
        
        postParameters.add(new BasicNameValuePair("remember", remember));
        
        return new RequestParams(postParameters);
    }
    
    public TokenLoginRequestBuilder setFbat(String fbat) {
        this.fbat = fbat;
        return this;
    }
}
