/*
 * Shows web pages inside a column, with back, forward, open-externally and share buttons. setURL
 * stores the address as a fragment argument before the view is built. onCreateView reads that
 * argument once and either loads the page or, for some image hosts, loads a small generated HTML
 * page that wraps the image. The chrome client drives the progress bar and title, and the view
 * client reports errors and hands some video and store links to other apps. getCurrentURL falls
 * back to the stored argument whenever the WebView shows generated data.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatra.WebViewHelper;
import com.viewpagerindicator.CounterView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Generic Browser
 *
 */
public class FragmentWebBrowser extends FragmentColumn {

	/**
	 * Argument key for the address that setURL stores and that onCreateView and getCurrentURL
	 * read.
	 */
	private final static String URL_ARG = "URL";
	private WebView webview;

	@Override
	protected View onCreateView(LayoutInflater inflater,
	        Bundle savedInstanceState) {
	    
    	final View v = inflater.inflate(R.layout.browser, null);
    	final View vBottomBar = v.findViewById(R.id.LayoutBottom);
    	// Tablets use the header drawable; other devices use the bottom bar drawable.
    	if (Touiteur.isTablet) vBottomBar.setBackgroundResource(R.drawable.context_header);
    	else vBottomBar.setBackgroundResource(R.drawable.bottom_bar_bg);    	
    	final ProgressBar vp = (ProgressBar)v.findViewById(R.id.progressBar1);
    	// Matches the 0 to 100 progress values that the chrome client passes in.
    	vp.setMax(100);
    	final TextView vtitle = (TextView)v.findViewById(android.R.id.title);        
        
        webview = (WebView)v.findViewById(R.id.webview);
        
        // Settings and both clients are set up before the argument URL is loaded further down.
        configureGeneralWebviewSettings(v);
        
        configureWebChromeClient(vp, vtitle);
        
        configureWebViewClient();
         
      	final Button vBack = (Button)v.findViewById(R.id.ButtonMenuBack);
      	vBack.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Back walks the WebView history; with none left it closes the column.
 				if (webview.canGoBack()) webview.goBack();
 				else dismiss();
 			}
 		});
      	
      	final Button vNext = (Button)v.findViewById(R.id.ButtonMenuNext);
      	vNext.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				if (webview.canGoForward()) webview.goForward();
 			}
 		});

       	final Button vOpen = (Button)v.findViewById(R.id.ButtonMenuBrowser);
      	vOpen.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Opens the current address in another app with a new-task flag; when no app can
 				// handle it, only a warning is logged.
 				final String URL = getCurrentURL();
 				if (URL != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
  					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 					try {
 						startActivity(i);
 					} catch (ActivityNotFoundException e) {
						TouiteurLog.w(false, "Could not run activity for url " + URL);
					}
 				}
 			}
 		});
      	
       	// Without an argument no page is loaded.
       	String URL = getParamString(URL_ARG);
       	if (URL!=null) {
       		// escaped form of the URL for use inside the generated HTML
       		String htmlURL = TextUtils.htmlEncode(URL);
         	if (URL.startsWith("http://twitpic.com/")) {
           		// The substring starts one character before the end of the prefix, so it keeps the
           		// leading slash: a path "abc" gives "/abc", which is appended after "show/large".
           		// Escaping leaves the prefix's characters unchanged, so the length still lines up.
           		String pic = htmlURL.substring("http://twitpic.com/".length()-1);
           		webview.loadData("<a href='" +htmlURL+"'><img title='picture' src='http://twitpic.com/show/large" + pic + "'/></a>", "text/html","utf-8");               		
           	} else if (URL.startsWith("http://yfrog.com/")) {
           		// These two hosts use the page address itself as the image source, with a size
           		// suffix added, ":iphone" or ":full".
           		webview.loadData("<a href='" +htmlURL+"'><img title='picture' src='" + htmlURL + ":iphone'/></a>", "text/html","utf-8");               		
           	} else if (URL.startsWith("http://moby.to/")) {
           		webview.loadData("<a href='" +htmlURL+"'><img title='picture' src='" + htmlURL + ":full'/></a>", "text/html","utf-8");               		
           	} else if (URL.startsWith("http://tweetphoto.com/") ||
           			   URL.startsWith("http://plixi.com/") ||
           			   URL.startsWith("http://lockerz.com/")) {
           		// Pages on these three hosts are fetched through a lookup endpoint that takes the
           		// page address as a query value.
           		webview.loadData("<a href='" +htmlURL+"'><img title='picture' src='http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=" + htmlURL + "'/></a>", "text/html","utf-8");
           	} else if (URL.indexOf("twimg.com")!=-1) {
           		// Any address containing this domain is treated as a direct image and used as the
           		// source unchanged.
           		webview.loadData("<a href='" +htmlURL+"'><img title='picture' src='" + htmlURL + "'/></a>", "text/html","utf-8");		     
           	} else {
           		// All other addresses load as normal pages.
           		webview.loadUrl(URL);
           	}
       	}

      	final Button vShare = (Button)v.findViewById(R.id.ButtonMenuShare);
      	vShare.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Shares the current address with the page title as subject; does nothing when no
 				// address is known.
 				final String URL = getCurrentURL();
 				if (URL != null) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					emailIntent.setType("text/plain"); 
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, webview.getTitle());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, URL);

					startActivity(Intent.createChooser(emailIntent, getText(R.string.more_share)));
 				}
 			}
 		});

        return v;
	}

	protected void configureWebViewClient() {
		webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (view==null || view.getContext()==null) return;
				Toast.makeText(view.getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
	        }

			// Matching prefixes are sent to the system as a view intent, and true is returned so
			// the WebView does not load them; everything else returns false and loads in place.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Hijack "special" urls
				if (url.startsWith("vnd.youtube") || url.startsWith("http://m.youtube.com/")
                    || url.startsWith("http://market.android.com/search") || url.startsWith("https://market.android.com/search")
                    || url.startsWith("http://play.google.com/") || url.startsWith("https://play.google.com/")
                ) {
					startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( url ) ) );
					return true;
				}
				return false;
			}	        	
	    });
	}

	protected void configureWebChromeClient(final ProgressBar vp, final TextView vtitle) {
		webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
				// The bar hides at 100 and reappears when a later load reports less than 100.
				vp.setProgress(progress);
            	if (progress>=100)  {
            		vp.setVisibility(View.GONE);
            	} else if (progress<100 && vp.getVisibility()==View.GONE) {
            		vp.setVisibility(View.VISIBLE);
            	}
            }
            
            @Override
            public void onReceivedTitle(WebView view, String title) {
				// On phones the title gets a fixed app prefix; tablets show the page title alone.
				if (Touiteur.isTablet) vtitle.setText(title);
				else vtitle.setText("CuiCui Browser - " + title); 
            }
        });
	}

	protected void configureGeneralWebviewSettings(View v) throws NoSuchFieldError {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setPluginsEnabled(true);
		// If the helper class cannot load on the device, the VerifyError or NoClassDefFoundError
		// is ignored and the remaining settings still apply.
		try {
			ApiLevel8.setWebPluginOnDemand(webview.getSettings());
		} catch (VerifyError e1) {}
		  catch (NoClassDefFoundError e2) {}
		webview.setInitialScale(100);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Cached content is used when available, even if expired, before the network is tried.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.getSettings().setDomStorageEnabled(true);
        webview.requestFocus();
	}

	/**
	 * After loadData the WebView reports a data address whose scheme is "data", so the argument
	 * URL is returned instead; a normal page address passes both checks and is kept.
	 */
	private String getCurrentURL() {
		String URL = webview.getUrl();
		if (!TextUtils.isEmpty(URL)) {
			try {
				Uri test = Uri.parse(URL);
				// For a string with no scheme, getScheme gives null and startsWith throws
				// NullPointerException, which is caught and logged while the WebView's value is
				// kept.
				if (!URL.startsWith(test.getScheme()) || "data".equals(test.getScheme())) {
					// this means the webview is loading data, not a web page
					URL = getParamString(URL_ARG);
				}
			} catch (NullPointerException e) {
				TouiteurLog.i(false, "problem parsing URL "+URL);
			}			
		}
		// An empty or null WebView address also falls back to the argument, which may itself be
		// null.
		if (TextUtils.isEmpty(URL)) {
			URL = getParamString(URL_ARG);
		}

		return URL;
	}

	@Override
	protected boolean isCounterIndicatorShown() { return false; }
	@Override
	protected CounterView.CounterState getCounterStateMode() {	return CounterView.CounterState.OFFLINE; }
	@Override
	public String getColumnName(Context context) { return context.getString(R.string.prefs_genbrowser); }

	@Override
	public void onDestroy() {
		// Memory is freed first. The WebView is then destroyed 100 ms later on the main thread,
		// but only if the fragment still had an activity when onDestroy ran.
		WebViewHelper.freeWebViewMemory(webview, false);
		super.onDestroy();
        if (getActivity() != null) {
            final Handler mHandler = new Handler(getActivity().getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webview != null) {
                        webview.destroy();
                    }
                }
            }, 100);
        }
	}

	/**
	 * Converts the address through UrlHandler. If the result parses and is a video or store link,
	 * another app is started and false is returned so the column should not be shown. Otherwise,
	 * including a malformed or null result, the value is stored as the argument and true is
	 * returned.
	 */
	public boolean setURL(Activity activity, String URL) {
		String optimName = UrlHandler.getBrowsableUrl(URL);
		if (optimName!=null) {
			try {
				URL url = new URL(optimName);
				if (isYoutube(url) || isPlayStore(url)) {
					try {
						activity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( optimName ) ) );
					} catch (ActivityNotFoundException e) {
						TouiteurLog.w(false, "Could not run activity for url " + optimName);
					}
					return false;
				}
			} catch (MalformedURLException e) {}
		}
		putParamString(URL_ARG, optimName);
		return true;
	}

	static boolean isYoutube(java.net.URL url) {
    	final String host = url.getHost().toLowerCase();
    	return host.equals("m.youtube.com") || host.equals("youtube.com") || host.equals("youtube.be");
	}

	/**
	 * True for the market protocol, for the play host, or for the market host only when the path
	 * starts with "/search" or "/details".
	 */
	static boolean isPlayStore(java.net.URL url) {
    	final String host = url.getHost().toLowerCase();
    	return (
		    url.getProtocol().equalsIgnoreCase("market") || 
		    host.equals("play.google.com") ||
		    (host.equals("market.android.com") && (url.getPath().startsWith("/search") || url.getPath().startsWith("/details")))
		    );
	}

}
