/*
 * Routes avatar and user picture requests through the shared Volley image loader, either into a
 * NetworkImageView or to a PictureLoader callback. Sizes come from R.dimen.avatarSize through a
 * fill-area constraint, and widget loads reuse that same constraint. The single instance is built
 * when the class loads, from Touiteur.appContext. On the first run, when a preference flag is
 * unset, it deletes older cache directories and databases. Callback loads whose user has no
 * picture URL, or which may not download and find nothing cached, fall back to the loader's
 * default display.
 */
package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.InvisiblePreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.utils.Disk;

import java.io.File;
import java.util.ArrayList;

public class AvatarCache implements PicCache<User<?>> {
    /**
     * Built during class initialisation, so Touiteur.appContext must already be set the first time
     * this class is touched.
     */
    private static final AvatarCache INSTANCE = new AvatarCache(Touiteur.appContext);

    public static AvatarCache getInstance() {
        return INSTANCE;
    }

    /**
     * Clears only the in-memory bitmap cache held by the Volley singleton. Files on disk stay.
     */
    public static void clearMemoryCache() {
        VolleySingleton.getInstance().bitmapCache.evictAll();
    }

    private Handler handler = new Handler();

    private final int avatarSize;
    private final SizeConstraint avatarConstraint;
    private final SizeConstraint widgetConstraint;

