/*
 * Serves community JSON endpoints from in-memory maps. Each JSON route passes through guard, which
 * turns a RuntimeException into a 500 reply. It then goes through json, which parses the body and
 * answers 401 when a session is needed but missing. Otherwise json passes the caller, the request
 * and a one-slot error array to a handler, and StandInServer.reply writes either the handler's
 * result or its error. Posts, follows, blocks, news and avatars live in concurrent maps that every
 * handler shares. One AtomicLong clock stamps posts, comments and avatar URLs, so a later action
 * always gets a larger value. The feed sorts all posts newest first, skips those on the wrong side
 * of the boundary post, and keeps the ones that pass canSee and inFeed until maxResults are
 * gathered. The multipart routes parse their bodies themselves through parts and take the caller
 * from the request's session.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the community service of the app's mobile host (the Retrofit 1 client's
 * /fitness/* and /rest/fitnessNA/* calls and the dataset client's /rest/fitness/createPost):
 * posts (made by users or, for articles, put in as the server's own data), the feeds that page
 * through them, comments, high fives, follows and blocks, user search, user summaries, recent
 * activity (news) and avatars. Everything is kept in memory; the signed-in user is the account of
 * the request's session cookie ({@link Accounts#of}).
 *
 * <p>Follow states are sent as the app's share status numbers: 0 no, 1 yes, 2 requested. A follow
 * of a public profile (profile "public" not "false") is accepted at once, else it waits for the
 * followed user's approval.
 */
public class CommunityEndpoints {

    private static final int NO = 0;
    private static final int YES = 1;
    private static final int REQUESTED = 2;

    /** One stored post. */
    public static final class Post {
        public final long id;
        public final long authorId;
        public final String message;
        public final String type;
        /** Who may see it: PUBLIC (everyone), PRIVATE (signed-in users), FRIENDS (followers). */
        public final String shareWith;
        public final long created;
        final byte[] image;
        final String imageUrl;
        final String targetUrl;
        /** Comments in the order made: userId, displayName, pictureUrl, message, createdDate. */
        public final List<Map<String, Object>> comments = Collections.synchronizedList(new ArrayList<>());
        /** Ids of the users who high-fived it. */
        public final Set<Long> highFives = Collections.synchronizedSet(new LinkedHashSet<>());

        Post(long id, long authorId, String message, String type, String shareWith, long created,
             byte[] image, String imageUrl, String targetUrl) {
            this.id = id;
            this.authorId = authorId;
            this.message = message;
            this.type = type;
            this.shareWith = shareWith;
            this.created = created;
            this.image = image;
            this.imageUrl = imageUrl;
            this.targetUrl = targetUrl;
        }
    }

    private final StandInServer server;
    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong(500);
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Post> posts = new ConcurrentHashMap<>();
    /** follower id -> (followed id -> YES or REQUESTED). */
    private final Map<Long, Map<Long, Integer>> follows = new ConcurrentHashMap<>();
    /** user id -> ids of the users they blocked. */
    private final Map<Long, Set<Long>> blocks = new ConcurrentHashMap<>();
    /** user id -> news about their posts, newest last. */
    private final Map<Long, List<Map<String, Object>>> news = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> avatars = new ConcurrentHashMap<>();

