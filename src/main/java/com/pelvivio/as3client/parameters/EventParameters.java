/*
 * Builds event passthrough parameters: the builder starts with action eventPassthrough and
 * category event, and the RequestBuilder methods add further pairs before build.
 */
package com.pelvivio.as3client.parameters;

import org.apache.http.message.BasicNameValuePair;

public class EventParameters extends RequestParameters {

    private EventParameters(final EventParametersBuilder eventParametersBuilder) {
        super(eventParametersBuilder);
    }

    public static class EventParametersBuilder extends RequestParameters.RequestBuilder {

        public EventParametersBuilder() {
            super(METHODNAMEVALUE.eventPassthrough.name());
            // Added straight after the action pair, so category is always the second pair in the
            // query string.
            params.add(new BasicNameValuePair("category", "event"));
        }

        @Override
        public EventParameters build() {
            return new EventParameters(this);
        }
    }


}
