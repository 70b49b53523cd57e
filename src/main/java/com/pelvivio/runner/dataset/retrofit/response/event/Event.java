/*
 * Holds one event as Jackson maps it from a response, ignoring unknown JSON properties, and turns
 * it back into a JSON string with toJson. Jackson fills the fields through the setters and the
 * getters read them. toJson walks the fields, writes only the non-null ones, and hands each asset
 * topic to Topic.toJsonObject. The key constants are used only by toJson, so they set the output
 * key names, not the names Jackson reads.
 */
package com.pelvivio.runner.dataset.retrofit.response.event;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Serializable {
    private static final String LOG_TAG = Event.class.getSimpleName();

    /**
     * Output keys for toJson. EVENT_REG_STATUS has no field of its own and receives a copy of
     * regStatus.
     */
    private static final String EVENT_DATE = "eventDate";
    private static final String ASSET_ID = "assetId";
    private static final String META_INTEREST_NAMES = "metaInterestNames";
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";
    private static final String ASSET_TOPICS = "assetTopics";
    private static final String EVENT_REG_STATUS = "eventRegStatus";
    private static final String EVENT_ID = "eventId";
    private static final String ASSET_TYPE_ID = "assetTypeId";
    private static final String STATE = "state";
    private static final String REG_STATUS = "regStatus";
    private static final String CITY = "city";
    private static final String EVENT_NAME = "eventName";

    private String eventDate = null;

    private String assetId;

    private String eventId;

    private String assetTypeId;

    private List<String> metaInterestNames;
    private String longitude;
    private String latitude;
    private List<Topic> assetTopics;
    private String regStatus;
    private String state;
    private String city;
    private String eventName;

    public String getAssetId() {
        return assetId;
    }

    public List<Topic> getAssetTopics() {
        return assetTopics;
    }

    public String getAssetTypeId() {
        return assetTypeId;
    }

    public String getCity() {
        return city;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public List<String> getMetaInterestNames() {
        return metaInterestNames;
    }

    public String getRegStatus() {
        return regStatus;
    }

    public String getState() {
        return state;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setAssetTopics(List<Topic> assetTopics) {
        this.assetTopics = assetTopics;
    }

    public void setAssetTypeId(String assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMetaInterestNames(List<String> metaInterestNames) {
        this.metaInterestNames = metaInterestNames;
    }

    public void setRegStatus(String regStatus) {
        this.regStatus = regStatus;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Builds a new JSONObject on each call and returns its text. A null field leaves its key out
     * rather than writing a JSON null, so a reader must treat a missing key as unset.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (eventDate != null) jsonObject.put(EVENT_DATE, eventDate);
            if (assetId != null) jsonObject.put(ASSET_ID, assetId);
            if (eventId != null) jsonObject.put(EVENT_ID, eventId);
            if (assetTypeId != null) jsonObject.put(ASSET_TYPE_ID, assetTypeId);
            if (state != null) jsonObject.put(STATE, state);
            // regStatus is written twice, under regStatus and eventRegStatus, the same pair of
            // keys EventDetails.toJson writes; for example, a regStatus of "open" yields both keys
            // holding "open".
            if (regStatus != null) {
                jsonObject.put(REG_STATUS, regStatus);
                jsonObject.put(EVENT_REG_STATUS, regStatus);
            }
            if (longitude != null) jsonObject.put(LONGITUDE, longitude);
            if (eventName != null) jsonObject.put(EVENT_NAME, eventName);
            if (latitude != null) jsonObject.put(LATITUDE, latitude);
            if (city != null) jsonObject.put(CITY, city);
            // The list is copied element by element into a JSONArray so it nests as a real JSON
            // array. An empty list still writes an empty array, while a null list omits the key.
            if (metaInterestNames != null) {
                JSONArray jsonArray = new JSONArray();
                for (String v : metaInterestNames) {
                    jsonArray.put(v);
                }
                jsonObject.put(META_INTEREST_NAMES, jsonArray);
            }
            // Each topic becomes a nested object through Topic.toJsonObject, which can throw
            // JSONException; the catch below handles that.
            if (assetTopics != null) {
                JSONArray jsonArray = new JSONArray();
                for (Topic v : assetTopics) {
                    jsonArray.put(v.toJsonObject());
                }
                jsonObject.put(ASSET_TOPICS, jsonArray);
            }

        } catch (JSONException e) {
            // On a JSONException the error is logged and the method still returns the keys added
            // before the failure, so the result can be partial rather than null.
            Log.e(LOG_TAG, "Convert to json error.", e);
        }
        return jsonObject.toString();
    }
}