    CommunityEndpoints(StandInServer server) {
        this.server = server;
        server.context("/fitness/getCommunityFeed", guard(ex -> json(ex, true, this::feed)));
        server.context("/rest/fitnessNA/getCommunityFeed", guard(ex -> json(ex, false, this::feed)));
        server.context("/fitness/getPostsByAuthor", guard(ex -> json(ex, true, this::feed)));
        server.context("/rest/fitnessNA/getPostsByAuthor", guard(ex -> json(ex, false, this::feed)));
        server.context("/fitness/getPostDetails", guard(ex -> json(ex, true, this::postDetails)));
        server.context("/rest/fitnessNA/getPostDetails", guard(ex -> json(ex, false, this::postDetails)));
        server.context("/rest/fitness/createPost", guard(this::createPost));
        server.context("/rest/fitness/deletePosts", guard(ex -> json(ex, true, this::deletePosts)));
        server.context("/fitness/postComment", guard(ex -> json(ex, true, this::postComment)));
        server.context("/fitness/postHighFive", guard(ex -> json(ex, true, this::postHighFive)));
        server.context("/fitness/getUserSummary", guard(ex -> json(ex, true, this::userSummary)));
        server.context("/fitness/followUsers", guard(ex -> json(ex, true, this::follow)));
        server.context("/fitness/unfollowUsers", guard(ex -> json(ex, true, this::unfollow)));
        server.context("/fitness/approveFollowRequests", guard(ex -> json(ex, true, this::approve)));
        server.context("/fitness/blockUsers", guard(ex -> json(ex, true, this::block)));
        server.context("/fitness/findUsersForConnections", guard(ex -> json(ex, true, this::connections)));
        server.context("/fitness/userSearch", guard(ex -> json(ex, true, this::userSearch)));
        server.context("/fitness/findUsersByContacts", guard(ex -> json(ex, true, this::usersByContacts)));
        server.context("/fitness/getRecentActivity", guard(ex -> json(ex, true, this::recentActivity)));
        server.context("/fitness/uploadUserAvatar", guard(this::uploadAvatar));
        server.context("/community/image/", guard(this::image));
    }

