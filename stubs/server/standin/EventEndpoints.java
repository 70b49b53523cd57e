/*
 * Events, places and favourites live only in this object's memory, so a new server starts with no
 * events, no favourites and only the five built-in cities.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the event servers, registered on the {@link StandInServer}: the event search feed
 * that the app's AS3Client posts to ({@code /feed}, action eventPassthrough) and the dataset API's
 * event details and favourite events ({@code /rest/fitness/...}), and the geocoding service that
 * the location picker asks for a place by name ({@code /maps/api/geocode/json}, answered in
 * Google geocode's JSON form). The events and the places known by name are the servers' own data,
 * put in by {@link #putEvent} and {@link #putPlace} (the places start with a few cities); a search
 * filters the events by keyword, place and radius (miles), date range and registration, sorts and
 * pages them; a geocoding lookup gives the places whose name is the one asked for or begins with it
 * ("Austin" finds "Austin, TX"). Favourites are kept per signed-in account.
 */
public class EventEndpoints {

    private static final DateTimeFormatter EVENT_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final StandInServer server;
    /** The events by asset id, in the order they were put. */
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    /** Place names (lower case) and their latitude, longitude. */
    private final Map<String, double[]> places = new ConcurrentHashMap<>();
    /** The place names as they were put, by their lower-case name. */
    private final Map<String, String> placeNames = new ConcurrentHashMap<>();
    /** The favourite asset ids of each account, in the order they were saved. */
    private final Map<Long, Set<String>> favourites = new ConcurrentHashMap<>();
    private volatile Map<String, String> lastSearch;

    EventEndpoints(StandInServer server) {
        this.server = server;
        server.context("/feed", this::feed);
        server.context("/rest/fitness/getEventDetails", this::details);
        server.context("/rest/fitness/getFavoriteEvents", this::favouriteList);
        server.context("/rest/fitness/saveFavoriteEvents", exchange -> favouriteChange(exchange, true));
        server.context("/rest/fitness/deleteFavoriteEvents", exchange -> favouriteChange(exchange, false));
        server.context("/maps/api/geocode/json", this::geocode);
        putPlace("Austin, TX", 30.2672, -97.7431);
        putPlace("Boston, MA", 42.3601, -71.0589);
        putPlace("Denver, CO", 39.7392, -104.9903);
        putPlace("Portland, ME", 43.6591, -70.2568);
        putPlace("Portland, OR", 45.5152, -122.6784);
    }

    /** Stores an event (JSON with the feed's keys: assetId, eventName, eventDate MM/dd/yyyy, latitude, longitude ...). */
    public synchronized void putEvent(String json) {
        JsonObject event = new JsonParser().parse(json).getAsJsonObject();
        events.put(event.get("assetId").getAsString(), event);
    }

    /** Makes a place name known to the feed, for searches near it. */
    public void putPlace(String name, double latitude, double longitude) {
        places.put(name.trim().toLowerCase(Locale.US), new double[]{latitude, longitude});
        placeNames.put(name.trim().toLowerCase(Locale.US), name.trim());
    }

    /** The parameters of the last search the feed answered, or null. */
    public Map<String, String> lastSearch() {
        return lastSearch;
    }

    /** The asset ids of the account's favourite events. */
    public synchronized List<String> favouritesOf(Accounts.Account account) {
        return new ArrayList<>(favourites.getOrDefault(account.id, Set.of()));
    }

