/*
 * Turns a JSON token's text into Gender, ignoring case. "male" gives MALE, "Female" gives FEMALE,
 * and empty text or any other value, such as "unknown", gives NONE.
 */
package com.pelvivio.runner.dataset.retrofit;

import android.text.TextUtils;

import com.pelvivio.runner.pojo.Gender;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class GenderDeserializer extends JsonDeserializer<Gender> {

    @Override
    public Gender deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String value = jsonParser.getText();
        // Starting at NONE means empty or unrecognized text needs no extra branch.
        Gender gender = Gender.NONE;
        if (!TextUtils.isEmpty(value)) {
            if (value.equalsIgnoreCase("MALE")) {
                gender = Gender.MALE;
            } else if (value.equalsIgnoreCase("FEMALE")) {
                gender = Gender.FEMALE;
            }
        }
        return gender;
    }
}
