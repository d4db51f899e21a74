/*
 * Wraps Graph API calls for one FacebookAccount: it reads feeds, comments, likes, friends, users,
 * profile pictures and nearby places, and it publishes posts, photos, comments, likes and
 * deletions. Reads go through requestAPI, which builds a FacebookRequest from a node path,
 * optional paging parameters and a comma-joined field list, then runs it on HttpEngine. Writes go
 * through publish, which sends an optional multipart body with POST or DELETE via TopheClient.
 * Each call is paired with a FacebookResult parser, and some of their type adapters make further
 * user and picture requests while parsing. Found users and places are kept in static caches shared
 * by every instance.
 */
package com.bridatra.socialapi.facebook;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.HttpUriParameters;
import co.tophe.TopheClient;
import co.tophe.TopheException;
import co.tophe.UriParams;
import co.tophe.body.HttpBodyMultiPart;
import co.tophe.body.HttpBodyParameters;
import co.tophe.gson.ReadOnlyTypeAdapter;
import co.tophe.parser.BodyToString;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.Transformer;

import com.facebook.AccessToken;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.bridatra.facebook.FacebookRequest;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.DateUtil;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Api
 */
public final class FacebookApi {

    /**
     * Passed to HttpEngine as the thread statistics tag in requestAPI, so read traffic from this
     * class is counted under one tag.
     */
    @SuppressWarnings("unused")
    private static final int TRAFFIC_TAG = 251;

	/**
	 * the API will be called in behalf of the current logged in user
	 */
	private static final String LOCAL_USER_ID = "me";

    /**
     * This constant is used to define the list of the fields we are looking for in a query.
     * Of course, it is recommended to only add the fields we really need.
     * When accessing nodes, fields might be null if we do not ask for them
     */
    /* Package */ static final String FIELD_TIMESTAMP = "created_time";
    /**
     * getRequestAPI joins these lists with commas into the fields parameter; FIELDS_EMPTY asks
     * only for id and name, which is all Friend and Like read.
     */
    private static final String[] FIELDS_EMPTY = new String[] { "id", "name" };
    /**
     * Used for feed posts and for the single post fetched in getPostWithComments.
     */
    private static final String[] FIELDS_POST = new String[] { "id", "from", "message", "application", FIELD_TIMESTAMP, "type", "privacy", "picture", "link", "place", "likes" };
    private static final String[] FIELDS_COMMENT = new String[] { "id", "from", "message", FIELD_TIMESTAMP };

	/**
	 * Shared stateless parsers that map a response body straight onto one Gson model class.
	 */
	public final static FacebookResult<FacebookMedia> MEDIA_RESULT = new FacebookResult<>(new GsonBody<>(FacebookMedia.class));
    /* Package */ static final FacebookResult<FacebookUser>  USER_RESULT = new FacebookResult<FacebookUser>(new GsonBody<>(FacebookUser.class)); 
    private final static FacebookResult<FacebookLocationPage> LOCATION_LIST_RESULT = new FacebookResult<>(new GsonBody<>(FacebookLocationPage.class));
    private final static FacebookResult<FacebookPictureData> PICTURE_RESULT = new FacebookResult<>(new GsonBody<>(FacebookPictureData.class));
    private final static FacebookResult<FacebookGraphId> GRAPH_ID_RESULT = new FacebookResult<FacebookGraphId>(new GsonBody<>(FacebookGraphId.class));
    /**
     * Turns a body such as {"success":true} into true; a missing success key gives false, and an
     * unparsable body is logged at debug level and also gives false, so a parse failure is
     * reported as false rather than thrown.
     */
    private final static FacebookResult<Boolean> BOOLEAN_RESULT = new FacebookResult<>(BodyTransformChain.createBuilder(BodyToString.INSTANCE)
            .addDataTransform(new Transformer<String, Boolean>() {
                @Override
                protected Boolean transform(String source) {
                    try {
                        JSONObject obj = new JSONObject(source);
                        return obj.has("success") ? obj.getBoolean("success") : false;
                    } catch (JSONException e) {
                        PlumeLog.logDebug(FacebookApi.class, "Cant parse Facebook Boolean response", e);
                        return Boolean.FALSE;
                    }
                }
            })
            .build());

