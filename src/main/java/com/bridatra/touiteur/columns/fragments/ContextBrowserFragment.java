/*
 * Shows a web page inside a column, with back, forward, open-in-browser, share and close buttons
 * around a WebView. bindViews configures the WebView, installs a chrome client for progress, title
 * and guarded dialogs, installs a page client that offers each link to BrowserLauncher, then loads
 * the URL stored in the column's RestorableContextWebBrowser data. openUrl writes the requested
 * URL into that data before loading it, and getCurrentUrl reads it back whenever the WebView's own
 * URL is empty or has a data scheme. onDestroy cleans the WebView and destroys it on the main
 * looper a little later.
 */
package com.bridatra.touiteur.columns.fragments;

import com.bridatra.touiteur.AppUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;

import com.bridatra.WebViewCleaner;
import com.bridatra.touiteur.BrowserLauncher;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.ViewTouitSettings;

import java.util.Map;

public class ContextBrowserFragment extends BaseTouitFragment {

	private static final Map<String, String> headers = new ArrayMap<>(1);
	static {
		 // Do Not Track
		 headers.put("DNT", "1");
	}

	private TextView titleView;
	private Button backButton;
	private Button nextButton;
	private Button closeButton;
	private WebView webView;
	private Button browserButton;
	private View pictureButtons;
	private Button shareButton;

	@Override
	public final ColumnData createData() {
		return new RestorableContextWebBrowser();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.context_browser;
	}

	@Override
	protected final void bindViews(View view) {
		super.bindViews(view);
		final ContentLoadingProgressBar bar = view.findViewById(R.id.progressBar1);
		bar.setMax(100);

		pictureButtons = view.findViewById(R.id.PictureButtons);
		titleView = view.findViewById(android.R.id.title);
		applyRobotoSlabTitle(titleView);

		webView = view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		webView.setInitialScale(100);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setDomStorageEnabled(true);
		webView.requestFocus();

		final TextView title = titleView;
		webView.setWebChromeClient(new WebChromeClient() {
           // WebView reports progress from 0 to 100, which matches the bar's maximum set above;
           // reaching 100 hides the bar and any lower value shows it again.
           @Override
           public void onProgressChanged(WebView view, int progress) {
        	   bar.setProgress(progress);
        	   if (progress>=100)
        		   bar.hide();
        	   else
        		   bar.show();
           }

           // Premium users see the page title as is; otherwise a fixed branded prefix is put
           // before it.
           @Override
           public void onReceivedTitle(WebView view, String title2) {
        	   if (AppUtils.isPremium()) {
        		   title.setText(title2);
        	   }
        	   else {
        		   title.setText("CuiCui Browser - "+title2);
        	   }
           }

           // When the fragment has no activity or the view's window token is gone or its binder is
           // dead, returning true marks the request as handled, so no window is opened on a
           // detached view. The four JavaScript dialog callbacks below use the same check.
           @Override
           public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        	   if (getActivity()==null || view==null || view.getWindowToken()==null || !view.getWindowToken().isBinderAlive()) {
        		   // the view is gone: report the call as handled and do nothing
                   PlumeLog.logDebug(ContextBrowserFragment.class, "pretend we will create a window but it's not possible anymore");
        		   return true;
        	   }
        	   return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
           }

           @Override
	       public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	   if (getActivity()==null || view==null || view.getWindowToken()==null || !view.getWindowToken().isBinderAlive()) {
                   PlumeLog.logDebug(ContextBrowserFragment.class, "pretend we will create a JsAlert but it's not possible anymore msg:"+message);
        		   return true;
        	   }
	           return super.onJsAlert(view, url, message, result);
	       }

           @Override
	       public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        	   if (getActivity()==null || view==null || view.getWindowToken()==null || !view.getWindowToken().isBinderAlive()) {
                   PlumeLog.logDebug(ContextBrowserFragment.class, "pretend we will create a JsConfirm but it's not possible anymore msg:"+message);
        		   return true;
        	   }
	           return super.onJsConfirm(view, url, message, result);
	       }

