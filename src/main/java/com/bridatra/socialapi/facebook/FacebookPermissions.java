/*
 * Names Graph API permission strings as constants and gathers them into one array. Each value is
 * the constant's name after PERMISSION_, in lower case, and the constants are declared in
 * alphabetical order of their values.
 */
package com.bridatra.socialapi.facebook;

public class FacebookPermissions {

    /**
     * The three scopes that sort before the friends_ group.
     */
    public static final String PERMISSION_ADS_MANAGEMENT = "ads_management";
    public static final String PERMISSION_CREATE_EVENT = "create_event";
    public static final String PERMISSION_EMAIL = "email";
    /**
     * Start of 22 friends_ scopes. Each pairs with a user_ scope of the same suffix further down,
     * and user_posts is the only user_ scope with no friends_ twin.
     */
    public static final String PERMISSION_FRIENDS_ABOUT_ME = "friends_about_me";
    public static final String PERMISSION_FRIENDS_ACTIVITIES = "friends_activities";
    public static final String PERMISSION_FRIENDS_BIRTHDAY = "friends_birthday";
    public static final String PERMISSION_FRIENDS_CHECKINS = "friends_checkins";
    public static final String PERMISSION_FRIENDS_EDUCATION_HISTORY = "friends_education_history";
    public static final String PERMISSION_FRIENDS_EVENTS = "friends_events";
    public static final String PERMISSION_FRIENDS_GROUPS = "friends_groups";
    public static final String PERMISSION_FRIENDS_HOMETOWN = "friends_hometown";
    public static final String PERMISSION_FRIENDS_INTERESTS = "friends_interests";
    public static final String PERMISSION_FRIENDS_LIKES = "friends_likes";
    public static final String PERMISSION_FRIENDS_LOCATION = "friends_location";
    public static final String PERMISSION_FRIENDS_NOTES = "friends_notes";
    public static final String PERMISSION_FRIENDS_ONLINE_PRESENCE = "friends_online_presence";
    public static final String PERMISSION_FRIENDS_PHOTO_VIDEO_TAGS = "friends_photo_video_tags";
    public static final String PERMISSION_FRIENDS_PHOTOS = "friends_photos";
    public static final String PERMISSION_FRIENDS_RELATIONSHIP_DETAILS = "friends_relationship_details";
    public static final String PERMISSION_FRIENDS_RELATIONSHIPS = "friends_relationships";
    public static final String PERMISSION_FRIENDS_RELIGION_POLITICS = "friends_religion_politics";
    public static final String PERMISSION_FRIENDS_STATUS = "friends_status";
    public static final String PERMISSION_FRIENDS_VIDEOS = "friends_videos";
    public static final String PERMISSION_FRIENDS_WEBSITE = "friends_website";
    public static final String PERMISSION_FRIENDS_WORK_HISTORY = "friends_work_history";
    /**
     * Scopes prefixed manage_, then offline_access, then the publish_ and read_ groups, all still
     * in alphabetical order.
     */
    public static final String PERMISSION_MANAGE_FRIENDLISTS = "manage_friendlists";
    public static final String PERMISSION_MANAGE_PAGES = "manage_pages";
    public static final String PERMISSION_OFFLINE_ACCESS = "offline_access";
    public static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";
    public static final String PERMISSION_PUBLISH_CHECKINS = "publish_checkins";
    public static final String PERMISSION_PUBLISH_STREAM = "publish_stream";
    public static final String PERMISSION_READ_FRIENDLISTS = "read_friendlists";
    public static final String PERMISSION_READ_INSIGHTS = "read_insights";
    public static final String PERMISSION_READ_MAILBOX = "read_mailbox";
    public static final String PERMISSION_READ_REQUESTS = "read_requests";
    public static final String PERMISSION_READ_STREAM = "read_stream";
    public static final String PERMISSION_RSVP_EVENT = "rsvp_event";
    public static final String PERMISSION_SMS = "sms";
    /**
     * Start of 23 user_ scopes: the 22 suffixes of the friends_ group plus posts.
     */
    public static final String PERMISSION_USER_ABOUT_ME = "user_about_me";
    public static final String PERMISSION_USER_ACTIVITIES = "user_activities";
    public static final String PERMISSION_USER_BIRTHDAY = "user_birthday";
    public static final String PERMISSION_USER_CHECKINS = "user_checkins";
    public static final String PERMISSION_USER_EDUCATION_HISTORY = "user_education_history";
    public static final String PERMISSION_USER_EVENTS = "user_events";
    public static final String PERMISSION_USER_GROUPS = "user_groups";
    public static final String PERMISSION_USER_HOMETOWN = "user_hometown";
    public static final String PERMISSION_USER_INTERESTS = "user_interests";
    public static final String PERMISSION_USER_LIKES = "user_likes";
    public static final String PERMISSION_USER_LOCATION = "user_location";
    public static final String PERMISSION_USER_NOTES = "user_notes";
    public static final String PERMISSION_USER_ONLINE_PRESENCE = "user_online_presence";
    public static final String PERMISSION_USER_PHOTO_VIDEO_TAGS = "user_photo_video_tags";
    public static final String PERMISSION_USER_PHOTOS = "user_photos";
    public static final String PERMISSION_USER_POSTS = "user_posts";
    public static final String PERMISSION_USER_RELATIONSHIP_DETAILS = "user_relationship_details";
    public static final String PERMISSION_USER_RELATIONSHIPS = "user_relationships";
    public static final String PERMISSION_USER_RELIGION_POLITICS = "user_religion_politics";
    public static final String PERMISSION_USER_STATUS = "user_status";
    public static final String PERMISSION_USER_VIDEOS = "user_videos";
    public static final String PERMISSION_USER_WEBSITE = "user_website";
    public static final String PERMISSION_USER_WORK_HISTORY = "user_work_history";
    /**
     * Sorts last, so it is also the final entry of ALL.
     */
    public static final String PERMISSION_XMPP_LOGIN = "xmpp_login";