    private final static String KEY_LIMIT = "limit";
    private final static String KEY_MESSAGE = "message";
    private final static String KEY_OFFSET = "offset";
	private final static String KEY_PICTURE_TYPE = "type";
    private final static String KEY_SINCE = "since";
    private final static String KEY_UNTIL = "until";

    /**
     * Each path is appended to a node id or "me", for example "me" + "/feed" gives "me/feed".
     */
    private final static String PATH_COMMENTS = "/comments";
    private final static String PATH_FRIENDS = "/friends";
    private final static String PATH_LIKES = "/likes";
    private final static String PATH_POSTS = "/posts";
    private final static String PATH_PHOTO = "/photos";
    private final static String PATH_HOME_FEED = "/home";
    private final static String PATH_FEED = "/feed"; // this is for a Facebook User feed
    private final static String PATH_SEARCH = "/search";
    private final static String PATH_PROFILE_PICTURE = "/picture";

	/**
	 * Static, so one cache serves every FacebookApi instance and every account; entries are keyed
	 * by user id, are added only by getUser and are not removed in this class, and access is
	 * locked on the map itself.
	 */
	private static final SimpleArrayMap<String, FacebookUser> cachedUsers = new SimpleArrayMap<>();
	/**
	 * Keyed by GeoLocation; getLocationPlace stores only successful lookups, so a location with no
	 * place is searched again on every call.
	 */
	private static final SimpleArrayMap<GeoLocation, FacebookLocation> cachedLocationIds = new SimpleArrayMap<>();

    private TypeAdapter<Like> likeTypeAdapter = new ReadOnlyTypeAdapter<Like>() {
        @Override
        public Like read(JsonReader in) throws IOException {
            return fromJson(in, Like.class);
        }
    };

    /**
     * Parses a top-level array into Likes through likeTypeAdapter; the transform step returns the
     * list unchanged.
     */
    private FacebookResult<ArrayList<Like>> postLikesResult = new FacebookResult<>(BodyTransformChain.createBuilder(
            new GsonBody<>(new GsonBuilder().registerTypeAdapter(Like.class, likeTypeAdapter).create(),ArrayList.class))
            .addDataTransform(new Transformer<ArrayList<Like>, ArrayList<Like>>() {
        @Override
        protected ArrayList<Like> transform(ArrayList<Like> source) {
            return source;
        }
    }).build());

    /**
     * Turns each liked page into a TouitFacebook; the account field is read only when a body is
     * parsed, which is after the constructor has assigned it.
     */
    private final TypeAdapter<TouitFacebook> likeAdapter = new ReadOnlyTypeAdapter<TouitFacebook>() {
        @Override
        public TouitFacebook read(JsonReader in) throws IOException {
            Like like = fromJson(in, Like.class);
            // A missing created_time gives a timestamp of 0 instead of a parse attempt.
            long timeStamp = like.createdTime == null
                    ? 0
                    : DateUtil.getDate("yyyy-MM-dd'T'HH:mm:ssZ", like.createdTime, false) //"2010-08-27T19:12:42+0000"
                    .getTime();
            TouitFacebook.Builder touitBuilder = new TouitFacebook.Builder(
                    account.getUser(),
                    6,
                    like.id,
                    timeStamp);

            // getUser may be answered from cachedUsers, but getProfilePictureUrl always makes a
            // request, so each like can cost up to two extra calls; any failure is swallowed and
            // the like is still returned, only without text or sender.
            try {
                FacebookUser pageUser = getUser(like.id);
                if (pageUser != null) {
                    if (!TextUtils.isEmpty(pageUser.bio))
                        touitBuilder.setText(new StringUrlSpan(pageUser.bio, null));
                    touitBuilder.setSender(new UserFacebook(pageUser, getProfilePictureUrl(pageUser)));
                }
            } catch (Exception ignored) {
            }

            return touitBuilder.build();
        }
    };
    /**
     * Parses the {"data": [...]} page, running likeAdapter on each item, and hands back only the
     * list, so paging information is dropped.
     */
    private final FacebookResult<ArrayList<TouitFacebook>> likeListResult = new FacebookResult<>(BodyTransformChain.createBuilder(
            new GsonBody<>(new GsonBuilder().registerTypeAdapter(TouitFacebook.class, likeAdapter).create(), PagedTouitFacebook.class))
            .addDataTransform(new Transformer<PagedTouitFacebook, ArrayList<TouitFacebook>>() {
                @Override
                protected ArrayList<TouitFacebook> transform(PagedTouitFacebook source) {
                    return source.posts;
                }
            }).build());
    /**
     * Built in the constructor, where the PostAdapter instances receive the account argument.
     */
    private final FacebookResult<TouitFacebook> singlePostResult;
    private final FacebookResult<ArrayList<TouitFacebook>> commentListResult;
    private final FacebookResult<TouitFacebook> singleCommentResult;

