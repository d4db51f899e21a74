/*
 * Package-private holder for a page's location JSON, phone number, check-in count and like count.
 */
package com.bridatra.socialapi.facebook;

import org.json.JSONObject;

public class FacebookPage extends FacebookIdentifier {
    JSONObject location;
    String phone;
    int checkins;
    int likes;
}
