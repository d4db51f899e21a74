/*
 * Holds one inbox message's id, text, time, sender, recipients and tags, plus attachment and share
 * lists, along with the JSON key names that FacebookJSonParser.parseMessageFromJSON reads when it
 * builds one.
 */
package com.bridatra.socialapi.facebook;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FacebookMessage {
	public static final String KEYWORD_ID = "id";
	public static final String KEYWORD_MESSAGES = "messages";
	public static final String KEYWORD_FROM = "from";
	public static final String KEYWORD_TO = "to";
	public static final String KEYWORD_CREATED_TIME = "created_time";
	public static final String KEYWORD_TAGS = "tags";
	/**
	 * Key of the tag text inside each entry of the tags array.
	 */
	public static final String KEYWORD_TAG_NAME = "name";
	public static final String KEYWORD_MESSAGE = "message";
	
	private String id;
	private String message;
	private Date created_time;
	private ArrayList<String> tags;
	private FacebookInboxMessage.Participant from;
	private ArrayList<FacebookInboxMessage.Participant> to;
	/**
	 * The parser never sets attachments or shares, so they stay null unless a caller assigns them.
	 */
	private ArrayList<JSONObject> attachments;
	private ArrayList<JSONObject> shares;

	/**
	 * Only the id is set here; every list starts null until a setter runs, and the parser fills to
	 * and tags with empty lists.
	 */
	public FacebookMessage(String id)
	{
		this.id = id;
	}
	
	public ArrayList<JSONObject> getAttachments() {
		return attachments;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public FacebookInboxMessage.Participant getFrom() {
		return from;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<JSONObject> getShares() {
		return shares;
	}

	/**
	 * Returns the stored list itself, so adding to it changes the message; the parser relies on
	 * this when it adds tags and recipients through the getters.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	public ArrayList<FacebookInboxMessage.Participant> getTo() {
		return to;
	}

	public void setAttachments(ArrayList<JSONObject> attachments) {
		this.attachments = attachments;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public void setFrom(FacebookInboxMessage.Participant from) {
		this.from = from;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShares(ArrayList<JSONObject> shares) {
		this.shares = shares;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public void setTo(ArrayList<FacebookInboxMessage.Participant> to) {
		this.to = to;
	}
}