    /**
     * Lets other code decode one post node with the same adapter the feed parser uses.
     */
    public final FacebookResult<TouitFacebook> getTouitFacebookParser() {
        return this.singlePostResult;
    }

    /**
     * Builds a TouitFacebook for each friend with timestamp 0, using the friend's bio as text when
     * getUser finds one.
     */
    private final TypeAdapter<TouitFacebook> friendsAdapter = new ReadOnlyTypeAdapter<TouitFacebook>() {
        @Override
        public TouitFacebook read(JsonReader in) throws IOException {
            Friend friend = fromJson(in, Friend.class);
            String bio = null;
            String picture;
            // Only TopheException is caught; if getUser succeeds but the picture request fails,
            // the bio is kept and picture is null.
            try {
                FacebookUser facebookUser = getUser(friend.id);
                bio = facebookUser == null ? null : facebookUser.bio;
                picture = getProfilePictureUrl(friend);
            } catch (TopheException e) {
                picture = null;
            }
            TouitFacebook.Builder touitBuilder = new TouitFacebook.Builder(account.getUser(), 6, friend.id, 0);
            if (!TextUtils.isEmpty(bio))
                touitBuilder.setText(new StringUrlSpan(bio, null));
            // The sender is made from the friend's own id and name, not from the fetched user.
            touitBuilder.setSender(SocialApi.createUser(FacebookNetwork.class, friend.id, friend.name, null, picture, 0));

            return touitBuilder.build();
        }
    };
    /**
     * Same page unwrapping as likeListResult, but each item goes through friendsAdapter.
     */
    private final FacebookResult<ArrayList<TouitFacebook>> friendsListResult = new FacebookResult<>(BodyTransformChain.createBuilder(
            new GsonBody<>(new GsonBuilder().registerTypeAdapter(TouitFacebook.class, friendsAdapter).create(), PagedTouitFacebook.class))
            .addDataTransform(new Transformer<PagedTouitFacebook, ArrayList<TouitFacebook>>() {
                @Override
                protected ArrayList<TouitFacebook> transform(PagedTouitFacebook source) {
                    return source.posts;
                }
            }).build());
    /**
     * Assigned in the constructor with the feed adapter.
     */
    private final FacebookResult<ArrayList<TouitFacebook>> postListResult;

    /**
     * A null account is rejected with NullPointerException before any parser is built.
     */
    public FacebookApi(FacebookAccount account) {
        if (account == null)
            throw new NullPointerException();
		this.account = account;
        // rtFeedAdapter backs both post parsers and commentsAdapter, built with true, backs both
        // comment parsers, so list and single-node responses decode the same way.
        TypeAdapter<TouitFacebook> rtFeedAdapter = new PostAdapter(account, false);
        final TypeAdapter<TouitFacebook> commentsAdapter = new PostAdapter(account, true);
        this.postListResult = new FacebookResult<>(BodyTransformChain.createBuilder(
                new GsonBody<>(new GsonBuilder().registerTypeAdapter(TouitFacebook.class, rtFeedAdapter).create(), PagedTouitFacebook.class))
                .addDataTransform(new Transformer<PagedTouitFacebook, ArrayList<TouitFacebook>>() {
                    @Override
                    protected ArrayList<TouitFacebook> transform(PagedTouitFacebook source) {
                        return source.posts;
                    }
                }).build());
        // Parses a body that is one node rather than a data page.
        this.singlePostResult = new FacebookResult<TouitFacebook>(new GsonBody<TouitFacebook>(
                new GsonBuilder().registerTypeAdapter(TouitFacebook.class, rtFeedAdapter).create(),
                TouitFacebook.class) {
        });
        this.commentListResult = new FacebookResult<>(BodyTransformChain.createBuilder(
                new GsonBody<>(new GsonBuilder().registerTypeAdapter(TouitFacebook.class, commentsAdapter).create(), PagedTouitFacebook.class))
                .addDataTransform(new Transformer<PagedTouitFacebook, ArrayList<TouitFacebook>>() {
                    @Override
                    protected ArrayList<TouitFacebook> transform(PagedTouitFacebook source) {
                        return source.posts;
                    }
                }).build());
        // Single-comment parser, also used to read the post itself in getPostWithComments.
        this.singleCommentResult = new FacebookResult<TouitFacebook>(new GsonBody<TouitFacebook>(
                new GsonBuilder().registerTypeAdapter(TouitFacebook.class, commentsAdapter).create(),
                TouitFacebook.class) {
        });
    }

