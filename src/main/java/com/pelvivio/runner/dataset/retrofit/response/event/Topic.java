/*
 * A named topic with a taxonomy string, filled by Jackson and turned into a JSONObject by
 * toJsonObject for Event.toJson.
 */
package com.pelvivio.runner.dataset.retrofit.response.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic implements Serializable {

    private static final String TOPIC_NAME = "topicName";
    private static final String TOPIC_TAXONOMY = "topicTaxonomy";

    private String topicName;

    private String topicTaxonomy;

    public String getTopicName() {
        return topicName;
    }

    public String getTopicTaxonomy() {
        return topicTaxonomy;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setTopicTaxonomy(String topicTaxonomy) {
        this.topicTaxonomy = topicTaxonomy;
    }

    /**
     * Package-private and reached from Event.toJson in the same package. org.json removes a key
     * when put gets null, so a topic with no taxonomy yields only topicName. A JSONException
     * propagates to the caller.
     */
    JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(TOPIC_NAME, this.topicName);
        object.put(TOPIC_TAXONOMY, this.topicTaxonomy);
        return object;
    }
}
