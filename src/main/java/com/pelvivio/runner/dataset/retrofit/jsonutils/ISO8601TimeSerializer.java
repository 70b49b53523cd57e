/*
 * Jackson serializer that writes Date fields through DatetimeParser.format; it is the counterpart
 * of ISO8601TimeDeserializer.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a date as an ISO 8601 string in UTC, e.g. "2018-01-02T08:30:00.000Z".
 */
public class ISO8601TimeSerializer extends JsonSerializer<Date> {
    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The output always follows the first parse pattern, so the deserializer reads back what
        // this writes unchanged, to the millisecond.
        gen.writeString(DatetimeParser.format(value));
    }
}