    /**
     * Set once by the constructor and used by every request builder and adapter.
     */
    private final FacebookAccount account;

    public final FacebookGraphId addComment(FacebookGraphId touitId, String comment, File file) throws HttpException, FacebookServerException {
        // The comment is sent to {id}/comments as a multipart body holding the message and, when
        // given, the file as the source part; the reply is parsed as a FacebookGraphId.
        String nodePath = touitId.id + "/comments";
        // Sized to the parts added below: 1 for the message alone, 2 with a file.
        HttpBodyMultiPart body = new HttpBodyMultiPart(file != null ? 2 : 1);
        body.add(KEY_MESSAGE, comment);
        if (file != null) {
            String contentType;
            try {
                // The MIME type is guessed from the file name; an unknown extension gives null,
                // and an IndexOutOfBoundsException is logged and also leaves it null, so the file
                // is still sent.
                contentType = URLConnection.guessContentTypeFromName(file.toString());
            } catch (IndexOutOfBoundsException e) {
                PlumeLog.logError(FacebookApi.class, "Failed to guess the type of " + file.toString() + " " + e.getMessage());
                contentType = null;
            }
            body.addFile("source", file, contentType);
        }
        return publish(nodePath, body);
    }

    /* Package */ final FacebookGraphId addComment(FacebookGraphId touitId, String comment, InputStream fileInputStream, long fileLength, String fileName) throws HttpException, FacebookServerException {
        // Stream variant: the stream goes in as the source part with the given length and name,
        // and no content type is guessed.
        String nodePath = touitId.id + "/comments";
        HttpBodyMultiPart body = new HttpBodyMultiPart(fileInputStream != null ? 2 : 1);
        body.add(KEY_MESSAGE, comment);
        if (fileInputStream != null) {
            body.addStream("source", fileInputStream, fileLength, fileName);
        }
        return publish(nodePath, body);
    }

    public final List<TouitFacebook> getPostWithComments(FacebookGraphId touitId, FacebookPaging paging) throws HttpException, FacebookServerException {
        // we remove 1 to the paging limit, because we add the TouitFacebook to the list after the request.
        if (paging!=null && paging.limit >= 0)
            paging.limit = paging.limit - 1;
        // Example: limit 20 becomes 19, so 19 comments plus the post give at most 20 items; a
        // limit of 0 becomes -1 and, like 0, is not sent; the caller's paging object is changed in
        // place.
        List<TouitFacebook> items = queryElementList(touitId.id, PATH_COMMENTS, paging, commentListResult, FIELDS_COMMENT);
        // Fetches the post node itself with the post fields and no paging, through the comment
        // parser, then places it first in the list.
        TouitFacebook post = queryElementList(touitId.id, "", null, singleCommentResult, FIELDS_POST);
        if (post != null) {
            items.add(0, post);
        }
        return items;
    }

    public final List<TouitFacebook> getComments(FacebookGraphId touitId, FacebookPaging paging) throws HttpException, FacebookServerException {
        // Same comments query without the limit decrement or the leading post.
        return queryElementList(touitId.id, PATH_COMMENTS, paging, commentListResult, FIELDS_COMMENT);
    }

    public final FacebookGraphId postToMyFeed(String message, GeoLocation geo) throws HttpException, FacebookServerException {
        // Text-only post: no photo is uploaded, though a geo value still triggers a place search.
        return postToMyFeed(message, geo, (FacebookGraphId) null);
    }

