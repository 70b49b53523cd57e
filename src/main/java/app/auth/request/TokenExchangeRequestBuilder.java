/*
 * Builds the form parameters for exchanging a code for a token. Client id and secret come from the
 * environment, the code is taken from the setter and cleared after use, and the grant type falls
 * back to a fixed value.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TokenExchangeRequestBuilder extends BaseRequestBuilder {
    
    private String grantType;
    private String code;
    
    public static TokenExchangeRequestBuilder create() {
        return new TokenExchangeRequestBuilder();
    }
    
    public TokenExchangeRequestBuilder setCode(String code) {
        this.code = code;
        return this;
    }
    
    /**
     * Example with all environment values set and setCode("c"): client_id, client_secret, code=c,
     * grant_type=authorization_code, redirect_uri.
     */
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        
        if (getAppId() != null) {
            postParameters.add(new BasicNameValuePair("client_id", getAppId()));
        }
        
        if (getAppSecret() != null) {
            postParameters.add(new BasicNameValuePair("client_secret", getAppSecret()));
        }
        
        if (code != null) {
            postParameters.add(new BasicNameValuePair("code", code));
            code = null;
        }
        
        // No setter assigns grantType here, so it falls back to "authorization_code" and is nulled
        // again below.
        if (grantType == null) {
            grantType = "authorization_code";
        }
        
        postParameters.add(new BasicNameValuePair("grant_type", grantType));
        grantType = null;
        
        if (getRedirectUrl() != null) {
            postParameters.add(new BasicNameValuePair("redirect_uri", getRedirectUrl()));
        }
        
        return new RequestParams(postParameters);
    }
}
