/*
 * Accounts, sessions and auth codes are kept only in memory, so every session and unused code is
 * gone when the server object is dropped.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the passport sign-in service (the login host's /oauth2/authorize, /oauth2/token,
 * /api/createAccount, /api/forgotPassword and /logout) and for the mobile host's answer of the
 * signed-in user, the choice of a public or private profile (/fitness/getLoggedInUser,
 * /fitness/setProfilePublic) and the account profile that the profile editor loads and saves
 * (/api?action=getUserProfile, /api?action=updateUserProfile), registered on the
 * {@link StandInServer}. The profile fields are kept by name in {@link Accounts.Account#profile}.
 *
 * <p>Join creates an account in {@link Accounts}; sign-in with its e-mail and password answers
 * the session cookies ACTIVEPASSPORTID and ACTIVEWORKSCOOKIE, both holding a session token of
 * {@link Accounts#newToken}, and an auth code that /oauth2/token trades for the same token. The
 * mobile host finds the user from that cookie ({@link Accounts#of}).
 */
class PassportEndpoints {

    private static final Gson GSON = new Gson();

    private final StandInServer server;
    /** Auth codes not traded yet, with the session token of the sign-in that made them. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    PassportEndpoints(StandInServer server) {
        this.server = server;
        server.context("/oauth2/authorize", this::authorize);
        server.context("/oauth2/token", this::token);
        server.context("/api/createAccount", this::createAccount);
        server.context("/api/forgotPassword", this::forgotPassword);
        server.context("/logout", this::logout);
        server.context("/fitness/getLoggedInUser", this::loggedInUser);
        server.context("/fitness/setProfilePublic", this::profilePublic);
        server.context("/api", this::profileApi);
    }

    /** Sign-in by e-mail and password: a JSONP reply with the login URL carrying the auth code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        Accounts.Account account = server.accounts().signIn(params.get("username"), params.get("password"));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("status", "FAILURE");
            reply.put("message", "The e-mail or password is not correct.");
        } else {
            String token = server.accounts().newToken(account);
            String code = UUID.randomUUID().toString();
            // An OAuth 2.0 auth code is short-lived, but here it stays valid until it is traded at
            // /oauth2/token, however late that is.
            codes.put(code, token);
            reply.put("status", "SUCCESS");
            reply.put("loginURL", params.getOrDefault("redirect_uri", "http://127.0.0.1/") + "?code=" + code);
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            String expires = format.format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            exchange.getResponseHeaders().set("Set-Cookie", "ACTIVEPASSPORTID=" + token + "; Path=/, ACTIVEWORKSCOOKIE="
                    + token + "; Path=/; HttpOnly; Expires=" + expires);
        }
        String callback = params.getOrDefault("callback", "handleCallback");
        byte[] body = (callback + "(" + GSON.toJson(reply) + ");").getBytes(StandardCharsets.UTF_8);
        StandInServer.send(exchange, 200, body);
    }

    /** Trades an auth code for the access token of its sign-in. */
    private void token(HttpExchange exchange) throws IOException {
        // Only the code is checked; grant_type, client_id, client_secret and redirect_uri are
        // ignored, where an OAuth 2.0 token endpoint checks them.
        String code = StandInServer.params(exchange).get("code");
        String token = code == null ? null : codes.remove(code);
        Accounts.Account account = server.accounts().byToken(token);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("error", "invalid_grant");
            reply.put("error_description", "Unknown or used authorization code.");
        } else {
            reply.put("access_token", token);
            reply.put("token_type", "bearer");
            reply.put("active_eid", String.valueOf(account.id));
            reply.put("active_username", account.email);
        }
        // An unknown or used code is answered with status 200 and invalid_grant in the body, where
        // an OAuth 2.0 token endpoint answers such errors with status 400.
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }

    /** Join: a new account for an e-mail that has none. */
    private void createAccount(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String email = params.get("email");
        String password = params.get("password");
        Accounts.Account account = email == null || email.isEmpty() || password == null || password.isEmpty()
                ? null : server.accounts().create(email, password);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("success", "false");
            reply.put("error", "ACCOUNT_NOT_CREATED");
            reply.put("error_description",
                    "No account was made: the e-mail or password is missing, or the e-mail has an account already.");
        } else {
            putIfGiven(account, "firstName", params.get("firstname"));
            putIfGiven(account, "lastName", params.get("lastname"));
            reply.put("success", "true");
        }
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }

    private static void putIfGiven(Accounts.Account account, String key, String value) {
        if (value != null && !value.isEmpty()) {
            account.profile.put(key, value);
        }
    }

    /** Password reset: accepted for an e-mail that has an account. */
    private void forgotPassword(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (server.accounts().exists(StandInServer.params(exchange).get("email"))) {
            reply.put("success", "true");
        } else {
            reply.put("success", "false");
            reply.put("error", "EMAIL_ADDRESS_NOT_FOUND");
        }
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }

    /** Sign-out: ends the session of the request's cookie, if it carries one. */
    private void logout(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : (cookie == null ? "" : cookie).split("[;,\\s]+")) {
            server.accounts().signOut(part.substring(part.indexOf('=') + 1));
        }
        StandInServer.send(exchange, 200, null);
    }

    /** The user of the request's session cookie, as the mobile client's getLoggedInUser reads it. */
    private void loggedInUser(HttpExchange exchange) throws IOException {
        Accounts.Account account = server.accounts().of(exchange);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null) {
            reply.put("success", false);
            reply.put("errorString", "Not signed in");
        } else {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", account.id);
            user.put("displayName", account.profile.get("displayName"));
            user.put("firstName", account.profile.getOrDefault("firstName", ""));
            user.put("lastName", account.profile.getOrDefault("lastName", ""));
            user.put("pictureUrl", account.profile.get("pictureUrl"));
            user.put("userSharing", 0);
            user.put("friendSharing", 0);
            user.put("public", !"false".equals(account.profile.get("public")));
            user.put("userType", "DEFAULT");
            reply.put("success", true);
            reply.put("results", Map.of("mobileUser", user));
        }
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }

    /** Makes the profile of the request's session public or private (profile "public"). */
    private void profilePublic(HttpExchange exchange) throws IOException {
        Accounts.Account account = server.accounts().of(exchange);
        JsonObject request = GSON.fromJson(new String(StandInServer.read(exchange.getRequestBody()),
                StandardCharsets.UTF_8), JsonObject.class);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (account == null || request == null || !request.has("isPublic")) {
            reply.put("success", false);
            reply.put("errorString", account == null ? "Not signed in" : "isPublic is missing");
        } else {
            account.profile.put("public", String.valueOf(request.get("isPublic").getAsBoolean()));
            reply.put("success", true);
        }
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }

    /** The update request's names of the profile fields, and the names the profile is answered (and kept) under. */
    private static final String[][] PROFILE_FIELDS = {
            {"displayName", "displayName"}, {"firstName", "firstName"}, {"lastName", "lastName"},
            {"email", "email"}, {"dateOfBirth", "birthday"}, {"gender", "gender"}, {"phoneNumber", "phoneNumber"},
            {"addressLine1", "street"}, {"addressLine2", "address2"}, {"city", "city"},
            {"stateProvince", "state"}, {"postalCode", "zip"}, {"country", "country"}};

    /** /api?action=getUserProfile answers the profile of the request's session, updateUserProfile stores the fields sent. */
    private void profileApi(HttpExchange exchange) throws IOException {
        String action = StandInServer.params(exchange).get("action");
        Accounts.Account account = server.accounts().of(exchange);
        JsonObject request = GSON.fromJson(new String(StandInServer.read(exchange.getRequestBody()),
                StandardCharsets.UTF_8), JsonObject.class);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", account != null && ("getUserProfile".equals(action) || "updateUserProfile".equals(action)));
        if (account == null) {
            reply.put("errorString", "Not signed in");
        } else if ("getUserProfile".equals(action)) {
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("email", account.email); // a saved e-mail below takes its place
            for (String[] field : PROFILE_FIELDS) {
                if (account.profile.containsKey(field[1])) {
                    profile.put(field[1], account.profile.get(field[1]));
                }
            }
            String picture = account.profile.get("pictureUrl");
            if (picture != null) {
                profile.put("profilePhoto", picture.startsWith("/")
                        ? "http://" + exchange.getRequestHeaders().getFirst("Host") + picture : picture);
            }
            Map<String, Object> results = new LinkedHashMap<>();
            results.put("userProfile", profile);
            reply.put("results", results);
        } else if ("updateUserProfile".equals(action)) {
            // only the changed fields are sent; an empty text clears the field
            for (String[] field : PROFILE_FIELDS) {
                if (request != null && request.has(field[0]) && !request.get(field[0]).isJsonNull()) {
                    account.profile.put(field[1], request.get(field[0]).getAsString());
                }
            }
            reply.put("results", new LinkedHashMap<>());
        } else {
            reply.put("errorString", "Unknown action " + action);
        }
        StandInServer.sendJson(exchange, 200, GSON.toJson(reply));
    }
}
