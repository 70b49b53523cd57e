/*
 * All state lives in this object's memory for as long as it is alive, so a new server starts with
 * no documents, accounts or events beyond those its endpoint classes put in themselves.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's servers (none can be had here): one small in-memory HTTP server on
 * 127.0.0.1 that serves the endpoints the app calls. What is put or posted is stored and comes
 * back; nothing is answered that was not stored first.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code /static/...}: documents (the static messages JSON of the app's environment base URL,
 *   R.string.static_message_path), PUT to store, GET to fetch with a Last-Modified header.</li>
 *   <li>the others by area, each class registering its own paths: {@link PassportEndpoints},
 *   {@link CommunityEndpoints}, {@link EventEndpoints}, {@link WorkoutEndpoints}, {@link BadgeEndpoints},
 *   {@link AppEndpoints}; the accounts they share are in {@link Accounts}.</li>
 * </ul>
 */
public class StandInServer {

    /** The port of the app's environment base URL in res/values (environments_mobile_service_base_urls). */
    public static final int PORT = 18089;

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    private final Accounts accounts = new Accounts();
    private final EventEndpoints events;
    private final CommunityEndpoints community;
    private final WorkoutEndpoints workouts;
    private final AppEndpoints app;

    private static final class Document {
        final byte[] body;
        final long modified;

        Document(byte[] body, long modified) {
            this.body = body;
            this.modified = modified;
        }
    }

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/static/", this::documents);
        new PassportEndpoints(this);
        community = new CommunityEndpoints(this);
        events = new EventEndpoints(this);
        workouts = new WorkoutEndpoints(this);
        new BadgeEndpoints(this);
        app = new AppEndpoints(this);
    }

    /** Serves the requests whose path starts with the given one (the longest registered prefix wins). */
    void context(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public Accounts accounts() {
        return accounts;
    }

    public CommunityEndpoints community() {
        return community;
    }

    public EventEndpoints events() {
        return events;
    }

    public WorkoutEndpoints workouts() {
        return workouts;
    }

    public AppEndpoints app() {
        return app;
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a document as a PUT to its path would. */
    public void putDocument(String path, String body) {
        documents.put(path, new Document(body.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis()));
    }

    private void documents(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (exchange.getRequestMethod()) {
            case "PUT":
                documents.put(path, new Document(read(exchange.getRequestBody()), System.currentTimeMillis()));
                send(exchange, 204, null);
                break;
            case "GET":
                Document document = documents.get(path);
                if (document == null) {
                    send(exchange, 404, null);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(document.modified)));
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    send(exchange, 200, document.body);
                }
                break;
            default:
                send(exchange, 405, null);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers 200 in the services' envelope: {success:true, results} or, with an error, {success:false, errorString}. */
    static void reply(HttpExchange exchange, Object results, String error) throws IOException {
        Map<String, Object> response = new java.util.LinkedHashMap<>();
        response.put("success", error == null);
        if (error != null) {
            response.put("errorString", error);
        } else {
            response.put("results", results);
        }
        sendJson(exchange, 200, GSON.toJson(response));
    }

    /** The query's parameters, and those of a form-encoded body, decoded. Reads the body. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new java.util.LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8) : null;
        for (String part : (query == null ? "" : query).concat("&").concat(body == null ? "" : body).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                params.put(java.net.URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
