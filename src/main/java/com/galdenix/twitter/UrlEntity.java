/*
 * Represents a URL found in tweet or profile text, holding its raw, expanded and display forms
 * alongside the indices kept by Entity. It can be built from an org.json object through the
 * JSONObject constructor, or from a Gson stream through fromJsonStream. The stream path fills a
 * UrlFields holder with PARSER and then copies that holder into a new instance.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlEntity extends Entity {

    private String URL;
    private String expandedURL;
    private String displayURL;

    /**
     * Mutable holder that PARSER fills key by key while the stream is read, before the entity
     * itself exists.
     */
    static class UrlFields {
        public String displayUrl;
        public String url;
        public String expandedUrl;
    }

    protected static final FieldParser<UrlFields> PARSER = new FieldParser<UrlFields>() {
        @Override
        public final boolean parseField(String key, JsonReader in, UrlFields fields) throws IOException {
            if (key.equals("display_url")) {
                fields.displayUrl = TwitterClient.readNullableString(in);
            } else if (key.equals("expanded_url")) {
                fields.expandedUrl = TwitterClient.readNullableString(in);
            } else if (key.equals("url")) {
                fields.url = TwitterClient.readNullableString(in);
            } else {
                return false;
            }
            return true;
        }
    };

    UrlEntity(JSONObject json) throws JSONException {
        super(json);
        // isNull is true both when the key is missing and when it holds JSON null, so either case
        // leaves the field null.
        if (json.isNull("display_url")) {
            this.displayURL = null;
        } else {
            this.displayURL = json.optString("display_url");
        }
        if (json.isNull("expanded_url")) {
            this.expandedURL = null;
        } else {
            this.expandedURL = json.optString("expanded_url");
        }
        // Unlike the other two fields, url gets no null check before optString.
        this.URL = json.optString("url");
    }

    public UrlEntity(Indices indices, UrlFields urlFields) {
        super(indices);
        this.displayURL = urlFields.displayUrl;
        this.expandedURL = urlFields.expandedUrl;
        this.URL = urlFields.url;
    }

    public UrlEntity() {
    }

    static UrlEntity fromJSONObject(JSONObject json) throws JSONException {
        return new UrlEntity(json);
    }

    public String getURL() {
        return this.URL;
    }

    public String getExpandedURL() {
        return this.expandedURL;
    }

    public String getDisplayURL() {
        return this.displayURL;
    }

    /**
     * Expects the reader to be positioned inside the entity object, because the caller opens and
     * closes it, as UserTwitterFullAdapter does.
     */
    public static UrlEntity fromJsonStream(JsonReader in) throws IOException {
        final UrlFields urlFields = new UrlFields();
        final Indices indices = Entity.fromJsonStream(in, urlFields, PARSER);
        return new UrlEntity(indices, urlFields);
    }
}
