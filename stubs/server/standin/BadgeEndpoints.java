package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the badge service of the dataset API (the Retrofit 2 BadgeEndpoint): the badges a
 * user has earned, as the app's badge sync saves them (/rest/fitness/saveUserBadges) and reads
 * them back for the signed-in user or, by mobileUserId, for another user
 * (/rest/fitness/getUserBadges), and the counts of event actions behind the event badges
 * (/rest/fitness/countEventActions). In memory, per account; the signed-in user is the account of
 * the request's session cookie ({@link Accounts#of}). A badge is stored under its id, and a
 * weekly entry under its id, year and week of year; a badge saved again replaces the stored one.
 */
class BadgeEndpoints {

    private interface Handler {
        Object handle(Accounts.Account me, JsonObject request);
    }

    private final StandInServer server;
    private final Gson gson = new Gson();
    /** account id -> badge key -> the badge as the app sent it. */
    private final Map<Long, Map<String, JsonObject>> badges = new ConcurrentHashMap<>();
    /** account id -> action type (VIEW, SHARE, REGISTER) -> ids of the events counted. */
    private final Map<Long, Map<String, Set<String>>> eventActions = new ConcurrentHashMap<>();

    BadgeEndpoints(StandInServer server) {
        this.server = server;
        server.context("/rest/fitness/getUserBadges", exchange -> json(exchange, this::userBadges));
        server.context("/rest/fitness/saveUserBadges", exchange -> json(exchange, this::saveBadges));
        server.context("/rest/fitness/countEventActions", exchange -> json(exchange, this::countEventAction));
    }

    /** The badges stored for an account, in the order first saved. */
    private List<JsonObject> badgesOf(long accountId) {
        Map<String, JsonObject> stored = badges.getOrDefault(accountId, Map.of());
        synchronized (stored) {
            return new ArrayList<>(stored.values());
        }
    }

    private Object userBadges(Accounts.Account me, JsonObject request) {
        long owner = request.has("mobileUserId") ? Long.parseLong(request.get("mobileUserId").getAsString()) : me.id;
        JsonArray list = new JsonArray();
        badgesOf(owner).forEach(list::add);
        JsonObject results = new JsonObject();
        results.add("badges", list);
        return results;
    }

    private Object saveBadges(Accounts.Account me, JsonObject request) {
        Map<String, JsonObject> mine = badges.computeIfAbsent(me.id, id -> new LinkedHashMap<>());
        if (request.has("badges")) {
            synchronized (mine) {
                for (JsonElement element : request.getAsJsonArray("badges")) {
                    JsonObject badge = element.getAsJsonObject();
                    String key = badge.get("id").getAsString();
                    if (badge.has("weekOfYear")) {
                        key += "/" + badge.get("year").getAsInt() + "/" + badge.get("weekOfYear").getAsInt();
                    }
                    mine.put(key, badge);
                }
            }
        }
        return new JsonObject();
    }

    private Object countEventAction(Accounts.Account me, JsonObject request) {
        Set<String> events = eventActions.computeIfAbsent(me.id, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(request.get("type").getAsString(), type -> ConcurrentHashMap.newKeySet());
        events.add(request.get("eventId").getAsString());
        JsonObject results = new JsonObject();
        results.addProperty("total", events.size());
        return results;
    }

    /** Answers a JSON call of a signed-in user in the service's envelope (success, results). */
    private void json(HttpExchange exchange, Handler handler) throws IOException {
        String body = new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        Accounts.Account me = server.accounts().of(exchange);
        if (me == null) {
            StandInServer.sendJson(exchange, 401, "{\"success\":false,\"errorString\":\"Not signed in\"}");
            return;
        }
        StandInServer.reply(exchange, handler.handle(me, request), null);
    }
}
