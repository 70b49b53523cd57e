/*
 * Holds an ordered list of name-value pairs and renders it as a UTF-8 form-urlencoded string.
 */
package app.auth.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RequestParams {
    
    protected ArrayList<NameValuePair> params;
    
    public RequestParams(ArrayList<NameValuePair> params) {
        // The list is kept by reference, so later changes by the caller show up in the encoded
        // output.
        this.params = params;
    }
    
    public String toEncodedString() {
        // Pairs are joined with "&" in list order and encoded, e.g. [(a, "x y")] becomes "a=x+y".
        return URLEncodedUtils.format(params, "utf-8");
    }
}
