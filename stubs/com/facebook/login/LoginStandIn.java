// Stand-in for Facebook's login screen (the SDK's FacebookActivity with its web dialog), which can't
// run here (it is built on the old support library's activities): for the intent that LoginManager
// starts FacebookActivity with, it opens the login dialog on m.facebook.com (answered by the Graph
// API stand-in, facebookstandin) as the web dialog does, and makes the result FacebookActivity gives
// back, which the caller hands to the activity that started it.
package com.facebook.login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessTokenSource;
import com.facebook.internal.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class LoginStandIn {
	private LoginStandIn() {
	}

	public static Intent answer(Intent started) throws IOException {
		LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
		Uri dialog = Uri.parse("https://m.facebook.com/v5.0/dialog/oauth").buildUpon()
				.appendQueryParameter("client_id", request.getApplicationId())
				.appendQueryParameter("scope", TextUtils.join(",", request.getPermissions()))
				.appendQueryParameter("redirect_uri", "fbconnect://success")
				.appendQueryParameter("response_type", "token,signed_request").build();
		HttpURLConnection connection = (HttpURLConnection) new URL(dialog.toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.getResponseCode();
		Uri redirect = Uri.parse(connection.getHeaderField("Location"));
		LoginClient.Result result = LoginClient.Result.createTokenResult(request, LoginMethodHandler.createAccessTokenFromWebBundle(
				request.getPermissions(), Utility.parseUrlQueryString(redirect.getEncodedFragment()), AccessTokenSource.WEB_VIEW,
				request.getApplicationId()));
		return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
	}
}
