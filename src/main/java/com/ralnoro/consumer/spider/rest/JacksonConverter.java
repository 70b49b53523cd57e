/*
 * Retrofit Converter that uses one shared ObjectMapper in both directions. fromBody reads a
 * response stream into the requested type, and toBody writes any object into a JSON byte body
 * labelled UTF-8. Every mapping rule comes from the mapper passed in, so annotations and settings
 * on that mapper decide how all request and response types are handled.
 */
package com.ralnoro.consumer.spider.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter that reads and writes JSON bodies with the given Jackson mapper.
 */
public class JacksonConverter implements Converter {

    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    private final ObjectMapper objectMapper;

    public JacksonConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            // Building a JavaType from the reflective Type keeps generic arguments, so a
            // List<MobileUser> is read as MobileUser elements rather than maps.
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            InputStream in = body.in();
            try {
                return objectMapper.readValue(in, javaType);
            } finally {
                // Closed in finally so the stream is released whether parsing succeeds or throws.
                in.close();
            }
        } catch (IOException e) {
            // Any read or parse failure, including the close, reaches Retrofit as a
            // ConversionException.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            // writeValueAsBytes encodes as UTF-8, which matches the charset in MIME_TYPE.
            return new TypedByteArray(MIME_TYPE, objectMapper.writeValueAsBytes(object));
        } catch (JsonProcessingException e) {
            // A write failure surfaces as an AssertionError, which is an Error and so is not
            // caught by handlers that catch Exception.
            throw new AssertionError(e);
        }
    }
}
