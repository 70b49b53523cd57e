/*
 * Response wrapper for a list of favorite events. Jackson reads a nested events object that itself
 * holds an events array of Event, and getEntity converts that array into domain Event objects
 * through EventDetailsMapper.convert.
 */
package com.pelvivio.runner.dataset.retrofit.response.event;

import mapper.EventDetailsMapper;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetFavoriteEventsResults extends BaseResults<List<com.pelvivio.as3client.domain.Event>> {
    private static final String TAG = GetFavoriteEventsResults.class.getSimpleName();

    private Events events;

    public Events getEvents() {
        return events;
    }

    /**
     * Builds a new list on every call and never returns null. A missing outer or inner events
     * value gives an empty list, and any Event the mapper converts to null is skipped; for
     * example, three inputs with one null result give two entries.
     */
    @Override
    public List<com.pelvivio.as3client.domain.Event> getEntity() {
        List<com.pelvivio.as3client.domain.Event> eventList = new ArrayList<com.pelvivio.as3client.domain.Event>();
        if (events != null && events.events != null) {
            for (Event data : events.events) {
                com.pelvivio.as3client.domain.Event event = EventDetailsMapper.convert(data);
                if (event != null) {
                    eventList.add(event);
                }
            }
        }
        return eventList;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Events implements Serializable {
        private List<Event> events;

        public List<Event> getEvents() {
            return events;
        }

        public void setEvents(List<Event> events) {
            this.events = events;
        }
    }

    public void setEvents(Events events) {
        this.events = events;
    }
}