    /* Package */ final FacebookLocation getLocationPlace(GeoLocation location) throws HttpException, FacebookServerException {
        // An equal GeoLocation that was found before is answered from the cache without a request.
        FacebookLocation cache = cachedLocationIds.get(location);
        if (cache != null)
            return cache;

        // Searches places around center "lat,lon", for example "48.85,2.35", within distance 1000,
        // and asks for one result only.
        UriParams parameters = new UriParams(4);
        parameters.add("type", "place");
        parameters.add("center", String.valueOf(location.latitude) + "," + String.valueOf(location.longitude));
        parameters.add("distance", 1000);
        parameters.add("limit", 1);

        FacebookLocationPage apiResult = requestAPI(PATH_SEARCH, parameters, LOCATION_LIST_RESULT, null);
        // An empty result returns null without caching, so the next call for this location
        // searches again.
        if (apiResult == null || apiResult.data.isEmpty())
            return null;

        FacebookLocation target = apiResult.data.get(0);
        cachedLocationIds.put(location, target);
        return target;

    }

    /**
     * Post a text with an image to the user Feed
     *
     * @param message text
     * @param geo      the location to attach to the post
     * @throws FacebookServerException
     */
    public final FacebookGraphId postToMyFeed(String message, GeoLocation geo, File file) throws HttpException, FacebookServerException {
        // With a file, the photo is first uploaded to me/photos with no_story set, and its id is
        // then attached to the feed post; without a file the post is text only.
        FacebookGraphId photoId = null;
        if (file != null) {
            String contentType = null;
            try {
                // A failed guess leaves contentType null and the upload still proceeds.
                contentType = URLConnection.guessContentTypeFromName(file.toString());
            } catch (IndexOutOfBoundsException e) {
                PlumeLog.logError(FacebookApi.class, "Failed to guess the type of " + file.toString() + " " + e.getMessage());
            }
            HttpBodyMultiPart body = new HttpBodyMultiPart(3);
            body.addFile("source", file, contentType);
            body.add("no_story", true);

            photoId = publish(LOCAL_USER_ID+PATH_PHOTO, body);
        }
        return postToMyFeed(message, geo, photoId);
    }

    /* Package */ final FacebookGraphId postToMyFeed(String message, GeoLocation geo, InputStream fileInputStream, long fileLength, String fileName) throws HttpException, FacebookServerException {
        // Stream variant of the same two steps: photo upload, then feed post.
        FacebookGraphId photoId = null;
        if (fileInputStream != null) {
            HttpBodyMultiPart body = new HttpBodyMultiPart(3);
            body.addStream("source", fileInputStream, fileLength, fileName);
            body.add("no_story", true);

            photoId = publish(LOCAL_USER_ID+PATH_PHOTO, body);
        }
        return postToMyFeed(message, geo, photoId);
    }

