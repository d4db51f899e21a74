/*
 * Builds and runs signed calls to the Twitter REST API version 1.1 for one TwitterAccount, and
 * turns their JSON answers into app objects such as TouitTweet, UserTwitterFull and Relationship.
 * Every request builder ends in buildApiRequest, which picks the host, the HTTP method and the
 * Accept header. The static execute then runs the request through an HttpEngine. Before a GET,
 * execute checks a shared RateLimitWall keyed by account name and URL path; after a successful or
 * rate-limited GET it updates that wall and records the call with ApiUsageTracker. Answers are
 * parsed by TwitterResponseHandler chains. Paged loaders pass each parsed batch to
 * addTouitsToList, addDirectMessagesToList or addSearchResultsToList, which fill the caller's list
 * builder and return the next page, or null when paging ends.
 */
package com.galdenix.twitter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.HttpParameters;
import co.tophe.HttpUriParameters;
import co.tophe.TopheException;
import co.tophe.UriParams;
import co.tophe.body.HttpBodyMultiPart;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyToResultCode;
import co.tophe.parser.BodyToString;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.Transformer;

import com.android.volley.NetworkResponse;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.http.twitter.TwitterSigner;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.ApiHostConfig;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.WriterLoadedTouits;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.twitter.SearchMetadata;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.apiusage.ApiUsageTracker;
import com.bridatra.touiteur.PeerCache;
import com.bridatra.touiteur.loaders.DirectMessageLoader;
import com.galdenix.twitter.binding.direct_messages.Event;
import com.galdenix.twitter.binding.direct_messages.EventsPage;
import com.galdenix.twitter.binding.direct_messages.MessageCreate;
import com.galdenix.twitter.binding.direct_messages.NewDirectMessage;
import com.galdenix.twitter.binding.direct_messages.message_create.Target;
import com.galdenix.twitter.binding.directmessages.DirectMessageConverter;
import com.galdenix.twitter.binding.directmessages.DirectMessageResolver;
import com.galdenix.twitter.binding.directmessages.EventListAdapter;
import com.galdenix.twitter.binding.directmessages.NewDirectMessageAdapter;
import com.galdenix.twitter.core.RateLimitException;
import com.galdenix.twitter.core.RateLimitFakeHttpResponse;
import com.galdenix.twitter.core.RateLimitLog;
import com.galdenix.twitter.core.RateLimitWall;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds adapters and response handlers bound to the account given to the constructor. The static
 * handlers and the static execute need no account of their own, since execute reads the account
 * from the request it runs.
 */
public final class TwitterClient {
    /**
     * Reads the whole answer into a UserTwitterFull with a plain Gson parse. Profile, friendship,
     * block, mute and user show requests all share this one handler.
     */
    public static final TwitterResponseHandler<UserTwitterFull> userFullParser = new TwitterResponseHandler<UserTwitterFull>(new GsonBody<UserTwitterFull>(UserTwitterFull.class));

    /**
     * Collects profile fields to send for one account. An empty description or location is still
     * sent, because only null leaves them out, while name and url are sent only when they hold
     * text. The picture fields further down are read by the two upload methods instead.
     */
    public static final class ProfileUpdate {
        private final TwitterAccount account;
        private String url;
        private String name;
        public String location;
        public String description;

        public ProfileUpdate(final TwitterAccount account) {
            this.account = account;
        }

        /**
         * Builds, without running it, a url-encoded POST to account/update_profile on the
         * account's own client. include_entities false and skip_status true are always added, so
         * the answer is a bare user that userFullParser can read.
         */
        private com.bridatra.http.twitter.HttpTwitterRequest<UserTwitterFull> buildUpdateRequest() {
            HttpBodyParameters scn = new HttpBodyUrlEncoded();
            String descriptionParam = this.description;
            if (descriptionParam != null)
                scn.add("description", descriptionParam);

            String locationParam = this.location;
            if (locationParam != null)
                scn.add("location", locationParam);

            if (!TextUtils.isEmpty(this.name))
                scn.add("name", this.name);

            if (!TextUtils.isEmpty(this.url))
                scn.add("url", this.url);

            scn.add("include_entities", false);
            scn.add("skip_status", true);
            return this.account.getClient().buildPostRequest("account/update_profile", EndpointKind.apiKind, scn, TwitterClient.userFullParser);
        }

        /**
         * Runs the update and blocks until the parsed user comes back. As a POST it never meets
         * the local rate limit check in execute.
         */
        public final UserTwitterFull updateProfile() throws HttpException, TwitterException {
            return TwitterClient.execute(this.buildUpdateRequest());
        }

        /** The picture to upload: a file, or a stream of fileLength bytes of type fileType. */
        public String filePath;
        public InputStream fileStream;
        public long fileLength;
        public String fileType;

        /**
         * Sends one multipart POST to path, with the picture under the given part name. filePath
         * wins whenever it is set; only when it is null are fileStream, fileLength and fileType
         * used, so a leftover filePath would hide a newly set stream. Like the text update, it
         * asks for no entities and no status in the answer.
         */
        private UserTwitterFull uploadPicture(String path, String part) throws HttpException, TwitterException {
            HttpBodyMultiPart body = new HttpBodyMultiPart(3);
            if (filePath != null)
                body.addFile(part, new File(filePath), fileType);
            else
                body.addStream(part, fileStream, fileLength, fileType);
            body.add("include_entities", false);
            body.add("skip_status", true);
            return TwitterClient.execute(this.account.getClient().buildPostRequest(path, EndpointKind.apiKind, body, TwitterClient.userFullParser));
        }

        /**
         * Uploads the picture as the "image" part to account/update_profile_image.
         */
        public final UserTwitterFull updateProfilePicture() throws HttpException, TwitterException {
            return uploadPicture("account/update_profile_image", "image");
        }

        /**
         * Uploads the picture as the "banner" part to account/update_profile_banner; the answer is
         * still parsed as a user.
         */
        public final UserTwitterFull uploadBanner() throws HttpException, TwitterException {
            return uploadPicture("account/update_profile_banner", "banner");
        }
    }

    /**
     * @return how source and target follow each other, from friendships/show
     */
    public final Relationship relationFor(User<TwitterNetwork> source, User<TwitterNetwork> target) throws HttpException, TwitterException {
        HttpUriParameters params = new UriParams(2);
        params.add("source_screen_name", source.getScreenName());
        params.add("target_screen_name", target.getScreenName());
        // No page is passed, so buildRequest adds nothing beyond the two screen names.
        // relationshipParser unwraps the answer's "relationship" object and returns null when the
        // JSON lacks it.
        return execute(buildRequest("friendships/show", EndpointKind.apiKind, params, null, relationshipParser));
    }

    /**
     * The flag picks the endpoint: true calls friendships/create and false calls
     * friendships/destroy, with the same body for both.
     */
    private com.bridatra.http.twitter.HttpTwitterRequest<UserTwitterFull> buildFriendshipRequest(User<TwitterNetwork> toUser, boolean set) {
        HttpBodyParameters scn = new HttpBodyUrlEncoded(3);
        scn.add("screen_name", toUser.getScreenName());
        scn.add("include_entities", false);
        scn.add("skip_status", true);
        return this.buildPostRequest(set ? "friendships/create" : "friendships/destroy", EndpointKind.apiKind, scn, userFullParser);
    }

    /**
     * The parsed user is dropped. Only a thrown HttpException or TwitterException tells the caller
     * that the change failed.
     */
    public final void setFriendship(User<TwitterNetwork> toUser, boolean set) throws HttpException, TwitterException {
        execute(buildFriendshipRequest(toUser, set), null);
    }

    /**
     * Same shape as the friendship request: true calls blocks/create and false calls
     * blocks/destroy.
     */
    private com.bridatra.http.twitter.HttpTwitterRequest<UserTwitterFull> buildBlockRequest(User<TwitterNetwork> toUser, boolean set) {
        HttpBodyParameters scn = new HttpBodyUrlEncoded(3);
        scn.add("screen_name", toUser.getScreenName());
        scn.add("include_entities", false);
        scn.add("skip_status", true);
        return this.buildPostRequest(set ? "blocks/create" : "blocks/destroy", EndpointKind.apiKind, scn, userFullParser);
    }

    /**
     * Like setFriendship, the answer is discarded. As a POST it is never held back by the local
     * rate limit wall.
     */
    public final void setBlock(User<TwitterNetwork> toUser, boolean set) throws HttpException, TwitterException {
        execute(buildBlockRequest(toUser, set), null);
    }

