/*
 * Jackson serializer for String fields that rewrites one specific value on output and passes every
 * other string through unchanged.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ServerTypeSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(String aString, JsonGenerator aJsonGenerator, SerializerProvider aJsonSerializerProvider) throws IOException, JsonProcessingException {
        // The match ignores case, so "Badge-Frequency" is also written as "badge-weekly"; any
        // other value, such as "badge-total", is written as it is.
        if("badge-frequency".equalsIgnoreCase(aString))
            aJsonGenerator.writeString("badge-weekly");
        else
            aJsonGenerator.writeString(aString);
    }
}
