/*
 * Stores and reads a per-column read position on the lastread endpoint, using asynchronous HTTP
 * tasks. markColumn checks its inputs, then builds a JSON body that maps each column's collection
 * key to the tweet id and posts it with a MarkRequest built from the column's account.
 * queryMarkColumn sends a LastReadRequest that lists the collection keys, then parses the id
 * stored for the first column. Reads and writes both use getCollectionKey to name their entries,
 * so they address the same ones. buildLastReadUri gives both requests the same endpoint, api_key
 * and username. Results reach callers only through the reader and writer callbacks.
 */
package com.bridatra.touiteur;

import android.net.Uri;
import android.text.TextUtils;

import co.tophe.BaseHttpRequest;
import co.tophe.BasicHttpConfig;
import co.tophe.HttpConfig;
import co.tophe.HttpEngine;
import co.tophe.HttpRequestInfo;
import co.tophe.HttpTimeoutException;
import co.tophe.HttpUriParameters;
import co.tophe.RawHttpRequest;
import co.tophe.ServerException;
import co.tophe.UriParams;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;
import co.tophe.body.HttpBodyJSON;
import co.tophe.body.HttpBodyParameters;
import co.tophe.log.LoggerTagged;
import co.tophe.parser.BodyToJSONObject;
import co.tophe.parser.BodyToString;

import com.bridatra.http.twitter.HttpTwitterRequestEcho;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.TouiteurLog;

import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manage the &quot;read position&quot;.<br/>
 * It's a central location where you can store and get the last read tweet for one column<br/>
 * The implementation uses {@link TweetMarkerReader} and {@link TweetMarkerWriter} to asynchronously return the results
 */
public class TweetMarker {

	/**
	 * Debug logger. Every use is guarded by a null check, and the failure path of markColumn falls
	 * back to TouiteurLog when it is null.
	 */
	static final LoggerTagged logger = null;

	/**
	 * Receive the result for a {@link ColumnView}
	 */
	public interface TweetMarkerReader {

		/**
		 * The handler for {@link #queryMarkColumn(ColumnView, TweetMarkerReader)}
		 * @param columnView the requested column
		 * @param tweetId the requested tweet id or {@link TweetId#INVALID_VALUE} if there is an error
		 */
		void onTweetMarkerReceived(ColumnView columnView, TweetId tweetId);
	}

	/**
	 * The feedback of a mark update
	 */
	public interface TweetMarkerWriter {

		/**
		 * The handler for {@link #markColumn(ColumnView, TweetId, TweetMarkerWriter)}
		 * @param columnView the targeted column
		 * @param success true if the marking went OK, false otherwise
		 */
		void onTweetMarkerWritten(ColumnView columnView, boolean success);
	}

	/**
	 * Builds a tag from "tweetmarker:", then "in" for reads or "out" for writes, then the
	 * Arrays.toString of the column ids, then the account's screen name when there is one. A read
	 * and a write for the same column therefore get different tags.
	 */
	private static String buildTaskTag(ColumnView column, boolean inbound) {
		StringBuilder taskTag = new StringBuilder(64);
		taskTag.append("tweetmarker:").append(inbound ? "in" : "out").append(Arrays.toString(column.getColumnIDs()));
		if (column.getUserAccount()!=null)
			taskTag.append(column.getUserAccount().getScreenName());
		return taskTag.toString();
	}

