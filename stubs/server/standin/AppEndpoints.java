package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app services: push registration ({@code /notification?action=registerAndroid}
 * of the Retrofit 1 NotificationApi), the upgrade reminder's version messages
 * ({@code /rest/common/findVersionUpgrade}) and the page analytics' configuration
 * ({@code /rest/common/getConfigureFile/{app}/ANDROID/{version}}) and the publisher's other apps
 * ({@code /misc?action=getActiveAndroidAppData}, the settings' "other apps" list); registered on the
 * {@link StandInServer}. Upgrade messages, analytics configurations and the other apps are the
 * server's own data, put in through {@link #putUpgradeMessage}, {@link #putAnalyticsConfig} and
 * {@link #putLinkedApp}.
 */
public class AppEndpoints {

    private final StandInServer server;
    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong(100);
    /** device id -> its registration (registrationId, appName, appVersion, deviceId, and accountId when signed in). */
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> upgradeMessages = new CopyOnWriteArrayList<>();
    /** app name/version -> configuration JSON. */
    private final Map<String, String> analyticsConfigs = new ConcurrentHashMap<>();
    private final List<Map<String, String>> linkedApps = new CopyOnWriteArrayList<>();

    AppEndpoints(StandInServer server) {
        this.server = server;
        server.context("/notification", this::notification);
        server.context("/rest/common/findVersionUpgrade", this::findVersionUpgrade);
        server.context("/rest/common/getConfigureFile/", this::configureFile);
        server.context("/misc", this::misc);
    }

    /** The push registrations, one per device. */
    public List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations.values());
    }

    /** An upgrade message of the app for users of versions up to appVersion. */
    public void putUpgradeMessage(String appName, String appVersion, String title, String message, boolean displayOnce) {
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("id", ids.incrementAndGet());
        stored.put("appName", appName);
        stored.put("appVersion", appVersion);
        stored.put("title", title);
        stored.put("message", message);
        stored.put("displayOnce", displayOnce);
        upgradeMessages.add(stored);
    }

    /** The page analytics configuration (JSON: enabled, pages [{pageName}]) of the app's config version. */
    public void putAnalyticsConfig(String appName, int configVersion, String json) {
        analyticsConfigs.put(appName + "/" + configVersion, json);
    }

    /** One of the publisher's apps (appID is its package name; the icon URL is relative to the server). */
    public void putLinkedApp(String appId, String appName, String shortDescription, String smallIconUrl) {
        Map<String, String> app = new LinkedHashMap<>();
        app.put("appID", appId);
        app.put("appName", appName);
        app.put("appShortDesc", shortDescription);
        app.put("smallIconURL", smallIconUrl);
        linkedApps.add(app);
    }

    private void misc(HttpExchange exchange) throws IOException {
        if (!"getActiveAndroidAppData".equals(StandInServer.params(exchange).get("action"))) {
            StandInServer.send(exchange, 404, null);
            return;
        }
        // the one key of the answer is "results"
        StandInServer.sendJson(exchange, 200, gson.toJson(Collections.singletonMap("results",
                Collections.singletonMap("linkedAppInfo", new ArrayList<>(linkedApps)))));
    }

    private void notification(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        if (!"registerAndroid".equals(params.get("action")) || params.get("registrationId") == null
                || params.get("deviceId") == null) {
            StandInServer.reply(exchange, null, "Unknown action or missing registration");
            return;
        }
        Map<String, String> registration = new LinkedHashMap<>();
        for (String key : new String[]{"registrationId", "deviceId", "appName", "appVersion"}) {
            registration.put(key, params.get(key));
        }
        Accounts.Account me = server.accounts().of(exchange);
        if (me != null) {
            registration.put("accountId", String.valueOf(me.id));
        }
        registrations.put(params.get("deviceId"), registration);
        StandInServer.reply(exchange, Collections.singletonMap("registerAndroid", new java.util.LinkedHashMap<>()), null);
    }

    private void findVersionUpgrade(HttpExchange exchange) throws IOException {
        JsonObject request = new JsonParser().parse(
                new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        String appName = request.has("appName") ? request.get("appName").getAsString() : null;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> message : upgradeMessages) {
            if (message.get("appName").equals(appName)) {
                Map<String, Object> copy = new LinkedHashMap<>(message);
                copy.remove("appName");
                found.add(copy);
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", true);
        response.put("messageList", found);
        StandInServer.sendJson(exchange, 200, gson.toJson(response));
    }

    private void configureFile(HttpExchange exchange) throws IOException {
        // /rest/common/getConfigureFile/{appName}/ANDROID/{configVersion}
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String config = parts.length == 7 && "ANDROID".equals(parts[5])
                ? analyticsConfigs.get(parts[4] + "/" + parts[6]) : null;
        if (config == null) {
            StandInServer.send(exchange, 404, null);
        } else {
            StandInServer.sendJson(exchange, 200, config);
        }
    }
}
