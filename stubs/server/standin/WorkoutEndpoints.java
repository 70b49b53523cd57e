package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the workout service of the app's mobile host (the Volley calls of the app's
 * WorkoutDispatcher): run upload ({@code /fitness/saveEnduranceWorkout}, multipart form with the
 * run's fields and its route package in the part "Upload"), the list of the signed-in user's runs
 * ({@code /fitness/getEnduranceWorkoutsForUsers}) and the download of a run's route package
 * ({@code /fitness/getBinaryRouteData}); registered on the {@link StandInServer}. A run is kept per
 * account under its plan, workout name and iteration: uploading the same one again replaces it.
 * The workout log's calls (Retrofit FitnessApi, JSON bodies): deleting runs by plan, name and
 * iteration, by guid, all runs of a workout or all the user's runs; the comments and high fives on a run by its guid,
 * their totals, and posting a comment.
 */
public class WorkoutEndpoints {

    /** One stored run: the form fields as uploaded, its guid and its route package (or null). */
    static final class Run {
        final Map<String, String> fields;
        final String guid;
        final byte[] route;

        Run(Map<String, String> fields, String guid, byte[] route) {
            this.fields = fields;
            this.guid = guid;
            this.route = route;
        }

        String key() {
            return key(fields.get("trainingPlan"), fields.get("workoutName"), fields.get("iteration"));
        }

        static String key(String plan, String name, String iteration) {
            return plan + "|" + name + "|" + iteration;
        }
    }

    private final StandInServer server;
    /** account id -> (plan|workout name|iteration -> run). */
    private final Map<Long, Map<String, Run>> runs = new ConcurrentHashMap<>();
    /** run guid -> the comments on it ({userId, displayName, pictureUrl, message}), oldest first. */
    private final Map<String, List<Map<String, Object>>> comments = new ConcurrentHashMap<>();
    /** run guid -> account id -> the high five of that account ({userId, displayName, pictureUrl}). */
    private final Map<String, Map<Long, Map<String, Object>>> highFives = new ConcurrentHashMap<>();

    WorkoutEndpoints(StandInServer server) {
        this.server = server;
        server.context("/fitness/saveEnduranceWorkout", this::save);
        server.context("/fitness/getEnduranceWorkoutsForUsers", this::list);
        server.context("/fitness/getBinaryRouteData", this::route);
        server.context("/fitness/deleteEnduranceWorkout", ex -> mine(ex, this::deleteRun));
        server.context("/fitness/deleteEnduranceWorkoutsByGuid", ex -> mine(ex, this::deleteByGuid));
        server.context("/fitness/deleteEnduranceWorkoutsForName", ex -> mine(ex, this::deleteByName));
        server.context("/fitness/deleteAllEnduranceWorkouts", ex -> mine(ex, this::deleteAll));
        server.context("/fitness/getCommentHighFiveTotals", ex -> mine(ex, this::totals));
        server.context("/fitness/getWorkoutComments", ex -> mine(ex, this::comments));
        server.context("/fitness/postWorkoutComment", ex -> mine(ex, this::postComment));
        server.context("/fitness/getWorkoutHighFives", ex -> mine(ex, this::highFives));
    }

    /** The runs of the account, by plan|workout name|iteration. */
    Map<String, Run> runs(long accountId) {
        return runs.computeIfAbsent(accountId, id -> new ConcurrentHashMap<>());
    }

    /** What the account's runs hold: the uploaded fields, "guid", and "route" (its size in bytes) when one came. */
    public List<Map<String, String>> runsOf(Accounts.Account account) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Run run : runs(account.id).values()) {
            Map<String, String> fields = new LinkedHashMap<>(run.fields);
            fields.put("guid", run.guid);
            if (run.route != null) {
                fields.put("route", String.valueOf(run.route.length));
            }
            list.add(fields);
        }
        return list;
    }

    private void save(HttpExchange exchange) throws IOException {
        Accounts.Account me = server.accounts().of(exchange);
        if (me == null) {
            StandInServer.reply(exchange, null, "Not signed in");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        multipart(exchange, fields, files);
        if (fields.get("workoutName") == null || fields.get("trainingPlan") == null
                || fields.get("iteration") == null || fields.get("completionDate") == null) {
            StandInServer.reply(exchange, null, "Missing workout fields");
            return;
        }
        Run old = runs(me.id).get(Run.key(fields.get("trainingPlan"), fields.get("workoutName"), fields.get("iteration")));
        Run run = new Run(fields, old != null ? old.guid : UUID.randomUUID().toString(), files.get("Upload"));
        runs(me.id).put(run.key(), run);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("workoutGuid", run.guid);
        StandInServer.reply(exchange, Collections.singletonMap("saveEnduranceWorkout", saved), null);
    }

    private void list(HttpExchange exchange) throws IOException {
        StandInServer.read(exchange.getRequestBody());
        Accounts.Account me = server.accounts().of(exchange);
        if (me == null) {
            StandInServer.reply(exchange, null, "Not signed in");
            return;
        }
        // by workout name and iteration, so that the app numbers the runs of one workout in order
        List<Run> mine = new ArrayList<>(runs(me.id).values());
        mine.sort(Comparator.comparing((Run r) -> r.fields.get("workoutName"))
                .thenComparingInt(r -> Integer.parseInt(r.fields.get("iteration"))));
        SimpleDateFormat uploaded = format("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat listed = format("EEE MMM dd HH:mm:ss 'UTC' yyyy");
        List<Map<String, Object>> workouts = new ArrayList<>();
        for (Run run : mine) {
            Map<String, Object> workout = new LinkedHashMap<>(run.fields);
            workout.keySet().removeAll(List.of("appName", "appVersion", "apiVersion", "deviceOs", "iteration"));
            try {
                workout.put("completionDate", listed.format(uploaded.parse(run.fields.get("completionDate"))));
            } catch (ParseException e) {
                StandInServer.reply(exchange, null, "Bad completion date " + run.fields.get("completionDate"));
                return;
            }
            workout.put("guid", run.guid);
            workout.put("hasGpsData", run.route != null);
            workouts.add(workout);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", String.valueOf(me.id));
        user.put("enduranceWorkouts", workouts);
        StandInServer.reply(exchange, Collections.singletonMap("enduranceWorkoutsForUsers",
                Collections.singletonMap("enduranceWorkoutsForUsers", List.of(user))), null);
    }

    private void route(HttpExchange exchange) throws IOException {
        String body = new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Accounts.Account me = server.accounts().of(exchange);
        if (me == null) {
            StandInServer.reply(exchange, null, "Not signed in");
            return;
        }
        JsonObject request = new JsonParser().parse(body).getAsJsonObject();
        Run run = runs(me.id).get(Run.key(request.get("trainingPlan").getAsString(),
                request.get("workoutName").getAsString(), request.get("iteration").getAsString()));
        if (run == null) {
            StandInServer.reply(exchange, null, "No such workout");
        } else if (run.route == null) {
            StandInServer.reply(exchange, new LinkedHashMap<>(), null);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            StandInServer.send(exchange, 200, run.route);
        }
    }

    // ---- deleting runs, comments and high fives on a run (the log's calls, Retrofit FitnessApi) ----

    private interface Handler {
        /** The results object of the reply, or null with {@code error[0]} set. */
        Object handle(Accounts.Account me, JsonObject request, String[] error);
    }

    /** Reads the JSON body of a signed-in user's call and answers {success, results} or {success:false, errorString}. */
    private void mine(HttpExchange exchange, Handler handler) throws IOException {
        String body = new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Accounts.Account me = server.accounts().of(exchange);
        if (me == null) {
            StandInServer.reply(exchange, null, "Not signed in");
            return;
        }
        String[] error = new String[1];
        Object results = handler.handle(me, body.isBlank() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject(), error);
        StandInServer.reply(exchange, results, error[0]);
    }

    /** The run of the guid, whoever ran it, or null. */
    Run runOf(String guid) {
        for (Map<String, Run> theirs : runs.values()) {
            for (Run run : theirs.values()) {
                if (run.guid.equalsIgnoreCase(guid)) {
                    return run;
                }
            }
        }
        return null;
    }

    /** Drops the user's runs that match, with their comments and high fives. */
    private Object delete(Accounts.Account me, java.util.function.Predicate<Run> which) {
        runs(me.id).values().removeIf(run -> {
            if (which.test(run)) {
                comments.remove(run.guid);
                highFives.remove(run.guid);
                return true;
            }
            return false;
        });
        return new LinkedHashMap<>(); // Gson 2.3 cannot write Collections.emptyMap() on JDK 17
    }

    /** One run by plan, workout name and iteration (counted from 1, as the upload numbers them). */
    private Object deleteRun(Accounts.Account me, JsonObject request, String[] error) {
        String key = Run.key(string(request, "trainingPlan"), string(request, "workoutName"), string(request, "iteration"));
        return delete(me, run -> run.key().equals(key));
    }

    private Object deleteByGuid(Accounts.Account me, JsonObject request, String[] error) {
        List<String> guids = guids(request);
        return delete(me, run -> guids.contains(run.guid));
    }

    /** Every run of one workout of a plan. */
    private Object deleteByName(Accounts.Account me, JsonObject request, String[] error) {
        String plan = string(request, "trainingPlan");
        String name = string(request, "workoutName");
        return delete(me, run -> plan != null && plan.equals(run.fields.get("trainingPlan"))
                && name != null && name.equals(run.fields.get("workoutName")));
    }

    /** Every run of the user, answered with how many went. */
    private Object deleteAll(Accounts.Account me, JsonObject request, String[] error) {
        int before = runs(me.id).size();
        delete(me, run -> true);
        return Collections.singletonMap("deleteAllEnduranceWorkouts",
                Collections.singletonMap("numDeleted", before - runs(me.id).size()));
    }

    /** The comment and high-five counts of each asked run that is stored. */
    private Object totals(Accounts.Account me, JsonObject request, String[] error) {
        List<Map<String, Object>> totals = new ArrayList<>();
        for (String guid : guids(request)) {
            Run run = runOf(guid);
            if (run != null) {
                Map<String, Object> total = new LinkedHashMap<>();
                total.put("workoutGuid", run.guid);
                total.put("commentTotal", comments.getOrDefault(run.guid, Collections.emptyList()).size());
                total.put("highFiveTotal", highFives.getOrDefault(run.guid, Collections.emptyMap()).size());
                totals.add(total);
            }
        }
        Map<String, Object> results = new LinkedHashMap<>();
        results.put("numResults", totals.size());
        results.put("totals", totals);
        return Collections.singletonMap("getCommentHighFiveTotals", results);
    }

    private Object comments(Accounts.Account me, JsonObject request, String[] error) {
        Run run = runOf(string(request, "guid"));
        if (run == null) {
            error[0] = "No such workout";
            return null;
        }
        return Collections.singletonMap("getWorkoutComments",
                Collections.singletonMap("comments", new ArrayList<>(comments.getOrDefault(run.guid, Collections.emptyList()))));
    }

    private Object postComment(Accounts.Account me, JsonObject request, String[] error) {
        String message = string(request, "message");
        if (message == null || message.isBlank() || runOf(string(request, "guid")) == null) {
            error[0] = message == null || message.isBlank() ? "Empty comment" : "No such workout";
            return null;
        }
        comment(string(request, "guid"), me, message);
        return new LinkedHashMap<>();
    }

    private Object highFives(Accounts.Account me, JsonObject request, String[] error) {
        Run run = runOf(string(request, "guid"));
        if (run == null) {
            error[0] = "No such workout";
            return null;
        }
        return Collections.singletonMap("getWorkoutHighFives",
                Collections.singletonMap("highFives", new ArrayList<>(highFives.getOrDefault(run.guid, Collections.emptyMap()).values())));
    }

    /** Stores a comment of the user on the run of the guid, as posting one does. */
    public void comment(String guid, Accounts.Account from, String message) {
        Map<String, Object> comment = user(from);
        comment.put("message", message);
        comments.computeIfAbsent(runOf(guid).guid, g -> Collections.synchronizedList(new ArrayList<>())).add(comment);
    }

    /** Stores the user's high five on the run of the guid (one a user): a friend's high five from the feed. */
    public void highFive(String guid, Accounts.Account from) {
        highFives.computeIfAbsent(runOf(guid).guid, g -> Collections.synchronizedMap(new LinkedHashMap<>())).put(from.id, user(from));
    }

    /** The comments on the run of the guid, as "display name: message". */
    public List<String> commentsOn(String guid) {
        List<String> texts = new ArrayList<>();
        for (Map<String, Object> comment : comments.getOrDefault(guid, Collections.emptyList())) {
            texts.add(comment.get("displayName") + ": " + comment.get("message"));
        }
        return texts;
    }

    private static Map<String, Object> user(Accounts.Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", String.valueOf(account.id));
        user.put("displayName", CommunityEndpoints.displayName(account));
        user.put("pictureUrl", account.profile.get("pictureUrl"));
        return user;
    }

    /** The guids of a request's "guids" list of {guid} objects. */
    private static List<String> guids(JsonObject request) {
        List<String> guids = new ArrayList<>();
        if (request.has("guids")) {
            request.getAsJsonArray("guids").forEach(g -> guids.add(string(g.getAsJsonObject(), "guid")));
        }
        return guids;
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Reads a multipart/form-data body: text parts into fields, parts with a file name into files. */
    static void multipart(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandInServer.read(exchange.getRequestBody());
        if (type == null || !type.contains("boundary=")) {
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                files.put(name, content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String attribute) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