    /** Answers 500 with the error's text when a handler fails, so the app sees a failed call. */
    private static com.sun.net.httpserver.HttpHandler guard(com.sun.net.httpserver.HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                StandInServer.sendJson(exchange, 500, "{\"success\":false,\"errorString\":\"" + e + "\"}");
            }
        };
    }

    private interface Handler {
        /** The results object of the reply, or null with {@code error} set. */
        Object handle(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error);
    }

    /** Reads the JSON body, finds the caller, and answers {success, results} or {success:false, errorString}. */
    private void json(HttpExchange exchange, boolean sessionNeeded, Handler handler) throws IOException {
        String body = new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject request = body.isBlank() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        Accounts.Account me = server.accounts().of(exchange);
        if (sessionNeeded && me == null) {
            StandInServer.sendJson(exchange, 401, "{\"success\":false,\"errorString\":\"Not signed in\"}");
            return;
        }
        String[] error = new String[1];
        Object results = handler.handle(me, request, exchange, error);
        StandInServer.reply(exchange, results, error[0]);
    }

    // ---- server-side data and rules ----

    /** Stores a post of the given author, as the create endpoint does; articles are the server's own posts. */
    public Post putPost(long authorId, String message, String type, String shareWith, byte[] image,
                        String imageUrl, String targetUrl) {
        long id = ids.incrementAndGet();
        Post post = new Post(id, authorId, message, type, shareWith == null ? "PUBLIC" : shareWith,
                clock.incrementAndGet(), image, imageUrl, targetUrl);
        posts.put(id, post);
        return post;
    }

    public Post post(long id) {
        return posts.get(id);
    }

    /** The author's newest post, or null. */
    public Post lastPostOf(long authorId) {
        Post last = null;
        for (Post post : posts.values()) {
            if (post.authorId == authorId && (last == null || post.created > last.created)) {
                last = post;
            }
        }
        return last;
    }

    /** The follow state of follower towards followed: 0 no, 1 yes, 2 requested. */
    public int followState(long follower, long followed) {
        return follows.getOrDefault(follower, new LinkedHashMap<>()).getOrDefault(followed, NO);
    }

    private boolean blocked(long user, long by) {
        return blocks.getOrDefault(by, Collections.emptySet()).contains(user);
    }

    private boolean canSee(Accounts.Account viewer, Post post) {
        if (viewer != null && viewer.id == post.authorId) {
            return true;
        }
        if (viewer != null && blocked(viewer.id, post.authorId)) {
            return false;
        }
        switch (post.shareWith) {
            case "PUBLIC":
                return true;
            case "FRIENDS":
                return viewer != null && followState(viewer.id, post.authorId) == YES;
            default:
                return viewer != null;
        }
    }

    /** Whether the post belongs to the feed named by visibility (null: every post the viewer may see). */
    private boolean inFeed(Accounts.Account viewer, Post post, String visibility) {
        if (visibility == null) {
            return true;
        }
        boolean article = "IMAGEANDLINK".equals(post.type);
        switch (visibility) {
            case "ARTICLES":
                return article;
            case "PUBLIC":
                return !article && "PUBLIC".equals(post.shareWith);
            case "FRIENDS":
                return !article && viewer != null
                        && (viewer.id == post.authorId || followState(viewer.id, post.authorId) == YES);
            default:
                return true;
        }
    }

    /** Newest first; with a boundary, only posts older (or newer) than the boundary post. */
    private Object feed(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        String visibility = string(request, "visibility");
        Long author = request.has("userId") && !request.get("userId").isJsonNull() ? request.get("userId").getAsLong() : null;
        int max = request.has("maxResults") ? request.get("maxResults").getAsInt() : 20;
        // the boundary is the last post the app has: its date (sent as ISO 8601 text) and id
        long boundaryId = request.has("boundaryPostId") ? request.get("boundaryPostId").getAsLong() : 0;
        Long boundary = null;
        if (request.has("boundaryDateTime")) {
            boundary = java.time.Instant.parse(string(request, "boundaryDateTime")).toEpochMilli();
        } else if (posts.containsKey(boundaryId)) {
            boundary = posts.get(boundaryId).created;
        }
        boolean older = !request.has("older") || request.get("older").getAsBoolean();
        List<Post> all = new ArrayList<>(posts.values());
        all.sort((a, b) -> a.created != b.created ? Long.compare(b.created, a.created) : Long.compare(b.id, a.id));
        List<Object> page = new ArrayList<>();
        for (Post post : all) {
            if (page.size() >= max) {
                break;
            }
            if (author != null && post.authorId != author) {
                continue;
            }
            int order = boundary == null ? 0 : post.created != boundary ? Long.compare(post.created, boundary) : Long.compare(post.id, boundaryId);
            if (boundary != null && (older ? order >= 0 : order <= 0)) {
                continue;
            }
            if (canSee(me, post) && (author != null || inFeed(me, post, visibility))) {
                page.add(postJson(me, post, exchange));
            }
        }
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("numResults", page.size());
        feed.put("feedResults", page);
        return map("feedResults", feed);
    }

    private Object postDetails(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        Post post = posts.get(request.get("postId").getAsLong());
        if (post == null || !canSee(me, post)) {
            error[0] = "Post not found";
            return null;
        }
        return map("postDetails", postJson(me, post, exchange));
    }

    private Object deletePosts(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        for (JsonElement id : request.getAsJsonArray("ids")) {
            Post post = posts.get(id.getAsLong());
            if (post == null || post.authorId != me.id) {
                error[0] = "Only your own posts can be deleted";
                return null;
            }
        }
        for (JsonElement id : request.getAsJsonArray("ids")) {
            posts.remove(id.getAsLong());
        }
        return new LinkedHashMap<>();
    }

    private Object postComment(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        Post post = posts.get(request.get("postId").getAsLong());
        String message = string(request, "message");
        if (post == null || !canSee(me, post) || message == null || message.isBlank()) {
            error[0] = post == null ? "Post not found" : "Comment refused";
            return null;
        }
        Map<String, Object> comment = userJson(me, exchange);
        comment.put("message", message);
        comment.put("createdDate", clock.incrementAndGet());
        post.comments.add(comment);
        addNews(post, me, "comment", message, exchange);
        return new LinkedHashMap<>();
    }

    /** One high five per user and post; the reply gives the post's total. */
    private Object postHighFive(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        Post post = posts.get(request.get("postId").getAsLong());
        if (post == null || !canSee(me, post)) {
            error[0] = "Post not found";
            return null;
        }
        if (post.highFives.add(me.id)) {
            addNews(post, me, "highFive", null, exchange);
        }
        return map("totalCheers", post.highFives.size());
    }

    private void addNews(Post post, Accounts.Account from, String type, String message, HttpExchange exchange) {
        if (post.authorId == from.id) {
            return;
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", type);
        item.put("message", message);
        item.put("postId", post.id);
        item.put("userId", String.valueOf(from.id));
        item.put("displayName", displayName(from));
        item.put("pictureUrl", pictureUrl(from, exchange));
        news.computeIfAbsent(post.authorId, id -> Collections.synchronizedList(new ArrayList<>())).add(item);
    }

    private Object recentActivity(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        List<Map<String, Object>> events = new ArrayList<>(news.getOrDefault(me.id, Collections.emptyList()));
        Collections.reverse(events);
        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("numResults", events.size());
        activity.put("events", events);
        return map("getRecentActivity", activity);
    }

    /** Counts of the user's posts, followers (accepted) and followings (accepted); userId 0 or none: me. */
    private Object userSummary(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        long id = request.has("userId") && request.get("userId").getAsLong() > 0 ? request.get("userId").getAsLong() : me.id;
        Accounts.Account user = server.accounts().byId(id);
        if (user == null) {
            error[0] = "User not found";
            return null;
        }
        int totalPosts = 0;
        for (Post post : posts.values()) {
            if (post.authorId == id) {
                totalPosts++;
            }
        }
        int followers = 0;
        for (Map<Long, Integer> followed : follows.values()) {
            if (followed.getOrDefault(id, NO) == YES) {
                followers++;
            }
        }
        int following = 0;
        for (int state : follows.getOrDefault(id, new LinkedHashMap<>()).values()) {
            if (state == YES) {
                following++;
            }
        }
        Map<String, Object> summary = userJson(user, exchange);
        summary.remove("userId");
        summary.put("totalPosts", totalPosts);
        summary.put("totalFollowers", followers);
        summary.put("totalFollowing", following);
        summary.put("userSharing", followState(id, me.id));
        summary.put("friendSharing", followState(me.id, id));
        return map("userSummaryResult", summary);
    }

    private List<Long> userIds(JsonObject request) {
        List<Long> list = new ArrayList<>();
        for (JsonElement id : request.getAsJsonArray("userIds")) {
            list.add(id.getAsLong());
        }
        return list;
    }

    private Object follow(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        for (long id : userIds(request)) {
            Accounts.Account user = server.accounts().byId(id);
            if (user == null || id == me.id || blocked(me.id, id)) {
                error[0] = "Cannot follow user " + id;
                return null;
            }
            Map<Long, Integer> mine = follows.computeIfAbsent(me.id, k -> new ConcurrentHashMap<>());
            if (mine.getOrDefault(id, NO) != YES) {
                mine.put(id, isPublic(user) ? YES : REQUESTED);
            }
        }
        return new LinkedHashMap<>();
    }

    private Object unfollow(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        for (long id : userIds(request)) {
            follows.getOrDefault(me.id, new ConcurrentHashMap<>()).remove(id);
        }
        return new LinkedHashMap<>();
    }

    private Object approve(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        for (long id : userIds(request)) {
            Map<Long, Integer> theirs = follows.get(id);
            if (theirs == null || theirs.getOrDefault(me.id, NO) != REQUESTED) {
                error[0] = "No follow request from user " + id;
                return null;
            }
            theirs.put(me.id, YES);
        }
        return new LinkedHashMap<>();
    }

    /** A blocked user stops following me and cannot follow me again or see my posts. */
    private Object block(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        for (long id : userIds(request)) {
            blocks.computeIfAbsent(me.id, k -> ConcurrentHashMap.newKeySet()).add(id);
            follows.getOrDefault(id, new ConcurrentHashMap<>()).remove(me.id);
        }
        return new LinkedHashMap<>();
    }

    /** Everyone I follow or who follows me (accepted or requested), with both states. */
    private Object connections(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        Set<Long> ids = new LinkedHashSet<>(follows.getOrDefault(me.id, new LinkedHashMap<>()).keySet());
        for (Map.Entry<Long, Map<Long, Integer>> entry : follows.entrySet()) {
            if (entry.getValue().containsKey(me.id)) {
                ids.add(entry.getKey());
            }
        }
        List<Object> users = new ArrayList<>();
        for (long id : ids) {
            Accounts.Account user = server.accounts().byId(id);
            if (user != null) {
                users.add(mobileUser(me, user, exchange));
            }
        }
        Map<String, Object> found = new LinkedHashMap<>();
        found.put("numResults", users.size());
        found.put("mobileUsers", users);
        return map("findUsersForConnections", found);
    }

    /** Other users whose name or e-mail contains the query (case ignored). */
    private Object userSearch(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        String query = string(request, "query");
        List<Object> users = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (Accounts.Account user : server.accounts().all()) {
            if (!q.isEmpty() && user.id != me.id && !blocked(me.id, user.id)
                    && (displayName(user).toLowerCase(Locale.ROOT).contains(q) || user.email.toLowerCase(Locale.ROOT).contains(q))) {
                users.add(mobileUser(me, user, exchange));
            }
        }
        Map<String, Object> found = new LinkedHashMap<>();
        found.put("numResults", users.size());
        found.put("mobileUsers", users);
        Map<String, Object> results = new LinkedHashMap<>();
        // the dataset client reads userSearch.mobileUsers, the REST client mobileUsers
        results.put("userSearch", found);
        results.put("mobileUsers", users);
        return results;
    }

    /** For each contact sent (recordId, emails), the other users whose account e-mail is one of its e-mails. */
    private Object usersByContacts(Accounts.Account me, JsonObject request, HttpExchange exchange, String[] error) {
        List<Object> contacts = new ArrayList<>();
        for (JsonElement element : request.has("contacts") ? request.getAsJsonArray("contacts") : new com.google.gson.JsonArray()) {
            JsonObject contact = element.getAsJsonObject();
            List<Object> users = new ArrayList<>();
            for (JsonElement email : contact.has("emails") ? contact.getAsJsonArray("emails") : new com.google.gson.JsonArray()) {
                for (Accounts.Account user : server.accounts().all()) {
                    if (user.id != me.id && user.email.equalsIgnoreCase(email.getAsString().trim())) {
                        users.add(mobileUser(me, user, exchange));
                    }
                }
            }
            Map<String, Object> matched = new LinkedHashMap<>();
            matched.put("recordId", contact.get("recordId").getAsInt());
            matched.put("mobileUsers", users);
            contacts.add(matched);
        }
        return map("findUsersByContactInfo", map("contacts", contacts));
    }

    // ---- multipart endpoints ----

    /** A post with an image: parts file, message, shareWith, post_type (a form-encoded body works too). */
    private void createPost(HttpExchange exchange) throws IOException {
        Accounts.Account me = server.accounts().of(exchange);
        Map<String, byte[]> parts = parts(exchange);
        String message = text(parts, "message");
        String type = text(parts, "post_type");
        if (me == null || message == null || type == null) {
            StandInServer.reply(exchange, null, me == null ? "Not signed in" : "Missing message or post type");
            return;
        }
        putPost(me.id, message, type, text(parts, "shareWith"), parts.get("file"), null, null);
        StandInServer.reply(exchange, new LinkedHashMap<>(), null);
    }

    private void uploadAvatar(HttpExchange exchange) throws IOException {
        Accounts.Account me = server.accounts().of(exchange);
        Map<String, byte[]> parts = parts(exchange);
        if (me == null || parts.get("avatar") == null) {
            StandInServer.reply(exchange, null, me == null ? "Not signed in" : "Missing avatar");
            return;
        }
        avatars.put(me.id, parts.get("avatar"));
        me.profile.put("pictureUrl", "/community/image/avatar/" + me.id + "?v=" + clock.incrementAndGet());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", true);
        response.put("pictureUrl", pictureUrl(me, exchange));
        response.put("results", new LinkedHashMap<>()); // the dataset client reads its result from here
        StandInServer.sendJson(exchange, 200, gson.toJson(response));
    }

    /** GET /community/image/post/{id} or /community/image/avatar/{userId}. */
    private void image(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] image = null;
        if (path.length == 5) {
            long id = Long.parseLong(path[4]);
            Post post = "post".equals(path[3]) ? posts.get(id) : null;
            image = post != null ? post.image : "avatar".equals(path[3]) ? avatars.get(id) : null;
        }
        if (image == null) {
            StandInServer.send(exchange, 404, null);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            StandInServer.send(exchange, 200, image);
        }
    }

    /** The parts of a multipart/form-data body by name, or a form-encoded body's fields. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (type == null || !type.startsWith("multipart/")) {
            for (Map.Entry<String, String> field : StandInServer.params(exchange).entrySet()) {
                parts.put(field.getKey(), field.getValue().getBytes(StandardCharsets.UTF_8));
            }
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(StandInServer.read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.get(name) == null ? null : new String(parts.get(name), StandardCharsets.UTF_8);
    }

    // ---- JSON of stored things ----

    private Map<String, Object> postJson(Accounts.Account me, Post post, HttpExchange exchange) {
        Accounts.Account author = server.accounts().byId(post.authorId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("postId", post.id);
        json.put("message", post.message);
        json.put("postType", post.type);
        json.put("createdDate", post.created);
        json.put("commentTotal", post.comments.size());
        json.put("highFiveTotal", post.highFives.size());
        json.put("canIHighFive", me != null && !post.highFives.contains(me.id));
        Map<String, Object> authorJson = new LinkedHashMap<>();
        authorJson.put("mobilePersonId", post.authorId);
        authorJson.put("displayName", author == null ? "" : displayName(author));
        authorJson.put("pictureUrl", author == null ? null : pictureUrl(author, exchange));
        authorJson.put("userType", "DEFAULT");
        json.put("author", authorJson);
        if (post.image != null || post.imageUrl != null) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("imageUrl", post.imageUrl != null ? post.imageUrl : base(exchange) + "/community/image/post/" + post.id);
            image.put("targetUrl", post.targetUrl);
            json.put("imageAndLink", image);
        }
        json.put("comments", new ArrayList<>(post.comments));
        List<Object> cheers = new ArrayList<>();
        for (long id : new ArrayList<>(post.highFives)) {
            Accounts.Account user = server.accounts().byId(id);
            if (user != null) {
                cheers.add(userJson(user, exchange));
            }
        }
        json.put("highFives", cheers);
        return json;
    }

    private Map<String, Object> userJson(Accounts.Account user, HttpExchange exchange) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", user.id);
        json.put("displayName", displayName(user));
        json.put("pictureUrl", pictureUrl(user, exchange));
        json.put("userType", "DEFAULT");
        return json;
    }

    private Map<String, Object> mobileUser(Accounts.Account me, Accounts.Account user, HttpExchange exchange) {
        Map<String, Object> json = userJson(user, exchange);
        json.put("firstName", user.profile.getOrDefault("firstName", ""));
        json.put("lastName", user.profile.getOrDefault("lastName", ""));
        json.put("userSharing", followState(user.id, me.id));
        json.put("friendSharing", followState(me.id, user.id));
        json.put("public", isPublic(user));
        return json;
    }

    private static boolean isPublic(Accounts.Account user) {
        return !"false".equals(user.profile.get("public"));
    }

    /** The profile's display name, else first and last name, else the e-mail's local part. */
    static String displayName(Accounts.Account user) {
        String name = user.profile.get("displayName");
        if (name == null || name.isBlank()) {
            name = (user.profile.getOrDefault("firstName", "") + " " + user.profile.getOrDefault("lastName", "")).trim();
        }
        return name.isEmpty() ? user.email.substring(0, Math.max(0, user.email.indexOf('@'))) : name;
    }

    private String pictureUrl(Accounts.Account user, HttpExchange exchange) {
        String url = user.profile.get("pictureUrl");
        return url == null ? null : url.startsWith("/") ? base(exchange) + url : url;
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** A JSON object of one field (Gson here cannot write the JDK's immutable maps). */
    private static Map<String, Object> map(String name, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(name, value);
        return map;
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}
