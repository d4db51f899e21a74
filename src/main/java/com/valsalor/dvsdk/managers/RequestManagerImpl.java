/*
 * Sends ad tracking hits through a Volley queue and hands their bookkeeping to RequestService
 * through startService intents. addRequest passes a prepared RequestData to the service.
 * sendRequest turns a RequestData into a Volley GET chosen by its type. Each built request reports
 * back through requestSucceeded or requestFailed, which start the service again with the outcome.
 * The constructor registers this object as the service's callback, opens a writable SQLite
 * database exposed by getDatabase, and asks the service to resend saved requests at startup and
 * whenever a local broadcast says connectivity returned. A bootstrap flag, set by broadcast or by
 * setBootstrapReceived, is exposed for callers to check.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements both the manager API and the callback handed to RequestService. One instance holds
 * the queue, the database handle and the host callbacks for every request it builds.
 */
public class RequestManagerImpl implements RequestManager, RequestManagerCallback {

	/**
	 * Local broadcast action that flips bootstrapExists to true. The receiver registered in the
	 * constructor listens for it next to the connectivity action.
	 */
	public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";
	/**
	 * Starts false and is only ever set to true, either by the receiver or by
	 * setBootstrapReceived. Nothing here resets it.
	 */
	boolean bootstrapExists = false;

	/**
	 * Created once in the constructor. Every request built in this class, bootstrap ones included,
	 * is added to this single queue.
	 */
	private RequestQueue queue;
	final LogsDispatcher logsDispatcher;
	private final RequestUrlBuilder requestUrlBuilder;
	VisitRequestCallback visitRequestCallback;
	/**
	 * Created empty and only handed out by getPendingRequests. A LinkedHashMap keeps entries in
	 * insertion order, keyed by Integer.
	 */
	private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
	private DBHelper mHelper;
	/**
	 * Opened writable in the constructor before the service is first started, and returned as-is
	 * by getDatabase.
	 */
	private SQLiteDatabase mDb;
	private Context mContext;
	/**
	 * Set together with adId by setDVCallback. The measured and viewed callbacks fire only when
	 * both are non-null, while the impression callback checks only this field.
	 */
	private DVCallback dvCallback;
	private String adId;
	/**
	 * Sent as the User-agent header on every request built in this class.
	 */
	final String userAgent;