           @Override
	       public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        	   if (getActivity()==null || view==null || view.getWindowToken()==null || !view.getWindowToken().isBinderAlive()) {
                   PlumeLog.logDebug(ContextBrowserFragment.class, "pretend we will create a JsPrompt but it's not possible anymore msg:"+message);
        		   return true;
        	   }
	           return super.onJsPrompt(view, url, message, defaultValue, result);
	       }

           @Override
	       public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
     	   if (getActivity()==null || view==null || view.getWindowToken()==null || !view.getWindowToken().isBinderAlive()) {
                PlumeLog.logDebug(ContextBrowserFragment.class, "pretend we will run a JsBeforeUnload but it's not possible anymore msg:"+message);
     		   return true;
     	   }
	           return super.onJsBeforeUnload(view, url, message, result);
	       }

       });
		// Load errors are shown as a long toast only while the view still has a context.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String url) {
				 if (view != null && view.getContext() != null)
		        	ToastUtils.showLongToast(view.getContext(), "Oh no! " + description);
			}

			// Returning true tells the WebView not to load the link itself, so the WebView follows
			// a link only when BrowserLauncher reports it did not handle it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            return BrowserLauncher.openUrl(getActivity(), url, false, null);
			}
		});

		backButton = view.findViewById(R.id.ButtonMenuBack);
		nextButton = view.findViewById(R.id.ButtonMenuNext);
		browserButton = view.findViewById(R.id.ButtonMenuBrowser);
		shareButton = view.findViewById(R.id.ButtonMenuShare);
		closeButton = view.findViewById(android.R.id.closeButton);

		setClickableText(backButton);
		setClickableText(nextButton);
		setClickableText(browserButton);
		setClickableText(shareButton);

		setClickableText(closeButton);

		// The start URL comes from the column data, so a restored column reloads its last page
		// through openUrl and its special cases. This runs after both clients are installed.
		String startUrl = ((RestorableContextWebBrowser) getData()).getURL();
		if (!TextUtils.isEmpty(startUrl)) {
			openUrl(startUrl);
		}
	}

	@Override
	protected final void applyColors(View view, int iColor) {
		super.applyColors(view, iColor);

		ViewTouitSettings.ColorStyle colorStyle = settings.styleForColor(iColor);

		styleButton(backButton, R.drawable.ic_arrow_back_white_24dp, iColor, colorStyle);
		styleButton(nextButton, R.drawable.ic_arrow_forward_white_24dp, iColor, colorStyle);
		styleButton(shareButton, R.drawable.ic_share_white_24dp, iColor, colorStyle);
		styleButton(browserButton, R.drawable.ic_launch_white_24dp, iColor, colorStyle);
		styleButton(closeButton, R.drawable.ic_close_white_24dp, iColor, colorStyle);

		setButtonBackground(pictureButtons, iColor);
		setNameColor(titleView, iColor);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Back walks the WebView history first and only calls closeColumn once there is nothing
		// left to go back to.
		if (v==backButton) {
			if (webView.canGoBack())
				webView.goBack();
			else
				closeColumn();
		} else if (v==nextButton) {
			if (webView.canGoForward())
				webView.goForward();
		} else if (v==browserButton) {
	        // Passes true here while in-page links pass false, and uses getCurrentUrl so a page
	        // built from HTML still sends its original address.
	        BrowserLauncher.openUrl(getActivity(), getCurrentUrl(), true, null);
		} else if (v==shareButton) {
			// getCurrentUrl can return null when neither the WebView nor the column data holds a
			// URL; sharing then does nothing.
			String url = getCurrentUrl();
			if (url!=null) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
				sendIntent.putExtra(Intent.EXTRA_TEXT, url);

				PackageManager pm = getActivity().getPackageManager();
				// Resolves the plain-text send intent before opening the chooser, so a device with
				// no share target gets a toast instead.
				ResolveInfo theshare = pm.resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (theshare!=null)
					startActivity(Intent.createChooser(sendIntent, getText(R.string.more_share)));
				else
					ToastUtils.showLongToast(getActivity(), R.string.err_share_not_available);
			}
		} else if (v==closeButton) {
			closeColumn();
		}
	}

	/**
	 * The column is closed only indirectly, by calling onRefresh on an activity that implements
	 * ColumnEventListener; any other activity is not notified.
	 */
	private void closeColumn() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ColumnEventListener) {
			((ColumnEventListener)activity).onRefresh();
		}
	}

	/**
	 * Prefers the WebView's live URL and falls back to the URL stored by openUrl. A page loaded
	 * with loadData reports a data scheme, so the stored address is returned. For example, a
	 * picture page shown as generated HTML still yields its original link.
	 */
	private String getCurrentUrl() {
		String startUrl = webView.getUrl();

		if (!TextUtils.isEmpty(startUrl)) {
			try {
				Uri startUri = Uri.parse(startUrl);
				// A URL whose text does not start with its parsed scheme, or whose scheme is
				// "data", is replaced by the stored URL.
				if (!startUrl.startsWith(startUri.getScheme()) || "data".equals(startUri.getScheme())) {
					// using fallback URL if the current URL is corrupted
					startUrl = ((RestorableContextWebBrowser) getData()).getURL();
				}
			}
			catch (NullPointerException e) {
				// A URL without a scheme makes getScheme return null and startsWith throw; it is
				// logged and the WebView's URL is kept.
				PlumeLog.logInfo(ContextBrowserFragment.class, "problem parsing URL "+startUrl);
			}
		}

		if (TextUtils.isEmpty(startUrl)) {
			// using fallback URL
			startUrl = ((RestorableContextWebBrowser) getData()).getURL();
		}

		return startUrl;
	}

	/**
	 * The WebView is cleaned before super.onDestroy, and destroy is posted 100 ms later on the
	 * main looper. Any Throwable from destroy is swallowed. With no activity attached, destroy is
	 * never called here.
	 */
	@Override
	public void onDestroy() {
		WebViewCleaner.cleanUp(webView);

		super.onDestroy();

		if (getActivity()!=null) {
			// destroy the WebView after a short delay
			Handler h = new Handler(getActivity().getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (webView!=null)
							webView.destroy();
					}
					catch (Throwable e) {
					}
				}
			}, 100);
		}
	}

	/**
	 * Returns false when BrowserLauncher takes the URL, and true otherwise, even if nothing could
	 * be loaded because the WebView is null or the URI is empty.
	 */
	public final boolean openUrl(String uri) {
		uri = BrowserLauncher.addHttpScheme(uri);

		// The URL is stored in the column data only when it stays here, so getCurrentUrl and a
		// restored column see the last page shown in this column.
		if (BrowserLauncher.openUrl(getActivity(), uri, false, null))
			return false;

		((RestorableContextWebBrowser) getData()).setURL(uri);

		if (webView!=null && !TextUtils.isEmpty(uri)) {
			// Certain picture-page hosts get a small HTML page with the image wrapped in a link to
			// the page, instead of the page itself. All inserted URLs go through htmlEncode so
			// quotes cannot break the attributes.
			if (uri.startsWith("http://twitpic.com/")) {
				// special case for twitpic
				String shortName = uri.substring("http://twitpic.com".length());
				// shortName keeps the leading slash: a path of "/abc" gives an image source ending
				// in "/show/large/abc".
				String rawHTML = "<a href='"+TextUtils.htmlEncode(uri)+"'><img title='picture' src='http://twitpic.com/show/large" + TextUtils.htmlEncode(shortName) +"'/></a>";
				webView.loadData(rawHTML, "text/html", "utf-8");
			} else if (uri.startsWith("http://yfrog.com/")) {
				// special case for yfrog
				String rawHTML = "<a href='"+TextUtils.htmlEncode(uri)+"'><img title='picture' src='"+TextUtils.htmlEncode(uri)+":iphone'/></a>";
				webView.loadData(rawHTML, "text/html", "utf-8");
			} else if (uri.startsWith("http://moby.to/")) {
				// special case for moby
				String rawHTML = "<a href='"+TextUtils.htmlEncode(uri)+"'><img title='picture' src='"+TextUtils.htmlEncode(uri)+":full'/></a>";
				webView.loadData(rawHTML, "text/html", "utf-8");
			} else if (uri.contains("twimg.com")) {
				String rawHTML = "<a href='"+TextUtils.htmlEncode(uri)+"'><img title='picture' src='"+TextUtils.htmlEncode(uri)+"'/></a>";
				webView.loadData(rawHTML, "text/html", "utf-8");
			} else {
				// Ordinary pages load with the Do Not Track header map.
				webView.loadUrl(uri, headers);
			}
		}

		return true;
	}
}
