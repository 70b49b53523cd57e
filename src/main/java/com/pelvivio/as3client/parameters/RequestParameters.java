/*
 * Gathers name-value pairs through a fluent builder and turns them into the encoded query string
 * and base URL that AS3Parameters joins. A subclass builder fixes the action, callers chain setTag
 * and the add methods, and build passes the builder to the protected constructor.
 */
package com.pelvivio.as3client.parameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class RequestParameters extends AS3Parameters {

    protected RequestParameters(final RequestBuilder requestBuilder) {
        // Encoded once at build time, so pairs added to the builder afterwards reach the shared
        // params list but not the query string; for example action=getEvents and appName=My App
        // become action=getEvents&appName=My+App.
        queryString = URLEncodedUtils.format(requestBuilder.params, "utf-8");
        params = requestBuilder.params;
        baseUrl = requestBuilder.tag;
    }

    public static abstract class RequestBuilder {

        private static final SimpleDateFormat as3DateFormat = new SimpleDateFormat("yyyy-MM-dd");

        protected ArrayList<NameValuePair> params;
        /**
         * Becomes baseUrl, so setTag must be called before getServiceUrl is used.
         */
        private String tag;

        protected RequestBuilder(final String action) {
            params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", action));
        }

        public RequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder withAppName(final String appName) {
            params.add(new BasicNameValuePair("appName", appName));
            return this;
        }

        /**
         * Pairs keep call order and duplicate keys are all kept, so each one appears in the query
         * string.
         */
        public RequestBuilder addParam(final String key, final String value) {
            NameValuePair nameValuePair = new BasicNameValuePair(key, value);
            params.add(nameValuePair);
            return this;
        }

        public RequestBuilder addIntParam(final String key, final int value) {
            return addParam(key, String.valueOf(value));
        }

        public RequestBuilder addBooleanParam(final String key, final boolean value) {
            return addParam(key, String.valueOf(value));
        }


        public abstract RequestParameters build();

    }
}