    private synchronized void feed(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        if (!"eventPassthrough".equals(params.get("action")) || !"event".equals(params.get("category"))) {
            StandInServer.sendJson(exchange, 400, "{\"error\":\"unknown action\"}");
            return;
        }
        lastSearch = params;
        double[] near = null;
        if (params.get("near") != null) {
            near = places.get(params.get("near").trim().toLowerCase(Locale.US));
            if (near == null) {
                StandInServer.sendJson(exchange, 200, answer(new JsonArray()));
                return;
            }
        }
        double radius = params.get("radius") == null ? Double.MAX_VALUE : Double.parseDouble(params.get("radius"));
        String[] range = params.getOrDefault("start_date", "..").split("\\.\\.", -1);
        LocalDate from = range[0].isEmpty() ? null : LocalDate.parse(range[0]);
        LocalDate to = range.length < 2 || range[1].isEmpty() ? null : LocalDate.parse(range[1]);
        Set<String> excluded = new LinkedHashSet<>();
        for (String part : params.getOrDefault("id", "").split(" AND ")) {
            if (part.startsWith("NOT ")) {
                excluded.add(part.substring(4).trim());
            }
        }
        String query = params.get("query") == null ? "" : params.get("query").trim().toLowerCase(Locale.US);

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events.values()) {
            LocalDate date = LocalDate.parse(text(event, "eventDate"), EVENT_DATE);
            boolean matches = !excluded.contains(text(event, "assetId"))
                    && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))
                    && (near == null || miles(near, event) <= radius)
                    && (!"true".equals(params.get("registerable_only"))
                        || "reg-open".equals(text(event, "eventRegStatus")) || "reg-open".equals(text(event, "regStatus")))
                    && (!"asset.registrationUrlAdr".equals(params.get("exists")) || !text(event, "eventRegistrationURL").isEmpty());
            String words = (text(event, "eventName") + " " + text(event, "eventDescription") + " "
                    + text(event, "city")).toLowerCase(Locale.US);
            for (String word : query.split("\\s+")) {
                matches &= words.contains(word);
            }
            if (matches) {
                found.add(event);
            }
        }
        String sort = params.getOrDefault("sort", "relevance");
        Comparator<JsonObject> byDate = Comparator.comparing(event -> LocalDate.parse(text(event, "eventDate"), EVENT_DATE));
        if ("date_asc".equals(sort)) {
            found.sort(byDate);
        } else if ("date_desc".equals(sort)) {
            found.sort(byDate.reversed());
        } else if ("distance".equals(sort) && near != null) {
            final double[] centre = near;
            found.sort(Comparator.comparingDouble(event -> miles(centre, event)));
        }
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(params.getOrDefault("current_page", "1"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < found.size() && i < page * perPage; i++) {
            list.add(found.get(i));
        }
        StandInServer.sendJson(exchange, 200, answer(list));
    }

    /** The known places matching the address (a '+' stands for a space), by name; "ZERO_RESULTS" without one. */
    private void geocode(HttpExchange exchange) throws IOException {
        // Google's geocoding service resolves any address and needs an API key, answering
        // REQUEST_DENIED without one; this stub ignores every parameter but address and finds only
        // the places put in, by whole name or by its leading words, so "portland" gives both
        // Portland entries in name order and "Port" gives none.
        String address = words(StandInServer.params(exchange).getOrDefault("address", "").replace('+', ' '));
        JsonArray results = new JsonArray();
        for (String key : new java.util.TreeSet<>(places.keySet())) {
            if (!address.isEmpty() && (words(key).equals(address) || words(key).startsWith(address + " "))) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", places.get(key)[0]);
                location.addProperty("lng", places.get(key)[1]);
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                // Each result carries only formatted_address and geometry.location, where a Google
                // geocoding result also carries fields such as address_components, place_id and
                // types.
                result.addProperty("formatted_address", placeNames.get(key));
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        StandInServer.sendJson(exchange, 200, answer.toString());
    }

    /** The name in lower case, without commas, its words one space apart. */
    private static String words(String name) {
        return name.replace(',', ' ').trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    private static String answer(JsonArray list) {
        JsonObject getEvents = new JsonObject();
        getEvents.add("events", list);
        JsonObject results = new JsonObject();
        results.add("getEvents", getEvents);
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer.toString();
    }

    private synchronized void details(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        JsonObject event = events.get(request.has("assetGuid") ? request.get("assetGuid").getAsString() : "");
        if (event == null) {
            StandInServer.sendJson(exchange, 200, "{\"success\":false,\"errorString\":\"No such event\"}");
            return;
        }
        Accounts.Account account = server.accounts().of(exchange);
        JsonObject results = new JsonObject();
        results.addProperty("isFavorite", account != null
                && favourites.getOrDefault(account.id, Set.of()).contains(text(event, "assetId")));
        results.add("event", event);
        StandInServer.sendJson(exchange, 200, success(results));
    }

    /** One page of the account's favourites: startPosition is the page (from 1), maxResults its size. */
    private synchronized void favouriteList(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        Accounts.Account account = server.accounts().of(exchange);
        if (account == null) {
            StandInServer.sendJson(exchange, 401, "{\"success\":false,\"errorString\":\"Not signed in\"}");
            return;
        }
        int size = request.get("maxResults").getAsInt();
        int start = (request.get("startPosition").getAsInt() - 1) * size;
        List<String> ids = new ArrayList<>(favourites.getOrDefault(account.id, Set.of()));
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, start); i < ids.size() && i < start + size; i++) {
            list.add(events.get(ids.get(i)));
        }
        JsonObject inner = new JsonObject();
        inner.add("events", list);
        JsonObject results = new JsonObject();
        results.add("events", inner);
        StandInServer.sendJson(exchange, 200, success(results));
    }

    private synchronized void favouriteChange(HttpExchange exchange, boolean save) throws IOException {
        JsonObject request = body(exchange);
        Accounts.Account account = server.accounts().of(exchange);
        if (account == null) {
            StandInServer.sendJson(exchange, 401, "{\"success\":false,\"errorString\":\"Not signed in\"}");
            return;
        }
        Set<String> ids = favourites.computeIfAbsent(account.id, id -> new LinkedHashSet<>());
        for (JsonElement id : request.getAsJsonArray("eventIds")) {
            if (!save) {
                ids.remove(id.getAsString());
            } else if (events.containsKey(id.getAsString())) {
                ids.add(id.getAsString());
            } else {
                StandInServer.sendJson(exchange, 200, "{\"success\":false,\"errorString\":\"No such event\"}");
                return;
            }
        }
        StandInServer.sendJson(exchange, 200, success(new JsonObject()));
    }

    private static String success(JsonObject results) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("results", results);
        return answer.toString();
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String text(JsonObject event, String key) {
        return event.has(key) && !event.get(key).isJsonNull() ? event.get(key).getAsString() : "";
    }

    /** Great-circle distance in miles from the place to the event. */
    private static double miles(double[] place, JsonObject event) {
        double lat1 = Math.toRadians(place[0]);
        double lat2 = Math.toRadians(Double.parseDouble(text(event, "latitude")));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(text(event, "longitude")) - place[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }
}
