/*
 * Jackson deserializer that turns a JSON token into a Date by handing the token's raw text to
 * DatetimeParser.parse, so parsing rules, null results and failures all come from that parser.
 */
package com.pelvivio.runner.dataset.retrofit.jsonutils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class DatetimeDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String text = jp.getText();
        return DatetimeParser.parse(text);
    }
}
