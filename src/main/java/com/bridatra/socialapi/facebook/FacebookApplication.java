/*
 * A Facebook identifier built directly from an application name and id.
 */
package com.bridatra.socialapi.facebook;

public class FacebookApplication extends FacebookIdentifier {

    public FacebookApplication(String name, String id) {
        this.name = name;
        this.id = id;
    }

}