	/**
	 * Post a text message on the user wall
	 *
	 * @param message text
     * @param geo      the location to attach to the post
	 * @param photoId the ID of the photo attachment
	 * @throws FacebookServerException
	 */
	private FacebookGraphId postToMyFeed(String message, GeoLocation geo, FacebookGraphId photoId) throws HttpException, FacebookServerException {
        // Parts: the message; the uploaded photo id as object_attachment when there is one; and,
        // for geo, both the matched place id and a JSON location holding latitude and longitude.
        HttpBodyMultiPart body = new HttpBodyMultiPart(3);
        body.add(KEY_MESSAGE, message);
        // A null or empty id is left out, so the result is a plain text post.
        if (photoId != null && !TextUtils.isEmpty(photoId.id)) {
            body.add("object_attachment", photoId.id);
        }
        if (geo != null) {
            // This search runs before the post, and if it throws, nothing is posted.
            FacebookLocation locationId = getLocationPlace(geo); // the response from the API call will be null if the lat/lon have no places
            if (locationId != null) {
                body.add("place", locationId.id);
            }
            // A JSONException while building the location leaves that part out, and the post is
            // still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("latitude", geo.latitude);
                jsonObject.put("longitude", geo.longitude);
                body.add("location", jsonObject.toString(), "application/json");
            } catch (JSONException ignored)
            {}
        }
        // Returns the id of the created feed post.
        return publish(LOCAL_USER_ID+PATH_FEED, body);
	}

	/**
	 * Add images to the user photo
	 *
	 * @param message text
	 * @param geo      the location to attach to the post
	 * @param images image files to add to the message
	 * @throws FacebookServerException
	 */
	public final void addImagesToMyPhotos(String message, GeoLocation geo, File[] images) throws HttpException, FacebookServerException {
        // look up the place only once
        FacebookLocation locationId = geo!=null ? getLocationPlace(geo) : null; // the response from the API call will be null if the lat/lon have no places
        // Each file is a separate request, so an exception stops the loop with earlier photos
        // already published and later ones not; images must not be null.
        for (File mediaFile : images) {
            HttpBodyMultiPart body = new HttpBodyMultiPart(3);
            // A null or empty message is left out rather than sent as an empty part.
            if (!TextUtils.isEmpty(message)) {
                body.add(KEY_MESSAGE, message);
            }
            String contentType = null;
            try {
                contentType = URLConnection.guessContentTypeFromName(mediaFile.toString());
            } catch (IndexOutOfBoundsException e) {
                PlumeLog.logError(FacebookApi.class, "Failed to guess the type of " + mediaFile.toString() + " " + e.getMessage());
            }
            body.addFile("source", mediaFile, contentType);
            // The place found once before the loop is added to every photo.
            if (locationId != null) {
                body.add("place", locationId.id);
            }
            publish(LOCAL_USER_ID+PATH_PHOTO, body);
        }
	}

	/**
	 * Returns whatever the parser makes of {id}{listNode}; only positive paging values become
	 * query parameters, and a null paging sends none.
	 */
	private <T> T queryElementList(String id, String listNode, FacebookPaging paging, FacebookResult<T> token, String[] fields) throws HttpException, FacebookServerException {
        HttpUriParameters parameters = null;
		if (paging!=null)
		{
			// Example: limit 25, offset 0, since 1400000000 sends only limit=25 and
			// since=1400000000.
			parameters = new UriParams();
			if (paging.limit>0)
				parameters.add("limit", Integer.toString(paging.limit));
			if (paging.offset>0)
				parameters.add("offset", Long.toString(paging.offset));
			if (paging.until>0)
				parameters.add("until", Long.toString(paging.until));
			if (paging.since>0)
				parameters.add("since", Long.toString(paging.since));
		}
		return requestAPI(id + listNode, parameters, token, fields);
	}

	public final List<TouitFacebook> getHomeFeed(FacebookPaging paging) throws HttpException, FacebookServerException {
		// Reads me/feed with the post field list and the feed adapter.
		return queryElementList(LOCAL_USER_ID, PATH_FEED, paging, postListResult, FIELDS_POST);
	}

    public final List<TouitFacebook> getUserWallPosts(User<FacebookNetwork> user, FacebookPaging paging) throws HttpException, FacebookServerException {
        // The user's screen name is used as the Graph node id.
        return queryElementList(user.getScreenName(), PATH_FEED, paging, postListResult, FIELDS_POST);
    }

    /**
     * The limit=100 query is part of the path, and queryElementList can still add its own limit
     * parameter from paging.
     */
    public final List<TouitFacebook> getUserLikes(User<FacebookNetwork> user, FacebookPaging paging) throws HttpException, FacebookServerException {
        // query likes using a fixed limit of 100 likes
        return queryElementList(user.getScreenName(), PATH_LIKES+"?limit=100", paging, likeListResult, FIELDS_EMPTY);
    }

    /**
     * Through friendsAdapter, each friend in the page triggers getUser and a picture request while
     * parsing.
     */
    public final List<TouitFacebook> getUserFriends(User<FacebookNetwork> user, FacebookPaging paging) throws HttpException, FacebookServerException, AssertionError {
        return queryElementList(user.getScreenName(), PATH_FRIENDS, paging, friendsListResult, FIELDS_EMPTY);
    }

    /**
	 * @return a FacebookUser representing the current logged in user
	 */
	public final FacebookUser getLocalUser()  throws HttpException, FacebookServerException {
        // A null id makes getUser query "me".
        return getUser(null);
	}
	
    public final String getProfilePictureUrl(final FacebookIdentifier user) throws HttpException, FacebookServerException {
        // redirect=false asks for JSON describing the picture rather than the image itself, which
        // PICTURE_RESULT reads as data.url; type=large selects the size.
        UriParams params = new UriParams(2);
        params.add("redirect", "false");
        params.add(KEY_PICTURE_TYPE, "large");
        // get the pictures object
        FacebookPictureData picture = requestAPI((user==null ? LOCAL_USER_ID : user.id)+PATH_PROFILE_PICTURE, params, PICTURE_RESULT, null);
        // Returns null when the response or its data object is missing.
        if (picture==null || picture.data==null)
            return null;
        return picture.data.url;
    }

	/**
	 * Get a user by its id. If no id specified, try with the current logged in user.
	 * @param id user ID to retrieve
	 * @return the facebook user
	 */
	public final FacebookUser getUser(final String id) throws HttpException, FacebookServerException {

        // Checks the cache first; a null id looks up the null key, but users are stored under the
        // id in the response, so the local user is normally fetched again on every call.
        FacebookUser localUser = getCachedFullUser(id);
        if (localUser != null)
            return localUser;

        // No field list is passed, and only a non-null result is cached.
        FacebookUser apiUser = requestAPI(id==null ? LOCAL_USER_ID : id, USER_RESULT);

        if (apiUser != null) {
            addCachedFullUser(apiUser);
        }
		return apiUser;
	}

    /**
     * @return the matching cached user or null if we do not have enough information
     */
    /* Package */ static FacebookUser getCachedFullUser(final String id) {
        // Locking the shared static map keeps gets and puts from overlapping.
        synchronized (cachedUsers)
        {
            return cachedUsers.get(id);
        }
    }

    private static void addCachedFullUser(FacebookUser user) {
        synchronized (cachedUsers)
        {
            // A later fetch of the same id replaces the earlier entry.
            cachedUsers.put(user.id, user);
        }
    }

    public final boolean setPostLike(FacebookGraphId postId, boolean like) throws HttpException, FacebookServerException {
        // Both the id object and its id string must be non-null, otherwise NullPointerException is
        // thrown before any request.
        if (postId == null)
            throw new NullPointerException();
        if (postId.id == null) {
            throw new NullPointerException();
        }
        // Returns the success flag parsed by BOOLEAN_RESULT, which is false when the body has
        // none.
        String nodePath = postId.id + PATH_LIKES;
        return setGraphState(nodePath, like);
    }

    private FacebookGraphId publish(String url, HttpBodyParameters params) throws HttpException, FacebookServerException {
        // Shared path for all uploads and posts: always POST, with the reply parsed as a graph id.
        return publish(url, params, GRAPH_ID_RESULT, false);
    }

    /**
     * Set the state for a node on facebook graph
     * @param postId like= POST /{post-id}/likes, unlike=DELETE /{post-id}/likes
     */
    @SuppressWarnings("SameParameterValue")
    private boolean setGraphState(String postId, boolean like) throws HttpException, FacebookServerException {
        // Sends no body, and the flag is inverted to pick the method, so false means DELETE.
        return publish(postId, null, BOOLEAN_RESULT, !like);
    }

    /**
     * Builds a FacebookRequest for the account with the node path, no query parameters and an
     * optional body, then runs it through TopheClient, which parses the reply with resultParser.
     */
    private <T> T publish(String url, HttpBodyParameters params, FacebookResult<T> resultParser, boolean delete) throws HttpException, FacebookServerException {
        if (url == null) {
            throw new NullPointerException();
        }
        FacebookRequest.Builder<T> uriBuilder = new FacebookRequest.Builder<>(account);

        uriBuilder.setBody(params);
        uriBuilder.setNode(url, null);
        uriBuilder.setResponseHandler(resultParser);
        if (delete)
            uriBuilder.setHttpMethod("DELETE");
        else
            uriBuilder.setHttpMethod("POST");
        FacebookRequest<T> request = uriBuilder.buildRequest();

        return TopheClient.parseRequest(request);
    }
	
	public final boolean removePost(FacebookGraphId facebookPostId) throws HttpException, FacebookServerException {
		// A null facebookPostId throws NullPointerException here.
		String objectId = facebookPostId.id;

		PlumeLog.logDebug(FacebookApi.class, "DELETE postId "+ objectId);

		// Sends DELETE to the post's own node and returns the success flag.
		return setGraphState(facebookPostId.id, false);
	}

    /**
     * Public form without query parameters, for callers that run the request themselves.
     */
    public final <T> FacebookRequest<T> getRequestAPI(String object, FacebookResult<T> handler, String[] fields) {
        return getRequestAPI(object, null, handler, fields);
    }
    private <T> FacebookRequest<T> getRequestAPI(String object, HttpUriParameters parameters, FacebookResult<T> handler, String[] fields) {
        FacebookRequest.Builder<T> uriBuilder = new FacebookRequest.Builder<>(account);

        uriBuilder.setNode(object, parameters);
        // Example: {"id","name"} is joined into "id,name"; a null array leaves the fields unset.
        if (fields==null) {
            uriBuilder.fields = null;
        } else {
            // join all the fields
            uriBuilder.fields = TextUtils.join(",", fields);
        }
        uriBuilder.setResponseHandler(handler);
        return uriBuilder.buildRequest();
    }
    /**
     * Helper method to retrieve a node from the facebook api using GET
     */
    /*Package*/ final <T> T requestAPI(String object, FacebookResult<T> handler) throws HttpException, FacebookServerException {
        return requestAPI(object, null, handler, null);
    }
	private <T> T requestAPI(String object, HttpUriParameters parameters, FacebookResult<T> handler, String[] fields) throws HttpException, FacebookServerException {
        // Runs the request with call(), tagged with TRAFFIC_TAG, and returns the value its handler
        // parsed.
        FacebookRequest<T> request = getRequestAPI(object, parameters, handler, fields);
        //noinspection ConstantConditions
		return new HttpEngine.Builder<T>()
                .setTypedRequest(request)
                .setThreadStatsTag(TRAFFIC_TAG)
                .build()
				.call();
	}

	public static boolean hasReadPermission() {
		// Always reports read access as allowed; no token is checked.
		return true;
	}
	
	public static boolean hasWritePermission() {
		// Without a current access token there is no write permission.
		if (AccessToken.getCurrentAccessToken() == null)
			return false;

		// Write access needs the publish_actions permission, matched regardless of case.
		for (String permission : AccessToken.getCurrentAccessToken().getPermissions())
			if (permission.equalsIgnoreCase("publish_actions"))
				return true;
		return false;
	}

    /**
     * created_time is kept as the raw string, and likeAdapter parses it into a timestamp.
     */
    public static class Like extends FacebookIdentifier {
        @SerializedName("created_time")
        String createdTime;
    }

	public static class FacebookVideo {

		@SerializedName("height")
		public int height;
		/**
		 * The JSON picture field is exposed as url.
		 */
		@SerializedName("picture")
		public String url;
		@SerializedName("width")
		public int width;

	}

	public static class FacebookImage
	{

		@SerializedName("height")
		public int height;
		/**
		 * For images, the URL comes from the JSON source field.
		 */
		@SerializedName("source")
		public String url;
		@SerializedName("width")
		public int width;

	}

    /**
     * Search response, of which getLocationPlace reads only the first element of data.
     */
    static class FacebookLocationPage {
        @Expose
        List<FacebookLocation> data;
        @Expose
        FacebookPage paging;

        private FacebookLocationPage() {
        }
    }

    static class FacebookPage {
        @Expose
        String next;

        private FacebookPage() {
        }
    }

    /**
     * A friend carries only the id and name inherited from FacebookIdentifier.
     */
    static class Friend extends FacebookIdentifier {
        private Friend() {
        }
    }

    /**
     * Maps the data array of a list response; every list parser unwraps just this field.
     */
    static class PagedTouitFacebook {
        @SerializedName("data")
        ArrayList<TouitFacebook> posts;

        private PagedTouitFacebook() {
        }
    }

    static class FacebookCursors {
        @SerializedName("cursors")
        FacebookCursors cursor;

        private FacebookCursors() {
        }
    }

    /**
     * Holds the before and after cursor strings of a paged response.
     */
    static class FacebookCursor {
        @SerializedName("after")
        String after;
        @SerializedName("before")
        String before;

        private FacebookCursor() {
        }
    }

    /**
     * Wrapper for the picture response, whose data object holds the URL.
     */
    static class FacebookPictureData {
        @Expose
        public FacebookPicture data;

        private FacebookPictureData() {
        }
    }

    static class FacebookPicture {
        @Expose
        public String url;

        private FacebookPicture() {
        }
    }

}
