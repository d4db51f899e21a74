/*
 * Single PicCache backed by the shared Volley queue and bitmap cache. loadPicture either binds a
 * NetworkImageView to the url or fetches through the shared ImageLoader and posts the bitmap to
 * the view's thread. loadImage reports through an ImageLoadCallback with a size bound. Urls on
 * ton.twitter.com go through a PlumeImageLoader built for the account. clearMemoryCache empties
 * the bitmap cache shared by all these loaders.
 */
package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.pictures.volley.PlumeImageLoader;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;

import java.io.IOException;

public class PhotoCache implements PicCache<Account<?>> {
	/**
	 * Created eagerly from the application context when the class loads, so getInstance's context
	 * argument is used only if this field is null.
	 */
	private static PhotoCache instance = new PhotoCache(Touiteur.appContext);

	public static synchronized PhotoCache getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoCache(context);
        }
        return instance;
    }

	/**
	 * The context is not kept. All state lives in VolleySingleton.
	 */
	private PhotoCache(Context context) {
		
	}

	public ImageLoader getImageLoader() {
		return VolleySingleton.getInstance().imageLoader;
	}

	public static void clearMemoryCache() {
		// The bitmap cache is shared, so this evicts pictures for every loader and view using
		// Volley, not only this cache's.
		VolleySingleton.getInstance().bitmapCache.evictAll();
	}

	public void clear() {
	}

	@Override
	public void loadPicture(final ImageView view, final String imageUrl, final PictureLoader loader, SizeConstraint constraint, Account<?> account, long flags) {
		// A NetworkImageView fetches and displays the url itself. Here it gets a per-account
		// PlumeImageLoader for ton.twitter.com urls and the shared loader otherwise.
		if (view instanceof NetworkImageView) {
			((NetworkImageView)view).setImageUrl(
					imageUrl,
					imageUrl!=null && imageUrl.contains("ton.twitter.com")
					? new PlumeImageLoader(VolleySingleton.getInstance().requestQueue, VolleySingleton.getInstance().bitmapCache, account)
					: VolleySingleton.getInstance().imageLoader);
		} else {
			// Other views always use the shared loader, whatever the host.
			VolleySingleton.getInstance().imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley first answers a cache miss with a null bitmap, so only a non-null one
					// is shown. Posting to the view runs onShowBitmap on the view's thread.
					if (response.getBitmap()!=null)
						view.post(new Runnable() {
							@Override
							public void run() {
								loader.onShowBitmap(imageUrl, new BitmapDrawable(Touiteur.appContext.getResources(), response.getBitmap()), true);
							}
						});
				}
	
				@Override
				public void onErrorResponse(VolleyError error) {
					// The default is prepared without display, then the error is shown with
					// display.
					loader.onShowDefault(false);
					loader.onShowError(true);
				}
			});
		}
	}

	/**
	 * Loads the picture at imageUrl for the callback: its placeholder while loading, then the
	 * bitmap. A ton.twitter.com picture is fetched for the account. The size bounds the decoded
	 * bitmap; an unset size keeps the picture's own.
	 */
	public void loadImage(final ImageView view, final ImageLoadCallback callback, final String imageUrl, ImageSize size, Account<?> account) {
		// A null or empty url returns before the callback is touched, so setLoading is never
		// called for it.
		if (TextUtils.isEmpty(imageUrl))
			return;
		final ImageLoader imageLoader = imageUrl.contains("ton.twitter.com")
				? new PlumeImageLoader(VolleySingleton.getInstance().requestQueue, VolleySingleton.getInstance().bitmapCache, account)
				: VolleySingleton.getInstance().imageLoader;
		// Loading is flagged before the request, and the error path below clears it again.
		callback.setLoading(true);
		// A negative width or height becomes 0 through Math.max, which Volley treats as no limit.
		// For example, -1 x 300 requests only a 300 height bound.
		imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				// The null first answer of a cache miss is skipped. The real bitmap arrives in a
				// later call.
				if (response.getBitmap() != null) {
					callback.onBitmapLoaded(imageUrl, new BitmapDrawable(view.getResources(), response.getBitmap()), true);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				callback.setLoading(false);
			}
		}, Math.max(0, size.width()), Math.max(0, size.height()));
	}

	@Override
	public boolean canDeepZoom() {
		return true;
	}

	public boolean saveInGallery(String imageUrl) throws SecurityException, IOException {
		return true;
	}

}
