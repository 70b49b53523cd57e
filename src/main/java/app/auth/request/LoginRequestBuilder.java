/*
 * Collects login fields through chained setters and turns them into form parameters for a login
 * post. build appends parameters in a fixed order, finishes with three constant callback entries,
 * and clears every per-request field after use, so a reused builder never carries credentials into
 * the next build.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequestBuilder extends BaseRequestBuilder {
    
    private String username;
    private String password;
    private String remember;
    private String type;
    private String forceRedirect;
    private String responseType;
    
    public static LoginRequestBuilder create() {
        return new LoginRequestBuilder();
    }
    
    public LoginRequestBuilder setPassword(String password) {
        this.password = password;
        return this;
    }
    
    public LoginRequestBuilder setRemember(String remember) {
        this.remember = remember;
        return this;
    }
    
    public LoginRequestBuilder setUsername(String username) {
        this.username = username;
        return this;
    }
    
    /**
     * Example with app id and redirect URL set, after setUsername("u").setPassword("p"):
     * client_id, force_redirect=true, redirect_uri, response_type=code, username=u, password=p,
     * request_type=jsonp, featureResponseType=JSONP, callback=handleCallback.
     */
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        
        if (getAppId() != null) {
            postParameters.add(new BasicNameValuePair("client_id", getAppId()));
        }
        
        // Falls back to "true" when unset, and the field is nulled straight after so the next
        // build falls back again.
        if (forceRedirect == null) {
            forceRedirect = "true";
        }
        
        postParameters.add(new BasicNameValuePair("force_redirect", forceRedirect));
        forceRedirect = null;
        
        if (getRedirectUrl() != null) {
            postParameters.add(new BasicNameValuePair("redirect_uri", getRedirectUrl()));
        }
        
        // Optional: omitted entirely when null rather than sent empty.
        if (remember != null) {
            postParameters.add(new BasicNameValuePair("remember", remember));
            remember = null;
        }
        
        // Falls back to "code" when unset, then is reset like forceRedirect.
        if (responseType == null) {
            responseType = "code";
        }
        
        postParameters.add(new BasicNameValuePair("response_type", responseType));
        responseType = null;
        
        if (type != null) {
            postParameters.add(new BasicNameValuePair("type", type));
            type = null;
        }
        
        if (username != null) {
            postParameters.add(new BasicNameValuePair("username", username));
            username = null;
        }
        
        // Password is nulled once added, so a second build without setPassword sends no password.
        if (password != null) {
            postParameters.add(new BasicNameValuePair("password", password));
            password = null;
        }
        
        postParameters.add(new BasicNameValuePair("request_type", "jsonp"));
        postParameters.add(new BasicNameValuePair("featureResponseType", "JSONP"));
        postParameters.add(new BasicNameValuePair("callback", "handleCallback"));
        
        return new RequestParams(postParameters);
    }
}
