/*
 * Request options whose numeric values start at -1 rather than 0; fields stays null until
 * assigned.
 */
package com.bridatra.socialapi.facebook;

public class FacebookRequestParameters {
    public int limit;
    public int offset;
    public long since;
    public long until;
    public String fields;

    public FacebookRequestParameters() {
        this.limit=-1;
        this.until=-1;
        this.since=-1;
        this.offset=-1;
    }
}
