/*
 * Jackson deserializer turning date strings in a fixed English UTC format into Date values, using
 * one shared formatter and returning null for text it cannot parse.
 */
package com.ralnoro.consumer.spider.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UTCTimeDeserializer extends JsonDeserializer<Date> {

    private static final String LOGTAG = "UTCTimeDeserializer";
    /**
     * Matches a short day name, short month name, day, 24-hour time, the literal word UTC and the
     * year.
     */
    private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss 'UTC' yyyy";
    private static final String UTC = "UTC";


    /**
     * Locale.US keeps day and month names in English whatever the device locale.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);

    static {
        sdf.setTimeZone(TimeZone.getTimeZone(UTC));
    }


    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String stringDate = jp.getText();
        try {
            // One static SimpleDateFormat is shared by every call, and SimpleDateFormat is not
            // thread-safe, so parsing is synchronized on it.
            synchronized (sdf) {
                return sdf.parse(stringDate);
            }
        } catch (ParseException pe) {
            // Unparseable text yields a null Date instead of an exception, so a bad value leaves
            // the field null.
            return null;
        }
    }

}
