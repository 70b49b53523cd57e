/*
 * Jackson deserializer that hands the field's text to DatetimeParser, for Date fields annotated to
 * use it.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads an ISO 8601 date-time string; unparseable text gives null.
 */
public class ISO8601TimeDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Never throws on bad text: empty or unreadable values become a null field.
        return DatetimeParser.parse(jp.getText());
    }
}