	/**
	 * Set a &quot;marker&quot; for a column. Use {@link #queryMarkColumn(ColumnView, TweetMarkerReader)} to read it back
	 * @param columnView the column to store the marker for
	 * @param latestTweetId the last read tweet id
	 * @param writer the result of the operation
	 */
	public void markColumn(final ColumnView columnView, final TweetId latestTweetId, final TweetMarkerWriter writer) {
		// Each early return reports false synchronously on the caller's thread, before any request
		// exists, so a null or invalid id is never sent.
		if (latestTweetId == null || latestTweetId.isInvalid()) {
			writer.onTweetMarkerWritten(columnView, false);
			return;
		}

		// Only Twitter user accounts are marked, and the username in the request URI comes from
		// this account.
		if (columnView.getUserAccount()==null || !(columnView.getUserAccount().getNetworkClass()==TwitterNetwork.class)) {
			writer.onTweetMarkerWritten(columnView, false);
			return;
		}

		if (!AppUtils.hasNetworkConnection()) {
			writer.onTweetMarkerWritten(columnView, false);
			return;
		}

		// getAccount supplies the account that MarkRequestBuilder is built with, so it must be
		// present before the request is made.
		if (columnView.getAccount()==null) {
			writer.onTweetMarkerWritten(columnView, false);
			return;
		}

		if (logger != null)
			logger.d(columnView+" markColumn id:"+latestTweetId);

		// Adds one entry per column. For example, a timeline and a mentions column marked with id
		// 123 give {"timeline":{"id":123},"mentions":{"id":123}}. Columns without a collection key
		// are skipped, and if none has a key the body is an empty object.
		JSONObject jsonParams = new JSONObject();
		// A JSONException from put is swallowed, and any entries added before it are still posted.
		try {
			for (int i=0; i < columnView.getColumnIDs().length; i++) {
				String markName = getCollectionKey(columnView.getColumnIDs()[i]);
				if (!TextUtils.isEmpty(markName)) {
					JSONObject jsonColumn = new JSONObject();
					jsonColumn.put("id", latestTweetId.id);
					jsonParams.put(markName, jsonColumn);
				}
			}
		} catch (JSONException ignore) {
		}

		final HttpBodyJSON bodyJson = new HttpBodyJSON(jsonParams);
		final MarkRequest request = new MarkRequest(columnView, bodyJson);

		// Outbound tag for this write; see buildTaskTag.
		final String mTaskTag=buildTaskTag(columnView, false);
		// The engine runs the typed MarkRequest, whose BodyToString handler makes the result the
		// raw response text. The same stats tag is used for reads.
		final HttpEngine<String, ServerException> engine = new HttpEngine.Builder<String, ServerException>()
				.setTypedRequest(request)
				.setThreadStatsTag(161)
				.build();
		new AsyncTask.Builder<String, ServerException>()
				.setHttpEngine(engine)
				.setTaskTag(mTaskTag)
				.setHttpAsyncCallback(new BaseAsyncCallback<String, ServerException>() {
					@Override
					public void onAsyncResult(String tweetCreatedId) {
						handleMarked(tweetCreatedId);
					}

					// The response text is not inspected, so any successful result counts as a
					// written marker.
					public void handleMarked(String tweetCreatedId) {
						if (logger != null)
							logger.d(columnView +" TweetMarker marked to "+latestTweetId);
						if (writer!=null)
							writer.onTweetMarkerWritten(columnView, true);
					}

					// Request and server errors are logged and reported to the writer as false.
					@Override
					public void onAsyncFailed(Throwable e) {
						if (logger != null)
							logger.d(columnView +" markColumn failed:"+e+" id:"+ latestTweetId, e);
						else
							TouiteurLog.i(TweetMarker.class, columnView +" markColumn failed:"+e+" id:"+ latestTweetId, e);
						if (writer!=null)
							writer.onTweetMarkerWritten(columnView, false);
					}
				})
				.execute();
	}

