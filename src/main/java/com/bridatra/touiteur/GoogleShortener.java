/*
 * Shortens URLs with the goo.gl API. createTask chains a token fetch for the Google account saved
 * in the preferences to a signed or unsigned JSON POST of the long URL, and Gson parses the reply
 * into the short URL or into a ServerException. The constructor stores the activity in a static
 * field, and the GoogleRequest static initializer reads that field to build the endpoint, so a
 * GoogleShortener must exist before GoogleRequest is first used. handleFailure logs server errors,
 * requests a new token when the failing request was signed, and shows a credential message for
 * other HTTP failures.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import co.tophe.BaseHttpRequest;
import co.tophe.HttpEngine;
import co.tophe.HttpException;
import co.tophe.HttpRequest;
import co.tophe.HttpRequestInfo;
import co.tophe.ImmutableHttpRequest;
import co.tophe.ResponseHandler;
import co.tophe.ServerException;
import co.tophe.async.CallableChain;
import co.tophe.async.NextCallable;
import co.tophe.body.HttpBodyJSON;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;
import co.tophe.signed.AbstractOAuthSigner;
import co.tophe.signed.OAuthUser;

import com.google.gson.annotations.SerializedName;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.touiteur.GoogleShortener.GoogleRequest.GoogleRequestBuilder;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleShortener implements UrlTaskHandler {

	final static class GoogleRequest extends BaseHttpRequest<String, ServerException> {
		private final static String shortenerUrl;
		static {
			TouiteurMain activity = ((TouiteurMain)GoogleShortener.activity);
			// The key from the activity is Base64-decoded and appended as the key query parameter;
			// this runs once per class load.
			shortenerUrl = "https://www.googleapis.com/urlshortener/v1/url?key="+ new String(Base64.decode(activity.getGshortenerKey(), Base64.DEFAULT));
		}

		private GoogleRequest(ChildBuilder<String, ServerException, GoogleRequest> builder) {
			super(builder);
		}

		public final static class GoogleRequestBuilder extends ChildBuilder<String, ServerException, GoogleRequest> {
			public GoogleRequestBuilder(String url) throws JSONException {
				setUrl(GoogleRequest.shortenerUrl);
				// Every request shares the static responseHandler, so success and error bodies are
				// parsed the same way.
				setResponseHandler(responseHandler);
				setBody(new HttpBodyJSON( new JSONObject().put("longUrl", url)));
			}

			@Override
			public final GoogleRequest build(ChildBuilder<String, ServerException, GoogleRequest> builder) {
				return new GoogleRequest(builder);
			}
		}

		@Override
		public final String getToStringExtra() {
			return super.getToStringExtra();
		}
	}
	
	final static class GoogleLoginSigner extends AbstractOAuthSigner {
		public GoogleLoginSigner(OAuthUser credentials) {
			super(credentials);
		}

		@Override
		public final void sign(HttpEngine<?, ?> httpEngine) {
			// The Authorization header carries the token secret of the credentials given to the
			// constructor.
			httpEngine.setHeader("Authorization", "GoogleLogin auth="+getOAuthUser().getTokenSecret());
		}
	}

	static class GooglResult {
		@SerializedName("id")
		String shortUrl;

		private GooglResult() {}
	}

	static class GooglErrorData {
		@SerializedName("code")
		int code;

		@SerializedName("message")
		String message;

		private GooglErrorData() {}
	}

	static class GooglError {
		@SerializedName("error")
		GooglErrorData error;

		private GooglError() {}
	}

	/**
	 * A success body becomes a GooglResult whose id is returned as the result. An empty or missing
	 * id is only logged, so the task can return null or "". An error body becomes a GooglError
	 * wrapped in a ServerException.
	 */
	private static final ResponseHandler<String, ServerException> responseHandler = new ResponseHandler<>(
		BodyTransformChain.<String>createBuilder(new GsonBody<>(GooglResult.class))
		.addDataTransform(new XferTransform<GooglResult, String>() {
			@Override
			public String transformData(GooglResult data, ImmutableHttpRequest request) throws IOException, ParserException {
				String shortUrl = data.shortUrl;
				if (TextUtils.isEmpty(shortUrl))
					PlumeLog.logDebug(GoogleShortener.class, "goo.gl failed on "+request+" : "+data);
				return shortUrl;
			}
		}).build(),
		BodyTransformChain.<ServerException>createBuilder(new GsonBody<>(GooglError.class))
		.addDataTransform(new XferTransform<GooglError, ServerException>() {
			@Override
			public ServerException transformData(GooglError data, ImmutableHttpRequest request) throws IOException, ParserException {
				return new ServerException(request, data);
			}
		}).build()
	);

	private static Activity activity;

	public GoogleShortener(Activity activity) {
		// Static, so each new instance replaces the activity used by every later task and by the
		// request endpoint.
		GoogleShortener.activity = activity;
	}

	@Override
	public Callable<String> createTask(final String longUrl) {
		String account = UserPreferences.getInstance().getValue(UserPreferences.GoogleAccount);
		// The token task runs first, and its OAuthUser feeds the callable below.
		final Callable<OAuthUser> tokenCallable = GooglAccountHelper.getGooglTokenTask(activity, account);

		return new CallableChain<>(tokenCallable, new NextCallable<String, OAuthUser>() {
			public Callable<String> createCallable(OAuthUser credentials) throws Exception {
				GoogleRequestBuilder builder = new GoogleRequestBuilder(longUrl);

				// Without credentials, the request goes out unsigned.
				if (credentials!=null)
					builder.setSigner(new GoogleLoginSigner(credentials));

				GoogleRequest request = builder.build();

				HttpEngine<String, ServerException> engine = (new HttpEngine.Builder<String>()).setTypedRequest(request).build();
				// The engine itself is the second callable; running it performs the request and
				// yields the short URL.
				return engine;
			}
		});
	}

	@Override
	public void handleFailure(Callable<String> task, Throwable thrown, Context context) {
		if (thrown instanceof ServerException) {
			ServerException serverException = (ServerException) thrown;
			// The cast relies on the error chain in responseHandler having produced a GooglError.
			GooglError error = (GooglError)serverException.getServerError();

			PlumeLog.logWarning(GoogleShortener.class, "got a goo.gl error with "+task+" code:"+error.error.code+" msg:"+error.error.message);

			// The task must be the CallableChain from createTask, whose second callable is the
			// HttpEngine.
			HttpEngine<String,?> engine = (HttpEngine<String,?>)((CallableChain<?,String>)task).getSecondCallable();
			HttpRequestInfo request = engine.getHttpRequest();
			// A token is refreshed only when the failed request was signed; the toast then shows
			// the token that was used.
			if(request.getRequestSigner() != null) {
				GooglAccountHelper.requestGooglToken(activity, UserPreferences.getInstance().getValue(UserPreferences.GoogleAccount), 8000);
				GoogleLoginSigner signer = (GoogleLoginSigner) request.getRequestSigner();
				ToastUtils.showShortToast(context, context.getString(R.string.googl_credential, signer.getOAuthUser().getToken()));
			}
		} else if (thrown!=null && thrown instanceof HttpException) {
			final String googleAccount = UserPreferences.getInstance().getValue(UserPreferences.GoogleAccount);
			// Uses the account-specific message unless no account is set or the stored value
			// equals the "none" choice, compared ignoring case.
			final String googlCredentialMessage = (googleAccount != null
					&& !googleAccount.equalsIgnoreCase(context
					.getString(R.string.prefs_servicesgooglnone)) ? context
					.getString(R.string.googl_credential, googleAccount)
					: context.getString(R.string.google_credential_none));
			// Shown through the application context, not the context passed in.
			ToastUtils.showShortToast(Touiteur.appContext, googlCredentialMessage);
		}
	}
}
