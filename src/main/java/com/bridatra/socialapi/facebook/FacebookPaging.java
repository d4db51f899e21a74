package com.bridatra.socialapi.facebook;

/**
 * A value of -1 means "not set" for every field.
 */
public class FacebookPaging {

    // Global for requests
    public int limit=-1;

    // Pager for paged responses
    public long until=-1;
    public long since=-1;

    public int offset=-1;
}