	/**
	 * Retrieve the last read message id
	 * @param columnView the targeted column
	 * @param receiver the result of the operation
	 */
	public void queryMarkColumn(final ColumnView columnView, final TweetMarkerReader receiver) {
		if (logger != null)
			logger.d(columnView +" queryMarkColumn receiver:"+ receiver);

		// Unlike markColumn, this method checks nothing first. Without a Twitter user account the
		// URI simply carries no username.
		final LastReadRequest request = new LastReadRequest(columnView);
		final String taskTag = buildTaskTag(columnView, true);
		final HttpEngine<JSONObject, ServerException> engine = new HttpEngine.Builder<JSONObject, ServerException>()
				.setTypedRequest(request)
				.setThreadStatsTag(161)
				.build();
		new AsyncTask.Builder<JSONObject, ServerException>()
				.setHttpEngine(engine)
				.setTaskTag(taskTag)
				.setHttpAsyncCallback(new BaseAsyncCallback<JSONObject, ServerException>() {
					@Override
					public void onAsyncResult(JSONObject responseJsonObject) {
						handleReceived(responseJsonObject);
					}

					public void handleReceived(JSONObject responseJsonObject) {
						// Starts invalid so that every exit path, early returns included, hands
						// the receiver INVALID_VALUE unless an id was parsed.
						TweetId tag = TweetId.INVALID_VALUE;
						try {
							if (logger != null)
								logger.d(columnView +" queryMarkColumn received:"+ responseJsonObject+" for "+ request);

							// Only the first column's key is read, even when several collections
							// were requested. For example, the response {"timeline":{"id":"456"}}
							// for a timeline column yields id 456, and a missing or null key
							// leaves the tag invalid.
							String collectionKey = getCollectionKey(columnView.getColumnIDs()[0]);
							if (responseJsonObject==null || responseJsonObject.isNull(collectionKey))
								return;
							JSONObject jsonTag = responseJsonObject.optJSONObject(collectionKey);
							if (!jsonTag.isNull("id")) {
								try {
									// optString accepts the id as a JSON string or a number, so
									// "456" and 456 both parse to 456. A non-numeric value is
									// logged and leaves the tag invalid.
									tag = TweetId.fromId(Long.parseLong(jsonTag.optString("id")));
								} catch (NumberFormatException e) {
									TouiteurLog.w(TweetMarker.class, columnView +" queryMarkColumn invalid value:'"+responseJsonObject+"'", e);
								}
							}
						} finally {
							if (logger != null)
								logger.d(columnView +" TweetMarker got:"+tag+" receiver:"+ receiver);
							// Placed in the finally block so the receiver is called once per
							// response, whether parsing succeeded, returned early or threw.
							receiver.onTweetMarkerReceived(columnView, tag);
						}
					}

					@Override
					public void onAsyncFailed(Throwable e) {
						if (logger != null)
							logger.d(columnView +" TweetMarker got error:"+e);
						// The receiver is told first. Only a timeout additionally shows an error
						// toast; other failures show nothing to the user.
						receiver.onTweetMarkerReceived(columnView, TweetId.INVALID_VALUE);

						// A timeout is recognized as a SocketTimeoutException, either directly or
						// as the cause, or as the library's HttpTimeoutException.
						if (e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException || e instanceof HttpTimeoutException) {
							String timeoutMsg = getRefreshMessage(columnView.getColumnIDs()[0]);
							if (!TextUtils.isEmpty(timeoutMsg)) {
								String toastMsg;
								// The account name is added only when several Twitter accounts are
								// authorized, so the toast says which one timed out.
								if (AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class) && columnView.getAccount()!=null)
									toastMsg = Touiteur.appContext.getString(R.string.tweetmarker_timeout_account, timeoutMsg, columnView.getAccount().getAccountName());
								else
									toastMsg = Touiteur.appContext.getString(R.string.tweetmarker_timeout, timeoutMsg);
								PlumeToaster.showToastError(Touiteur.appContext, toastMsg);
							}
						}
					}
				})
				.execute();
	}

	/**
	 * Maps a column's mode to the label used in the timeout toast. A null column or an unhandled
	 * mode returns null, which suppresses the toast.
	 */
	private static String getRefreshMessage(ColumnID refreshedList) {
		if (refreshedList==null)
			return null;
		switch(refreshedList.mMode) {
			case TIMELINE:
				return Touiteur.appContext.getString(R.string.msg_refreshing_timelinemode);
			case MENTIONS:
				return Touiteur.appContext.getString(R.string.msg_refreshing_mentionsmode);
			case DMS:
				return Touiteur.appContext.getString(R.string.msg_refreshing_messagesmode);
			case FAV:
				return Touiteur.appContext.getString(R.string.menu_fav);
			case SEARCH:
				// A search column whose id is not -1 shows its search term; a search with id -1,
				// or one that is not a ColumnIDSearch, gets the generic search hint.
				if (refreshedList instanceof ColumnIDSearch && ((ColumnIDSearch) refreshedList).getId()!=-1)
					return Touiteur.appContext.getString(R.string.search_default_name, ((ColumnIDSearch) refreshedList).getSearchTerm());
				else
					return Touiteur.appContext.getString(R.string.search_hint);
			case LIST:
				return Touiteur.appContext.getString(R.string.column_type_list);
		}
		return null;
	}

	/**
	 * Maps a column to its collection name, which serves as the JSON key when writing and the
	 * collection parameter when reading. For example, a ColumnIDSearch with id 42 gives
	 * "searches.42" and a ColumnIDList with id 7 gives "lists.7".
	 */
	private static String getCollectionKey(ColumnID column) {
		if (column==null)
			return null;

		switch (column.mMode) {
			case TIMELINE:
				return "timeline";
			case MENTIONS:
				return "mentions";
			case DMS:
				return "messages";
			case FAV:
				return "favorites";
			case SEARCH:
				if (column instanceof ColumnIDSearch) {
					int searchId = ((ColumnIDSearch) column).getId();
					// A search with id -1 has no key of its own. It falls through to the LIST
					// case, which returns a key only for a ColumnIDList and otherwise returns
					// null.
					if (searchId!=-1)
						return "searches."+searchId;
				}
				// fall through
			case LIST:
				if (column instanceof ColumnIDList)
					return "lists."+((ColumnIDList) column).getId();
		}
		return null;
	}

	/**
	 * Both requests use this URI. The username parameter follows api_key only for a Twitter user
	 * account.
	 */
	private static Uri buildLastReadUri(ColumnView columnView) {
		Uri.Builder builder = Uri.parse("https://api.tweetmarker.net/v2/lastread").buildUpon();
		builder.appendQueryParameter("api_key", "YOUR_TWEETMARKER_API_KEY");
		if (columnView.getUserAccount()!=null && columnView.getUserAccount().getNetworkClass()==TwitterNetwork.class)
			builder.appendQueryParameter("username", columnView.getUserAccount().getScreenName());
		return builder.build();
	}

	/**
	 * Write request built through HttpTwitterRequestEcho with the column's account; it carries the
	 * JSON body and a 10 second read timeout.
	 */
	private static class MarkRequest extends HttpTwitterRequestEcho<String, ServerException> {

		/**
		 * A 10 second read timeout, half of the 20 seconds allowed for reads.
		 */
		private final static HttpConfig config = new BasicHttpConfig() {
			@Override
			public int getReadTimeout(HttpRequestInfo connection) {
				return 10 * 1000;
			}
		};

		public MarkRequest(ColumnView columnView, HttpBodyParameters body) {
			this(buildRequestBuilder(columnView, body));
		}

		public MarkRequest(MarkRequestBuilder builder) {
			super(builder);
			setHttpConfig(config);
		}

		/**
		 * The body, the lastread URI and the string response handler are all set before the
		 * builder constructs the request.
		 */
		private static MarkRequestBuilder buildRequestBuilder(ColumnView columnView, HttpBodyParameters body) {
			MarkRequestBuilder builder = new MarkRequestBuilder(columnView.getAccount());
			builder.setBody(body);
			builder.setUri(buildLastReadUri(columnView));
			builder.setResponseHandler(BodyToString.RESPONSE_HANDLER);
			return builder;
		}

		/**
		 * Replaces the api_key value with *** in the request's string form, which the debug logs
		 * print.
		 */
		@Override
		protected String getToStringExtra() {
			return super.getToStringExtra().replace("YOUR_TWEETMARKER_API_KEY", "***");
		}
	}

	/**
	 * Read request for one or more collections; BodyToJSONObject parses its response into a
	 * JSONObject.
	 */
	private static class LastReadRequest extends BaseHttpRequest<JSONObject, ServerException> {

		private final static HttpConfig config = new BasicHttpConfig() {
			@Override
			public int getReadTimeout(HttpRequestInfo connection) {
				return 20*1000;
			}
		};

		public LastReadRequest(ColumnView columnView) {
			// The URL is the shared lastread URI plus one collection parameter for each column
			// that has a key.
			super((BaseHttpRequest.AbstractBuilder) ((LastReadRequestBuilder) new LastReadRequestBuilder()
					.setUrl(buildLastReadUri(columnView).toString(), buildParameters(columnView)))
					.setResponseHandler(BodyToJSONObject.RESPONSE_HANDLER));
			setHttpConfig(config);
		}

		/**
		 * Constructor used by LastReadRequestBuilder.createRequest; it applies only what the
		 * builder holds.
		 */
		public LastReadRequest(LastReadRequestBuilder builder) {
			super(builder);
		}

		private static HttpUriParameters buildParameters(ColumnView columnView) {
			// Repeats the collection parameter, so timeline and mentions columns give
			// collection=timeline&collection=mentions. Columns without a key are left out.
			HttpUriParameters uri = new UriParams(columnView.getColumnIDs().length);
			for (ColumnID col : columnView.getColumnIDs()) {
				String collectionKey = getCollectionKey(col);
				if (!TextUtils.isEmpty(collectionKey))
					uri.add("collection", collectionKey);
			}
			return uri;
		}

		/**
		 * Masks the api_key value in the string form, as MarkRequest does.
		 */
		@Override
		protected String getToStringExtra() {
			return super.getToStringExtra().replace("YOUR_TWEETMARKER_API_KEY", "***");
		}
	}

	/**
	 * The build step casts back to this builder type and returns a LastReadRequest through the
	 * createRequest hook.
	 */
	private static class LastReadRequestBuilder extends BaseHttpRequest.AbstractBuilder {

		@Override
		protected RawHttpRequest build(RawHttpRequest.AbstractBuilder builder) {
			return createRequest((LastReadRequestBuilder) builder);
		}

		protected LastReadRequest createRequest(LastReadRequestBuilder builder) {
			return new LastReadRequest(builder);
		}
	}

	/**
	 * Passes the account to the HttpTwitterRequestEcho builder; build casts back to this type and
	 * returns a MarkRequest.
	 */
	private static class MarkRequestBuilder extends HttpTwitterRequestEcho.AbstractBuilder {

		public MarkRequestBuilder(Account account) {
			super(account);
		}

		@Override
		protected RawHttpRequest build(RawHttpRequest.AbstractBuilder builder) {
			return createRequest((MarkRequestBuilder) builder);
		}

		protected MarkRequest createRequest(MarkRequestBuilder builder) {
			return new MarkRequest(builder);
		}
	}
}
