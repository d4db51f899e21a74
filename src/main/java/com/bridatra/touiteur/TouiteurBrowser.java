package com.bridatra.touiteur;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.bridatra.WebViewCleaner;

/**
 * The internal browser: shows the page of the Uri it is started with in a WebView; links open in
 * the same view and the back button walks back through them.
 */
public class TouiteurBrowser extends AppCompatActivity {

	private WebView webview;

	public static Intent newIntent(String url) {
		Intent intent = new Intent(Touiteur.appContext, TouiteurBrowser.class);
		intent.setData(Uri.parse(url));
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		webview = findViewById(R.id.webview);
		// With a plain WebViewClient, links load in this WebView instead of going to another app.
		webview.setWebViewClient(new WebViewClient());
		findViewById(R.id.ButtonMenuBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Started without data, the browser shows an empty page.
		if (getIntent().getData() != null)
			webview.loadUrl(getIntent().getData().toString());
	}

	@Override
	public void onBackPressed() {
		// Back walks through the WebView's history first; with nothing to go back to, the activity
		// closes.
		if (webview != null && webview.canGoBack())
			webview.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		WebViewCleaner.cleanUp(webview);
		super.onDestroy();
	}
}
