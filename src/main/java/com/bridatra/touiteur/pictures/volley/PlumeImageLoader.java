/*
 * Builds Volley image requests that carry Twitter credentials. makeImageRequest overrides the
 * ImageLoader hook and first tries the URL string returned by OAuthConsumerTwitter.instance.sign.
 * If signing throws, it falls back to the raw URL with this loader's Account attached.
 * AuthImageRequest turns that Account, when present, into an OAuth2 Bearer Authorization header
 * when Volley asks for headers. Both request paths report through onGetImageSuccess and
 * onGetImageError with the same cacheKey, which keeps ImageLoader's tracking of waiting views
 * consistent.
 */
package com.bridatra.touiteur.pictures.volley;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import co.tophe.signed.AbstractOAuthSigner;
import co.tophe.signed.OAuthUser;
import co.tophe.signed.RequestSignerOAuth2;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.HashMap;
import java.util.Map;

public class PlumeImageLoader extends ImageLoader {

	/**
	 * Leaves account null, so a fallback request from this loader sends Volley's default headers.
	 */
	public PlumeImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	public PlumeImageLoader(RequestQueue queue, ImageCache imageCache, Account account) {
		super(queue, imageCache);
		this.account = account;
	}

	/**
	 * ImageLoader calls this when its cache misses, and it matches responses to waiting views by
	 * cacheKey, so both callbacks must pass cacheKey unchanged. Bitmaps decode as RGB_565 at two
	 * bytes per pixel, so a 100x100 image takes 20000 bytes instead of 40000 with ARGB_8888, and
	 * any alpha channel is dropped.
	 */
	@Override
	protected Request<Bitmap> makeImageRequest(
			String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
		AuthImageRequest imageRequest;
		try {
			// The signed path uses the seven-argument constructor, so its request has a null
			// account and sends the base headers.
			imageRequest = new AuthImageRequest(OAuthConsumerTwitter.instance.sign(requestUrl),
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							deliverBitmap(response);
						}

						public void deliverBitmap(Bitmap response) {
							onGetImageSuccess(cacheKey, response);
						}
					}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onGetImageError(cacheKey, error);
						}
					});
		} catch (Exception e) {
			// Any exception from signing ends up here, including runtime ones. It is logged, and
			// the image is still fetched from the unsigned URL, with header auth from this
			// loader's account if it has one.
			TouiteurLog.wtf(PlumeImageLoader.class, "Cant sign image request", e);
			imageRequest = new AuthImageRequest(requestUrl,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							deliverBitmap(response);
						}

						public void deliverBitmap(Bitmap response) {
							onGetImageSuccess(cacheKey, response);
						}
					}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onGetImageError(cacheKey, error);
						}
					}, account);
		}
		return imageRequest;
	}

	/**
	 * Set only by the three-argument constructor; null otherwise.
	 */
	Account account;

	public static class AuthImageRequest extends ImageRequest {

		public AuthImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
				Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
			super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
		}

		public AuthImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
				Bitmap.Config decodeConfig, Response.ErrorListener errorListener, Account account) {
			super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
			this.account = account;
		}

		Account account;

		/**
		 * With no account, the base headers are returned. Otherwise a fresh map is built that
		 * holds at most one Authorization header. That header is added only when the account's
		 * signer is a RequestSignerOAuth2 whose user has a non-empty token secret; a secret "x"
		 * gives "Bearer x". In every other case an empty map is sent, and base headers are not
		 * merged in.
		 */
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			if (account == null) {
				return super.getHeaders();
			}
			final Map<String, String> headers = new HashMap<String, String>(1);
			final AbstractOAuthSigner requestSigner = account.getRequestSigner();
			if (requestSigner instanceof RequestSignerOAuth2) {
				final OAuthUser oAuthUser = ((RequestSignerOAuth2) requestSigner).getOAuthUser();
				if (oAuthUser != null) {
					final String token = oAuthUser.getTokenSecret();
					if (!TextUtils.isEmpty(token)) {
						headers.put("Authorization", "Bearer " + token);
					}
				}
			}
			return headers;
		}
	}
}