	/**
	 * Order matters here: the service callback is registered and the database opened before the
	 * startup refresh is started at the end.
	 */
	RequestManagerImpl(Context context, LogsDispatcher logsDispatcher, RequestUrlBuilder requestUrlBuilder, String userAgent) {
		this.logsDispatcher = logsDispatcher;
		queue = Volley.newRequestQueue(context);
		offlineRequestsQueue = new LinkedHashMap<Integer, RequestData>();

		IntentFilter filter = new IntentFilter();
		// For this action the receiver reads a boolean extra named connectivity_status.
		filter.addAction("connectivity_status_changed");
		filter.addAction(BOOTSTRAP_RECEIVED);
		// Set before any startService call in this class, so the service already has this callback
		// when it handles the first refresh.
		RequestService.setManagerCallback(this);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("connectivity_status_changed".equals(action)) {
					// A missing extra falls back to false, so only an explicit true triggers a
					// resend. A lost connection does nothing here.
					boolean haveConnection = intent.getBooleanExtra("connectivity_status", false);
					if(haveConnection) {
						// send all saved requests
						Intent refreshRequestsIntent = new Intent(context, RequestService.class);
						refreshRequestsIntent.setAction("refresh_pending_requests");
						context.startService(refreshRequestsIntent);
					}
				} else if (BOOTSTRAP_RECEIVED.equals(action)) {
					// Same effect as setBootstrapReceived, reached through a local broadcast
					// instead of a direct call.
					bootstrapExists = true;
				}
			}
		}, filter);

		mContext = context;
		mHelper = new DBHelper(context);
		// Opened before the startup refresh below is started, so getDatabase never returns null
		// once construction finishes.
		mDb = mHelper.getWritableDatabase();
		this.requestUrlBuilder = requestUrlBuilder;

		// Asks the service once at startup to resend saved requests, without waiting for a
		// connectivity broadcast.
		Intent refreshRequestsIntent = new Intent(context, RequestService.class);
		refreshRequestsIntent.setAction("refresh_pending_requests");
		context.startService(refreshRequestsIntent);

		this.userAgent = userAgent;
	}

	@Override
	public void setBootstrapReceived() {
		bootstrapExists = true;
	}

	@Override
	public void setVisitRequestCallback(VisitRequestCallback visitRequestCallback) {
		this.visitRequestCallback = visitRequestCallback;
	}

	@Override
	public void setDVCallback(String adId, DVCallback dvCallback) {
		this.dvCallback = dvCallback;
		this.adId = adId;
	}

	@Override
	public void setVisit(Integer count, String impressionId) {
		// Only logs the count and impression id. Neither value is stored.
		logsDispatcher.dispatchMessage("VISIT RECEIVED " + count + " " + impressionId, LogLevel.DEBUG);
	}

	@Override
	public boolean addRequest(BaseRequest request) {
		RequestData requestData = request.prepareRequestData();
		Intent intent = new Intent(mContext, RequestService.class);
		intent.setAction("add_requests_to_que");
		intent.putExtra("get_saved_requests_count", requestData);
		mContext.startService(intent);
		logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + requestData.getRequestType(), LogLevel.DEBUG);
		return true;
	}

	@Override
	public void sendBootstrapRequest(BootstrapRequest request) {
		// Bootstrap requests skip the service and go straight to the Volley queue, so they are not
		// saved for resending.
		queue.add(request.getRequest());
	}

	@Override
	public void sendRequest(RequestData request) {
		logsDispatcher.dispatchMessage("SENDING REQUEST " + request.getRequestType(), LogLevel.INFO);
		// Each type maps to one builder. A type with no case here is logged as sending, then
		// dropped without any request.
		switch (request.getRequestType()) {
			case VisitRequest:
				queue.add(getVisitRequest(request));
				break;
			case MeasureRequest:
				// Fires before the hit is queued, so the host hears the ad was measured even if
				// the request later fails.
				if (dvCallback != null && adId != null) {
					dvCallback.onAdVideoMeasured(adId);
				}
				queue.add(getMeasuredRequest(request));
				break;
			case ViewedRequest:
				// Like the measured case, the viewed callback runs before the network outcome is
				// known.
				if (dvCallback != null && adId != null) {
					dvCallback.onAdVideoViewed(adId);
				}
				queue.add(getViewedRequest(request));
				break;
			case MuteRequest:
				queue.add(getMuteRequest(request));
				break;
			case PauseRequest:
				queue.add(getPauseRequest(request));
				break;
			case BucketsRequest:
				queue.add(getBucketsRequest(request));
				break;
			case ErrorRequest:
				queue.add(getErrorRequest(request));
				break;
			case SyncOperation:
				queue.add(getSyncRequest(request));
				break;
			case BucketsVideoRequest:
				queue.add(getBucketsVideoRequest(request));
				break;
		}
	}

	@Override
	public void requestSucceeded(RequestData requestData, String impressionId) {
		RequestType requestType = requestData.getRequestType();
		logsDispatcher.dispatchMessage("REQUEST " + requestType + " SENT SUCCESSFULLY ", LogLevel.INFO);
		if (dvCallback != null) {
			// Only a visit success reports an impression. adId may still be null here, because
			// only dvCallback is checked.
			switch (requestType) {
				case VisitRequest:
					dvCallback.onAdVideoImpression(adId);
					break;
			}
		}

		// Returns the whole RequestData to the service, including the URL and any impression id a
		// builder set. It uses the same extra key as addRequest.
		Intent intent = new Intent(mContext, RequestService.class);
		intent.setAction("request_sent_successfully");
		intent.putExtra("get_saved_requests_count", requestData);
		mContext.startService(intent);
	}

	@Override
	public void requestFailed(Integer requestId, VolleyError error) {
		// Only the request id reaches the service. The VolleyError is used by the builders for
		// logging and is not forwarded.
		Intent intent = new Intent(mContext, RequestService.class);
		intent.setAction("request_sent_failed");
		intent.putExtra("extra_request_id", requestId);
		mContext.startService(intent);
	}

	@Override
	public LinkedHashMap<Integer, RequestData> getPendingRequests() {
		// Returns the live map rather than a copy, so changes made by callers are seen by every
		// later caller.
		return offlineRequestsQueue;
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	@Override
	public boolean isBootstrapExists() {
		return bootstrapExists;
	}

	/**
	 * Example: on the first send with no stored URL, one is built from the impression id,
	 * additional params, location and the four accumulation values. setRequestUrl then stores it,
	 * so a later send of the same RequestData reuses that exact URL.
	 */
	private Request getMuteRequest(final RequestData request) {
		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildMuteUrl(request.getImpressionId(), request.getAdditionalParams(),
				request.getLongitude(), request.getLatitude(), request.getViewablePortraitAccumulation(),
				request.getViewableLandscapeAccumulation(), request.getPortraitAccumulation(),
				request.getLandscapeAccumulation());
		}
		// Written back so the URL travels with the RequestData to the service through
		// requestSucceeded.
		request.setRequestUrl(url);

		// Method 0 is Volley's GET. The error listener receives HTTP error statuses as well as
		// network failures.
		return new Request<NetworkResponse>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Reports the failure before logging, so the service is told even if decoding the
				// body throws.
				requestFailed(request.getRequestId(), error);
				try {
					// networkResponse is null when no HTTP reply arrived, such as on a timeout or
					// with no connection. In that case only the failure is reported.
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("MUTE LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
				// The body is kept unparsed. Success depends only on Volley treating the status as
				// successful.
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(NetworkResponse response) {
				// The response object is ignored and no impression id is passed. In this class
				// only the visit builder supplies one.
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Built fresh on each call and holds only this one header.
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * Follows the same reuse, write-back, GET and reporting steps as getMuteRequest, with the
	 * pause URL builder and a PAUSE log tag.
	 */
	private Request getPauseRequest(final RequestData request) {
		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildPauseUrl(request.getImpressionId(), request.getAdditionalParams(),
				request.getLongitude(), request.getLatitude(), request.getViewablePortraitAccumulation(),
				request.getViewableLandscapeAccumulation(), request.getPortraitAccumulation(),
				request.getLandscapeAccumulation());
		}
		request.setRequestUrl(url);

		return new Request<NetworkResponse>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("PAUSE LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(NetworkResponse response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * The buckets URL takes measured milliseconds and the buckets value instead of additional
	 * params.
	 */
	private Request getBucketsRequest(final RequestData request) {
		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildBucketsUrl(request.getImpressionId(), request.getMeasuredMilliseconds(),
				request.getBuckets(), request.getLongitude(), request.getLatitude(),
				request.getViewablePortraitAccumulation(), request.getViewableLandscapeAccumulation(),
				request.getPortraitAccumulation(), request.getLandscapeAccumulation());
		}
		request.setRequestUrl(url);

		return new Request<NetworkResponse>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("BUCKETS LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(NetworkResponse response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * Adds the quarter number, audio bucket and additional params to the buckets fields. Its body
	 * log shares the BUCKETS tag with getBucketsRequest, so the two cannot be told apart in logs.
	 */
	private Request getBucketsVideoRequest(final RequestData request) {
		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildVideoBucketsUrl(request.getImpressionId(), request.getQuarterNumber(),
				request.getMeasuredMilliseconds(), request.getBuckets(), request.getAudioBucket(),
				request.getAdditionalParams(), request.getLongitude(), request.getLatitude(),
				request.getViewablePortraitAccumulation(), request.getViewableLandscapeAccumulation(),
				request.getPortraitAccumulation(), request.getLandscapeAccumulation());
		}
		request.setRequestUrl(url);

		return new Request<NetworkResponse>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("BUCKETS LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(NetworkResponse response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * The error report URL carries only impression id, milliseconds, error message and location,
	 * with no accumulation values.
	 */
	private Request getErrorRequest(final RequestData request) {

		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildErrorUrl(request.getImpressionId(), request.getMeasuredMilliseconds(),
				request.getErrorMessage(), request.getLongitude(), request.getLatitude());
		}
		request.setRequestUrl(url);

		return new Request<ErrorRequest>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Logged at ERROR level before the failure is reported to the service.
				logsDispatcher.dispatchMessage("ERROR FAILED", LogLevel.ERROR);
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("ERROR LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Response<ErrorRequest> parseNetworkResponse(NetworkResponse response) {
				// The body is discarded and null is delivered. deliverResponse never reads it, so
				// success still reaches requestSucceeded.
				return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(ErrorRequest response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * Builds the measured URL from ad width and height as well as params, milliseconds, location
	 * and the accumulation values.
	 */
	private Request getMeasuredRequest(final RequestData request) {

		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildMeasuredUrl(request.getImpressionId(), request.getAdWidth(), request.getAdHeight(),
				request.getAdditionalParams(), request.getMeasuredMilliseconds(), request.getLongitude(),
				request.getLatitude(), request.getViewablePortraitAccumulation(), request.getViewableLandscapeAccumulation(),
				request.getPortraitAccumulation(), request.getLandscapeAccumulation());
		}
		request.setRequestUrl(url);

		// Uses a raw Request type, which is why deliverResponse below takes a plain Object.
		return new Request(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logsDispatcher.dispatchMessage("MEASURED FAILED", LogLevel.ERROR);
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("MEASURED LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response parseNetworkResponse(NetworkResponse response) {
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(Object response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * The sync URL pairs the native impression id with the JavaScript impression id and location.
	 * The start log is written when the request is built, not when it is sent.
	 */
	private Request getSyncRequest(final RequestData request) {

		logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);
		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildSyncUrl(
				request.getImpressionId(), request.getJsImpressionId(),
				request.getLongitude(), request.getLatitude());
		}
		request.setRequestUrl(url);

		return new Request(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logsDispatcher.dispatchMessage("SYNC FAILED", LogLevel.ERROR);
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("SYNC LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response parseNetworkResponse(NetworkResponse response) {
				// Logged in parseNetworkResponse, which Volley runs on its network thread before
				// delivery reaches requestSucceeded.
				logsDispatcher.dispatchMessage("SYNC REQUEST SUCCEEDED", LogLevel.INFO);
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(Object response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * The viewed URL adds the init time and the isNative flag to the shared milliseconds, location
	 * and accumulation values.
	 */
	private Request getViewedRequest(final RequestData request) {

		final String url;
		if (request.getRequestUrl() != null) {
			url = request.getRequestUrl();
		} else {
			url = requestUrlBuilder.buildViewedUrl(request.getImpressionId(), request.getInitTimeMilliseconds(),
				request.getMeasuredMilliseconds(), request.getLongitude(), request.getLatitude(),
				request.getViewablePortraitAccumulation(), request.getViewableLandscapeAccumulation(),
				request.getPortraitAccumulation(), request.getLandscapeAccumulation(), request.isNative());
		}
		request.setRequestUrl(url);

		return new Request(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logsDispatcher.dispatchMessage("VIEWED FAILED", LogLevel.ERROR);
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("VIEWED LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response parseNetworkResponse(NetworkResponse response) {
				return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(Object response) {
				requestSucceeded(request, null);
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}

	/**
	 * Unlike the other builders, a stored URL is not reused unchanged: any additional params are
	 * appended to it.
	 */
	private Request getVisitRequest(final RequestData request) {

		final String url;
		if (request.getRequestUrl() != null) {
			String additionalParams = request.getAdditionalParams();
			if (additionalParams != null) {
				// Example: stored URL path?k=1 with additional params a=2 gives path?k=1&a=2.
				// Nothing checks whether the stored URL already holds a query.
				url = request.getRequestUrl() + '&' + additionalParams;
			} else {
				url = request.getRequestUrl();
			}
		} else {
			// With no stored URL, the builder takes the additional params directly, along with the
			// API key, web view URL, window name, view count, JavaScript flag, location and tag
			// info.
			url = requestUrlBuilder.buildVisitUrl(request.getApiKey(), request.getWebViewUrl(),
				request.getMainWindowName(), request.getViewsFoundCount(), request.isJavaScriptEnabled(),
				request.getLongitude(), request.getLatitude(), request.getTagInfo(), request.getAdditionalParams());
		}
		request.setRequestUrl(url);

		return new Request<Visit>(0, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
				requestFailed(request.getRequestId(), error);
				try {
					if (error.networkResponse != null) {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						logsDispatcher.dispatchMessage("VISIT LOG:" + responseBody, LogLevel.DEBUG);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}) {

			@Override
			protected Response<Visit> parseNetworkResponse(NetworkResponse response) {
				// Decoded with the platform default charset, unlike the error bodies, which are
				// read as UTF-8.
				String json = new String(response.data);
				Visit visit = null;
				try {
					visit = new Visit(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not valid JSON becomes a Volley error, so the error listener
					// above runs and the service sees a failure, not a success.
					return Response.error(new VolleyError(e.getMessage()));
				}
				return Response.success(visit, HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(Visit visit) {
				// A body that cannot be turned into a Visit goes to the error listener instead, so
				// a null visit is not expected here.
				if (visit != null) {
					// The impression id is stored on the RequestData before requestSucceeded, so
					// the service receives the data with the id set.
					request.setImpressionId(visit.getImpressionId());
					requestSucceeded(request, visit.getImpressionId());
					logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + request.getViewId(), LogLevel.INFO);
					logsDispatcher.dispatchMessage("(ID: " + visit.getImpressionId() + ")", LogLevel.DEBUG);
					if (visitRequestCallback != null) {
						// Notified last, after the service and the host's impression callback have
						// heard of the success.
						visitRequestCallback.visitRequestFinished(visit);
					}
				}
			}

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-agent", userAgent);
				return headers;
			}
		};
	}
}
