/*
 * Friend record adding picture URL text and a bio to the inherited identifier. Friends can be
 * sorted by name and converted into a Facebook touit.
 */
package com.bridatra.socialapi.facebook;

import com.bridatra.socialapi.StringUrlSpan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;

/**
 * This class represents the basic Facebook friend information
 *
 */
public class FacebookFriend extends FacebookIdentifier {
    public static final String KEYWORD_ID = "id";

    public static final String KEYWORD_NAME = "name";

    public String pic;
    public String bio;

    public static class FriendsComparator implements Comparator<FacebookFriend> {

        @Override
        public int compare(FacebookFriend object1, FacebookFriend object2) {
            // Case-sensitive ordering by name; a null name on the first friend throws
            // NullPointerException.
            return object1.name.compareTo(object2.name);
        }

    }

    public TouitFacebook toTouitFacebook(FacebookAccount account) {
        // A malformed picture URL leaves friendPic null instead of failing the conversion.
        URL friendPic = null;
        try {
            friendPic = new URL(pic);
        } catch (MalformedURLException exception) {
            // ignore invalid URL
        }
        // The friend id is passed twice, once wrapped as a FacebookId and once as plain text, and
        // the bio becomes the span text.
        TouitFacebook result =
                new TouitFacebook(account, new FacebookId(id), -1, new StringUrlSpan(bio, null), friendPic, name, id, 0L, "", false);
        return result;
    }

}