    /**
     * Holds each of the 62 constants above once, in declaration order: index 0 is ads_management
     * and index 61 is xmpp_login. A new constant appears in this array only if it is also added
     * here.
     */
    public final static String[] ALL = {
            PERMISSION_ADS_MANAGEMENT,
            PERMISSION_CREATE_EVENT,
            PERMISSION_EMAIL,
            PERMISSION_FRIENDS_ABOUT_ME,
            PERMISSION_FRIENDS_ACTIVITIES,
            PERMISSION_FRIENDS_BIRTHDAY,
            PERMISSION_FRIENDS_CHECKINS,
            PERMISSION_FRIENDS_EDUCATION_HISTORY,
            PERMISSION_FRIENDS_EVENTS,
            PERMISSION_FRIENDS_GROUPS,
            PERMISSION_FRIENDS_HOMETOWN,
            PERMISSION_FRIENDS_INTERESTS,
            PERMISSION_FRIENDS_LIKES,
            PERMISSION_FRIENDS_LOCATION,
            PERMISSION_FRIENDS_NOTES,
            PERMISSION_FRIENDS_ONLINE_PRESENCE,
            PERMISSION_FRIENDS_PHOTO_VIDEO_TAGS,
            PERMISSION_FRIENDS_PHOTOS,
            PERMISSION_FRIENDS_RELATIONSHIP_DETAILS,
            PERMISSION_FRIENDS_RELATIONSHIPS,
            PERMISSION_FRIENDS_RELIGION_POLITICS,
            PERMISSION_FRIENDS_STATUS,
            PERMISSION_FRIENDS_VIDEOS,
            PERMISSION_FRIENDS_WEBSITE,
            PERMISSION_FRIENDS_WORK_HISTORY,
            PERMISSION_MANAGE_FRIENDLISTS,
            PERMISSION_MANAGE_PAGES,
            PERMISSION_OFFLINE_ACCESS,
            PERMISSION_PUBLISH_ACTIONS,
            PERMISSION_PUBLISH_CHECKINS,
            PERMISSION_PUBLISH_STREAM,
            PERMISSION_READ_FRIENDLISTS,
            PERMISSION_READ_INSIGHTS,
            PERMISSION_READ_MAILBOX,
            PERMISSION_READ_REQUESTS,
            PERMISSION_READ_STREAM,
            PERMISSION_RSVP_EVENT,
            PERMISSION_SMS,
            PERMISSION_USER_ABOUT_ME,
            PERMISSION_USER_ACTIVITIES,
            PERMISSION_USER_BIRTHDAY,
            PERMISSION_USER_CHECKINS,
            PERMISSION_USER_EDUCATION_HISTORY,
            PERMISSION_USER_EVENTS,
            PERMISSION_USER_GROUPS,
            PERMISSION_USER_HOMETOWN,
            PERMISSION_USER_INTERESTS,
            PERMISSION_USER_LIKES,
            PERMISSION_USER_LOCATION,
            PERMISSION_USER_NOTES,
            PERMISSION_USER_ONLINE_PRESENCE,
            PERMISSION_USER_PHOTO_VIDEO_TAGS,
            PERMISSION_USER_PHOTOS,
            PERMISSION_USER_POSTS,
            PERMISSION_USER_RELATIONSHIP_DETAILS,
            PERMISSION_USER_RELATIONSHIPS,
            PERMISSION_USER_RELIGION_POLITICS,
            PERMISSION_USER_STATUS,
            PERMISSION_USER_VIDEOS,
            PERMISSION_USER_WEBSITE,
            PERMISSION_USER_WORK_HISTORY,
            PERMISSION_XMPP_LOGIN,
    };
}
