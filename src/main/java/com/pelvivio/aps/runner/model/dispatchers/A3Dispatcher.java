/*
 * Builds and queues event-search requests on the AS3Client request queue, choosing between two
 * parameter sets. Both public search methods funnel into callSearchEvents, which picks
 * buildNormalParam or buildSpecialParam, wraps the built parameters in an EventSearchRequest with
 * the caller's listeners, sets a retry policy and enqueues it. Results come back only through
 * those listeners. The class is an eagerly created singleton and keeps no per-request state, so
 * setupAPIs and clearAPIs have nothing to do.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.text.TextUtils;

import com.pelvivio.aps.runner.config.EnvironmentCheck;
import com.pelvivio.aps.runner.config.RunicornEnvironmentCheck;
import com.pelvivio.as3client.AS3Client;
import com.pelvivio.as3client.parameters.EventParameters;
import com.pelvivio.as3client.parameters.RequestParameters;
import com.android.volley.DefaultRetryPolicy;
import request.EventSearchRequest;
import request.EventSearchRequestListeners;

public class A3Dispatcher extends Dispatcher {
    private static A3Dispatcher instance = new A3Dispatcher();

    private A3Dispatcher() {

    }

    public static A3Dispatcher getInstance() {
        return instance;
    }

    /**
     * Empty because requests go through the static AS3Client queue rather than a per-session
     * service object, so there is nothing to build or drop when the session changes.
     */
    @Override
    protected void setupAPIs(boolean force) {
    }

    @Override
    protected void clearAPIs() {
    }

    /**
     * Returns the queued request so the caller keeps a handle to it; the listeners are invoked
     * later, not before this returns.
     */
    private EventSearchRequest callSearchEvents(int page, String appName, String lang, String query, String near, boolean isUseFavorite, String startDate, String ids, Integer radius
            , boolean isIncludeVirtual, String sort, EventSearchRequest.ResultListener resultListener, EventSearchRequestListeners.ErrorListener errorListener) {
        RequestParameters.RequestBuilder parameters = null;
        // Callers pass a zero-based page and the server page is page+1 (0 becomes current_page 1),
        // whether the Runicorn check is disabled or enabled with no language.
        if (!RunicornEnvironmentCheck.getInstance().isEnabled() || TextUtils.isEmpty(lang)) {
            parameters = buildNormalParam(appName, near, query, radius, startDate, ids, sort, page+1, isUseFavorite, isIncludeVirtual);
        } else {
            parameters = buildSpecialParam(appName, lang, near, startDate, isUseFavorite);
        }
        EventSearchRequest request = new EventSearchRequest(parameters
                .build(), resultListener, errorListener);
        // Volley retry policy: a 6000 ms timeout, at most one retry, and a backoff multiplier of
        // 1.0, so the retry also waits 6000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));
        AS3Client.addRequest(request);
        return request;
    }

    public EventSearchRequest searchAdditionalEvents(final String appName, final String lang, String near, boolean isUseFavorite,
                                        final String date, Integer radius, boolean isIncludeVirtual, final String sort,
                                        final EventSearchRequest.ResultListener resultListener, final EventSearchRequestListeners.ErrorListener errorListener) {
        // Passes page 1, which the normal branch sends as current_page 2. With the Runicorn check
        // enabled and a non-empty lang, buildSpecialParam is used and always asks for page 1. No
        // query or ids are sent.
        return callSearchEvents(1, appName, lang, null, near, isUseFavorite, date, null, radius, isIncludeVirtual, sort, resultListener, errorListener);
    }

    public EventSearchRequest searchEvents(int page, final String appName, String query, String near, boolean isUseFavorite, String datetime,
                                                  String ids, final Integer radius, boolean isIncludeVirtual, final String sort,
                                                  final EventSearchRequest.ResultListener resultListener, final EventSearchRequestListeners.ErrorListener errorListener) {
        // lang is null here, so TextUtils.isEmpty(lang) holds and this path always uses
        // buildNormalParam with current_page = page + 1.
        return callSearchEvents(page, appName, null, query, near, isUseFavorite, datetime, ids, radius, isIncludeVirtual, sort, resultListener, errorListener);
    }

    private RequestParameters.RequestBuilder buildNormalParam(String appName, String near, String query, Integer radius, String date, String ids, String sort, int page, boolean isUseFavorite, boolean isIcludeVirutal) {
        RequestParameters.RequestBuilder parameters = new EventParameters.EventParametersBuilder();
        parameters.withAppName(appName);
        parameters.addIntParam("apiVersion", 2);
        parameters.addParam("query", query);
        parameters.addIntParam("current_page", page);
        parameters.addIntParam("per_page", 30);
        // An empty or null sort falls back to distance ordering.
        parameters.addParam("sort", TextUtils.isEmpty(sort) ? "distance" : sort);
        parameters.addParam("start_date", date);
        parameters.addBooleanParam("registerable_only", true);
        parameters.addParam("exists", "asset.registrationUrlAdr");
        parameters.addBooleanParam("exclude_children", true);
        parameters.addParam("sourceSystem.legacyGuid", "NOT ce4575d6-9e48-54af-e043-4311770a1f6e");
        parameters.addBooleanParam("include_virtual_events", isIcludeVirutal);
        parameters.setTag(AS3Client.getUrl());
        // ids is sent only when non-null; an empty string would still be sent.
        if (ids != null) {
            parameters.addParam("id", ids);
        }
        // Without favorites, near is sent as a location plus a radius; with favorites it goes as
        // lat_lon and no radius is sent.
        if (!isUseFavorite) {
            parameters.addParam("near", near);
            // A near value of exactly "US" forces radius 3000 even when the caller gave one.
            // Otherwise a null radius becomes 100: near "90210" with radius null sends 100, while
            // radius 25 stays 25.
            if ("US".equals(near)) {
                radius = 3000;
            } else {
                if (radius == null) {
                    radius = 100;
                }
            }

            parameters.addIntParam("radius", radius);
        } else {
            parameters.addParam("lat_lon", near);
        }
        return parameters;
    }

    // Only used when the Runicorn environment check is enabled and a language is given
    private RequestParameters.RequestBuilder buildSpecialParam(String appName, String lang, String zipcode, String date, boolean isUseFavortie) {
        RequestParameters.RequestBuilder parameters = new EventParameters.EventParametersBuilder();
        parameters.withAppName(appName);
        parameters.addIntParam("apiVersion", 2);
        parameters.addIntParam("current_page", 1);
        parameters.addParam("start_date", date);
        parameters.addBooleanParam("registerable_only", true);
        parameters.addParam("exists", "asset.registrationUrlAdr");
        parameters.addBooleanParam("exclude_children", true);
        parameters.setTag(AS3Client.getUrl());
        // A Runicorn language gets up to 30 results filtered by a fixed organization name. Any
        // other language gets a single result (per_page 1) filtered by a fixed interest name. Both
        // sort by distance.
        if (EnvironmentCheck.isRunicorn(lang)) {
            parameters.addParam("sort", "distance");
            parameters.addIntParam("per_page", 30);
            parameters.addParam("organization.organizationName", "The Color Run");
        } else {
            parameters.addParam("sort", "distance");
            parameters.addIntParam("per_page", 1);
            parameters.addParam("meta_interest_name", "Special K");
        }
        // No radius, query, ids or virtual-event flag is sent in this builder, whichever location
        // key is used.
        if (!isUseFavortie) {
            parameters.addParam("near", zipcode);
        } else {
            parameters.addParam("lat_lon", zipcode);
        }
        return parameters;
    }
}