    private AvatarCache(Context context) {
        // The dimension is converted to pixels and truncated to an int. It is also the size passed
        // to User.getPic when choosing a URL.
        this.avatarSize = context.getResources().getDimensionPixelOffset(R.dimen.avatarSize);
        this.avatarConstraint = new SizeConstraintFillArea(avatarSize, avatarSize);

        widgetConstraint = avatarConstraint;

        // The flag is written before clear runs, so the wipe happens once even if the deletion
        // does not complete.
        boolean reseted = InvisiblePreferences.getPreferences().getBoolean(InvisiblePreferences.ResetAvatars);
        if (!reseted) {
            InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.ResetAvatars, true);
            clear(context);
        }
    }

    public void getUserPicInView(User<?> u, final NetworkImageView picview, SizeConstraint constraint, long freshness) {
        // The URL is picked for the constraint's height. A null user yields no URL.
        String url = u == null ? null : u.getPic(constraint.getHeightConstraint());

        if (picview == null) {
            // With no view, this reaches loadPicture with a null target, which returns at once, so
            // nothing is requested.
            loadPicture(null, url, null, constraint, u, freshness);
        } else {
            // A null or empty URL shows the placeholder without any network request.
            if (url == null || url.length() == 0) {
                picview.setImageResource(R.drawable.loading_image_placeholder);
            } else {
                // The same placeholder covers both the not-yet-loaded state and a failed load.
                picview.setDefaultImageResId(R.drawable.loading_image_placeholder);
                picview.setErrorImageResId(R.drawable.loading_image_placeholder);
                picview.setImageUrl(url, VolleySingleton.getInstance().imageLoader);
            }
        }
    }

    public void getAvatarUrlInView(String url, final NetworkImageView picview, long freshness) {

        VolleySingleton.getInstance().imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley first answers with a null bitmap when the image is not cached yet, which
                // shows the placeholder until the real response arrives.
                if (response.getBitmap() != null) {
                    // Posting makes the bitmap get set on the view's own thread.
                    picview.post(new Runnable() {
                        @Override
                        public void run() {
                            picview.setImageBitmap(response.getBitmap());
                        }
                    });
                } else {
                    picview.setImageResource(R.drawable.loading_image_placeholder);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                TouiteurLog.d(AvatarCache.class, "Volley.onErrorResponse() " + error.getMessage());
                picview.setImageResource(R.drawable.loading_image_placeholder);
            }
        });

    }

    public void getUserPicInView(User<?> u, final NetworkImageView picview, long freshness) {
        getUserPicInView(u, picview, avatarConstraint, freshness);
    }

    public void showAvatar(User<?> u, NetworkImageView picview) {
        getUserPicInView(u, picview, 0L);
    }

    /**
     * Shows the user's avatar in the view, picked and scaled for the given size.
     */
    public static void loadAvatar(User<?> u, NetworkImageView picview, ImageSize size) {
        // Builds a fill-area constraint from the requested width and height instead of the default
        // avatar size.
        INSTANCE.getUserPicInView(u, picview, new SizeConstraintFillArea(size.width(), size.height()), 0L);
    }

    public void loadResourceForAvatar(final int res, final NetworkImageView imageView) {
        imageView.setImageResource(res);
    }

    public void loadUserFromAnyThread(final User<?> user, final PictureLoader loader) {
        loadUserFromAnyThread(user, loader, avatarConstraint);
    }

    public void loadUserInWidgetList(final User<?> user, final PictureLoader loader) {
        loadUserFromAnyThread(user, loader, widgetConstraint);
    }

    public void loadUserFromAnyThread(final User<?> user, final PictureLoader loader, SizeConstraint constraint) {
        // The URL is always chosen by avatarSize, while the cache check and the request below use
        // the constraint's dimensions.
        final String url = user.getPic(avatarSize);

        // With the widget download preference off, only an image already cached at this width and
        // height is shown. Anything else falls back to the default display.
        if (TextUtils.isEmpty(url) || (!UserPreferences.getInstance().getBoolean(UserPreferences.downloadAvatarsWidgets) && !VolleySingleton.getInstance().imageLoader.isCached(url, constraint.getWidthConstraint(), constraint.getHeightConstraint()))) {
            loader.onShowDefault(true);
            return;
        }

        // Only when both dimensions are positive is the request size-limited. Otherwise the
        // full-size image is fetched.
        if (constraint.getWidthConstraint() > 0 && constraint.getHeightConstraint() > 0) {
            VolleySingleton.getInstance().imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    // A null bitmap, as in Volley's immediate reply on a cache miss, is reported
                    // as an error. For a BitmapLoader this falls back to the default display.
                    if (response != null && response.getBitmap() != null) {
                        loader.onShowBitmap(url, new BitmapDrawable(Touiteur.appContext.getResources(), response.getBitmap()), true);
                    } else {
                        loader.onShowError(true);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reports the error and then the default display, the latter flagged as not on
                    // the calling thread.
                    loader.onShowError(true);
                    loader.onShowDefault(false);
                }

            }, constraint.getWidthConstraint(), constraint.getHeightConstraint());
        } else {
            VolleySingleton.getInstance().imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response != null && response.getBitmap() != null) {
                        loader.onShowBitmap(url, new BitmapDrawable(Touiteur.appContext.getResources(), response.getBitmap()), true);
                    } else {
                        loader.onShowError(true);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    TouiteurLog.d(AvatarCache.class, "onErrorResponse() " + error.getMessage());
                    loader.onShowError(true);
                    loader.onShowDefault(false);
                }
            });
        }
    }

    @Override
    public void loadPicture(final ImageView target, String url, final PictureLoader loader, SizeConstraint constraint, User<?> user, long ttl) {
        // Without a target view or a URL, nothing is requested.
        if (target == null || url == null) {
            return;
        }

        if (constraint.getHeightConstraint() > 0 && constraint.getWidthConstraint() > 0) {
            // Volley's stock listener sets the bitmap on the target and uses the placeholder for
            // both the default and the error image.
            VolleySingleton.getInstance().imageLoader.get(url, ImageLoader.getImageListener(target, R.drawable.loading_image_placeholder, R.drawable.loading_image_placeholder), constraint.getWidthConstraint(), constraint.getHeightConstraint());
        } else {
            VolleySingleton.getInstance().imageLoader.get(url, ImageLoader.getImageListener(target, R.drawable.loading_image_placeholder, R.drawable.loading_image_placeholder));
        }


    }

    @Override
    public boolean canDeepZoom() {
        return true;
    }

    public void loadAvatarInActionBar(final ActionBarAvatarLoader loader, final User<?> user) {
        String url = user == null ? null : user.getPic(avatarSize);
        // Without a picture URL, the action bar gets the default logo and title.
        if (TextUtils.isEmpty(url)) {
            loader.onShowDefault(true);
            return;
        }
        loader.getActionBarHeight();
    }

    public void clear(Context context) {
        TouiteurLog.d(AvatarCache.class, "clear AvatarCache");

        CacheCleaner cleaner = new CacheCleaner();
        File volley = new File(context.getCacheDir(), "volley");
        // The Volley directory under the internal cache is queued only when external storage
        // reports the mounted state.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            cleaner.addDirectory(volley);
        }
        cleaner.addDirectory(new File(Environment.getExternalStorageDirectory(), "/data/touiteur/cache"));
        cleaner.addDirectory(new File(Environment.getExternalStorageDirectory(), "/data/touiteur/cache2"));
        cleaner.addDirectory(new File(Environment.getExternalStorageDirectory(), "/data/plume/cache"));
        // Purging runs on a background pool, so the directories may still exist after clear
        // returns. The two databases below are deleted synchronously.
        cleaner.purge();
        context.deleteDatabase("PictureCachev2.sqlite");
        context.deleteDatabase("PictureCache.sqlite");
    }

    private static class CacheCleaner {

        private final ArrayList<File> directories = new ArrayList<>(5);

        public void addDirectory(File f) {
            // Only existing directories are queued, so missing paths are skipped quietly.
            if (f.exists() && f.isDirectory()) {
                directories.add(f);
            }
        }

        public void purge() {
            // No background task is started when no directory was found.
            if (directories.isEmpty())
                return;

            TouiteurLog.d(AvatarCache.class, "Purging old caches " + directories);
            Disk.THREAD_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    for (File dir : directories) {
                        FileUtils.deleteDirectory(dir);
                    }
                }
            });
        }

    }
}
