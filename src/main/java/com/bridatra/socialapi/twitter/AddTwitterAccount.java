/*
 * Runs the OAuth 1 sign-in that adds a Twitter account: a background task fetches a request token
 * and the authorize URL, a WebView shows that page, and the redirect to the callback address
 * starts a second task that trades the verifier for an access token and stores the account. Both
 * tasks use one static provider, which keeps the request token between the two steps, so the
 * access step only works after the request step on that same provider. A ViewFlipper switches
 * between a busy screen and the WebView. Every outcome, good or bad, is written into resultData
 * before the activity finishes.
 */
package com.bridatra.socialapi.twitter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.widget.ContentLoadingProgressBar;

import co.tophe.signed.oauth1.HttpClientOAuth1Provider;

import com.bridatra.ThemedDialogs;
import com.bridatra.WebViewCleaner;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.media.NetworkExecutor;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AccountAuthActivity;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;

import java.util.Map;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public abstract class AddTwitterAccount extends AccountAuthActivity {

	/**
	 * Length in milliseconds of each flipper slide animation.
	 */
	private static final int TRANSITION_DURATION = 250;

	/**
	 * Headers sent only with the load of the authorize page; it holds a single "DNT: 1" entry.
	 */
	private static final Map<String,String> extraHttpHeaders = new ArrayMap<>(1);

	static {
		extraHttpHeaders.put("DNT", "1");
	}

	/**
	 * Static, so one provider and its token state are shared by all instances of this activity.
	 */
	private final static HttpClientOAuth1Provider provider;

	static {
		provider = new HttpClientOAuth1Provider(OAuthConsumerTwitter.instance, "https://twitter.com/oauth/request_token",
				"https://twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
	}

	/**
	 * Bound to the main looper, so requestNewToken always starts its AsyncTask from the UI thread,
	 * where onPreExecute then runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable requestNewToken = new Runnable() {
		@Override
		public void run() {
			NetworkExecutor.executeOnPool(new RequestTokenDownloader());
		}
	};

	private ContentLoadingProgressBar mProgress;

	private ViewFlipper mFlipper;

	private WebView webview;

	/**
	 * Slides a view in from one parent width to the right (x +1.0 to 0). The other three builders
	 * differ only in their start and end x values.
	 */
	private Animation inFromRightAnimation() {
		final Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(TRANSITION_DURATION);
		inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		final Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outToLeft.setDuration(TRANSITION_DURATION);
		outToLeft.setInterpolator(new AccelerateDecelerateInterpolator());
		return outToLeft;
	}

	private Animation inFromLeftAnimation() {
		final Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(TRANSITION_DURATION);
		inFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		final Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outtoRight.setDuration(TRANSITION_DURATION);
		outtoRight.setInterpolator(new AccelerateDecelerateInterpolator());
		return outtoRight;
	}

	@Override
	public void finish() {
		// detach every view of the window before finishing
		((ViewGroup)getWindow().getDecorView()).removeAllViews();
		super.finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.addaccount);
		setSupportProgressBarIndeterminateVisibility(true);

		mFlipper = (ViewFlipper)findViewById(R.id.flipper);
		showGettingData();

		webview = (WebView) findViewById(R.id.webTwitter);
		// Cache and all cookies are cleared, so the authorize page loads without data stored by
		// earlier sessions.
		webview.clearCache(true);

		CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
		CookieManager cookieManager=CookieManager.getInstance();
		cookieManager.removeAllCookie();

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setJavaScriptEnabled(true);

		mProgress = (ContentLoadingProgressBar) findViewById(R.id.progressBar1);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100; below 100 both the title spinner and the bar are
				// shown, and at 100 both are hidden.
				setSupportProgressBarIndeterminateVisibility(progress<100);
				mProgress.setProgress(progress);
				if (progress>=100) {
					mProgress.hide();
				} else {
					mProgress.show();
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// A new window is created only while the activity is alive and its window token's
				// binder still lives. Otherwise returning true reports the request as handled and
				// only logs it. The four JS dialog callbacks below use the same guard.
				if (!isFinishing() && view!=null && view.getWindowToken()!=null && view.getWindowToken().isBinderAlive()) {
					return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
				}
				AppLogger.getInstance().d("PlumeSocial", "pretend we will create a window but it's not possible anymore");
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if (!isFinishing() && view!=null && view.getWindowToken()!=null && view.getWindowToken().isBinderAlive()) {
					return super.onJsAlert(view, url, message, result);
				}
				AppLogger.getInstance().d("PlumeSocial", "pretend we will create a JsAlert but it's not possible anymore msg:"+message);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				if (!isFinishing() && view!=null && view.getWindowToken()!=null && view.getWindowToken().isBinderAlive()) {
					return super.onJsConfirm(view, url, message, result);
				}
				AppLogger.getInstance().d("PlumeSocial", "pretend we will create a JsConfirm but it's not possible anymore msg:"+message);
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				if (!isFinishing() && view!=null && view.getWindowToken()!=null && view.getWindowToken().isBinderAlive()) {
					return super.onJsPrompt(view, url, message, defaultValue, result);
				}
				AppLogger.getInstance().d("PlumeSocial", "pretend we will create a JsPrompt but it's not possible anymore msg:"+message);
				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				if (!isFinishing() && view!=null && view.getWindowToken()!=null && view.getWindowToken().isBinderAlive()) {
					return super.onJsBeforeUnload(view, url, message, result);
				}
				AppLogger.getInstance().d("PlumeSocial", "pretend we will run a JsBeforeUnload but it's not possible anymore msg:"+message);
				return true;
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any navigation cancels a pending token request. A URL containing the callback
				// address is handled and returns true, so the WebView does not load it. Other URLs
				// return false and load normally, but handleAuthUri also records
				// "bad_oauth_redirect" as the reason.
				handler.removeCallbacks(requestNewToken);
				return handleAuthUri(Uri.parse(url));
			}

		});

		// The bar starts hidden; onProgressChanged shows it once the page starts loading.
		mProgress.setVisibility(View.GONE);

		final Intent intent = getIntent();
		// A VIEW intent carries the callback URI itself and goes straight to the access-token
		// step; the activity finishes if that URI is not the callback. Any other launch queues a
		// fresh request-token fetch.
		if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (!handleAuthUri(intent.getData())) {
				finish();
			}
		} else {
			// Removing before posting keeps at most one fetch queued.
			handler.removeCallbacks(requestNewToken);
			handler.post(requestNewToken);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces the stored intent. The URI it carries is not passed to handleAuthUri here.
		setIntent(intent);
	}

	private boolean gotToken;

	public boolean handleAuthUri(final Uri uri) {
		// is this the callback from the authorization in the web browser?
		// the path is arbitrary, but should match whatever you specified
		// as the value of the oauth_callback parameter fetched earlier in retrieveRequestToken
		if ((uri==null) || !uri.toString().contains("oauth-callback.example/callback")) {
			resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "bad_oauth_redirect");
			return false;
		}
		gotToken = true;
		AppLogger.getInstance().i("PlumeSocial", "Processing OAuth info");

		NetworkExecutor.executeOnPool(new AccessTokenDownloader(), uri);
		return true;
	}

	@Override
	public void onDestroy() {
		// Drops a queued fetch, then tears down the WebView. Nulling webview makes a late
		// onRequestQueryTokenSuccess do nothing.
		handler.removeCallbacks(requestNewToken);
		WebViewCleaner.cleanUp(webview);
		webview.destroy();
		webview=null;
		super.onDestroy();
	}


	/**
	 * Flips back to the busy screen only if the WebView is showing, so calling it twice is
	 * harmless. showWebView is the mirror case and acts only when busyText is showing.
	 */
	private void showGettingData() {
		int id = mFlipper.getCurrentView().getId();
		if (id == R.id.webTwitter) {
			mProgress.hide();
			mFlipper.setInAnimation(inFromLeftAnimation());
			mFlipper.setOutAnimation(outToRightAnimation());
			mFlipper.showPrevious();
		}
	}

	private void showWebView() {
		int id = mFlipper.getCurrentView().getId();
		if (id == R.id.busyText) {
			mProgress.show();
			mFlipper.setInAnimation(inFromRightAnimation());
			mFlipper.setOutAnimation(outToLeftAnimation());
			mFlipper.showNext();
		}
	}

	protected void onRequestQueryTokenSuccess(String queryURL) {
		if (webview!=null) {
			showWebView();
			webview.requestFocus();
			// The DNT header goes only with this first load; later navigations inside the WebView
			// do not carry extraHttpHeaders.
			webview.loadUrl(queryURL, extraHttpHeaders);
		}
	}

	public void onRequestQueryTokenFailed() {

		// The dialog title is the application's name, or "Twitter" if the package info or its name
		// is unavailable.
		ApplicationInfo ai = null;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Once the activity is finishing, the application context is used to build the dialog.
		final AlertDialog myalert = ThemedDialogs.create(isFinishing()?SocialApi.getContext():this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(ai==null?"Twitter":ai.name)
				.setMessage(R.string.authaccount_invalid).setNotCancelable()
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.createDialog();

		// disable touch outside
		myalert.setCanceledOnTouchOutside(false);

		// If the window cannot host the dialog, a long toast shows the same message instead.
		try {
			myalert.show();
		} catch (WindowManager.BadTokenException e) {
			ToastUtils.showLongToast(null, R.string.authaccount_invalid);
		}
	}

	class RequestTokenDownloader extends AsyncTask<Object, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showGettingData();
		}

		/**
		 * Returns the authorize URL, or null on failure. A 401 (OAuthNotAuthorizedException) is
		 * retried exactly once. After a second 401 the reason is "error_401", and any other
		 * OAuthException gives "twitter_token_req_failed". A NoSuchMethodError is only logged and
		 * sets no reason.
		 */
		private String requestToken(boolean tryAgain) {
			try {
				return provider.retrieveRequestToken("http://www.oauth-callback.example/callback");
			} catch (OAuthNotAuthorizedException e) {
				// retry once before giving up
				if (tryAgain) {
					tryAgain=false;
					return requestToken(tryAgain);
				} else {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "error_401");
				}
			} catch (NoSuchMethodError e) {
				AppLogger.getInstance().w("PlumeSocial", "can't get a proper account", e);
			} catch (OAuthException e) {
				resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_token_req_failed");
			}
			return null;
		}

		@Override
		protected String doInBackground(Object... progress) {
			return requestToken(true);
		}

		@Override
		protected void onPostExecute(String queryURL) {
			super.onPostExecute(queryURL);
			// A null or empty URL counts as failure and shows the dialog that finishes the
			// activity.
			if (!TextUtils.isEmpty(queryURL)) {
				onRequestQueryTokenSuccess(queryURL);
			} else {
				onRequestQueryTokenFailed();
			}
		}
	}

	public void onAddToDabaseFailed() {
		resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_db_failed");
	}

	public void onMissingScreenName() {
		// the api response lacks the screen name => failure
		resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_no_screenname");
	}

	/**
	 * Puts the new user into resultData and marks the result RESULT_OK. This is called from
	 * AccessTokenDownloader's doInBackground.
	 */
	public void onAccountAddedSuccess(User<TwitterNetwork> user) {
		resultData.putExtra("com.bridatra.socialapi.account.extra.user", user);
		setResult(RESULT_OK, resultData);
	}

	public void onAccountOAuthError(OAuthException e) {

	}

	class AccessTokenDownloader extends AsyncTask<Uri, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
			showGettingData();
		}

		@Override
		protected String doInBackground(Uri... params) {
			String screenName=null;
			try {
				// this will populate token and token_secret in consumer
				provider.retrieveAccessToken(params[0].getQueryParameter("oauth_verifier"));

				// eventually get the ScreenName out of this
				screenName = provider.getResponseParameters().getFirst("screen_name");

				if (!TextUtils.isEmpty(screenName)) {
					final UserTwitter user = new UserTwitter(screenName, null, null);
					Account account = SocialApi.getAccountProvider().addAccount(user, provider.getConsumer().getToken(), provider.getConsumer().getTokenSecret());
					if (account == null) {
						onAddToDabaseFailed();
					} else {
						onAccountAddedSuccess(user);
					}
				} else {
					onMissingScreenName();
				}
			} catch (OAuthException e) {
				// Known OAuth failures map to fixed reasons; for example, an
				// OAuthCommunicationException records "twitter_oauth_communication". Any other
				// subclass records its simple class name.
				if (e instanceof OAuthMessageSignerException) {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_oauth_signer");
				} else if (e instanceof OAuthNotAuthorizedException) {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_oauth_notauthorized");
				} else if (e instanceof OAuthExpectationFailedException) {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_oauth_expactation");
				} else if (e instanceof OAuthCommunicationException) {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "twitter_oauth_communication");
				} else {
					resultData.putExtra("com.bridatra.socialapi.account.extra.reason", e.getClass().getSimpleName());
				}
				onAccountOAuthError(e);
			}
			return screenName;
		}

		@Override
		protected void onPostExecute(String screenName) {
			super.onPostExecute(screenName);
			// Finishes whether the exchange succeeded or not; resultData already holds either the
			// user or a reason.
			finish();
		}
	}
}
