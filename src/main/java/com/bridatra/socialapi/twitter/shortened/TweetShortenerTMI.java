/*
 * Moves long tweet text to and from a link-shortening service. getId finds the service's link
 * among a tweet's URL spans. getExpandedText fetches that link as JSON through RESULT_EXPAND and
 * puts the long text in place of the trailing "... link". getShortenedText posts the text behind a
 * placeholder prefix of extraTextSize characters, and ResponseToShortenedTMI cuts that prefix off
 * the short text it gets back. When expansion fails, the error is logged and the result is null.
 */
package com.bridatra.socialapi.twitter.shortened;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.BaseHttpRequest;
import co.tophe.BaseResponseHandler;
import co.tophe.HttpDataParserException;
import co.tophe.HttpException;
import co.tophe.HttpRequestGet;
import co.tophe.ServerException;
import co.tophe.TopheClient;
import co.tophe.TypedHttpRequest;
import co.tophe.UriParams;
import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.ParserException;
import co.tophe.parser.Transformer;

import com.google.gson.annotations.SerializedName;
import com.bridatra.TextFormatter;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// http://tmi.me/
public class TweetShortenerTMI implements TweetShortener {

	public static final TweetShortenerTMI INSTANCE = new TweetShortenerTMI();

	private static final String TMIME_API_KEY = "YOUR_TMI_API_KEY";
	/**
	 * Case-insensitive, with an optional "m." host prefix; the path holds only letters, digits,
	 * underscores and hyphens.
	 */
	private static final Pattern TMIME_PATTERN = Pattern.compile("(?i)http://(m\\.)?tmi.me/[a-z0-9_-]+");

