/*
 * Jackson deserializer for dates written as an English day name and month name, then the time, a
 * literal UTC marker and the year. A single formatter is built once in the static block, set to
 * the UTC zone, and shared by all instances.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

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

    private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss 'UTC' yyyy";
    private static final String UTC = "UTC";
    private static final SimpleDateFormat sdf;

    static {
        // Locale.US fixes the English names for the EEE and MMM fields, so parsing does not depend
        // on the device's default locale.
        sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(UTC));
    }

    /**
     * The formatter is shared and SimpleDateFormat is not thread-safe, so parsing is
     * synchronized on it.
     */
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String date = jp.getText();
        // This stays null when the text does not match the pattern, so such input deserializes to
        // a null Date and no exception is thrown.
        Date d = null;
        try {
            synchronized (sdf) {
                d = sdf.parse(date);
            }
        } catch (ParseException e) {
            //ignored
        }
        return d;
    }
}
