/*
 * Jackson serializer that writes a Date as a UTC ISO 8601 string with milliseconds, so the text
 * never depends on the device's zone or locale.
 */
package com.ralnoro.consumer.spider.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a date as ISO 8601 text in UTC, e.g. "2014-03-04T10:15:30.000Z".
 */
public class ISO8601TimeSerializer extends JsonSerializer<Date> {

    /**
     * The 'Z' is a quoted literal, not a zone pattern letter, so it is only correct because the
     * format is set to UTC.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // A new format per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Without this the device's local time would be printed with a Z suffix, shifting the
        // instant by the zone offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        gen.writeString(format.format(value));
    }
}
