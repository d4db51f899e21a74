// Stand-in for Twitter's API v1.1 and its OAuth 1.0a sign-in: an HTTPS server on localhost that
// keeps users, tweets, retweets, favorites, lists and hidden retweets in memory and answers the endpoints the social
// layer calls in the JSON shapes its parsers read. start(port) also points the fixed
// twitter.com URLs of the code at it (JVM proxy selector and trusted certificate).
package twitterstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterStandIn {

    /** A user account of the stand-in. */
    static final class User {
        final long id;
        final String screenName;
        String name;
        String description = "";
        String location = "";
        final long createdAt;
        final Set<Long> favorites = new TreeSet<Long>();
        final List<User> muted = new ArrayList<User>();
        final Set<Long> following = new TreeSet<Long>();
        final Set<Long> blocking = new TreeSet<Long>();
        final Map<Long, String> savedSearches = new LinkedHashMap<Long, String>(); // id -> query
        final Map<Long, String> lists = new LinkedHashMap<Long, String>(); // id -> name of the lists it owns
        final Map<Long, Set<Long>> listMembers = new HashMap<Long, Set<Long>>(); // list id -> member ids
        final Set<Long> noRetweets = new TreeSet<Long>(); // users whose retweets it does not want (friendships/update)

        User(long id, String screenName, String name, long createdAt) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
            this.createdAt = createdAt;
        }
    }

    /** A tweet, or a retweet when retweetOf is set. */
    static final class Tweet {
        final long id;
        final User user;
        final String text;
        final long createdAt;
        final Long inReplyTo;
        final Tweet retweetOf;

        Tweet(long id, User user, String text, long createdAt, Long inReplyTo, Tweet retweetOf) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.createdAt = createdAt;
            this.inReplyTo = inReplyTo;
            this.retweetOf = retweetOf;
        }
    }

    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]{1,15})");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Pattern URL = Pattern.compile("https?://\\S+");
    private static final int MAX_TWEET_LENGTH = 280;
    private static final int RATE_LIMIT = 900;
    private static final String AVATAR_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private static TwitterStandIn instance;

    private final HttpsServer server;
    private final HttpServer httpServer; // the plain http URLs of the stand-in hosts, through the proxy
    private final StandInTls.TunnelProxy proxy;
    private final StandInTls.TwitterProxySelector proxySelector;
    private final KeyStore keyStore;

    // State, guarded by this.
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final List<Tweet> tweets = new ArrayList<Tweet>(); // oldest first
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Map<String, String> requestTokens = new HashMap<String, String>(); // token -> verifier
    private long nextId = 1000;
    private long nextToken = 1;
    private final User defaultUser;

    private TwitterStandIn(int port) throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        defaultUser = addUser("standin", "Stand-in User", now - 86400000L * 400);
        User friend = addUser("friend", "A Friend", now - 86400000L * 900);
        addTweet(friend, "Hello from the Twitter stand-in #welcome", now - 3600000L, null, null);
        addTweet(friend, "@standin welcome aboard", now - 1800000L, null, null);
        defaultUser.following.add(friend.id);
        friend.following.add(defaultUser.id);
        User penPal = addUser("penpal", "A Pen Pal", now - 86400000L * 700);
        penPal.following.add(defaultUser.id); // may be written direct messages by the account
        User stranger = addUser("stranger", "A Stranger", now - 86400000L * 300);
        addTweet(stranger, "A stranger nobody follows talks about #standin", now - 7200000L, null, null);
        defaultUser.savedSearches.put(nextId++, "#standin");
        long listId = nextId++;
        defaultUser.lists.put(listId, "Close friends");
        defaultUser.listMembers.put(listId, new TreeSet<Long>(java.util.Collections.singleton(stranger.id)));

        keyStore = StandInTls.createKeyStore();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(keyStore)));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        StandInTls.trustForClients(keyStore);
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(server.getExecutor());
        httpServer.start();
        proxy = new StandInTls.TunnelProxy(server.getAddress().getPort(), httpServer.getAddress().getPort());
        proxySelector = new StandInTls.TwitterProxySelector(ProxySelector.getDefault(), proxy.getPort());
        ProxySelector.setDefault(proxySelector);
    }

    /**
     * Starts the stand-in on localhost (port 0 picks a free port), or returns the one running.
     * Use "localhost" as the API host setting: https://localhost (port 443) is tunnelled to it.
     */
    public static synchronized TwitterStandIn start(int port) throws IOException {
        if (instance == null) {
            try {
                instance = new TwitterStandIn(port);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        } else if (ProxySelector.getDefault() != instance.proxySelector) {
            // Another stand-in of this JVM (another class loader, as test sandboxes have) took the
            // proxy and the trust: the running one takes them back.
            try {
                StandInTls.trustForClients(instance.keyStore);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ProxySelector.setDefault(instance.proxySelector);
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.disconnectStreams();
            instance.server.stop(0);
            instance.httpServer.stop(0);
            try {
                instance.proxy.close();
            } catch (IOException ignored) {
            }
            if (ProxySelector.getDefault() == instance.proxySelector)
                ProxySelector.setDefault(instance.proxySelector.getPrevious());
            instance = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private final Map<String, HttpHandler> hostHandlers = new java.util.concurrent.ConcurrentHashMap<String, HttpHandler>();

    /** Hands the requests for these hosts (of StandInTls's list: proxied and trusted) to another stand-in. */
    public void serve(HttpHandler handler, String... hosts) {
        for (String host : hosts)
            hostHandlers.put(host, handler);
    }

    /** Posts a tweet as the user of that screen name, as another client would; returns its id. */
    public long post(String screenName, String text) {
        return addTweet(findUser(screenName), text, System.currentTimeMillis(), null, null).id;
    }

    /** Retweets the tweet as the user of that screen name, as another client would; returns the retweet's id. */
    public synchronized long retweet(String screenName, long id) {
        Tweet original = findTweet(id);
        return addTweet(findUser(screenName), "RT @" + original.user.screenName + ": " + original.text, System.currentTimeMillis(), null, original).id;
    }

    // ---- state ----

    private synchronized User addUser(String screenName, String name, long createdAt) {
        User user = new User(users.size() + 1, screenName, name, createdAt);
        users.put(user.id, user);
        return user;
    }

    private synchronized Tweet addTweet(User user, String text, long createdAt, Long inReplyTo, Tweet retweetOf) {
        Tweet tweet = new Tweet(nextId++, user, text, createdAt, inReplyTo, retweetOf);
        tweets.add(tweet);
        pushTweet(tweet);
        return tweet;
    }

    private synchronized Tweet findTweet(long id) {
        for (Tweet t : tweets)
            if (t.id == id)
                return t;
        return null;
    }

    private synchronized User findUser(String screenName) {
        for (User u : users.values())
            if (u.screenName.equalsIgnoreCase(screenName))
                return u;
        return null;
    }

    private synchronized int statusesCount(User user) {
        int n = 0;
        for (Tweet t : tweets)
            if (t.user == user)
                n++;
        return n;
    }

    // ---- HTTP ----

    /** An error answer: status and Twitter error code. */
    private static final class ApiError extends Exception {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        HttpHandler other = host == null ? null : hostHandlers.get(host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US));
        if (other != null) {
            other.handle(exchange);
            return;
        }
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            else if (contentType != null && contentType.startsWith("multipart/form-data"))
                params.putAll(parseMultipart(contentType, body));
            else if (contentType != null && contentType.startsWith("application/json"))
                params.put(JSON_BODY, new String(body, StandardCharsets.UTF_8));

            if (path.startsWith("/oauth/")) {
                // signpost sends oauth_verifier and the tokens in the Authorization header
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("OAuth ")) {
                    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
                    while (m.find())
                        params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
                }
                handleOAuth(exchange, path, params);
                return;
            }
            if (path.startsWith("/standin/") && path.endsWith(".png")) {
                // the users' pictures (profile_image_url): one small image for everybody
                byte[] png = java.util.Base64.getDecoder().decode(AVATAR_PNG);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
                return;
            }
            if (path.startsWith("/media/")) {
                sendMedia(exchange, path);
                return;
            }
            if (!path.startsWith("/1.1/") || !path.endsWith(".json"))
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            String endpoint = path.substring("/1.1/".length(), path.length() - ".json".length());
            if (rateLimited(exchange, endpoint))
                return;
            User me = authenticate(exchange);
            if (endpoint.equals("user") || endpoint.equals("statuses/filter")) {
                stream(exchange, me, endpoint.equals("user") ? null : params.get("track"));
                return;
            }
            JsonElement result = answer(method, endpoint, params, me);
            if ("GET".equals(method)) {
                exchange.getResponseHeaders().set("x-rate-limit-limit", Integer.toString(RATE_LIMIT));
                exchange.getResponseHeaders().set("x-rate-limit-remaining", Integer.toString(RATE_LIMIT - 1));
                exchange.getResponseHeaders().set("x-rate-limit-reset", Long.toString(System.currentTimeMillis() / 1000 + 900));
            }
            send(exchange, result == null ? 204 : 200, "application/json;charset=utf-8", result == null ? "" : result.toString());
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject answer = new JsonObject();
            answer.add("errors", errors);
            send(exchange, e.status, "application/json;charset=utf-8", answer.toString());
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain;charset=utf-8", "stand-in failure: " + e);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty())
            return result;
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The text parts of a multipart/form-data body (media parts are only counted as present). */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int b = contentType.indexOf("boundary=");
        if (b < 0)
            return result;
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!m.find())
                continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            if (headers.contains("filename=")) {
                result.put(FILE_PART + m.group(1), value); // the bytes, one char each
                value = "<" + value.length() + " bytes>";
            }
            result.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The user of the oauth_token in the Authorization header; a token it never gave is the default user. */
    private User authenticate(HttpExchange exchange) throws ApiError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth "))
            throw new ApiError(400, 215, "Bad Authentication data.");
        Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
        synchronized (this) {
            if (m.find()) {
                Long id = accessTokens.get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
                if (id != null)
                    return users.get(id);
            }
            return defaultUser;
        }
    }

    private void handleOAuth(HttpExchange exchange, String path, Map<String, String> params) throws IOException, ApiError {
        synchronized (this) {
            if (path.equals("/oauth/request_token")) {
                String token = "request-" + (nextToken++);
                requestTokens.put(token, "verifier-" + token);
                send(exchange, 200, "text/html;charset=utf-8",
                        "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
                return;
            }
            if (path.equals("/oauth/authorize")) {
                // The user agrees at once: the page sends the browser back to the callback.
                String token = params.get("oauth_token");
                String verifier = token == null ? null : requestTokens.get(token);
                if (verifier == null)
                    throw new ApiError(401, 89, "Invalid or expired token.");
                String callback = "http://www.oauth-callback.example/callback?oauth_token=" + token + "&oauth_verifier=" + verifier;
                exchange.getResponseHeaders().set("Location", callback);
                send(exchange, 302, "text/html;charset=utf-8", "<a href=\"" + callback + "\">continue</a>");
                return;
            }
            if (path.equals("/oauth/access_token")) {
                String verifier = params.get("oauth_verifier");
                if (verifier == null || !requestTokens.containsValue(verifier))
                    throw new ApiError(401, 89, "Invalid or expired token.");
                requestTokens.values().remove(verifier);
                String token = defaultUser.id + "-access-" + (nextToken++);
                accessTokens.put(token, defaultUser.id);
                send(exchange, 200, "text/html;charset=utf-8", "oauth_token=" + token + "&oauth_token_secret=secret-" + token
                        + "&user_id=" + defaultUser.id + "&screen_name=" + defaultUser.screenName);
                return;
            }
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    private JsonElement answer(String method, String endpoint, Map<String, String> params, User me) throws ApiError {
        synchronized (this) {
            if (endpoint.equals("statuses/home_timeline"))
                return timeline(params, me, t -> (t.user == me || me.following.contains(t.user.id))
                        && (t.retweetOf == null || !me.noRetweets.contains(t.user.id)));
            if (endpoint.equals("friendships/show"))
                return friendship(params, me);
            if (endpoint.equals("statuses/mentions_timeline"))
                return timeline(params, me, t -> mentions(t.text, me.screenName));
            if (endpoint.equals("statuses/user_timeline")) {
                final User user = userParam(params, me);
                return timeline(params, me, t -> t.user == user);
            }
            if (endpoint.equals("favorites/list")) {
                final User user = userParam(params, me);
                return timeline(params, me, t -> user.favorites.contains(t.id));
            }
            if (endpoint.equals("statuses/show") || endpoint.startsWith("statuses/show/"))
                return tweetJson(tweetParam(endpoint, "statuses/show", params), me);
            if (endpoint.equals("account/verify_credentials"))
                return userJson(me, true);
            if (endpoint.equals("users/show"))
                return userJson(userParam(params, me), true);
            if (endpoint.equals("users/lookup"))
                return lookup(params);
            if (endpoint.equals("help/configuration"))
                return configuration();
            if (endpoint.equals("search/tweets"))
                return search(params, me);
            if (endpoint.equals("users/search"))
                return searchUsers(params);
            if (endpoint.equals("saved_searches/list") || endpoint.startsWith("saved_searches/"))
                return savedSearches(method, endpoint, params, me);
            if (endpoint.equals("trends/place"))
                return trends();
            if (endpoint.equals("followers/list") || endpoint.equals("friends/list"))
                return userPage(users.values(), userParam(params, me));
            if (endpoint.equals("mutes/users/list"))
                return userPage(me.muted, null);
            if (endpoint.equals("trends/available") || endpoint.equals("trends/closest"))
                return trendLocations(endpoint.equals("trends/closest"));
            if (endpoint.equals("lists/list"))
                return userLists(userParam(params, me));
            if (endpoint.equals("lists/statuses"))
                return listStatuses(params, me);
            if (endpoint.equals("friendships/no_retweets/ids")) {
                JsonArray ids = new JsonArray();
                me.noRetweets.forEach(ids::add);
                return ids;
            }
            if (endpoint.equals("lists/members/show") || endpoint.startsWith("lists/members/") && "POST".equals(method))
                return listMember(endpoint, params, me);
            if (endpoint.equals("statuses/retweeters/ids"))
                return retweeterIds(tweetParam(endpoint, endpoint, params));
            if (endpoint.equals("direct_messages/events/list"))
                return directMessages(me);
            if (endpoint.equals("direct_messages/events/destroy") && "DELETE".equals(method))
                return destroyDirectMessage(params, me);
            if (!"POST".equals(method))
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            if (endpoint.equals("account/update_profile")) {
                // description and location change when sent (empty clears them)
                if (params.containsKey("description"))
                    me.description = params.get("description");
                if (params.containsKey("location"))
                    me.location = params.get("location");
                return userJson(me, false);
            }
            if (endpoint.equals("users/report_spam")) {
                // the report blocks the user unless perform_block is false
                User user = userParam(params, me);
                return "false".equals(params.get("perform_block")) ? userJson(user, false) : relate("blocks/create", user, me);
            }
            if (endpoint.equals("statuses/update"))
                return tweetJson(update(params, me), me);
            if (endpoint.equals("media/upload"))
                return upload(params);
            if (endpoint.equals("direct_messages/events/new"))
                return newDirectMessage(params, me);
            if (endpoint.startsWith("statuses/destroy"))
                return destroy(tweetParam(endpoint, "statuses/destroy", params), me);
            if (endpoint.startsWith("statuses/retweet/"))
                return retweet(tweetParam(endpoint, "statuses/retweet", params), me);
            if (endpoint.startsWith("statuses/unretweet/"))
                return unretweet(tweetParam(endpoint, "statuses/unretweet", params), me);
            if (endpoint.equals("friendships/create") || endpoint.equals("friendships/destroy") || endpoint.equals("blocks/create")
                    || endpoint.equals("blocks/destroy"))
                return relate(endpoint, userParam(params, me), me);
            if (endpoint.equals("mutes/users/create") || endpoint.equals("mutes/users/destroy")) {
                User user = userParam(params, me);
                if (endpoint.endsWith("create")) {
                    if (!me.muted.contains(user))
                        me.muted.add(user);
                } else {
                    me.muted.remove(user);
                }
                return userJson(user, false);
            }
            if (endpoint.equals("friendships/update")) {
                User user = userParam(params, me);
                if ("false".equals(params.get("retweets")))
                    me.noRetweets.add(user.id);
                else if ("true".equals(params.get("retweets")))
                    me.noRetweets.remove(user.id);
                return friendship(java.util.Collections.singletonMap("target_id", Long.toString(user.id)), me);
            }
            if (endpoint.equals("favorites/create") || endpoint.equals("favorites/destroy")) {
                Tweet tweet = tweetParam(endpoint, endpoint, params);
                boolean create = endpoint.endsWith("create");
                if (create && !me.favorites.add(tweet.id))
                    throw new ApiError(403, 139, "You have already favorited this status.");
                if (!create && !me.favorites.remove(tweet.id))
                    throw new ApiError(404, 144, "No status found with that ID.");
                return tweetJson(tweet, me);
            }
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    /** friendships/create|destroy, blocks/create|destroy: a block also ends the follow. */
    private JsonObject relate(String endpoint, User user, User me) throws ApiError {
        if (user == me)
            throw new ApiError(403, 158, "You can't follow yourself.");
        boolean create = endpoint.endsWith("create");
        if (endpoint.startsWith("friendships/")) {
            if (create && me.blocking.contains(user.id))
                throw new ApiError(403, 162, "You have been blocked from following this account.");
            if (create)
                me.following.add(user.id);
            else
                me.following.remove(user.id);
        } else if (create) {
            me.blocking.add(user.id);
            me.following.remove(user.id);
            user.following.remove(me.id);
        } else {
            me.blocking.remove(user.id);
        }
        return userJson(user, false);
    }

    /** friendships/show: the relation of source_* to target_*, in the "relationship" shape. */
    private JsonObject friendship(Map<String, String> params, User me) throws ApiError {
        User source = params.containsKey("source_screen_name") ? findUser(params.get("source_screen_name"))
                : params.containsKey("source_id") ? users.get(longParam(params, "source_id", 0)) : me;
        User target = params.containsKey("target_screen_name") ? findUser(params.get("target_screen_name"))
                : users.get(longParam(params, "target_id", 0));
        if (source == null || target == null)
            throw new ApiError(404, 50, "User not found.");
        JsonObject relationship = new JsonObject();
        relationship.add("source", relationSide(source, target));
        relationship.add("target", relationSide(target, source));
        JsonObject result = new JsonObject();
        result.add("relationship", relationship);
        return result;
    }

    private JsonObject relationSide(User user, User other) {
        JsonObject side = new JsonObject();
        side.addProperty("id", user.id);
        side.addProperty("id_str", Long.toString(user.id));
        side.addProperty("screen_name", user.screenName);
        side.addProperty("following", user.following.contains(other.id));
        side.addProperty("followed_by", other.following.contains(user.id));
        side.addProperty("blocking", user.blocking.contains(other.id));
        side.addProperty("blocked_by", other.blocking.contains(user.id));
        side.addProperty("muting", user.muted.contains(other));
        side.addProperty("want_retweets", !user.noRetweets.contains(other.id));
        side.addProperty("can_dm", other.following.contains(user.id));
        return side;
    }

    // ---- rate limits ----

    private final Map<String, Long> exhausted = new HashMap<String, Long>(); // endpoint -> reset (epoch s)

    /**
     * Spends the calls left to an endpoint (e.g. "direct_messages/events/list") in its 15-minute
     * window: until the window resets, the endpoint answers 429 without a body.
     */
    public synchronized void exhaust(String endpoint) {
        exhausted.put(endpoint, System.currentTimeMillis() / 1000 + 900);
    }

    /** Answers 429 with the limit headers and no body while the endpoint's calls are spent. */
    private boolean rateLimited(HttpExchange exchange, String endpoint) throws IOException {
        Long reset;
        synchronized (this) {
            reset = exhausted.get(endpoint);
        }
        if (reset == null || reset <= System.currentTimeMillis() / 1000)
            return false;
        exchange.getResponseHeaders().set("x-rate-limit-limit", Integer.toString(RATE_LIMIT));
        exchange.getResponseHeaders().set("x-rate-limit-remaining", "0");
        exchange.getResponseHeaders().set("x-rate-limit-reset", Long.toString(reset));
        exchange.sendResponseHeaders(429, -1);
        exchange.close();
        return true;
    }

    // ---- direct messages ----

    /** The JSON body of a request, in the parameters under this name. */
    private static final String JSON_BODY = "\u0000json";

    /** A direct message event. */
    static final class DirectMessage {
        final long id;
        final User sender;
        final User recipient;
        final String text;
        final long createdAt;

        DirectMessage(long id, User sender, User recipient, String text, long createdAt) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    private final List<DirectMessage> directMessages = new ArrayList<DirectMessage>(); // oldest first

    /** direct_messages/events/new: the body {"event":{"type":"message_create","message_create":{"target":{"recipient_id"},"message_data":{"text"}}}}. */
    private JsonObject newDirectMessage(Map<String, String> params, User me) throws ApiError {
        String json = params.get(JSON_BODY);
        JsonObject create;
        try {
            create = com.google.gson.JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("message_create");
        } catch (RuntimeException e) {
            throw new ApiError(400, 214, "Event parameter is missing or invalid.");
        }
        User recipient;
        String text;
        try {
            recipient = users.get(Long.parseLong(create.getAsJsonObject("target").get("recipient_id").getAsString()));
            text = create.getAsJsonObject("message_data").get("text").getAsString();
        } catch (RuntimeException e) {
            throw new ApiError(400, 214, "Event parameter is missing or invalid.");
        }
        if (recipient == null)
            throw new ApiError(404, 50, "User not found.");
        if (text.trim().isEmpty())
            throw new ApiError(400, 214, "Event parameter is missing or invalid.");
        DirectMessage dm = new DirectMessage(nextId++, me, recipient, text, System.currentTimeMillis());
        directMessages.add(dm);
        pushDirectMessage(dm);
        JsonObject answer = new JsonObject();
        answer.add("event", directMessageJson(dm));
        return answer;
    }

    /** direct_messages/events/destroy (id): a message the user sent or received is gone; no content. */
    private JsonElement destroyDirectMessage(Map<String, String> params, User me) throws ApiError {
        long id = longParam(params, "id", -1);
        if (!directMessages.removeIf(dm -> dm.id == id && (dm.sender == me || dm.recipient == me)))
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return null;
    }

    /** direct_messages/events/list: the messages the user sent or received, newest first, in one page. */
    private JsonObject directMessages(User me) {
        JsonArray events = new JsonArray();
        for (int i = directMessages.size() - 1; i >= 0; i--) {
            DirectMessage dm = directMessages.get(i);
            if (dm.sender == me || dm.recipient == me)
                events.add(directMessageJson(dm));
        }
        JsonObject page = new JsonObject();
        page.add("events", events);
        return page;
    }

    private JsonObject directMessageJson(DirectMessage dm) {
        JsonObject target = new JsonObject();
        target.addProperty("recipient_id", Long.toString(dm.recipient.id));
        JsonObject data = new JsonObject();
        data.addProperty("text", dm.text);
        data.add("entities", entities(dm.text));
        JsonObject create = new JsonObject();
        create.add("target", target);
        create.addProperty("sender_id", Long.toString(dm.sender.id));
        create.add("message_data", data);
        JsonObject event = new JsonObject();
        event.addProperty("type", "message_create");
        event.addProperty("id", Long.toString(dm.id));
        event.addProperty("created_timestamp", Long.toString(dm.createdAt));
        event.add("message_create", create);
        return event;
    }

    private interface TweetFilter {
        boolean accept(Tweet tweet);
    }

    private static boolean mentions(String text, String screenName) {
        Matcher m = MENTION.matcher(text);
        while (m.find())
            if (m.group(1).equalsIgnoreCase(screenName))
                return true;
        return false;
    }

    /** Newest first, with count, since_id and max_id. */
    private JsonArray timeline(Map<String, String> params, User me, TweetFilter filter) throws ApiError {
        int count = (int) longParam(params, "count", 20);
        long sinceId = longParam(params, "since_id", 0);
        long maxId = longParam(params, "max_id", Long.MAX_VALUE);
        JsonArray result = new JsonArray();
        for (int i = tweets.size() - 1; i >= 0 && result.size() < count; i--) {
            Tweet t = tweets.get(i);
            if (t.id > sinceId && t.id <= maxId && (filter == null || filter.accept(t)))
                result.add(tweetJson(t, me));
        }
        return result;
    }

    private static long longParam(Map<String, String> params, String name, long defaultValue) throws ApiError {
        String value = params.get(name);
        if (value == null || value.isEmpty())
            return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, 44, name + " parameter is invalid.");
        }
    }

    private User userParam(Map<String, String> params, User me) throws ApiError {
        if (params.containsKey("user_id")) {
            User user = users.get(longParam(params, "user_id", 0));
            if (user == null)
                throw new ApiError(404, 50, "User not found.");
            return user;
        }
        if (params.containsKey("screen_name")) {
            User user = findUser(params.get("screen_name"));
            if (user == null)
                throw new ApiError(404, 50, "User not found.");
            return user;
        }
        return me;
    }

    /** The tweet of the id in the path (prefix/ID) or of the id parameter. */
    private Tweet tweetParam(String endpoint, String prefix, Map<String, String> params) throws ApiError {
        long id;
        if (endpoint.startsWith(prefix + "/")) {
            try {
                id = Long.parseLong(endpoint.substring(prefix.length() + 1));
            } catch (NumberFormatException e) {
                throw new ApiError(404, 144, "No status found with that ID.");
            }
        } else {
            id = longParam(params, "id", -1);
        }
        Tweet tweet = findTweet(id);
        if (tweet == null)
            throw new ApiError(404, 144, "No status found with that ID.");
        return tweet;
    }

    private Tweet update(Map<String, String> params, User me) throws ApiError {
        String text = params.get("status");
        if (text == null || text.trim().isEmpty())
            throw new ApiError(403, 170, "Missing required parameter: status.");
        if (text.codePointCount(0, text.length()) > MAX_TWEET_LENGTH)
            throw new ApiError(403, 186, "Tweet needs to be a bit shorter.");
        for (int i = tweets.size() - 1; i >= 0; i--) {
            Tweet t = tweets.get(i);
            if (t.user == me && t.retweetOf == null) {
                if (t.text.equals(text))
                    throw new ApiError(403, 187, "Status is a duplicate.");
                break;
            }
        }
        Long inReplyTo = null;
        if (params.containsKey("in_reply_to_status_id")) {
            inReplyTo = longParam(params, "in_reply_to_status_id", 0);
            if (findTweet(inReplyTo) == null)
                inReplyTo = null;
        }
        List<Long> ids = mediaIds(params.get("media_ids"));
        if (!ids.isEmpty())
            text = text + " " + mediaLink(ids.get(0), "https");
        if (!ids.isEmpty())
            tweetMedia.put(nextId, ids); // the id addTweet gives, before the streams are sent the tweet
        return addTweet(me, text, System.currentTimeMillis(), inReplyTo, null);
    }

    private JsonObject destroy(Tweet tweet, User me) throws ApiError {
        if (tweet.user != me)
            throw new ApiError(403, 183, "You may not delete another user's status.");
        JsonObject json = tweetJson(tweet, me);
        tweets.remove(tweet);
        pushDelete(tweet);
        // retweets of a deleted tweet go with it
        tweets.removeIf(t -> t.retweetOf == tweet);
        return json;
    }

    private Tweet myRetweetOf(Tweet tweet, User me) {
        for (Tweet t : tweets)
            if (t.user == me && t.retweetOf == tweet)
                return t;
        return null;
    }

    private JsonObject retweet(Tweet tweet, User me) throws ApiError {
        Tweet original = tweet.retweetOf != null ? tweet.retweetOf : tweet;
        if (myRetweetOf(original, me) != null)
            throw new ApiError(403, 327, "You have already retweeted this Tweet.");
        Tweet rt = addTweet(me, "RT @" + original.user.screenName + ": " + original.text, System.currentTimeMillis(), null, original);
        return tweetJson(rt, me);
    }

    private JsonObject unretweet(Tweet tweet, User me) {
        Tweet original = tweet.retweetOf != null ? tweet.retweetOf : tweet;
        Tweet rt = myRetweetOf(original, me);
        if (rt != null)
            tweets.remove(rt);
        return tweetJson(original, me);
    }

    private JsonArray lookup(Map<String, String> params) {
        JsonArray result = new JsonArray();
        if (params.containsKey("user_id")) {
            for (String id : params.get("user_id").split(",")) {
                try {
                    User user = users.get(Long.parseLong(id.trim()));
                    if (user != null)
                        result.add(userJson(user, true));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (params.containsKey("screen_name")) {
            for (String name : params.get("screen_name").split(",")) {
                User user = findUser(name.trim());
                if (user != null)
                    result.add(userJson(user, true));
            }
        }
        return result;
    }

    /** Tweets whose text contains the q words (case ignored), in the search/tweets shape. */
    private JsonObject search(Map<String, String> params, User me) throws ApiError {
        String q = params.get("q");
        if (q == null || q.trim().isEmpty())
            throw new ApiError(400, 25, "Query parameters are missing.");
        // words are split at spaces and '+' (the client may send "term+-filter:retweets"); "-filter:retweets"
        // leaves retweets out, "-word" leaves out the tweets with the word
        final String[] words = q.toLowerCase(Locale.US).trim().split("[\\s+]+");
        JsonArray statuses = timeline(params, me, t -> {
            String text = t.text.toLowerCase(Locale.US);
            for (String w : words) {
                if (w.equals("-filter:retweets")) {
                    if (t.retweetOf != null)
                        return false;
                } else if (w.startsWith("-") && w.length() > 1) {
                    if (text.contains(w.substring(1)))
                        return false;
                } else if (!text.contains(w)) {
                    return false;
                }
            }
            return true;
        });
        JsonObject metadata = new JsonObject();
        metadata.addProperty("completed_in", 0.001);
        metadata.addProperty("max_id", statuses.size() == 0 ? 0 : statuses.get(0).getAsJsonObject().get("id").getAsLong());
        metadata.addProperty("query", q);
        metadata.addProperty("count", statuses.size());
        if (statuses.size() > 0 && statuses.size() == longParam(params, "count", 20)) {
            // a full page: the next one holds the older matches
            long oldest = statuses.get(statuses.size() - 1).getAsJsonObject().get("id").getAsLong();
            metadata.addProperty("next_results", "?max_id=" + (oldest - 1) + "&q=" + java.net.URLEncoder.encode(q, StandardCharsets.UTF_8)
                    + "&count=" + statuses.size() + "&include_entities=1");
        }
        JsonObject result = new JsonObject();
        result.add("statuses", statuses);
        result.add("search_metadata", metadata);
        return result;
    }

    /** users/search: the users whose screen name or name holds q (case ignored), page by page (from 1). */
    private JsonArray searchUsers(Map<String, String> params) throws ApiError {
        String q = params.get("q");
        if (q == null || q.trim().isEmpty())
            throw new ApiError(400, 25, "Query parameters are missing.");
        String term = q.trim().toLowerCase(Locale.US);
        int count = (int) longParam(params, "count", 20);
        int skip = (int) (Math.max(1, longParam(params, "page", 1)) - 1) * count;
        JsonArray result = new JsonArray();
        for (User u : users.values()) {
            if (!u.screenName.toLowerCase(Locale.US).contains(term) && !u.name.toLowerCase(Locale.US).contains(term))
                continue;
            if (skip-- > 0)
                continue;
            if (result.size() == count)
                break;
            result.add(userJson(u, true));
        }
        return result;
    }

    /** saved_searches/list, saved_searches/create (query), saved_searches/destroy/ID of the user. */
    private JsonElement savedSearches(String method, String endpoint, Map<String, String> params, User me) throws ApiError {
        if (endpoint.equals("saved_searches/list")) {
            JsonArray result = new JsonArray();
            for (Map.Entry<Long, String> e : me.savedSearches.entrySet())
                result.add(savedSearchJson(e.getKey(), e.getValue()));
            return result;
        }
        if (!"POST".equals(method))
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        if (endpoint.equals("saved_searches/create")) {
            String query = params.get("query");
            if (query == null || query.trim().isEmpty())
                throw new ApiError(400, 25, "Query parameters are missing.");
            for (Map.Entry<Long, String> e : me.savedSearches.entrySet())
                if (e.getValue().equals(query))
                    throw new ApiError(403, 172, "You have already saved this search.");
            long id = nextId++;
            me.savedSearches.put(id, query);
            return savedSearchJson(id, query);
        }
        if (endpoint.startsWith("saved_searches/destroy/")) {
            long id;
            try {
                id = Long.parseLong(endpoint.substring("saved_searches/destroy/".length()));
            } catch (NumberFormatException e) {
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            }
            String query = me.savedSearches.remove(id);
            if (query == null)
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
            return savedSearchJson(id, query);
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    private static JsonObject savedSearchJson(long id, String query) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("id_str", Long.toString(id));
        json.addProperty("name", query);
        json.addProperty("query", query);
        json.addProperty("position", (String) null);
        json.addProperty("created_at", twitterDate(System.currentTimeMillis()));
        return json;
    }

    /** lists/list: the lists the user owns. */
    private JsonArray userLists(User owner) {
        JsonArray result = new JsonArray();
        for (Long id : owner.lists.keySet())
            result.add(listJson(owner, id));
        return result;
    }

    private JsonObject listJson(User owner, long id) {
        String name = owner.lists.get(id);
        JsonObject list = new JsonObject();
        list.addProperty("id", id);
        list.addProperty("id_str", Long.toString(id));
        list.addProperty("name", name);
        list.addProperty("slug", name.toLowerCase(Locale.US).replace(' ', '-'));
        list.addProperty("full_name", "@" + owner.screenName + "/" + name.toLowerCase(Locale.US).replace(' ', '-'));
        list.addProperty("mode", "public");
        list.addProperty("description", "");
        list.addProperty("member_count", owner.listMembers.get(id).size());
        list.addProperty("subscriber_count", 0);
        list.addProperty("created_at", twitterDate(owner.createdAt));
        list.add("user", userJson(owner, false));
        return list;
    }

    /** lists/members/show (the member, or 404/109), lists/members/create|destroy (the list) of a list the user owns. */
    private JsonObject listMember(String endpoint, Map<String, String> params, User me) throws ApiError {
        long listId = longParam(params, "list_id", -1);
        Set<Long> members = me.listMembers.get(listId);
        User user = userParam(params, me);
        if (members == null)
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        if (endpoint.equals("lists/members/show")) {
            if (!members.contains(user.id))
                throw new ApiError(404, 109, "The specified user is not a member of this list.");
            return userJson(user, false);
        }
        if (endpoint.equals("lists/members/create"))
            members.add(user.id);
        else if (endpoint.equals("lists/members/destroy"))
            members.remove(user.id);
        else
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        return listJson(me, listId);
    }

    /** lists/statuses (list_id): the tweets of the list's members, newest first. */
    private JsonArray listStatuses(Map<String, String> params, User me) throws ApiError {
        long listId = longParam(params, "list_id", -1);
        for (User owner : users.values()) {
            final Set<Long> members = owner.listMembers.get(listId);
            if (members != null)
                return timeline(params, me, t -> members.contains(t.user.id));
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    /** trends/available: the world and one country; trends/closest: that country. */
    private static JsonArray trendLocations(boolean closest) {
        JsonArray result = new JsonArray();
        if (!closest)
            result.add(trendLocation(1, 0, 19, "Supername", "Worldwide"));
        result.add(trendLocation(23424999, 1, 12, "Country", "Standland"));
        return result;
    }

    private static JsonObject trendLocation(int woeid, int parent, int code, String typeName, String name) {
        JsonObject type = new JsonObject();
        type.addProperty("code", code);
        type.addProperty("name", typeName);
        JsonObject json = new JsonObject();
        json.addProperty("woeid", woeid);
        json.addProperty("parentid", parent);
        json.add("placeType", type);
        json.addProperty("name", name);
        json.addProperty("country", parent == 0 ? "" : name);
        json.addProperty("url", "http://where.yahooapis.com/v1/place/" + woeid);
        return json;
    }

    /** trends/place: the hashtags of the tweets, the most used first, for any place. */
    private JsonArray trends() {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = tweets.size() - 1; i >= 0; i--) {
            Matcher m = HASHTAG.matcher(tweets.get(i).text);
            while (m.find())
                counts.merge("#" + m.group(1), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted) {
            JsonObject trend = new JsonObject();
            trend.addProperty("name", e.getKey());
            trend.addProperty("query", "%23" + e.getKey().substring(1));
            trend.addProperty("url", "http://twitter.com/search?q=%23" + e.getKey().substring(1));
            trend.addProperty("tweet_volume", e.getValue());
            list.add(trend);
        }
        JsonObject location = new JsonObject();
        location.addProperty("name", "Worldwide");
        location.addProperty("woeid", 1);
        JsonArray locations = new JsonArray();
        locations.add(location);
        JsonObject place = new JsonObject();
        place.add("trends", list);
        place.add("locations", locations);
        place.addProperty("as_of", twitterDate(System.currentTimeMillis()));
        place.addProperty("created_at", twitterDate(System.currentTimeMillis()));
        JsonArray result = new JsonArray();
        result.add(place);
        return result;
    }

    /** One page (the only one) of users, leaving out the given user. */
    private JsonObject userPage(Iterable<User> list, User except) {
        JsonArray array = new JsonArray();
        for (User u : list)
            if (u != except)
                array.add(userJson(u, true));
        JsonObject page = new JsonObject();
        page.add("users", array);
        page.addProperty("next_cursor", 0);
        page.addProperty("next_cursor_str", "0");
        page.addProperty("previous_cursor", 0);
        page.addProperty("previous_cursor_str", "0");
        return page;
    }

    private JsonObject retweeterIds(Tweet tweet) {
        Tweet original = tweet.retweetOf != null ? tweet.retweetOf : tweet;
        JsonArray ids = new JsonArray();
        for (Tweet t : tweets)
            if (t.retweetOf == original)
                ids.add(t.user.id);
        JsonObject result = new JsonObject();
        result.add("ids", ids);
        result.addProperty("next_cursor_str", "0");
        return result;
    }

    private static JsonObject configuration() {
        JsonObject json = new JsonObject();
        json.addProperty("characters_reserved_per_media", 24);
        json.addProperty("dm_text_character_limit", 10000);
        json.addProperty("max_media_per_upload", 1);
        json.addProperty("photo_size_limit", 3145728);
        json.addProperty("short_url_length", 23);
        json.addProperty("short_url_length_https", 23);
        json.add("non_username_paths", new JsonArray());
        return json;
    }

    // ---- JSON ----

    private static String twitterDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private JsonObject userJson(User user, boolean withStatus) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("id_str", Long.toString(user.id));
        json.addProperty("name", user.name);
        json.addProperty("screen_name", user.screenName);
        json.addProperty("location", user.location);
        json.addProperty("description", user.description);
        json.add("url", JsonNull.INSTANCE);
        JsonObject entities = new JsonObject();
        JsonObject description = new JsonObject();
        description.add("urls", new JsonArray());
        entities.add("description", description);
        json.add("entities", entities);
        json.addProperty("protected", false);
        json.addProperty("followers_count", users.size() - 1);
        json.addProperty("friends_count", users.size() - 1);
        json.addProperty("listed_count", 0);
        json.addProperty("created_at", twitterDate(user.createdAt));
        json.addProperty("favourites_count", user.favorites.size());
        json.addProperty("verified", false);
        json.addProperty("statuses_count", statusesCount(user));
        json.addProperty("profile_background_color", "C0DEED");
        json.addProperty("profile_background_image_url", (String) null);
        json.addProperty("profile_background_tile", false);
        json.addProperty("profile_image_url", "http://localhost/standin/" + user.screenName + "_normal.png");
        json.addProperty("profile_image_url_https", "https://localhost/standin/" + user.screenName + "_normal.png");
        json.addProperty("profile_link_color", "1DA1F2");
        json.addProperty("profile_text_color", "333333");
        json.addProperty("following", true);
        if (withStatus) {
            for (int i = tweets.size() - 1; i >= 0; i--) {
                if (tweets.get(i).user == user) {
                    JsonObject status = tweetJson(tweets.get(i), null);
                    status.remove("user");
                    json.add("status", status);
                    break;
                }
            }
        }
        return json;
    }

    private JsonObject entities(String text) {
        JsonObject entities = new JsonObject();
        JsonArray hashtags = new JsonArray();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            JsonObject h = new JsonObject();
            h.addProperty("text", m.group(1));
            h.add("indices", indices(text, m.start(), m.end()));
            hashtags.add(h);
        }
        JsonArray mentions = new JsonArray();
        m = MENTION.matcher(text);
        while (m.find()) {
            User user = findUser(m.group(1));
            if (user == null)
                continue;
            JsonObject u = new JsonObject();
            u.addProperty("screen_name", user.screenName);
            u.addProperty("name", user.name);
            u.addProperty("id", user.id);
            u.addProperty("id_str", Long.toString(user.id));
            u.add("indices", indices(text, m.start(), m.end()));
            mentions.add(u);
        }
        JsonArray urls = new JsonArray();
        m = URL.matcher(text);
        while (m.find()) {
            JsonObject u = new JsonObject();
            u.addProperty("url", m.group());
            u.addProperty("expanded_url", m.group());
            u.addProperty("display_url", m.group().replaceFirst("^https?://", ""));
            u.add("indices", indices(text, m.start(), m.end()));
            urls.add(u);
        }
        entities.add("hashtags", hashtags);
        entities.add("symbols", new JsonArray());
        entities.add("user_mentions", mentions);
        entities.add("urls", urls);
        return entities;
    }

    /** Entity offsets count code points. */
    private static JsonArray indices(String text, int start, int end) {
        JsonArray a = new JsonArray();
        a.add(text.codePointCount(0, start));
        a.add(text.codePointCount(0, end));
        return a;
    }

    /** @param me the user reading, for favorited/retweeted; null to leave them false */
    private JsonObject tweetJson(Tweet tweet, User me) {
        JsonObject json = new JsonObject();
        json.addProperty("created_at", twitterDate(tweet.createdAt));
        json.addProperty("id", tweet.id);
        json.addProperty("id_str", Long.toString(tweet.id));
        json.addProperty("text", tweet.text);
        json.addProperty("full_text", tweet.text);
        json.addProperty("truncated", false);
        JsonArray range = new JsonArray();
        range.add(0);
        range.add(tweet.text.codePointCount(0, tweet.text.length()));
        json.add("display_text_range", range);
        json.add("entities", entities(tweet.text));
        addMedia(json, tweet);
        json.addProperty("source", "<a href=\"http://localhost/\" rel=\"nofollow\">Twitter stand-in</a>");
        Tweet replied = tweet.inReplyTo == null ? null : findTweet(tweet.inReplyTo);
        if (replied != null) {
            json.addProperty("in_reply_to_status_id", replied.id);
            json.addProperty("in_reply_to_status_id_str", Long.toString(replied.id));
            json.addProperty("in_reply_to_user_id", replied.user.id);
            json.addProperty("in_reply_to_user_id_str", Long.toString(replied.user.id));
            json.addProperty("in_reply_to_screen_name", replied.user.screenName);
        } else {
            json.add("in_reply_to_status_id", JsonNull.INSTANCE);
            json.add("in_reply_to_status_id_str", JsonNull.INSTANCE);
            json.add("in_reply_to_user_id", JsonNull.INSTANCE);
            json.add("in_reply_to_user_id_str", JsonNull.INSTANCE);
            json.add("in_reply_to_screen_name", JsonNull.INSTANCE);
        }
        json.add("user", userJson(tweet.user, false));
        json.add("geo", JsonNull.INSTANCE);
        json.add("coordinates", JsonNull.INSTANCE);
        json.add("place", JsonNull.INSTANCE);
        if (tweet.retweetOf != null)
            json.add("retweeted_status", tweetJson(tweet.retweetOf, me));
        Tweet original = tweet.retweetOf != null ? tweet.retweetOf : tweet;
        int retweets = 0;
        for (Tweet t : tweets)
            if (t.retweetOf == original)
                retweets++;
        int favorites = 0;
        for (User u : users.values())
            if (u.favorites.contains(original.id))
                favorites++;
        json.addProperty("retweet_count", retweets);
        json.addProperty("favorite_count", favorites);
        json.addProperty("favorited", me != null && me.favorites.contains(original.id));
        json.addProperty("retweeted", me != null && myRetweetOf(original, me) != null);
        json.addProperty("lang", "en");
        return json;
    }

    // ---- media: media/upload keeps the bytes, statuses/update attaches them (media_ids), pbs.twimg.com serves them ----

    /** The bytes of a multipart file part, one char a byte, in the parameters under this prefix and the part's name. */
    private static final String FILE_PART = "\u0000file:";
    private final Map<Long, byte[]> media = new HashMap<Long, byte[]>();
    private final Map<Long, List<Long>> tweetMedia = new HashMap<Long, List<Long>>(); // tweet id -> media ids

    /** media/upload (one part, "media"): the media id of the bytes kept. */
    private JsonObject upload(Map<String, String> params) throws ApiError {
        String bytes = params.get(FILE_PART + "media");
        if (bytes == null || bytes.isEmpty())
            throw new ApiError(400, 38, "media parameter is missing.");
        long id = nextId++;
        media.put(id, bytes.getBytes(StandardCharsets.ISO_8859_1));
        JsonObject json = new JsonObject();
        json.addProperty("media_id", id);
        json.addProperty("media_id_string", Long.toString(id));
        json.addProperty("size", bytes.length());
        json.addProperty("expires_after_secs", 86400);
        return json;
    }

    private List<Long> mediaIds(String param) throws ApiError {
        List<Long> ids = new ArrayList<Long>();
        if (param != null && !param.isEmpty())
            for (String id : param.split(",")) {
                try {
                    ids.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    throw new ApiError(400, 324, "The validation of media ids failed.");
                }
                if (!media.containsKey(ids.get(ids.size() - 1)))
                    throw new ApiError(400, 324, "The validation of media ids failed.");
            }
        return ids;
    }

    private static String mediaLink(long mediaId, String scheme) {
        return scheme + "://pbs.twimg.com/media/" + mediaId + ".jpg";
    }

    /** entities.media (the first) and extended_entities.media (all) of a tweet with pictures; the link ends its text. */
    private void addMedia(JsonObject json, Tweet tweet) {
        List<Long> ids = tweetMedia.get(tweet.id);
        if (ids == null)
            return;
        int end = tweet.text.codePointCount(0, tweet.text.length());
        JsonArray all = new JsonArray();
        for (long id : ids) {
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("id_str", Long.toString(id));
            m.addProperty("type", "photo");
            m.addProperty("media_url", mediaLink(id, "http"));
            m.addProperty("media_url_https", mediaLink(id, "https"));
            m.addProperty("url", mediaLink(ids.get(0), "https"));
            m.addProperty("display_url", "pic.twitter.com/" + ids.get(0));
            m.addProperty("expanded_url", "https://twitter.com/" + tweet.user.screenName + "/status/" + tweet.id + "/photo/1");
            JsonArray indices = new JsonArray();
            indices.add(end - mediaLink(ids.get(0), "https").length());
            indices.add(end);
            m.add("indices", indices);
            all.add(m);
        }
        JsonArray first = new JsonArray();
        first.add(all.get(0));
        json.getAsJsonObject("entities").add("media", first);
        JsonObject extended = new JsonObject();
        extended.add("media", all);
        json.add("extended_entities", extended);
    }

    /** /media/ID.jpg, with or without a size (":thumb", ":large"...): the bytes uploaded. */
    private void sendMedia(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        try {
            synchronized (this) {
                bytes = media.get(Long.parseLong(path.substring("/media/".length()).replaceFirst("\\..*", "")));
            }
        } catch (NumberFormatException e) {
            bytes = null;
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain;charset=utf-8", "no such media");
            return;
        }
        String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(bytes));
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- direct messages of other users ----

    /** Sends a direct message as the user of that screen name, as another client would. */
    public synchronized void sendDirectMessage(String from, String to, String text) {
        DirectMessage dm = new DirectMessage(nextId++, findUser(from), findUser(to), text, System.currentTimeMillis());
        directMessages.add(dm);
        pushDirectMessage(dm);
    }

    // ---- streams: the user stream (user.json) and the filter stream (statuses/filter.json) ----

    /** An open stream: its user, the words it tracks (null for the user stream) and the lines still to send. */
    private static final class OpenStream {
        final User me;
        final String[] track;
        final java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<String>();

        OpenStream(User me, String[] track) {
            this.me = me;
            this.track = track;
        }
    }

    private static final String DISCONNECT = "{\"disconnect\":{\"code\":1,\"stream_name\":\"standin\",\"reason\":\"Shutdown\"}}";
    private final List<OpenStream> streams = new java.util.concurrent.CopyOnWriteArrayList<OpenStream>();

    /** Keeps the answer open and writes a JSON line for each thing pushed, a blank line after 30 s of silence. */
    private void stream(HttpExchange exchange, User me, String track) throws IOException {
        OpenStream stream = new OpenStream(me, track == null ? null : track.toLowerCase(Locale.ROOT).split(","));
        if (track == null) {
            JsonArray friends = new JsonArray();
            synchronized (this) {
                for (Long id : me.following)
                    friends.add(id);
            }
            stream.lines.add("{\"friends\":" + friends + "}");
        }
        streams.add(stream);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String line = ""; line != DISCONNECT; ) {
                line = stream.lines.poll(30, java.util.concurrent.TimeUnit.SECONDS);
                out.write(((line == null ? "" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            streams.remove(stream);
        }
    }

    private static boolean tracks(String[] track, String text) {
        for (String word : track)
            if (!word.isEmpty() && text.toLowerCase(Locale.ROOT).contains(word))
                return true;
        return false;
    }

    /** Called under the lock: a new tweet goes to the user streams whose home or mentions show it and to the filter streams tracking it. */
    private void pushTweet(Tweet tweet) {
        for (OpenStream s : streams)
            if (s.track == null ? tweet.user == s.me || s.me.following.contains(tweet.user.id) || mentions(tweet.text, s.me.screenName)
                    : tracks(s.track, tweet.text))
                s.lines.add(tweetJson(tweet, s.me).toString());
    }

    /** Called under the lock: the user streams of the sender and the recipient get the message. */
    private void pushDirectMessage(DirectMessage dm) {
        JsonObject json = new JsonObject();
        json.addProperty("id", dm.id);
        json.addProperty("id_str", Long.toString(dm.id));
        json.addProperty("text", dm.text);
        json.addProperty("created_at", twitterDate(dm.createdAt));
        json.add("sender", userJson(dm.sender, false));
        json.add("recipient", userJson(dm.recipient, false));
        json.add("entities", entities(dm.text));
        JsonObject line = new JsonObject();
        line.add("direct_message", json);
        for (OpenStream s : streams)
            if (s.track == null && (s.me == dm.sender || s.me == dm.recipient))
                s.lines.add(line.toString());
    }

    /** Called under the lock: the user streams are told of a deleted tweet. */
    private void pushDelete(Tweet tweet) {
        String line = "{\"delete\":{\"status\":{\"id\":" + tweet.id + ",\"id_str\":\"" + tweet.id + "\",\"user_id\":" + tweet.user.id
                + ",\"user_id_str\":\"" + tweet.user.id + "\"}}}";
        for (OpenStream s : streams)
            if (s.track == null)
                s.lines.add(line);
    }

    /** The stand-in stops: every open stream gets a disconnect message (up to a second to send it). */
    private void disconnectStreams() {
        for (OpenStream s : streams)
            s.lines.add(DISCONNECT);
        for (int i = 0; i < 20 && !streams.isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