	private static class TMIPost {
		@SerializedName("tweet") String longText;
		@SerializedName("short") String shortText;
		@SerializedName("link") String link;
	}
	private static final BaseResponseHandler<String> RESULT_EXPAND = new BaseResponseHandler<>(BodyTransformChain.createBuilder(new GsonBody<>(TMIPost.class))
			.addDataTransform(new Transformer<TMIPost, String>() {
				@Override protected String transform(TMIPost input) {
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
	 * Private, so INSTANCE is the only object.
	 */
	private TweetShortenerTMI() {}

	@Override
	public String getId(StringUrlSpan body) {
		// Returns only the matched part of the first URL span that matches, not that span's whole
		// URL.
		URLSpan[] spans = body.getUrlSpans();
		for (int i = 0; i < spans.length; i++) {
			Matcher m = TMIME_PATTERN.matcher(spans[i].getURL());
			if (m.find()) {
				return m.group();
			}
		}
		return null;
	}

	@Override
	public StringUrlSpan getExpandedText(Account<TwitterNetwork> account, Spannable body, String twitloId) {
		String link = twitloId;
		// Ids taken from getId already start with http; this covers bare ids.
		if (!link.startsWith("http"))
			link = "http://"+link;
		try {

			HttpRequestGet.Builder builder = new HttpRequestGet.Builder();
			UriParams params = new UriParams(1);
			params.add("format", "json");
			builder.setUrl(link, params);
			builder.setResponseHandler(RESULT_EXPAND);

			String longBody = (String) TopheClient.parseRequest((TypedHttpRequest) builder.build());

			SpannableStringBuilder expandedText = new SpannableStringBuilder(body);

			final String bodyString = expandedText.toString();
			// Finds where the long text's first 24 characters sit in the tweet, such as after an
			// "RT @name: " prefix. A long body shorter than 24 characters throws here, and the
			// generic catch then returns null.
			int startString = bodyString.indexOf(longBody.substring(0, 24));
			if (startString==-1) {
				startString = 0;
			}

			final String endText = "... "+link.substring(7);
			// When that ending is absent, the tweet comes back unchanged, as a new StringUrlSpan.
			int cutIndex = expandedText.toString().lastIndexOf(endText);
			if (cutIndex!=-1) {
				// Only the first span whose URL matches is removed, so the inserted text carries
				// no short link.
				URLSpan[] spans = expandedText.getSpans(0, expandedText.length(), URLSpan.class);
				for (int i = 0; i < spans.length; i++) {
					Matcher m = TMIME_PATTERN.matcher(spans[i].getURL());
					if (m.find()) {
						expandedText.removeSpan(spans[i]);
						break;
					}
				}

				// The long text is offset by startString. With startString 10 and cutIndex 50, the
				// suffix starts at index 40 of the long body, the point where the shortened copy
				// was cut.
				SpannableStringBuilder suffix = new SpannableStringBuilder(longBody.substring(cutIndex-startString));
				// The suffix is inserted as plain text, so links, hashtags and mentions have to be
				// linked again here.
				TextFormatter.linkify(suffix);
				FilterHashtag.linkify(suffix);
				FilterTweeter.linkify(suffix);
				expandedText.replace(cutIndex, cutIndex+endText.length(), suffix);
			}

			return StringUrlSpan.fromSpannable(expandedText);

		} catch (TwitterException e) {
			AppLogger.getInstance().w("PlumeSocial", "HTTP getting tmi.me: "+link, e);
		} catch (HttpException e) {
			if (e.isTemporaryFailure())
				AppLogger.getInstance().w("PlumeSocial", "I/O exception for tmi.me: "+link+" "+e.getMessage());
			else if (e instanceof HttpDataParserException)
				AppLogger.getInstance().e("PlumeSocial", "Parser exception for tmi.me: "+link+" "+((HttpDataParserException)e).getCause().getSourceData());
			else if (e.getCause() instanceof ParserException)
				AppLogger.getInstance().w("PlumeSocial", "Parser exception for tmi.me: "+link, e.getCause());
			else
				AppLogger.getInstance().w("PlumeSocial", "HTTP getting tmi.me: "+link, e);
		} catch (Exception e) {
			AppLogger.getInstance().e("PlumeSocial", "Error getting tmi.me: "+link, e);
		}
		// Null makes Expander keep the tweet as it was.
		return null;
	}

	private static class ResponseToShortenedTMI extends BodyTransformChain<ShortenedData> {
		ResponseToShortenedTMI(final int extraTextSize) {
			super(BodyTransformChain.createBuilder(new GsonBody<>(TMIPost.class))
					.addDataTransform(new Transformer<TMIPost, ShortenedData>() {
						@Override protected ShortenedData transform(TMIPost input) {
							// The first extraTextSize characters are the placeholder prefix. A
							// null or empty short text gives null.
							return (input!=null && !TextUtils.isEmpty(input.shortText))?new ShortenedData(input.shortText.substring(extraTextSize), input.link):null;
						}
					}));
		}
	}

	@Override
	public ShortenedData getShortenedText(Account<TwitterNetwork> account, String text, TouitId<TwitterNetwork> replyTo, int extraTextSize) throws ServerException, HttpException {
		// Capacity 6 leaves room for the in_reply field.
		HttpBodyUrlEncoded tmiBody = new HttpBodyUrlEncoded(replyTo!=null?6:5);
		tmiBody.add("application", "YOUR_APPLICATION_ID");
		tmiBody.add("api_key", TMIME_API_KEY);
		tmiBody.add("username", account.getUser().getScreenName());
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
				// 5 gives 4 x's + space = 5.
				for (int i=1; i<extraTextSize; i++)
					sb.append('x');
				sb.append(' ');
			}
		}
		sb.append(text);
		tmiBody.add("message", sb.toString());
		tmiBody.add("direct_message", "0");
		if (replyTo!=null)
			tmiBody.add("in_reply", replyTo.toString());

		BaseHttpRequest<ShortenedData, ServerException> req = new BaseHttpRequest.Builder<ShortenedData, ServerException>()
				.setBody(tmiBody)
				.setUrl("http://tmi.me/api/new.php")
				.setResponseHandler(new BaseResponseHandler<>(new ResponseToShortenedTMI(extraTextSize)))
				.build();

		// Throws ServerException or HttpException to the caller; there is no catch here, unlike
		// getExpandedText.
		return TopheClient.parseRequest(req);
	}

}
