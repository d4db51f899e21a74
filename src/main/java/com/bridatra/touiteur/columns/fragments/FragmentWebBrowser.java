/*
 * An in-app browser column built on a WebView, with back, forward, open-externally and share
 * buttons. The URL is kept in the column's RestorableWebBrowser data: loadUrl writes it there,
 * onCreateView reloads it, and getCurrentUrl falls back to it. The chrome client drives the
 * progress bar and title and suppresses windows and JavaScript dialogs once the view is detached.
 * The web client rewrites one link pattern and hands other navigation to UrlHandler. On destroy,
 * the WebView is cleaned up and then destroyed a little later on the main thread.
 */
package com.bridatra.touiteur.columns.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bridatra.touiteur.ColumnDataFragment;
import com.bridatra.touiteur.FragmentCallback;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.RestorableWebBrowser;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.Map;

public class FragmentWebBrowser<D extends RestorableWebBrowser<D, ?>> extends ColumnDataFragment {
	/**
	 * Only the plain loadUrl branch sends these headers; pages built with loadData do not.
	 */
	final static private Map<String, String> HEADERS = new ArrayMap<>(1);
	static {
		// tell servers we don't want to be tracked
		HEADERS.put("DNT", "1");
	}
	
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View my_fragment = inflater.inflate(R.layout.browser, container, false);
		
		// Progress arrives as 0 to 100 from onProgressChanged, hence the maximum of 100.
		final ContentLoadingProgressBar bar = (ContentLoadingProgressBar)my_fragment.findViewById(R.id.progressBar1);
		bar.setMax(100);
	    final TextView titleView = (TextView)my_fragment.findViewById(android.R.id.title);
		webView=(WebView)my_fragment.findViewById(R.id.webview);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
	    webView.setInitialScale(100);
	    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	    webView.getSettings().setDomStorageEnabled(true);
	    webView.requestFocus();

