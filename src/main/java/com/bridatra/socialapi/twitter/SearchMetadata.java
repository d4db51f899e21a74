/*
 * Holds the metadata block of a search response, filled by Gson through the SerializedName keys
 * and read back through plain getters and setters. Every field is a boxed type, so a key missing
 * from the JSON leaves its field null.
 */
package com.bridatra.socialapi.twitter;

import com.google.gson.annotations.SerializedName;

public class SearchMetadata {

    /**
     * The field and its accessors are named completedId, but the JSON key it maps is completed_in.
     */
    @SerializedName("completed_in")
    Float completedId;

    /**
     * The id is kept both as a number and, in maxIdStr, as the string the response sends.
     */
    @SerializedName("max_id")
    Long maxId;

    @SerializedName("max_id_str")
    String maxIdStr;

    /**
     * Kept as the raw string from the response; nothing here parses it.
     */
    @SerializedName("next_results")
    String nextResults;

    @SerializedName("query")
    String query;

    @SerializedName("refresh_url")
    String refreshUrl;

    @SerializedName("count")
    Integer count;

    /**
     * Same number and string pair as maxId, for the since id.
     */
    @SerializedName("since_id")
    Long sinceId;

    @SerializedName("since_id_str")
    String sinceIdStr;

    public Float getCompletedId() {
        return completedId;
    }

    public Long getMaxId() {
        return maxId;
    }

    public String getMaxIdStr() {
        return maxIdStr;
    }

    public String getNextResults() {
        return nextResults;
    }

    public String getQuery() {
        return query;
    }

    public String getRefreshUrl() {
        return refreshUrl;
    }

    public Integer getCount() {
        return count;
    }

    public Long getSinceId() {
        return sinceId;
    }

    public String getSinceIdStr() {
        return sinceIdStr;
    }

    public void setCompletedId(Float completedId) {
        this.completedId = completedId;
    }

    public void setMaxId(Long maxId) {
        this.maxId = maxId;
    }

    public void setMaxIdStr(String maxIdStr) {
        this.maxIdStr = maxIdStr;
    }

    public void setNextResults(String nextResults) {
        this.nextResults = nextResults;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setRefreshUrl(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setSinceId(Long sinceId) {
        this.sinceId = sinceId;
    }

    public void setSinceIdStr(String sinceIdStr) {
        this.sinceIdStr = sinceIdStr;
    }
}
