/*
 * Converts Facebook JSON objects into the package's model objects: friends, inbox messages, posts,
 * lists and pages of posts, and users. All methods are static and keep no state. parsePostList and
 * parsePostPage both walk the "data" array and call parsePost for each entry, and parsePost swaps
 * the bare author for a full user cached in FacebookApi when one exists. Keys read with getString
 * are required and throw JSONException, while optional keys fall back to optString or optInt
 * defaults. Malformed URLs and failing list entries are logged and skipped rather than aborting
 * the whole parse.
 */
package com.bridatra.socialapi.facebook;

import android.text.TextUtils;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.facebook.FacebookInboxMessage.Participant;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookJSonParser {

    /**
     * Comma-separated field-name lists; parsePost reads these keys and several more, such as name,
     * caption, source, icon and to.
     */
    public static final String POST_FIELDS = "id,from,message,application,created_time,type,privacy,picture,link,place";
	public static final String POST_COMMENT = "id,from,message,created_time";
    /**
     * Key of the array that wraps list results, read here for recipient and tag sub-objects and
     * for post lists and pages.
     */
    public static final String KEYWORD_DATA = "data";

    /**
     * Both id and name are required; getString throws JSONException if either is missing, so no
     * half-filled friend is returned.
     */
    public static FacebookFriend parseFriend(JSONObject current) throws JSONException {
        final FacebookFriend friend = new FacebookFriend();
        friend.id = current.getString("id");
        friend.name = current.getString("name");
        return friend;
    }

	/**
	 * Only id and message are required and throw JSONException when absent. The sender,
	 * recipients, tags and created time are optional, and the to and tags lists are always set to
	 * non-null lists even when the JSON has none.
	 */
	public static FacebookMessage parseMessageFromJSON(JSONObject jsonObj) throws JSONException
	{
		final String id = jsonObj.getString(FacebookMessage.KEYWORD_ID);
		
		Participant from = null;
		JSONObject fromObj = jsonObj.optJSONObject(FacebookMessage.KEYWORD_FROM);
		
		if (fromObj != null)
		{
			from = new Participant();
			
			// The sender is attached even when a read fails, keeping only the fields read before
			// the failing key; a sender missing email ends up with email, id and name all null,
			// because email is read first.
			try
			{
				from.email = fromObj.getString("email");
				from.id = fromObj.getString("id");
				from.name = fromObj.getString("name");
			}
			catch (JSONException je)
			{
				TouitContext.getLogger().w("JSONException : " + je.getMessage());
			}
		}
		
		FacebookMessage message = new FacebookMessage(id);
		
		message.setFrom(from);
		message.setMessage(jsonObj.getString(FacebookMessage.KEYWORD_MESSAGE));
		message.setCreated_time(DateUtil.getDate(jsonObj.optString(FacebookMessage.KEYWORD_CREATED_TIME)));

        // The list is created before the lookup so getTo() is non-null even for messages without
        // recipients.
        message.setTo(new ArrayList<Participant>());
		JSONObject toJSonObj = jsonObj.optJSONObject(FacebookMessage.KEYWORD_TO);
		if (toJSonObj != null)
		{
			JSONArray toJSonArray = toJSonObj.optJSONArray(KEYWORD_DATA);
			for (int i=0; i<toJSonArray.length(); i++)
			{
				Participant to = new Participant();
				
				// Unlike the sender, a recipient is added only after all three reads succeed, so
				// one missing email, id or name is logged and left out entirely.
				try
				{
					JSONObject toObj = toJSonArray.getJSONObject(i);
					to.email = toObj.getString("email");
					to.id = toObj.getString("id");
					to.name = toObj.getString("name");

                    message.getTo().add(to);
				}
				catch (JSONException je)
				{
					TouitContext.getLogger().w("JSONException : " + je.getMessage());
				}
			}
		}

        // Tags follow the recipient pattern: an empty list up front, and each entry lacking a name
        // is logged and skipped.
        message.setTags(new ArrayList<String>());
		JSONObject tagsJSonObj = jsonObj.optJSONObject(FacebookMessage.KEYWORD_TAGS);
		if (tagsJSonObj != null)
		{
			JSONArray tagsJSonArray = tagsJSonObj.optJSONArray(KEYWORD_DATA);
			for (int i=0; i<tagsJSonArray.length(); i++)
			{
				try
				{
					JSONObject tagObj = tagsJSonArray.getJSONObject(i);
					String tag = tagObj.getString(FacebookMessage.KEYWORD_TAG_NAME);
					
					message.getTags().add(tag);
				}
				catch (JSONException je)
				{
					TouitContext.getLogger().w("JSONException : " + je.getMessage());
				}
			}
		}

		return message;
	}

	/**
	 * Only id is required here; every other field is optional, and a missing one leaves the field
	 * unset, 0 or an empty string.
	 */
	public static FacebookPost parsePost(JSONObject myJsonPost) throws JSONException {
		final String postid = myJsonPost.getString("id");
		final FacebookPost mPost = new FacebookPost(postid);
		FacebookUser myUser = new FacebookUser();

        // Without a from object the author gets no name or id from this method, and the cache
        // lookup below runs with that unset id.
        if (myJsonPost.optJSONObject("from")!=null) {
            myUser.name = myJsonPost.optJSONObject("from").optString("name");
            myUser.id = myJsonPost.optJSONObject("from").optString("id");
        }

        // A cached full user with the same id replaces the name-and-id-only user as a whole,
        // rather than being merged into it.
        FacebookUser user = FacebookApi.getInstance().getCachedFullUser(myUser.id);
        if (user!=null) myUser = user;
        mPost.from = myUser;

        if (myJsonPost.optJSONObject("likes")!=null) {
            // optInt yields 0 when the likes object has no count.
            mPost.likesNumber = myJsonPost.optJSONObject("likes").optInt("count");
        }

        JSONObject jsonapp = myJsonPost.optJSONObject("application");

        if (jsonapp != null) {
            String appName = jsonapp.optString("name");
            String appId = jsonapp.optString("id");
            mPost.application = new FacebookApplication(appName, appId);
        }

        // An absent time key is passed on as the empty string that optString returns.
        mPost.createdTime = DateUtil.getDate(myJsonPost.optString("created_time"));
        mPost.updatedTime = DateUtil.getDate(myJsonPost.optString("updated_time"));
        mPost.type = myJsonPost.optString("type");
        mPost.message = myJsonPost.optString("message");
        // A URL is built only from a non-empty string; a malformed one is logged at debug level
        // and the field stays unset. The same pattern repeats for link and source, while icon
        // failures below are dropped without a log line.
        if (myJsonPost.optString("picture").length()!=0) {
            try {
                mPost.picture = new URL(myJsonPost.optString("picture"));
            } catch (MalformedURLException e) {
                TouitContext.getLogger().d("MalformedURLException : "+e.getMessage());
            }
        }

        if (myJsonPost.optString("link").length()!=0) {
            try {
                mPost.linkUrl = new URL(myJsonPost.optString("link"));
            } catch (MalformedURLException e) {
                TouitContext.getLogger().d("MalformedURLException : "+e.getMessage());
            }
        }

        JSONObject jsonplace = myJsonPost.optJSONObject("place");
        if (jsonplace != null) {
            JSONObject jsonlocation = jsonplace.optJSONObject("location");
            if (jsonlocation != null) {
                // Coordinates are set only when both keys exist; a non-numeric value makes
                // getDouble throw JSONException, which escapes parsePost.
                if (jsonlocation.has("latitude") && jsonlocation.has("longitude")) {
                    mPost.location = new GeoLocation(jsonlocation.getDouble("latitude"), jsonlocation.getDouble("longitude"));
                }
                // geoName joins city and country with a comma: city "Paris" and country "France"
                // give "Paris, France", country alone gives "France", and with neither geoName is
                // left untouched.
                StringBuilder sb = new StringBuilder();
                if (jsonlocation.has("city")) {
                    sb.append(jsonlocation.get("city"));
                }
                if (jsonlocation.has("country")) {
                    if (sb.length()!=0) sb.append(", ");
                    sb.append(jsonlocation.get("country"));
                }
                if (sb.length()!=0) {
                    mPost.geoName = sb.toString();
                }
            }
        }

        mPost.linkName = myJsonPost.optString("name");
        mPost.linkCaption = myJsonPost.optString("caption");
        mPost.linkDescription = myJsonPost.optString("description");
        if (myJsonPost.optString("source").length()!=0) {
            try {
                mPost.linkSource = new URL(myJsonPost.optString("source"));
            } catch (MalformedURLException e) {
                TouitContext.getLogger().d("MalformedURLException : "+e.getMessage());
            }
        }
        if (myJsonPost.optString("icon").length()!=0) {
            try {
                mPost.linkIcon = new URL(myJsonPost.optString("icon"));
            } catch (MalformedURLException e) {
            }
        }
        mPost.attribution = myJsonPost.optString("attribution");
        // Recipients are appended to the list the FacebookPost constructor created; a
        // JSONException while reading them is logged and keeps whatever recipients were already
        // added.
        if (myJsonPost.optJSONObject("to") != null) {
            if (myJsonPost.optJSONObject("to").optJSONArray("data") != null) {
                try {
                    JSONArray myTo = myJsonPost.getJSONObject("to").getJSONArray("data");
                    for (int i = 0; i < myTo.length(); ++i) {
                        FacebookUser myFbUser = new FacebookUser();
                        myFbUser.name = myTo.optJSONObject(i).optString("name");
                        myFbUser.id = myTo.optJSONObject(i).optString("id");
                        mPost.to.add(myFbUser);
                    }
                } catch (JSONException e) {
                    TouitContext.getLogger().d("JSon Exception parsing to");
                }
            }
        }

        return mPost;
    }

	/**
	 * The "data" array is required. Any exception from one entry, not just JSONException, is
	 * logged and that post is dropped, so the result can be shorter than the array. Every kept
	 * post gets isComment set to asComments.
	 */
	public static ArrayList<FacebookPost> parsePostList(JSONObject json, boolean asComments) throws JSONException {
        final JSONArray jsonArray = json.getJSONArray(KEYWORD_DATA);
        ArrayList<FacebookPost> list = new ArrayList<FacebookPost>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final FacebookPost post = parsePost(jsonArray.getJSONObject(i));
                post.isComment = asComments;
                list.add(post);
            } catch (Exception e) {
                TouitContext.getLogger().e(e.getClass().toString()+": "+e.getMessage());
            }
        }
        return list;
    }

    /**
     * Unlike parsePostList, a JSONException from any single post propagates and aborts the whole
     * page.
     */
    public static FacebookPostPage parsePostPage(JSONObject jsonObject) throws JSONException {
        FacebookPostPage mPage = new FacebookPostPage();

        JSONArray jsonArray = jsonObject.getJSONArray(KEYWORD_DATA);
        JSONObject object = jsonObject.optJSONObject("paging");

        for(int i=0 ; i<jsonArray.length() ; i++) {

            FacebookPost mPost = parsePost(jsonArray.optJSONObject(i));
            mPage.posts.add(mPost);
        }

        // We add the next and previous page url
        if (object != null) {
            // With a paging object, a missing next or previous becomes an empty string; without
            // one, both stay null. hasNext treats either case as no further page.
            mPage.nextPage = object.optString("next");
            mPage.previousPage = object.optString("previous");
        }

        return mPage;

    }

    /**
     * id is the only required key; its absence is logged and rethrown as FacebookException, so
     * callers never see a user without an id.
     */
    public static FacebookUser parseUser(JSONObject obj) throws FacebookException {
    	final FacebookUser myFbUser = new FacebookUser();

        try {
            myFbUser.id = obj.getString("id");
        } catch (JSONException e1) {
            TouitContext.getLogger().e("JSONException: "+e1.getMessage());
            throw new FacebookException("This user need an id.");
        }
        myFbUser.name = obj.optString("name");
        myFbUser.username = obj.optString("username");
        myFbUser.first_name = obj.optString("first_name");
        myFbUser.last_name = obj.optString("last_name");
        if (obj.optString("link").length()!=0) {
            try {
                myFbUser.link = new URL(obj.optString("link"));
            } catch (MalformedURLException e) {
                TouitContext.getLogger().d("MalformedURLException : "+e.getMessage());
            }
        }
        // The bio falls back from bio to about to description: an empty bio with about set to
        // "Chef" yields "Chef".
        myFbUser.bio = obj.optString("bio");
        if (TextUtils.isEmpty(myFbUser.bio))
            myFbUser.bio = obj.optString("about");
        if (TextUtils.isEmpty(myFbUser.bio))
            myFbUser.bio = obj.optString("description");
        myFbUser.gender = obj.optString("gender");
        // optInt gives 0 when timezone is absent.
        myFbUser.timezone = obj.optInt("timezone");
        myFbUser.quotes = obj.optString("quotes");
        myFbUser.website = obj.optString("website");
        JSONObject location = obj.optJSONObject("location");
        if (location != null) {
        	// Only the location object's name is kept, and the field stays unset when there is no
        	// location object.
        	myFbUser.location = location.optString("name");
        }
        return myFbUser;
	}

}