	    webView.setWebChromeClient(new WebChromeClient() {
	        public final void onProgressChanged(WebView view, int progress) {
		        bar.setProgress(progress);
		        // The bar is hidden once a page reports full progress and shown again for any
		        // lower value, such as when a new page starts.
		        if (progress >= 100) {
			        bar.hide();
	        	} else {
			        bar.show();
	        	}
	        }

	        public final void onReceivedTitle(WebView view, String title) {
		        titleView.setText("CuiCui Browser - "+title);
	        }

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// When the fragment is detached or the view's window token is gone or dead, it
				// returns true to claim the event as handled, so no window or dialog is attached
				// to a window that no longer exists; the same check guards each JavaScript dialog
				// below.
				if (!isPartOfActivity(view)) {
					PlumeLog.logDebug(FragmentWebBrowser.class, "pretend we will create a window but it's not possible anymore");
					return true;
				}
				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if (!isPartOfActivity(view)) {
					PlumeLog.logDebug(FragmentWebBrowser.class, "pretend we will create a JsAlert but it's not possible anymore msg:"+message);
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				if (!isPartOfActivity(view)) {
					PlumeLog.logDebug(FragmentWebBrowser.class, "pretend we will create a JsConfirm but it's not possible anymore msg:"+message);
					return true;
				}
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				if (!isPartOfActivity(view)) {
					PlumeLog.logDebug(FragmentWebBrowser.class, "pretend we will create a JsPrompt but it's not possible anymore msg:"+message);
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				if (!isPartOfActivity(view)) {
					PlumeLog.logDebug(FragmentWebBrowser.class, "pretend we will run a JsBeforeUnload but it's not possible anymore msg:"+message);
					return true;
				}
				return super.onJsBeforeUnload(view, url, message, result);
			}

			private boolean isPartOfActivity(View view) {
				return getActivity() != null
						&& view != null
						&& view.getWindowToken() != null
						&& view.getWindowToken().isBinderAlive();
			}
	    });
	    
	    webView.setWebViewClient(new WebViewClient() {
	        @Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        if (view != null && view.getContext()!=null) {
			        ToastUtils.showLongToast(view.getContext(), "Oh no! "+description);
        		}
        	}
	        @Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url){
	        	// Links under washingtonpost.com/blogs are rewritten to washingtonpost.com/news
	        	// and loaded directly in this view.
	        	if (url.contains("washingtonpost.com/blogs")) {
	        		url = url.replace("washingtonpost.com/blogs", "washingtonpost.com/news");
	        		view.loadUrl(url);
	        		return false;
	        	}
	        	// Returning true stops the WebView from loading the URL itself, so the result of
	        	// launchURLExternally decides whether the link stays in the browser.
	        	return UrlHandler.launchURLExternally(getActivity(), url, false, null);
	        }
	    });
		
		Button btMenuBack = (Button)my_fragment.findViewById(R.id.ButtonMenuBack);
		btMenuBack.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View v) {
		    	// Back walks the page history first; with no history left, an activity that
		    	// implements FragmentCallback is told this fragment changed.
		    	if (webView.canGoBack())
		    		webView.goBack();
		    	else {
			    	FragmentActivity act = getActivity();
			    	if (act instanceof FragmentCallback)
			    		((FragmentCallback) act).onFragmentChanged(FragmentWebBrowser.this);
		    	}
		    }
		});
		Button btMenuNext = (Button)my_fragment.findViewById(R.id.ButtonMenuNext);
		btMenuNext.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View v) {
		    	if (webView.canGoForward())
		    		webView.goForward();
		    }
		});
		Button btMenuBrowser = (Button)my_fragment.findViewById(R.id.ButtonMenuBrowser);
		btMenuBrowser.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View v) {
				UrlHandler.launchURLExternally(getActivity(), getCurrentUrl(), true, null);
		    }
		});
		Button btMenuShare = (Button)my_fragment.findViewById(R.id.ButtonMenuShare);
		btMenuShare.setOnClickListener(new View.OnClickListener() {
			
		    @Override
			public void onClick(View v) {
		    	String currentUrl = getCurrentUrl();
		    	if (currentUrl!=null) {
			    	Intent intent = new Intent(Intent.ACTION_SEND);
			    	intent.setType("text/plain");
			    	intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
			    	intent.putExtra(Intent.EXTRA_TEXT, currentUrl);
					// The chooser is shown only if some app can handle a plain-text send;
					// otherwise a toast reports that sharing is unavailable.
					if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!=null)
						startActivity(Intent.createChooser(intent, getText(R.string.more_share)));
					else
						ToastUtils.showLongToast(getActivity(), R.string.err_share_not_available);
		    	}
		    }
		});
		

		// Restores the page from the URL saved in the column data, so a recreated view shows the
		// last page loaded.
		String homeUrl = ((RestorableWebBrowser) getData()).getUrl();
		if (!TextUtils.isEmpty(homeUrl))
			loadUrl(homeUrl);

		return my_fragment;
	}
	
	private String getCurrentUrl() {
		String url = webView.getUrl();
		if (!TextUtils.isEmpty(url)) {
			try {
				Uri uri = Uri.parse(url);
				// Pages built with loadData report a data: URL, so the stored URL is shared
				// instead. A URL without a scheme makes getScheme return null and startsWith throw
				// NullPointerException, which is caught so the URL is kept as it is.
				if (!url.startsWith(uri.getScheme()) || "data".equals(uri.getScheme())) {
					url = ((RestorableWebBrowser) getData()).getUrl();
				}
			} catch (NullPointerException e) {
				PlumeLog.logInfo(FragmentWebBrowser.class, "problem parsing URL "+url);
			}
		}
		// An empty WebView URL also falls back to the stored one, which may itself be empty or
		// null.
		return TextUtils.isEmpty(url) ? ((RestorableWebBrowser) getData()).getUrl() : url;
	}

	@Override
	public void onDestroy() {
		// The destroy is posted 100 ms later on the main looper. If the fragment has no activity
		// by then, the post is skipped and only the cleanup runs; any error from destroy is
		// ignored.
		WebViewCleaner.cleanUp(webView);
		super.onDestroy();
		if (getActivity()==null)
			return;
		// destroy the WebView a bit later on the main thread
		new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (webView!=null)
						webView.destroy();
				} catch (Throwable ignored) {
				}
			}
		}, 100);
	}

	/**
	 * Returns false when UrlHandler opens the URL elsewhere, and true otherwise, even if there is
	 * no WebView yet to load it.
	 */
	public final boolean loadUrl(String url) {
		url = UrlHandler.getBrowsableUrl(url);
		
		if (UrlHandler.launchURLExternally(getActivity(), url, false, null))
			return false;

		((RestorableWebBrowser) getData()).setUrl(url);
		
		if (webView!=null && !TextUtils.isEmpty(url)) {
			// the URL goes into an HTML attribute, escape it
			String htmlUrl = TextUtils.htmlEncode(url);
			if (url.startsWith("http://twitpic.com/")) {
				String id=TextUtils.htmlEncode(url.substring(18));
				webView.loadData("<a href='"+htmlUrl+"'><img title='picture' src='http://twitpic.com/show/large"+id+"'/></a>"
					    , "text/html", "utf-8");
			} else if (url.startsWith("http://yfrog.com/")) {
				// Known image hosts are shown as a single linked image built with loadData, using
				// a host-specific suffix on the same URL (for example :iphone here).
				webView.loadData("<a href='"+htmlUrl+"'><img title='picture' src='"+htmlUrl+":iphone'/></a>"
					    , "text/html", "utf-8");
			} else if (url.startsWith("http://moby.to/")) {
				webView.loadData("<a href='"+htmlUrl+"'><img title='picture' src='"+htmlUrl+":full'/></a>"
					    , "text/html", "utf-8");
			} else if (url.contains("twimg.com")) {
				webView.loadData("<a href='"+htmlUrl+"'><img title='picture' src='"+htmlUrl+"'/></a>"
					    , "text/html", "utf-8");
			} else {
				webView.loadUrl(url, HEADERS);
			}
		}
		return(true);
		}

	@Override
	public final ColumnData createData() {
		return new RestorableWebBrowser<>();
	}
}