    /**
     * Returns the mute or unmute request without running it, so the caller decides when to pass it
     * to execute. It takes a bare screen name rather than a User.
     */
    public final com.bridatra.http.twitter.HttpTwitterRequest<UserTwitterFull> buildMuteRequest(String screenName, boolean set) {
        HttpBodyParameters scn = new HttpBodyUrlEncoded(3);
        scn.add("screen_name", screenName);
        scn.add("include_entities", false);
        scn.add("skip_status", true);
        return buildPostRequest(set ? "mutes/users/create" : "mutes/users/destroy", EndpointKind.apiKind, scn, userFullParser);
    }

    /**
     * Sends include_enabled as the "retweets" flag to friendships/update. The answer goes through
     * relationshipParser, so the caller gets a Relationship rather than a user.
     */
    public final com.bridatra.http.twitter.HttpTwitterRequest<Relationship> buildRetweetsUpdateRequest(String screenName, boolean include_enabled) {
        HttpBodyParameters scn = new HttpBodyUrlEncoded(2);
        scn.add("screen_name", screenName);
        scn.add("retweets", include_enabled);
        return buildPostRequest("friendships/update", EndpointKind.apiKind, scn, relationshipParser);
    }

    /**
     * Returns the next value only when it is a JSON string; any other kind of value is skipped
     * whole, so the reader still moves past it. For example, a number 42 or a JSON null is
     * consumed and null is returned, while "abc" comes back as is.
     */
    static String readNullableString(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.STRING) {
            reader.skipValue();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Carries the status text fixed at construction. Every other field is public and mutable, and
     * starts out null or zero until the caller fills it. As an inner class, each instance is tied
     * to the TwitterClient that created it.
     */
    public final class StatusUpdate {
        public final String status;
        public TouitId<TwitterNetwork> replyToId;
        public GeoLocation geoLocation;
        public List<Long> mediaIds;
        public InputStream mediaStream;
        public File mediaFile;
        public String mediaType;
        public String mediaCaption;
        public String mediaCategory;
        public long totalBytes;

        public StatusUpdate(final String status) {
            this.status = status;
        }
    }

    /**
     * Int codes for the host family of a request, as read by buildApiRequest. apiKind, and any
     * code not listed here, go to api.twitter.com; userStreamKind goes to userstream.twitter.com,
     * streamKind to stream.twitter.com and uploadKind to upload.twitter.com. A custom host from
     * SocialApi overrides all of them.
     */
    public static final class EndpointKind {
        public static final int apiKind = 1;
        public static final int userStreamKind = 2;
        public static final int streamKind = 3;
        public static final int uploadKind = 4;
        /**
         * Holds the four codes in their declared order.
         */
        private static final int[] kindValues = new int[] { apiKind, userStreamKind, streamKind, uploadKind };

        protected EndpointKind() {
        }
    }

    /**
     * Parses a cursor-paged answer whose "users" array is read as TouitTweet objects through
     * pagedTweetAdapter, then appends them through addTouitsToList. The next cursor is written
     * into the page object the caller passed, so that same object carries the cursor into the
     * following request.
     */
    public final class PagedUserListTransform extends BodyTransformChain<ListPagingTwitterCursorFast> {
        public PagedUserListTransform(final ListPagingTwitterCursorFast page, final LoadedTouits.Builder listBuilder) {
            super(BodyTransformChain.createBuilder(new GsonBody<PagedUserList>(new GsonBuilder().registerTypeAdapter(TouitTweet.class, pagedTweetAdapter).create(), PagedUserList.class)).addDataTransform(new Transformer<PagedUserList, ListPagingTwitterCursorFast>() {
                public final ListPagingTwitterCursorFast transform(final PagedUserList data) {
                    // When next_cursor_str is absent, the old cursor stays in the page. A
                    // non-numeric value makes Long.parseLong throw NumberFormatException.
                    if (data.nextCursor != null)
                        page.cursor = Long.parseLong(data.nextCursor);

                    return (ListPagingTwitterCursorFast) addTouitsToList(data.users, listBuilder, page);
                }
            }));
        }
    }

    /**
     * Loads one page of the tweets user marked as favorites, in extended tweet mode, with entities
     * and full user objects. The page writes its own paging parameters inside buildRequest.
     * FavoritesTransform hands the parsed list to addTouitsToList, so the result is the next page,
     * or null when paging stops.
     */
    public final <P extends AbstractListPagingTwitterPage<P>> P loadFavorites(final LoadedTouits.Builder listBuilder, final User<TwitterNetwork> user, final P page) throws HttpException, TwitterException {
        HttpUriParameters httpParameters = new UriParams();
        httpParameters.add("screen_name", user.getScreenName());
        httpParameters.add("include_rts", true);
        httpParameters.add("exclude_replies", false);
        httpParameters.add("trim_user", false);
        httpParameters.add("include_entities", true);
        httpParameters.add("tweet_mode", "extended");
        // The handler is a raw type, so the result of execute is cast to P without a check.
        TwitterResponseHandler transform = new TwitterResponseHandler(new FavoritesTransform(page, listBuilder));
        com.bridatra.http.twitter.HttpTwitterRequest request = this.buildRequest("favorites/list", EndpointKind.apiKind, httpParameters, page, transform);
        return (P) execute(request, null);
    }

    /**
     * Returns, without running it, a request for the account's muted users, without statuses or
     * entities. The transform swaps the page Gson read from next_cursor_str for a fresh copy of
     * the requested page and hangs the parsed page on it as next. The caller thus sees the current
     * page with the following one linked; when no cursor was read, next is whatever the copy's
     * builder gave it.
     */
    public final com.bridatra.http.twitter.HttpTwitterRequest<CursorUserTwitterFull> loadMutedUsers(final ListPagingTwitterCursor page) {
        HttpUriParameters httpParameters = new UriParams(3);
        httpParameters.add("skip_status", true);
        httpParameters.add("include_entities", false);
        return this.buildRequest("mutes/users/list", EndpointKind.apiKind, httpParameters, page, new TwitterResponseHandler(BodyTransformChain.createBuilder(new GsonBody<>(CursorUserTwitterFull.class)).addDataTransform(new Transformer<CursorUserTwitterFull, CursorUserTwitterFull>() {
            public CursorUserTwitterFull transform(final CursorUserTwitterFull data) {
                ListPagingTwitterCursor savedPage = data.page;
                data.page = new ListPagingTwitterCursor.Builder(page).create();
                if (savedPage != null) data.page.next = savedPage;
                return data;
            }
        }).build()));
    }

    /**
     * The tweet id goes both into the path, as statuses/show/<id>, and into the query as id. The
     * answer is parsed by tweetLoader, which uses mainTweetAdapter.
     */
    private com.bridatra.http.twitter.HttpTwitterRequest<TouitTweet> buildShowTweetRequest(final TouitId<TwitterNetwork> touit) {
        HttpUriParameters scn = new UriParams(4);
        scn.add("id", touit.getString());
        scn.add("trim_user", false);
        scn.add("include_entities", true);
        scn.add("include_my_retweet", true);
        scn.add("tweet_mode", "extended");
        return this.buildRequest("statuses/show/" + touit.getString(), EndpointKind.apiKind, scn, null, tweetLoader);
    }

    /**
     * Runs the show request with no usage tag. As a GET it can be refused locally with a
     * RateLimitException before any network call.
     */
    public final TouitTweet getTweet(TouitId<TwitterNetwork> touit) throws HttpException, TwitterException {
        return execute(buildShowTweetRequest(touit), null);
    }

    /**
     * Gson target for a cursor-paged user list. next_cursor_str is kept as text and parsed to a
     * long by PagedUserListTransform. Gson reaches the private constructor by reflection.
     */
    static class PagedUserList {
        @SerializedName("next_cursor_str")
        String nextCursor;
        @SerializedName("users")
        ArrayList<TouitTweet> users;

        private PagedUserList() {
        }
    }

    /**
     * Looks up users by id in one users/lookup call, from index start up to but not including end,
     * and returns an array aligned with those ids. The span is cut at the list's size: with 5 ids,
     * start 2 and end 10, ids 2, 3 and 4 are sent and the array has 3 slots. Null or empty input,
     * or end equal to start, returns the shared emptyTweets array. ERROR_PAGE_GONE from the server
     * returns a new empty array.
     */
    public final TouitTweet[] lookupUsers(final List<Long> userIds, final int start, final int end, final String tag) throws HttpException, TwitterException {
        if (userIds == null || userIds.isEmpty() || end == start)
            return emptyTweets;
        HttpUriParameters scn = new UriParams(2);
        StringBuilder all = new StringBuilder();
        // i ends one past the last id sent, so i - start below is the number of ids really
        // requested.
        int i = start;
        while (i < end && i < userIds.size()) {
            if (all.length() != 0)
                all.append(',');
            all.append(userIds.get(i));
            ++i;
        }
        // Ids are joined with commas and no spaces, for example 7,9,12.
        scn.add("user_id", all.toString());
        scn.add("include_entities", true);
        // tweetListLoader reads each user as a TouitTweet through pagedTweetAdapter; the matching
        // loop below reads the user back through getSender.
        com.bridatra.http.twitter.HttpTwitterRequest request = this.buildRequest("users/lookup", EndpointKind.apiKind, scn, null, tweetListLoader);

        List<TouitTweet> touits;
        try {
            touits = (List<TouitTweet>) execute(request, tag);
        } catch (TwitterException e) {
            // Only this one error code becomes an empty result. Every other TwitterException, and
            // every HttpException, reaches the caller.
            if (e.getTwitterError().errorCode == TwitterError.ERROR_PAGE_GONE) {
                return new TouitTweet[0];
            }
            throw e;
        }

        // The array is sized to the clamped id range, so each slot lines up with its id.
        final TouitTweet[] result = new TouitTweet[i - start];
        // Slot j holds the answer whose sender id equals the id at start + j, found by scanning
        // the whole answer, so the server's order does not matter. An id with no matching answer
        // leaves its slot null, and callers skip such slots, as loadRetweeters does.
        for (int j = 0; j < userIds.size(); ++j) {
            if (j >= result.length)
                break;
            result[j] = null;
            for (TouitTweet touit : touits)
                if (((UserTwitterFull) touit.getSender()).getUserId() == userIds.get(j + start).longValue()) {
                    result[j] = touit;
                    break;
                }
        }

        return result;
    }

    public final TouitTweet[] lookupUsersByScreenNames(String users, final String tag) throws HttpException, TwitterException {
        if (TextUtils.isEmpty(users))
            return emptyTweets;
        final HttpUriParameters map = new UriParams(2);
        users = users.replace(" ", ",").replace("@", "");
        map.add("screen_name",users);
        map.add("include_entities", false);
        final com.bridatra.http.twitter.HttpTwitterRequest request = this.buildRequest("users/lookup", EndpointKind.apiKind, map, null, tweetListLoader);

        List<TouitTweet> touits;
        try {
           touits = (List<TouitTweet>) execute(request, tag);
        } catch (TwitterException e) {
            if (e.getTwitterError().errorCode == TwitterError.ERROR_PAGE_GONE) {
                return new TouitTweet[0];
            }
            throw e;
        }

        // Copies the answer list into an array of the same size, in the same order.
        final TouitTweet[] tweets = new TouitTweet[touits.size()];
        if (touits != null) {
            int count = 0;
            for (final TouitTweet t : touits) {
                tweets[count] = t;
                ++count;
            }
        }
        return tweets;
    }

    /**
     * Builds a GET for one user by screen name, without entities, parsed by userFullParser.
     */
    private com.bridatra.http.twitter.HttpTwitterRequest<UserTwitterFull> buildUserShowRequest(User<TwitterNetwork> toUser) {
        HttpUriParameters scn = new UriParams(2);
        scn.add("screen_name", toUser.getScreenName());
        scn.add("include_entities", false);
        return this.buildRequest("users/show", EndpointKind.apiKind, scn, null, userFullParser);
    }

    /**
     * Only the screen name of the given user is sent; the full user is parsed from the answer.
     */
    public final UserTwitterFull showUser(User<TwitterNetwork> userId) throws HttpException, TwitterException {
        return execute(buildUserShowRequest(userId), null);
    }

    /**
     * Gson target for a cursor-paged list of full users. next_cursor_str is read straight into a
     * ListPagingTwitterCursor, which loadMutedUsers then relinks. The public no-argument
     * constructor lets Gson build it.
     */
    public static class CursorUserTwitterFull {

        @SerializedName("users")
        public ArrayList<UserTwitterFull> data;
        @SerializedName("next_cursor_str")
        public ListPagingTwitterCursor page;

        public CursorUserTwitterFull() {
        }
    }

    /**
     * Sets every account-bound adapter first, and only then the handlers and sources that register
     * them, because each handler below registers an adapter field that must already be set. Each
     * parser family gets its own Gson instance, so a TouitTweet is read differently depending on
     * the handler. tweetLoader uses mainTweetAdapter, streamTweetLoader the stream adapter,
     * altTweetLoader the secondary one and tweetListLoader the paged one.
     */
    public TwitterClient(final TwitterAccount account) {
        this.account = account;
        this.mainTweetAdapter = new TweetJsonAdapter(account);
        this.secondaryTweetAdapter = new TransientTweetReader(this.account);
        this.directMessageAdapter = new EventListAdapter(this.account);
        this.newDirectMessageAdapter = new NewDirectMessageAdapter(this.account);
        this.streamTweetAdapter = new SenderTweetReader(this.account);
        this.pagedTweetAdapter = new UserTweetAdapter(this.account);
        this.userTweetListAdapter = new UserTweetListAdapter(this.account);
        this.tweetLoader = new TwitterResponseHandler<TouitTweet>(new GsonBody<TouitTweet>(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.mainTweetAdapter).create(), TouitTweet.class) {});
        this.streamTweetLoader = new TwitterResponseHandler<TouitTweet>(new GsonBody<TouitTweet>(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.streamTweetAdapter).create(), TouitTweet.class) {});
        this.altTweetLoader = new TwitterResponseHandler<TouitTweet>(new GsonBody<TouitTweet>(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.secondaryTweetAdapter).create(), TouitTweet.class) {});
        // Parses with BodyToResultCode into an Integer; the added transform returns its input
        // unchanged.
        this.resultCodeLoader = new TwitterResponseHandler<Integer>(BodyTransformChain.createBuilder(BodyToResultCode.INSTANCE).addDataTransform(new Transformer<Integer, Integer>() {
            public Integer transform(final Integer data) {
                return data;
            }
        }).build());
        this.userTweetListLoader = new TwitterResponseHandler<UserTweetList>(new GsonBody<UserTweetList>(new GsonBuilder().registerTypeAdapter(UserTweetList.class, this.userTweetListAdapter).create(), UserTweetList.class) {});
        // Two list parsers for tweet arrays. The first, with mainTweetAdapter, feeds
        // FavoritesTransform; the second reads the same shape with the secondary adapter.
        this.tweetListAdapterSource = GsonBody.asList(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.mainTweetAdapter).create(), TouitTweet.class);
        this.altTweetListAdapterSource = GsonBody.asList(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.secondaryTweetAdapter).create(), TouitTweet.class);
        // Sources for direct message answers. A page of events feeds the page and loader
        // transforms; a single new message feeds DirectMessageEventTransform.
        this.directMessageSource = new GsonBody<EventsPage>(new GsonBuilder().registerTypeAdapter(EventsPage.class, this.directMessageAdapter).create(), EventsPage.class);
        this.newDirectMessageSource = new GsonBody<NewDirectMessage>(new GsonBuilder().registerTypeAdapter(NewDirectMessage.class, this.newDirectMessageAdapter).create(), NewDirectMessage.class);
        // Array parser with pagedTweetAdapter. lookupUsers and lookupUsersByScreenNames rely on it
        // to read users as TouitTweet.
        this.tweetListLoader = new TwitterResponseHandler<List<TouitTweet>>(GsonBody.asList(new GsonBuilder().registerTypeAdapter(TouitTweet.class, this.pagedTweetAdapter).create(), TouitTweet.class));
    }

    /**
     * Returns, without running it, a GET with no parameters whose answer is a plain JSON array of
     * ids, read as List<Long>.
     */
    public final com.bridatra.http.twitter.HttpTwitterRequest<List<Long>> buildNoRetweetIdsRequest() {
        return buildRequest("friendships/no_retweets/ids", EndpointKind.apiKind, null, null, noRetweetIdsParser);
    }

    /**
     * Builds a fresh Gson and list parser on every call. The raw handler means the result is cast
     * to the list type without a check.
     */
    public final List<UserTweetList> getUserLists(User<TwitterNetwork> user) throws HttpException, TwitterException {
        GsonBody<List<UserTweetList>> source = GsonBody.asList(new GsonBuilder().registerTypeAdapter(UserTweetList.class, userTweetListAdapter).create(), UserTweetList.class);
        HttpUriParameters scn = new UriParams(1);
        scn.add("screen_name", user.getScreenName());
        return (List<UserTweetList>) execute(buildRequest("lists/list", TwitterClient.EndpointKind.apiKind, scn, null, new TwitterResponseHandler(source)), null);
    }

    /**
     * Returns the trend names for one place id. The answer is an array, and only its first element
     * is read; names that are empty or null are skipped. An empty or missing answer, or a first
     * element without trends, returns Collections.emptyList(), which cannot be changed; a normal
     * result is a new ArrayList.
     */
    public final List<String> getTrendsForPlace(int placeId) throws HttpException, TwitterException {
        GsonBody<List<TrendData>> source = GsonBody.asList(TrendData.class);
        HttpUriParameters scn = new UriParams(1);
        scn.add("id", placeId);
        List<TrendData> trends = (List<TrendData>) execute(buildRequest("trends/place", TwitterClient.EndpointKind.apiKind, scn, null, new TwitterResponseHandler(source)), null);
        if (trends == null || trends.isEmpty()) return Collections.emptyList();
        TrendData data = trends.get(0);
        if (data.trends == null || data.trends.isEmpty()) return Collections.emptyList();
        final List<String> names = new ArrayList<>(data.trends.size());
        for (TrendInfo info : data.trends) if (!TextUtils.isEmpty(info.name)) names.add(info.name);
        return names;
    }

    /**
     * Gson target for one element of the trends/place answer; only its "trends" array is kept.
     */
    static class TrendData {
        @SerializedName("trends")
        protected ArrayList<TrendInfo> trends;

        private TrendData() {
        }
    }

    /**
     * One trend entry; only its name is read. Gson reaches the private constructor through
     * reflection.
     */
    static class TrendInfo {
        @SerializedName("name")
        protected String name;

        private TrendInfo() {
        }
    }

    /**
     * Sends an empty parameter set. woeidListParser returns new location objects, each carrying
     * its position in the answer.
     */
    public final List<WOEIDLocation> getAvailableTrendLocations() throws HttpException, TwitterException {
        UriParams scn = new UriParams(0);
        return execute(buildRequest("trends/available", TwitterClient.EndpointKind.apiKind, scn, null, woeidListParser), null);
    }

    /**
     * Loads one page of users who retweeted touitId. The ids come from statuses/retweeters/ids,
     * and one lookupUsers call turns them into users. These are appended to the in-memory builder,
     * skipping any id the lookup did not return. The page's pageKey carries the next cursor; the
     * result is the next page when the batch held at least 20 ids, otherwise null.
     */
    public final ListPagingInteger loadRetweeters(final LoadedTouits.Builder listBuilder, final TouitId touitId, final ListPagingInteger page) throws HttpException, TwitterException {
        HttpUriParameters httpParameters = new UriParams(2);
        httpParameters.add("id", touitId.getString());
        // Page 1 starts the list (-1); a later page holds in pageKey the cursor given with the one
        // before it.
        final long cursor = page.page == 1 ? -1 : page.pageKey;
        httpParameters.add("cursor", cursor);
        final UserIdsArray ids = execute(buildRequest("statuses/retweeters/ids", EndpointKind.apiKind, httpParameters, null, userIdsParser), null);
        // A next cursor equal to the one just sent is treated like a missing one, and
        // Long.MIN_VALUE is stored instead. For example, sending -1 and reading "123" stores 123,
        // while sending 123 and reading "123" again stores Long.MIN_VALUE.
        if (ids.nextCursor != null && Long.parseLong(ids.nextCursor) != cursor) {
            page.pageKey = Long.parseLong(ids.nextCursor);
        } else {
            page.pageKey = Long.MIN_VALUE;
        }

        LoadedTouitsInMemory.Builder touitslist = TouitListThreadedPagedInMemory.getInMemoryBuilder(listBuilder);
        // The builder's index is set to its size plus the number of ids before any user is added,
        // the same step addTouitsToList takes with its batch size.
        touitslist.setIndex(touitslist.size() + ids.ids.size());

        // The tag "getRetweets" reaches ApiUsageTracker through execute. An empty id list returns
        // the shared empty array without a lookup call.
        TouitTweet[] users = lookupUsers(ids.ids, 0, ids.ids.size(), "getRetweets");
        for (TouitTweet user : users) {
            if(user!=null) {
                touitslist.addTouit(user);
            }
        }

        // A batch of at least 20 ids marks that more may follow. nextPage can itself return null;
        // otherwise the new page receives the pageKey just stored, since the cursor lives on the
        // page object. With fewer ids, null is returned even though pageKey was updated.
        if (ids.ids.size() >= 20) {
            listBuilder.setHasMore(true);
            final ListPagingInteger next = page.nextPage();
            if (next != null)
                next.pageKey = page.pageKey;
            return next;
        }
        return null;
    }

    /**
     * Wrapper that Gson fills from the friendships answer; relationshipParser returns its inner
     * field.
     */
    static class RelationshipHolder {
        @SerializedName(value = "relationship")
        Relationship relationship;

        private RelationshipHolder() {
        }
    }

    /**
     * Wrapper for the profile banner answer, whose "sizes" object holds the variants;
     * mediaVariantsParser unwraps it.
     */
    static class TwitterMediaVariantsHolder {
        @SerializedName(value = "sizes")
        TwitterMediaVariants variants;

        private TwitterMediaVariantsHolder() {
        }
    }

    /**
     * Parses a JSON array of tweets with mainTweetAdapter and passes it, with the page and
     * builder, to addTouitsToList. The chain's result is the next page, or null.
     */
    public final class FavoritesTransform<P extends AbstractListPagingTwitterPage<P>> extends BodyTransformChain<P> {
        public FavoritesTransform(final P page, final LoadedTouits.Builder listBuilder) {
            super(BodyTransformChain.createBuilder(TwitterClient.this.tweetListAdapterSource).addDataTransform(new Transformer<List<TouitTweet>, P>() {
                public P transform(final List<TouitTweet> touits) {
                    return (P) addTouitsToList(touits, listBuilder, page);
                }
            }));
        }
    }

    /**
     * Parses a search answer, with its statuses read through mainTweetAdapter, and hands it to
     * addSearchResultsToList together with the retweet choice.
     */
    final class SearchTweetsTransform<P extends AbstractListPagingTwitterPage<P>> extends BodyTransformChain<P> {
        public SearchTweetsTransform(final LoadedTouits.Builder listBuilder, final P page, final boolean showRetweets) {
            super(BodyTransformChain.createBuilder(new GsonBody<SearchResult>(new GsonBuilder().registerTypeAdapter(TouitTweet.class, TwitterClient.this.mainTweetAdapter).create(), SearchResult.class)).addDataTransform(new Transformer<SearchResult, P>() {
                public P transform(final SearchResult data) {
                    return (P) addSearchResultsToList(data, listBuilder, page, showRetweets);
                }
            }));
        }
    }

    /**
     * Runs one search page. When the page holds no next_results link, a fresh query is built from
     * search. Otherwise the query of that link is replayed as given, and search is not read,
     * though showRetweets still filters the answer on the client side. In both cases buildRequest
     * then lets the page add its own parameters.
     */
    public final <P extends AbstractListPagingTwitterPage<P>> P searchTweets(final LoadedTouits.Builder listBuilder, final String search, final P page, final boolean showRetweets) throws HttpException, TwitterException {
        HttpUriParameters httpParameters = new UriParams();
        if (TextUtils.isEmpty(page.getNextResults())) {
            // When retweets are hidden, "-filter:retweets" excludes them from the server side.
            httpParameters.add("q", showRetweets ? search : search + " -filter:retweets");
            httpParameters.add("include_entities", true);
            httpParameters.add("tweet_mode", "extended");
        } else {
            // Each raw "k=v" pair is split at its first "=" and then decoded. A pair without "="
            // throws ArrayIndexOutOfBoundsException.
            for (String parameter : URI.create(page.getNextResults()).getRawQuery().split("&")) {
                // For example, next_results "?max_id=99&q=cats%20dogs" gives the raw query
                // max_id=99&q=cats%20dogs, which is sent as max_id 99 and q "cats dogs".
                final String[] keyValue = parameter.split("=", 2);
                httpParameters.add(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
            }
        }
        // Raw handler and chain types, so the result is cast to P without a check.
        TwitterResponseHandler transform = new TwitterResponseHandler(new SearchTweetsTransform(listBuilder, page, showRetweets));
        com.bridatra.http.twitter.HttpTwitterRequest request = this.buildRequest("search/tweets", EndpointKind.apiKind, httpParameters, page, transform);
        return (P) execute(request, null);
    }

    /**
     * Returns the banner variants of user. A body with no "sizes" object yields an empty
     * TwitterMediaVariants instead of null.
     */
    public final TwitterMediaVariants getProfileBanner(User<TwitterNetwork> user) throws HttpException, TwitterException {
        HttpUriParameters httpParameters = new UriParams(1);
        httpParameters.add("screen_name", user.getScreenName());
        com.bridatra.http.twitter.HttpTwitterRequest<TwitterMediaVariants> twitterPagedRequest = buildRequest("users/profile_banner", EndpointKind.apiKind, httpParameters, null, mediaVariantsParser);
        return execute(twitterPagedRequest, null);
    }

    /**
     * Builds a GET. A non-null page writes its paging parameters into the given set, creating an
     * empty UriParams when none was given, so they join any the caller already put there. With no
     * page, the parameters may stay null and the URL gets no query.
     */
    public final <T> HttpTwitterRequest<T> buildRequest(String path, int endpointKind, HttpUriParameters httpParameters, HttpParamsProvider page, TwitterResponseHandler<T> responseHandler) {
        if (page != null) {
            if (httpParameters == null) {
                httpParameters = new UriParams();
            }
            page.fillHttpParams(httpParameters);
        }
        return buildTypedRequest(false, path, endpointKind, httpParameters, responseHandler);
    }

    /**
     * Builds a POST whose parameters become the request body rather than a query.
     */
    public final <T> HttpTwitterRequest<T> buildPostRequest(String path, int endpointKind, HttpBodyParameters httpParameters, TwitterResponseHandler<T> responseHandler) {
        return buildTypedRequest(true, path, endpointKind, httpParameters, responseHandler);
    }

    /**
     * Uploads a picture in one part to the media endpoint; the answer gives the media id to attach
     * to a status.
     */
    public final HttpTwitterRequest<TwitterPostMedia> postImageRequest(File file, String mimeType) {
        // Sends a single multipart part named media. The request is only built here; it still has
        // to be passed to execute.
        HttpBodyMultiPart body = new HttpBodyMultiPart(1);
        body.addFile("media", file, mimeType);
        return buildPostRequest("media/upload", EndpointKind.uploadKind, body, postMediaParser);
    }

    /**
     * Starts a chunked upload of a video of totalBytes bytes; the answer gives the media id the
     * chunks are appended to.
     */
    public final HttpTwitterRequest<TwitterPostMedia> initChunkedVideoUpload(long totalBytes) {
        // Always declares video/mp4 as the media type. The media id in the answer is what
        // appendChunkVideo and finalizeChunkedUpload take.
        HttpBodyMultiPart body = new HttpBodyMultiPart(3);
        body.add("command", "INIT");
        body.add("media_type", "video/mp4");
        body.add("total_bytes", totalBytes);
        return buildPostRequest("media/upload", EndpointKind.uploadKind, body, postMediaParser);
    }

    /**
     * Sends the chunk number segmentIndex (from 0) of the video being uploaded as mediaId.
     */
    public final HttpTwitterRequest<String> appendChunkVideo(File chunk, long mediaId, int segmentIndex) {
        // Parsed with stringParser, so buildApiRequest sends Accept text/html;charset=utf-8 and
        // the answer comes back as raw text rather than JSON. The chunk itself is sent as
        // application/octet-stream.
        HttpBodyMultiPart body = new HttpBodyMultiPart(4);
        body.add("command", "APPEND");
        body.add("media_id", mediaId);
        body.add("segment_index", segmentIndex);
        body.addFile("media", chunk, "application/octet-stream");
        return buildPostRequest("media/upload", EndpointKind.uploadKind, body, stringParser);
    }

    /**
     * Ends the chunked upload of mediaId; the answer tells if the video is still being processed.
     */
    public final HttpTwitterRequest<TwitterPostMedia> finalizeChunkedUpload(long mediaId) {
        // Sends only the command and the media id. The answer is read as TwitterPostMedia, whose
        // processingInfo holds state and check_after_secs when the server sends them.
        HttpBodyMultiPart body = new HttpBodyMultiPart(2);
        body.add("command", "FINALIZE");
        body.add("media_id", mediaId);
        return buildPostRequest("media/upload", EndpointKind.uploadKind, body, postMediaParser);
    }

    /**
     * Every request built through here has delete set to false; only a direct call to
     * buildApiRequest makes a DELETE.
     */
    private <T> HttpTwitterRequest<T> buildTypedRequest(boolean post, String path, int endpointKind, HttpParameters httpParameters, TwitterResponseHandler<T> responseHandler) {
        return buildApiRequest(false, post, path, endpointKind, httpParameters, responseHandler);
    }

    public final <T> HttpTwitterRequest<T> buildApiRequest(boolean delete, boolean post, String path, int endpointKind, HttpParameters httpParameters, TwitterResponseHandler<T> responseHandler) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        ApiHostConfig hostConfig = SocialApi.getHostConfig();
        // Accept starts as HTML text and becomes apiAcceptType below unless the handler parses
        // with BodyToString. A raw-text answer therefore always asks for text/html;charset=utf-8.
        String acceptType = "text/html;charset=utf-8";
        String apiAcceptType;
        // a configured custom host replaces the Twitter hosts
        if (hostConfig != null && !TextUtils.isEmpty(SocialApi.getHostConfig().getHost())) {
            String host = SocialApi.getHostConfig().getHost();
            // A host given with a scheme, such as a full URL, is cut down to its host name,
            // dropping scheme, port and path; the request always uses https.
            if (host.startsWith("http")) {
                uriBuilder.authority(Uri.parse(host).getHost());
            } else {
                uriBuilder.authority(host);
            }
            apiAcceptType = "application/json";
        } else if (endpointKind == EndpointKind.userStreamKind) {
            uriBuilder.authority("userstream.twitter.com");
            apiAcceptType = "application/json";
        } else if (endpointKind == EndpointKind.streamKind) {
            uriBuilder.authority("stream.twitter.com");
            apiAcceptType = "application/json";
        } else if (endpointKind == EndpointKind.uploadKind) {
            uriBuilder.authority("upload.twitter.com");
            if (responseHandler.contentParser instanceof BodyToString) {
                apiAcceptType = "text/html;charset=utf-8";
            } else {
                apiAcceptType = "application/json";
            }
        } else {
            uriBuilder.authority("api.twitter.com");
            apiAcceptType = "application/json";
        }
        if (!(responseHandler.contentParser instanceof BodyToString)) {
            acceptType = apiAcceptType;
        }
        // appendEncodedPath adds the segments without encoding them, so slashes inside path, as in
        // statuses/show/<id>, stay path separators.
        uriBuilder.appendEncodedPath("1.1");
        uriBuilder.appendEncodedPath(path + ".json");
        HttpTwitterRequest.Builder requestBuilder = new HttpTwitterRequest.Builder<>(account);
        if (delete) {
            requestBuilder.setHttpMethod("DELETE");
        } else if (post) {
            // A POST takes only body parameters or none. Query parameters here throw
            // IllegalArgumentException naming the URL built so far.
            if (httpParameters != null && !(httpParameters instanceof HttpBodyParameters)) {
                throw new IllegalArgumentException("invalid post param for " + uriBuilder);
            }
            requestBuilder.setBody((HttpBodyParameters) httpParameters);
            // Cleared so that setUrl below adds no query string to a POST.
            httpParameters = null;
        } else if (httpParameters != null && !(httpParameters instanceof HttpUriParameters)) {
            throw new IllegalArgumentException("invalid get param for " + uriBuilder);
        }
        requestBuilder.setUrl(uriBuilder.build().toString(), (HttpUriParameters) httpParameters);
        requestBuilder.setResponseHandler(responseHandler);
        HttpTwitterRequest request = (HttpTwitterRequest) requestBuilder.build();
        // The header is set after build, on the built request.
        request.setHeader("Accept", acceptType);
        return request;
    }

    /**
     * Runs the request with no usage tag.
     */
    public static <T> T execute(HttpTwitterRequest<T> request) throws HttpException, TwitterException {
        return execute(request, null);
    }

    /**
     * Runs a built request and returns its parsed result. A GET is first checked in RateLimitWall
     * under the key accountName::path, for example acct::/1.1/users/show.json. If that key allows
     * no calls, the refusal is recorded with its reset time, logged and thrown as a
     * RateLimitException, with no network call. POST and DELETE skip the check, and on success
     * they skip all rate bookkeeping too.
     */
    public static <T> T execute(HttpTwitterRequest<T> request, String tag) throws HttpException, TwitterException {
        // GET calls are refused locally while the rate limit for the endpoint is exhausted
        if (request.getHttpMethod().equals("GET") && !RateLimitWall.getInstance().apiConfig()
                .getConfig(request.getAccount().getAccountName() + "::" + request.getUri().getPath()).isAPICallAllowed()) {
            // The exception is built on a RateLimitFakeHttpResponse, with no cause and the message
            // RateLimit, and is thrown as a RateLimitException.
            HttpException.Builder builder = new HttpException.Builder(request, new RateLimitFakeHttpResponse());
            builder.setCause(null);
            builder.setErrorMessage("RateLimit");
            long resetTime = RateLimitWall.getInstance().apiConfig()
                    .getConfig(request.getAccount().getAccountName() + "::" + request.getUri().getPath()).getResetTime();
            ApiUsageTracker.getInstance()
                    .recordCall(request.getUri().toString(), request.getAccount().getUser().getScreenName(), false, true, Long.valueOf(resetTime));
            RateLimitLog.logDENIED(request.getAccount().getAccountName() + "::" + request.getUri().getPath(), request.getUri().toString(),
                    RateLimitWall.getInstance().apiConfig());
            throw new RateLimitException(builder);
        }
        // HttpEngine performs the call and runs the response handler; the returned value is the
        // parsed result.
        HttpEngine engine = new HttpEngine.Builder<>().setTypedRequest(request).setThreadStatsTag(238).build();
        try {
            Object result = engine.call();
            // After a successful GET, the wall is updated with the limit, remaining count and
            // reset time the request then holds, and the call is recorded with its tag and logged
            // as accepted.
            if (request.getHttpMethod().equals("GET")) {
                RateLimitWall.getInstance().apiConfig()
                        .updateConfig(request.getAccount().getAccountName() + "::" + request.getUri().getPath(), request.rateLimit, request.rateRemaining, request.rateResetTime);
                ApiUsageTracker.getInstance()
                        .recordCallWithTag(request.getUri().toString(), request.getAccount().getAccountName(), false, false, Long.valueOf(request.rateResetTime), tag);
                RateLimitLog.logACCEPTED(request.getAccount().getAccountName() + "::" + request.getUri().getPath(), request.getUri().toString(),
                        RateLimitWall.getInstance().apiConfig());
            }
            return (T) result;
        } catch (Exception e) {
            if (e instanceof TopheException) {
                if (e.getCause() instanceof com.android.volley.VolleyError) {
                    com.android.volley.VolleyError cause = (com.android.volley.VolleyError) e.getCause();
                    // A 429 answer may carry x-rate-limit headers; their values are copied into
                    // the request only when all three are present.
                    if (cause.networkResponse != null && cause.networkResponse.statusCode == 429) {
                        NetworkResponse response = cause.networkResponse;
                        if (response.headers != null && !response.headers.isEmpty()) {
                            String limit = response.headers.get("x-rate-limit-limit");
                            String remaining = response.headers.get("x-rate-limit-remaining");
                            String reset = response.headers.get("x-rate-limit-reset");
                            if (reset != null && limit != null && remaining != null) {
                                // setRateRemaining receives the reset converted from seconds to
                                // milliseconds, minus
                                // OAuthConsumerTwitter.instance.getServerTime(), while
                                // setRateLimit receives the raw seconds. A reset of 1500 passes
                                // 1500000 minus that server time.
                                long resetSeconds = Long.parseLong(reset);
                                AppLogger.getInstance().d("rateLimit",
                                        "Rate Limit " + remaining + "/" + limit + " reset:" + reset + " date:" + resetSeconds + "/"
                                        + System.currentTimeMillis() + " req:" + request);
                                request.setRateRemaining(Integer.parseInt(remaining), 1000L * resetSeconds - OAuthConsumerTwitter.instance.getServerTime());
                                request.setRateLimit(Integer.valueOf(limit).intValue(), resetSeconds);
                            }
                        } else {
                            // A 429 without any headers is recorded by its URI alone.
                            ApiUsageTracker stats = ApiUsageTracker.getInstance();
                            String uri = request.getUri().toString();
                            ((TwitterAccount) ((TwitterSigner) request.getSigner()).getOAuthUser()).getAccountName();
                            stats.recordCallWithoutHeaders(uri);
                        }
                        // For a refused GET, the wall is updated from the request's rate fields
                        // whether or not headers were found. The call is then recorded with
                        // ApiUsageTracker and logged as denied.
                        if (request.getHttpMethod().equals("GET")) {
                            RateLimitWall.getInstance().apiConfig()
                                    .updateConfig(request.getAccount().getAccountName() + "::" + request.getUri().getPath(), request.rateLimit, request.rateRemaining,
                                    request.rateResetTime);
                            ApiUsageTracker.getInstance()
                                    .recordCall(request.getUri().toString(),
                                    ((TwitterAccount) ((TwitterSigner) request.getSigner()).getOAuthUser()).getAccountName(),
                                    true, false, Long.valueOf(request.rateResetTime));
                            RateLimitLog.logDENIED(request.getAccount().getAccountName() + "::" + request.getUri().getPath(),
                                    request.getUri().toString(), RateLimitWall.getInstance().apiConfig());
                        }
                    }
                }
                // Every TopheException, 429 or not, is also reported to the fallback API when one
                // is set.
                if (SocialApi.instance.fallbackApi != null) {
                    SocialApi.instance.fallbackApi.addError((TopheException) e);
                }
            }
            throw e;
        }
    }

    /**
     * Appends one parsed batch to the WriterLoadedTouits.Builder inside listBuilder and works out
     * the next page; an empty batch, or no such builder, adds nothing and returns null. Tweets
     * whose id is at or above the page's maxId are dropped. lastTweetId follows the smallest id
     * kept so far. When the page stops at sinceId, a tweet is skipped once that minimum is at or
     * below sinceId, so after the first such tweet every later one in the batch is skipped as
     * well.
     */
    private static AbstractListPagingTwitterPage addTouitsToList(List list, LoadedTouits.Builder listBuilder,
            AbstractListPagingTwitterPage page) {
        AbstractListPagingTwitterPage nextPage = null;
        if (list != null && !list.isEmpty()) {
            WriterLoadedTouits.Builder loadedTouitsBuilder = (WriterLoadedTouits.Builder) listBuilder.findLoadedTouitsBuilderByClass(WriterLoadedTouits.Builder.class);
            if (loadedTouitsBuilder != null) {
                // The index is raised by the whole batch size before any tweet is dropped or
                // added.
                loadedTouitsBuilder.setIndex(loadedTouitsBuilder.size() + list.size());
                TweetId lastTweetId = null;
                for (TouitTweet touit : (List<TouitTweet>) list) {
                    if (page != null && page.getMaxId() != null && page.getMaxId().compareTo(touit.getId()) <= 0) {
                        AppLogger.getInstance().i("PlumeSocial", "Received a maxed tweet " + touit + " for maxId=" + page.getMaxId());
                        touit = null;
                    }
                    if (touit != null && (lastTweetId == null || lastTweetId.compareTo(touit.getId()) > 0)) {
                        lastTweetId = touit.getId();
                    }
                    if (touit != null) {
                        // An id equal to sinceId is skipped silently; a lower one is logged before
                        // it is skipped.
                        if (page != null && page.stopsAtSinceId() && lastTweetId.compareTo(page.getSinceId()) <= 0) {
                            if (page.getSinceId() != null && lastTweetId.compareTo(page.getSinceId()) >= 0) {
                                continue;
                            }
                            AppLogger.getInstance().i("PlumeSocial", "Skip adding " + touit + " for sinceId=" + page.getSinceId());
                            continue;
                        }
                        loadedTouitsBuilder.addTouit(touit);
                    }
                }
                // With a sinceId, a next page needs the smallest id to be still above sinceId and
                // a batch of at least getTouitAmount entries. Without one, the batch must exceed
                // min(amount - 8, amount * 90 / 100): for 20 that is min(12, 18) = 12, so 13
                // entries or more, and for 200 it is min(192, 180) = 180. Both tests use the raw
                // list size, dropped tweets included.
                if (page != null && lastTweetId != null) {
                    if (page.getSinceId() != null) {
                        if (lastTweetId.compareTo(page.getSinceId()) > 0 && list.size() >= page.getTouitAmount()) {
                            nextPage = page.getNextPageAfterId(lastTweetId, true);
                        }
                    } else if (list.size() > Math.min(page.getTouitAmount() - 8, page.getTouitAmount() * 90 / 100)) {
                        nextPage = page.getNextPageAfterId(lastTweetId, false);
                    }
                }
            }
        }
        return nextPage;
    }

    /**
     * Filters direct messages the way addTouitsToList filters tweets, with two differences: the
     * sinceId stop applies only when sinceId is set, and a message strictly below sinceId clears
     * the page's next cursor. The next page comes only from that cursor, which
     * DirectMessagePageTransform sets just before this call, through getNextPageForCursor with the
     * smallest id seen. page must not be null, since its cursor is read at the end even for an
     * empty batch.
     */
    private static AbstractListPagingTwitterPage addDirectMessagesToList(List list, LoadedTouits.Builder listBuilder,
            AbstractListPagingTwitterPage page) {
        AbstractListPagingTwitterPage nextPage = null;
        WriterLoadedTouits.Builder loadedTouitsBuilder;
        TweetId lastTweetId;
        if (list != null && !list.isEmpty()
                && (loadedTouitsBuilder = (WriterLoadedTouits.Builder) listBuilder.findLoadedTouitsBuilderByClass(WriterLoadedTouits.Builder.class))
                != null) {
            loadedTouitsBuilder.setIndex(loadedTouitsBuilder.size() + list.size());
            lastTweetId = null;
            for (TouitTweet touit : (List<TouitTweet>) list) {
                if (page != null && page.getMaxId() != null && page.getMaxId().compareTo(touit.getId()) <= 0) {
                    AppLogger.getInstance().i("PlumeSocial", "Received a maxed tweet " + touit + " for maxId=" + page.getMaxId());
                    touit = null;
                }
                if (touit != null && (lastTweetId == null || lastTweetId.compareTo(touit.getId()) > 0)) {
                    lastTweetId = touit.getId();
                }
                if (touit != null) {
                    if (page != null && page.stopsAtSinceId() && page.getSinceId() != null
                            && lastTweetId.compareTo(page.getSinceId()) <= 0) {
                        if (page.getSinceId() != null && lastTweetId.compareTo(page.getSinceId()) >= 0) {
                            continue;
                        }
                        AppLogger.getInstance().i("PlumeSocial", "Skip adding " + touit + " for sinceId=" + page.getSinceId());
                        page.setNextCursor(null);
                        continue;
                    }
                    loadedTouitsBuilder.addTouit(touit);
                }
            }
        } else {
            lastTweetId = null;
        }
        return !TextUtils.isEmpty(page.getNextCursor()) ? page.getNextPageForCursor(page.getNextCursor(), lastTweetId, false) : nextPage;
    }

    /**
     * Adds one search batch like addTouitsToList, with the same maxId and sinceId rules; a null
     * answer returns null. When showRetweets is false, a tweet with a retweeter is dropped after
     * lastTweetId has been updated. A hidden retweet therefore still lowers the minimum used by
     * the sinceId test.
     */
    private static AbstractListPagingTwitterPage addSearchResultsToList(SearchResult data, LoadedTouits.Builder listBuilder,
            AbstractListPagingTwitterPage page, boolean showRetweets) {
        AbstractListPagingTwitterPage nextPage = null;
        if (data == null) {
            return null;
        }
        List tweets = data.touits;
        if (tweets != null && !tweets.isEmpty()) {
            WriterLoadedTouits.Builder loadedTouitsBuilder = (WriterLoadedTouits.Builder) listBuilder.findLoadedTouitsBuilderByClass(WriterLoadedTouits.Builder.class);
            if (loadedTouitsBuilder != null) {
                loadedTouitsBuilder.setIndex(loadedTouitsBuilder.size() + tweets.size());
                TweetId lastTweetId = null;
                for (TouitTweet touit : (List<TouitTweet>) tweets) {
                    if (page != null && page.getMaxId() != null && page.getMaxId().compareTo(touit.getId()) <= 0) {
                        AppLogger.getInstance().i("PlumeSocial", "Received a maxed tweet " + touit + " for maxId=" + page.getMaxId());
                        touit = null;
                    }
                    if (touit != null && (lastTweetId == null || lastTweetId.compareTo(touit.getId()) > 0)) {
                        lastTweetId = touit.getId();
                    }
                    if (!showRetweets && touit != null && touit.getRetweeter() != null) {
                        touit = null;
                    }
                    if (touit != null) {
                        if (page != null && page.stopsAtSinceId() && lastTweetId.compareTo(page.getSinceId()) <= 0) {
                            if (page.getSinceId() != null && lastTweetId.compareTo(page.getSinceId()) >= 0) {
                                continue;
                            }
                            AppLogger.getInstance().i("PlumeSocial", "Skip adding " + touit + " for sinceId=" + page.getSinceId());
                            continue;
                        }
                        loadedTouitsBuilder.addTouit(touit);
                    }
                }
                if (data.searchMetadata != null && data.searchMetadata.getNextResults() != null) {
                    // A next page is produced only when metadata gives a next_results link, and only
                    // after a non-empty batch with a writable builder.
                    nextPage = page.getNextPageAfterId(data.searchMetadata, false);
                }
            }
        }
        return nextPage;
    }

    /**
     * Runs three steps in order on a page of direct message events. Accounts in the page are
     * resolved first. The events then become TouitTweet objects paired with the page cursor. Last,
     * the cursor is stored on the page before addDirectMessagesToList reads it; an empty cursor is
     * stored as null, so no next page is returned.
     */
    public final class DirectMessagePageTransform<P extends AbstractListPagingTwitterPage<P>> extends BodyTransformChain<P> {
        public DirectMessagePageTransform(final TwitterAccount account, final P page, final LoadedTouits.Builder listBuilder) {
            super(BodyTransformChain.createBuilder(TwitterClient.this.directMessageSource).addDataTransform(new Transformer<EventsPage, EventsPage>() {
                @Override
                public EventsPage transform(EventsPage data) {
                    return DirectMessageResolver.resolveAccounts(data);
                }
            }).addDataTransform(new Transformer<EventsPage, Pair<String, List<TouitTweet>>>() {
                public Pair<String, List<TouitTweet>> transform(final EventsPage data) {
                    return new Pair<>(data.cursor, DirectMessageConverter.toTouits(account, data));
                }
            }).addDataTransform(new Transformer<Pair<String, List<TouitTweet>>, P>() {
                public P transform(final Pair<String, List<TouitTweet>> result) {
                    if (!TextUtils.isEmpty(result.first)) {
                        page.setNextCursor(result.first);
                    } else {
                        page.setNextCursor(null);
                    }
                    return (P) addDirectMessagesToList(result.second, listBuilder, page);
                }
            }));
        }
    }

    /**
     * Reads a single direct message event. Sender and recipient are looked up by id in PeerCache,
     * then the event becomes one TouitTweet. A missing event or message_create part yields null
     * instead of an exception.
     */
    public final class DirectMessageEventTransform<P extends TouitTweet> extends BodyTransformChain<P> {
        public DirectMessageEventTransform(final TwitterAccount account) {
            super(BodyTransformChain.createBuilder(TwitterClient.this.newDirectMessageSource)
                    .addDataTransform(new Transformer<NewDirectMessage, Event>() {
                        @Override
                        public Event transform(NewDirectMessage message) {
                            // resolve sender and receiver
                            Event event = message.event;
                            if (event != null) {
                                MessageCreate messageCreate = event.messageCreate;
                                if (messageCreate != null) {
                                    String senderId = messageCreate.senderId;
                                    String recipientId = null;
                                    Target target = messageCreate.target;
                                    if (target != null) {
                                        recipientId = target.recipientId;
                                    }
                                    // An id missing from the answer leaves the matching sender or
                                    // recipient field as it was.
                                    if (senderId != null) {
                                        messageCreate.sender = PeerCache.getInstance().getUserById(TwitterNetwork.class, senderId);
                                    }
                                    if (recipientId != null) {
                                        messageCreate.recipient = PeerCache.getInstance().getUserById(TwitterNetwork.class, recipientId);
                                    }
                                }
                            }
                            return event;
                        }
                    })
                    .addDataTransform(new Transformer<Event, TouitTweet>() {
                        @Override
                        public TouitTweet transform(Event event) {
                            if (event != null) {
                                MessageCreate messageCreate = event.messageCreate;
                                if (messageCreate != null) {
                                    return DirectMessageConverter.toTouit(
                                            account,
                                            event.id,
                                            event.timestamp,
                                            messageCreate
                                    );
                                }
                            }
                            return null;
                        }
                    })
            );
        }
    }

    /**
     * Shares the first two steps with DirectMessagePageTransform but touches no list or page. It
     * returns a DirectMessageLoader.LoadResult holding the converted messages and the cursor, with
     * an empty cursor stored as null.
     */
    public final class DirectMessageLoaderTransform<P extends DirectMessageLoader.LoadResult> extends BodyTransformChain<P> {
        public DirectMessageLoaderTransform(final TwitterAccount account) {
            super(BodyTransformChain.createBuilder(TwitterClient.this.directMessageSource).addDataTransform(new Transformer<EventsPage, EventsPage>() {
                @Override
                public EventsPage transform(EventsPage data) {
                    return DirectMessageResolver.resolveAccounts(data);
                }
            }).addDataTransform(new Transformer<EventsPage, Pair<String, List<TouitTweet>>>() {
                public Pair<String, List<TouitTweet>> transform(final EventsPage data) {
                    return new Pair<>(data.cursor, DirectMessageConverter.toTouits(account, data));
                }
            }).addDataTransform(new Transformer<Pair<String, List<TouitTweet>>, P>() {
                public P transform(final Pair<String, List<TouitTweet>> result) {
                    DirectMessageLoader.LoadResult loadResult = new DirectMessageLoader.LoadResult<>();
                    if (!TextUtils.isEmpty(result.first)) {
                        loadResult.cursor = result.first;
                    } else {
                        loadResult.cursor = null;
                    }
                    loadResult.messages = result.second;
                    return (P) loadResult;
                }
            }));
        }
    }

    /**
     * Gson target for search/tweets: the statuses array, read through mainTweetAdapter in
     * SearchTweetsTransform, and the metadata that may hold the next_results link.
     */
    static class SearchResult {
        @SerializedName("search_metadata")
        SearchMetadata searchMetadata;
        @SerializedName("statuses")
        ArrayList<TouitTweet> touits;

        private SearchResult() {
        }
    }

    /**
     * Gson target for media upload answers. Fields the JSON lacks keep zero or null, so a missing
     * processing_info leaves processingInfo null.
     */
    public static class TwitterPostMedia {
        @SerializedName("media_id")
        public long id;
        @SerializedName("size")
        public long size;
        @SerializedName("expires_after_secs")
        public long expiresAfterSecs;
        @SerializedName("processing_info")
        public ProcessingInfo processingInfo;

        public static class ProcessingInfo {
            @SerializedName("state")
            public String state;
            @SerializedName("check_after_secs")
            public long checkAfterSecs;
        }
    }

    /**
     * Built once in the constructor for this client's account and registered into the parsers
     * below.
     */
    public final TypeAdapter<TouitTweet> mainTweetAdapter;
    public final TypeAdapter<TouitTweet> secondaryTweetAdapter;
    public final TypeAdapter<EventsPage> directMessageAdapter;
    public final TypeAdapter<NewDirectMessage> newDirectMessageAdapter;

    private final TypeAdapter<TouitTweet> streamTweetAdapter;
    public final TypeAdapter<TouitTweet> pagedTweetAdapter;
    private final TypeAdapter<UserTweetList> userTweetListAdapter;
    public final TwitterAccount account;
    /**
     * A shared zero-length array returned for empty lookups; having no slots, it holds no state to
     * change.
     */
    public static final TouitTweet[] emptyTweets;
    /**
     * Account-free handlers, built once in the static block below.
     */
    private static final TwitterResponseHandler<List<Long>> noRetweetIdsParser;
    private static final TwitterResponseHandler<UserIdsArray> userIdsParser;
    private static final TwitterResponseHandler<TwitterMediaVariants> mediaVariantsParser;
    public static final TwitterResponseHandler<Relationship> relationshipParser;
    public static final TwitterResponseHandler<TwitterPostMedia> postMediaParser;
    public static final TwitterResponseHandler<SavedSearch> savedSearchParser;
    public static final TwitterResponseHandler<ArrayList<WOEIDLocation>> woeidListParser;
    /**
     * Instance handlers, each built in the constructor around an account-bound adapter.
     */
    public final TwitterResponseHandler<TouitTweet> tweetLoader;
    public static final TwitterResponseHandler<String> stringParser;
    public final TwitterResponseHandler<Integer> resultCodeLoader;
    public final TwitterResponseHandler<TouitTweet> streamTweetLoader;
    public final TwitterResponseHandler<TouitTweet> altTweetLoader;
    public final TwitterResponseHandler<UserTweetList> userTweetListLoader;
    public final TwitterResponseHandler<List<TouitTweet>> tweetListLoader;
    private final GsonBody<List<TouitTweet>> tweetListAdapterSource;
    private final GsonBody<List<TouitTweet>> altTweetListAdapterSource;
    private final GsonBody<EventsPage> directMessageSource;
    private final GsonBody<NewDirectMessage> newDirectMessageSource;

    static {
        // Builds the account-free handlers once, when the class loads.
        emptyTweets = new TouitTweet[0];
        // BodyToString returns the body as text, which makes buildApiRequest ask for
        // text/html;charset=utf-8.
        stringParser = new TwitterResponseHandler<String>(BodyToString.INSTANCE);
        noRetweetIdsParser = new TwitterResponseHandler<List<Long>>(GsonBody.<Long>asList(Long.class));
        userIdsParser = new TwitterResponseHandler<UserIdsArray>(new GsonBody<UserIdsArray>(UserIdsArray.class));
        // Unwraps the "sizes" object. A missing wrapper or field gives an empty
        // TwitterMediaVariants, so this handler never yields null.
        mediaVariantsParser = new TwitterResponseHandler<TwitterMediaVariants>(BodyTransformChain.createBuilder(new GsonBody<TwitterMediaVariantsHolder>(TwitterMediaVariantsHolder.class)).addDataTransform(new Transformer<TwitterMediaVariantsHolder, TwitterMediaVariants>() {
            @Override
            public TwitterMediaVariants transform(TwitterMediaVariantsHolder twitterMediaVariantsHolder) {
                if (twitterMediaVariantsHolder == null || twitterMediaVariantsHolder.variants == null) {
                    return new TwitterMediaVariants();
                }
                return twitterMediaVariantsHolder.variants;
            }
        }).build());
        // Returns the inner relationship as parsed, which is null when the answer lacks that
        // object.
        relationshipParser = new TwitterResponseHandler<Relationship>(BodyTransformChain.createBuilder(new GsonBody<RelationshipHolder>(RelationshipHolder.class)).addDataTransform(new Transformer<RelationshipHolder, Relationship>() {
            @Override
            public Relationship transform(RelationshipHolder relationship) {
                return relationship.relationship;
            }
        }).build());

        savedSearchParser = new TwitterResponseHandler<SavedSearch>(new GsonBody<SavedSearch>(SavedSearch.class));
        postMediaParser = new TwitterResponseHandler<TwitterPostMedia>(new GsonBody<TwitterPostMedia>(TwitterPostMedia.class));
        // Copies each location into a new WOEIDLocation that also records its position in the
        // answer, so the third entry gets index 2. The place type is reduced to its code, so every
        // entry needs a place type.
        woeidListParser = new TwitterResponseHandler<ArrayList<WOEIDLocation>>(BodyTransformChain.createBuilder(GsonBody.asList(WOEIDLocation.class))
                .addDataTransform(new Transformer<List<WOEIDLocation>, ArrayList<WOEIDLocation>>() {
                    @Override
                    public ArrayList<WOEIDLocation> transform(List<WOEIDLocation> data) {
                        ArrayList<WOEIDLocation> newData = new ArrayList<WOEIDLocation>(data.size());
                        for (int idx = 0; idx < data.size(); idx++) {
                            WOEIDLocation loc = data.get(idx);
                            newData.add(new WOEIDLocation(loc.woeid, loc.parentWoeid, loc.placeType.code, loc.name, idx));
                        }
                        return newData;
                    }
                }).build());
    }
}
