/*
 * Base for the request builders, supplying app id, secret and redirect URL, each read afresh from
 * the active environment on every call.
 */
package app.auth.request;

import com.pelvivio.passport.ActivePassport;

public abstract class BaseRequestBuilder {
    
    public String getAppId() {
        return ActivePassport.getEnvironment().getAppId();
    }
    
    public String getAppSecret() {
        return ActivePassport.getEnvironment().getAppSecret();
    }
    
    public String getRedirectUrl() {
        return ActivePassport.getEnvironment().getRedirectUrl();
    }
}
