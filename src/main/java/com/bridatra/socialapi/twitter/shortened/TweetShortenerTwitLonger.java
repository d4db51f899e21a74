/*
 * Bridges tweets and long posts stored on the TwitLonger service. getShortenedText posts the full
 * text and gets back a tweet-length version plus a post id, and updatePostId later attaches a
 * Twitter status id to that post with a PUT. getId pulls a post id out of a tl.gd link in a tweet.
 * getExpandedText fetches the long text for that id and splices it into the tweet in place of the
 * truncated part and the link. Authenticated calls go through echo requests built from the account
 * and carry the X-API-KEY header.
 */
package com.bridatra.socialapi.twitter.shortened;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.BaseResponseHandler;
import co.tophe.HttpException;
import co.tophe.HttpRequestGet;
import co.tophe.ServerException;
import co.tophe.TopheClient;
import co.tophe.TypedHttpRequest;
import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyToString;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.Transformer;

import com.google.gson.annotations.SerializedName;
import com.bridatra.TextFormatter;
import com.bridatra.http.twitter.HttpTwitterRequestEcho;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.HtmlEntities;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetShortenerTwitLonger implements TweetShortener {

	public static final TweetShortenerTwitLonger INSTANCE = new TweetShortenerTwitLonger();

	public static final String TWITLONGER_ERROR = "Twitlonger error";

	private static final String API_URL = "https://api.twitlonger.com/2/posts";

	private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";
	/**
	 * Case-insensitive, so the id in getId and getExpandedText is taken by the fixed prefix length
	 * rather than by matching text.
	 */
	private static final Pattern TWITLONGER_PATTERN = Pattern.compile("(?i)http://tl.gd/[a-z0-9_-]+");

	/**
	 * Gson mapping of the service's post JSON; the long text, the short tweet text and the post id
	 * each map to one field.
	 */
	static class TwitlongerPost {
		@SerializedName("content") String longText;
		@SerializedName("tweet_content") String shortText;
		@SerializedName("id") String id;

		private TwitlongerPost() {}
	}
	/**
	 * Turns a fetched post into its long text. If the text begins with a placeholder t.co or
	 * pic.twitter.com prefix, as getShortenedText may add, everything up to and including the
	 * first space is dropped.
	 */
	private static final BaseResponseHandler<String> RESULT_PARSER = new BaseResponseHandler<>(BodyTransformChain.createBuilder(new GsonBody<>(TwitlongerPost.class))
			.addDataTransform(new Transformer<TwitlongerPost, String>() {
				@Override protected String transform(TwitlongerPost input) {
					if (input!=null) {
						if (input.longText.startsWith("https://t.co/"))
							return input.longText.substring(input.longText.indexOf(' ')+1);
						if (input.longText.startsWith("https://pic.twitter.com/"))
							return input.longText.substring(input.longText.indexOf(' ')+1);
						return input.longText;
					}
					return null;
				}
			}).build());

	/**
	 * Builds ShortenedData from a post reply by dropping the first extraTextSize characters of the
	 * short text, the length of the placeholder prefix. It yields null when the reply is null or
	 * has no short text.
	 */
	static class ResponseToTwitLongerShortened extends BodyTransformChain<ShortenedData> {
		ResponseToTwitLongerShortened(final int extraTextSize) {
			super(BodyTransformChain.createBuilder(new GsonBody<>(TwitlongerPost.class))
					.addDataTransform(new Transformer<TwitlongerPost, ShortenedData>() {
						@Override protected ShortenedData transform(TwitlongerPost input) {
							return (input!=null && !TextUtils.isEmpty(input.shortText))?new ShortenedData(input.shortText.substring(extraTextSize), input.id):null;
						}
					}));
		}
	}

	private TweetShortenerTwitLonger() {}

	@Override
	public String getId(StringUrlSpan body) {
		if (body!=null) {
			URLSpan[] spans = body.getUrlSpans();
			for (int i = 0; i < spans.length; i++) {
				Matcher m = TWITLONGER_PATTERN.matcher(spans[i].getURL());
				if (m.find()) {
					return m.group().substring("http://tl.gd/".length());
				}
			}
		}
		return null;
	}

	/**
	 * With an extra size of 0 the short text is kept whole. updatePostId uses it and discards the
	 * parsed result.
	 */
	private static final BaseResponseHandler<ShortenedData> RESULT_SHORTEN = new BaseResponseHandler<>(new ResponseToTwitLongerShortened(0));

	@Override
	public StringUrlSpan getExpandedText(Account<TwitterNetwork> account, Spannable body, String twitloId) {
		try {
			String longBody;

			// Without an account, the public read endpoint is used, and the content is cut out of
			// the XML by its tags. A missing tag makes substring throw, which the generic catch
			// handles.
			if (account!=null) {
				HttpTwitterRequestEcho.Builder builder = new HttpTwitterRequestEcho.Builder(account);
				builder.setUrl(API_URL+"/"+twitloId);
				builder.setResponseHandler(RESULT_PARSER);
				HttpTwitterRequestEcho request = (HttpTwitterRequestEcho) builder.build();
				request.setHeader("X-API-KEY", API_KEY);
				longBody = (String) TopheClient.parseRequest(request);
			} else {
				HttpRequestGet.Builder builder = new HttpRequestGet.Builder();
				builder.setUrl("http://www.twitlonger.com/api_read/"+twitloId);
				builder.setResponseHandler(BodyToString.RESPONSE_HANDLER);
				String longTextXml = (String) TopheClient.parseRequest((TypedHttpRequest) builder.build());
				longBody = longTextXml.substring(longTextXml.indexOf("<content>")+"<content>".length(), longTextXml.indexOf("</content>"));
				longBody = HtmlEntities.decode(longBody);
			}

			final boolean cutText;
			// Caps very long posts, keeping 7996 characters plus an ellipsis and a space.
			if (longBody.length()>8000) {
				cutText = true;
				longBody = longBody.substring(0, 8000-4)+"… ";
			} else
				cutText = false;

			SpannableStringBuilder expandedText = new SpannableStringBuilder(body);

			// Locates where the long text's first 24 characters already appear in the tweet.
			// Offset 0 is assumed when they are not found.
			int startString = expandedText.toString().indexOf(longBody.substring(0, 24));
			if (startString==-1) {
				startString = 0;
			}

			String endText = " (cont) tl.gd/"+twitloId;
			int cutIndex = expandedText.toString().indexOf(endText);
			if (cutIndex==-1) {
				// failsafe
				endText = " tl.gd/"+twitloId;
				cutIndex = expandedText.toString().indexOf(endText);
			}
			if (cutIndex!=-1) {
				// remove the TL link
				cutIndex = expandedText.toString().substring(0, cutIndex).trim().length()+1;

				// Only the first tl.gd span is removed. Text after its end is kept as a suffix,
				// and linkStop stays at the end of the text when no span matches.
				int linkStop = expandedText.length();
				URLSpan[] spans = expandedText.getSpans(0, expandedText.length(), URLSpan.class);
				for (int i = 0; i < spans.length; i++) {
					Matcher m = TWITLONGER_PATTERN.matcher(spans[i].getURL());
					if (m.find()) {
						linkStop = expandedText.getSpanEnd(spans[i]);
						expandedText.removeSpan(spans[i]);
						break;
					}
				}

				CharSequence suffix = cutText?body.subSequence(linkStop, body.length()):expandedText.subSequence(linkStop, body.length());

				expandedText = new SpannableStringBuilder(body.subSequence(0, cutIndex));
				HtmlEntities.decodeInPlace(expandedText);
				// Skips the part of the long text that the tweet already shows, measured from
				// startString, then links URLs, hashtags and mentions in what remains.
				SpannableStringBuilder replaceText = new SpannableStringBuilder(longBody.substring(cutIndex-startString));
				TextFormatter.linkify(replaceText);
				FilterHashtag.linkify(replaceText);
				FilterTweeter.linkify(replaceText);
				expandedText.append(replaceText);
				expandedText.append(suffix);
			}
			return StringUrlSpan.fromSpannable(expandedText);

		} catch (HttpException e) {
			// Temporary failures log only the message, while other HTTP errors log the whole
			// exception.
			if (e.isTemporaryFailure())
				AppLogger.getInstance().w("PlumeSocial", "I/O exception for twitlonger: "+twitloId+" "+e.getMessage());
			else
				AppLogger.getInstance().w("PlumeSocial", "HTTP getting twitlonger: "+twitloId, e);
		} catch (Exception e) {
			AppLogger.getInstance().e("PlumeSocial", "Error getting twitlonger: "+twitloId+" "+e.getMessage());
		}
		return null;
	}

	@Override
	public ShortenedData getShortenedText(Account<TwitterNetwork> account, String longText, TouitId<TwitterNetwork> replyTo, final int extraTextSize) throws ServerException, HttpException {
		// The size matches the one or two fields added below.
		HttpBodyUrlEncoded tlBody = new HttpBodyUrlEncoded(replyTo!=null?2:1);
		StringBuilder sb = new StringBuilder();
		if (extraTextSize>0) {
			// placeholder prefix taking extraTextSize characters
			if (extraTextSize>24) {
				sb.append("https://pic.twitter.com/");
				for (int i=25; i<extraTextSize; i++)
					sb.append('x');
				sb.append(' ');
			} else if (extraTextSize>14) {
				sb.append("https://t.co/");
				for (int i=14; i<extraTextSize; i++)
					sb.append('x');
				sb.append(' ');
			} else {
				for (int i=1; i<extraTextSize; i++)
					sb.append('x');
				sb.append(' ');
			}
		}
		sb.append(longText);
		tlBody.add("content", sb.toString());
		if (replyTo!=null)
			tlBody.add("reply_to_id", replyTo.getString());

		HttpTwitterRequestEcho.Builder builder = new HttpTwitterRequestEcho.Builder(account);
		builder.setBody(tlBody);
		builder.setUrl(API_URL);
		// A new handler is built per call because the stripped prefix length varies with
		// extraTextSize.
		builder.setResponseHandler(new BaseResponseHandler<>(new ResponseToTwitLongerShortened(extraTextSize)));
		HttpTwitterRequestEcho request = (HttpTwitterRequestEcho) builder.build();
		request.setHeader("X-API-KEY", API_KEY);
		// Unlike getExpandedText, failures propagate to the caller as exceptions.
		return (ShortenedData) TopheClient.parseRequest(request);
	}

	/**
	 * Sends a PUT that links post postId to the given tweet id. The response is parsed, but its
	 * result is ignored.
	 */
	public void updatePostId(TwitterAccount twitterAccount, String postId, TweetId twitterId) throws ServerException, HttpException {

		HttpBodyUrlEncoded tlBody = new HttpBodyUrlEncoded(1);
		tlBody.add("twitter_status_id", twitterId.getString());

		HttpTwitterRequestEcho.Builder builder = new HttpTwitterRequestEcho.Builder<>(twitterAccount);
		builder.setBody(tlBody);
		builder.setUrl(API_URL+"/"+String.valueOf(postId));
		builder.setHttpMethod("PUT");
		builder.setResponseHandler(RESULT_SHORTEN);
		HttpTwitterRequestEcho request = (HttpTwitterRequestEcho) builder.build();
		request.setHeader("X-API-KEY", API_KEY);
		TopheClient.parseRequest(request);
	}
}
