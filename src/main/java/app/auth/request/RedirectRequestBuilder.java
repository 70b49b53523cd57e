/*
 * Builds form parameters holding only the app id and redirect URL from the environment, with no
 * per-request state.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RedirectRequestBuilder extends BaseRequestBuilder {
    
    public static RedirectRequestBuilder create() {
        return new RedirectRequestBuilder();
    }
    
    /**
     * Each entry is skipped when its value is null, so the result may hold zero, one or two pairs.
     */
    public RequestParams build() {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        
        if (getAppId() != null) {
            postParameters.add(new BasicNameValuePair("client_id", getAppId()));
        }
        
        if (getRedirectUrl() != null) {
            postParameters.add(new BasicNameValuePair("redirect_uri", getRedirectUrl()));
        }
        
        return new RequestParams(postParameters);
    }
}
