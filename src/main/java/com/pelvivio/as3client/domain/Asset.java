package com.pelvivio.as3client.domain;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Common base of the feed's assets (events, articles, topics): each is read from a feed JSON
 * object and can be passed in a Parcel or serialized.
 */
public abstract class Asset implements Parcelable, Serializable {

    /**
     * Fills this asset's fields from a feed JSON object.
     */
    public abstract void setDetails(JSONObject json) throws JSONException;
}
