/*
 * Response wrapper for one event's details: Jackson maps the JSON key isFavorite to favorite and
 * event to an EventDetails. getEntity always returns null because the entity type is Void, so the
 * data is reached through getEventDetails and isFavorite instead.
 */
package com.pelvivio.runner.dataset.retrofit.response.event;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetEventDetailsResults extends BaseResults<Void> {
    @JsonProperty("isFavorite")
    private boolean favorite;
    @JsonProperty("event")
    private EventDetails eventDetails;

    public EventDetails getEventDetails() {
        return eventDetails;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public Void getEntity() {
        return null;
    }

    public void setEventDetails(EventDetails dataset) {
        this.eventDetails = dataset;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
