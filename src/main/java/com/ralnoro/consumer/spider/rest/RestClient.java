/*
 * Sets up timeouts, older-device TLS support and lenient JSON parsing once in a static
 * initializer, then builds a fresh RestAdapter per createService call from the mobile base URL
 * read at that moment, with an optional Cookie header on every request.
 */
package com.ralnoro.consumer.spider.rest;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.squareup.okhttp.OkHttpClient;

import app.config.AppContextProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Factory for Retrofit rest clients. All clients share one OkHttpClient and one
 * Jackson converter.
 */
public class RestClient {

    private static final String logTag = "d";


    /**
     * Public and mutable, so any change made to it elsewhere reaches every adapter built here.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    private static final DeserializationProblemHandler jacksonPropertyHandler;

    public final static JacksonConverter converter;

    static {
        // Connecting times out after 15 seconds and each read after 20 seconds.
        httpClient.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(20000, TimeUnit.MILLISECONDS);
        // Add in support for TLS 1.1 and 1.2 if needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // createTrustManagers is called with no streams, which makes it return null, so
                // SSLContext falls back to the platform's default trust managers.
                sslContext.init(null, TrustManagers.createTrustManagers(), null);

                // Use the wrapper class that enables TLS 1.1 and 1.2 in our OkHttpClient
                httpClient.setSslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));

            } catch (KeyManagementException e) {
                // If setup fails the error is only logged and the client keeps its default socket
                // factory.
                Log.e(logTag, "Create client error", e);
            } catch (NoSuchAlgorithmException e) {
                Log.e(logTag, "Create client error", e);
            }
        }

        jacksonPropertyHandler = new DeserializationProblemHandler() {
            @Override
            public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser jp,
                                                 JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName)
                    throws IOException, JsonProcessingException {
                Log.w(logTag, "Jackson unknown property: "
                        + propertyName + " in class " + beanOrClass.getClass().getSimpleName());
                // Skipping the value's children before returning true tells Jackson the property
                // is handled, so an unknown object or array is consumed without ending the parse.
                jp.skipChildren();
                return true;
            }
        };

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.addHandler(jacksonPropertyHandler);
        // With this off as well, unknown properties do not fail deserialization, so fields added
        // by the server do not break parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        converter = new JacksonConverter(objectMapper);
    }


    /**
     * Create a new {@link RestAdapter}.
     */
    public static RestAdapter createAdapter(String baseUrl,final String cookie) {

        // BASIC logging records each request's method and URL and the response status and time.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setClient(new OkClient(httpClient))
                .setConverter(converter)
                .setEndpoint(baseUrl);
        // TextUtils.isEmpty treats null and the empty string alike, so in both cases no
        // interceptor is added and requests go out without a Cookie header.
        if(!TextUtils.isEmpty(cookie)){
            builder.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade rf) {
                    rf.addHeader("Cookie", cookie);
                }
            });
        }
        return builder.build();

    }

    /**
     * Each call builds a new adapter, so a change in the base URL returned by AppContextProvider
     * applies to services created afterwards but not to ones already made.
     */
    public static <T> T createService(Class<T> serviceClass,String cookie) {
        RestAdapter adapter = createAdapter(AppContextProvider.getMobileBaseUrl(),cookie);
        return adapter.create(serviceClass);
    }

    public static <T> T createService(Class<T> serviceClass) {
        // Passing null leaves out the Cookie header.
        RestAdapter adapter = createAdapter(AppContextProvider.getMobileBaseUrl(),null);
        return adapter.create(serviceClass);
    }

}
