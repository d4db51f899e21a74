package com.bridatra.touiteur.pictures.cache;

import android.content.Context;
import android.os.Environment;

import com.bridatra.touiteur.log.TouiteurLog;

import java.io.File;

/**
 * Picks the cache directory for a video or an image
 * Search the appropriate folder
 */
public class VolleyCache
{

	/**
	 * Get the folder where to store the cached files
	 * @param context the activity context
	 * @param dir the current directory where you want to cache
	 * @return the directory
	 */
	public static File getCacheFolder(Context context, String dir) {
		// Built only for the unmounted-storage case; when external storage is mounted it is
		// overwritten, and when it is not the fallback replaces it.
		File rootDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName());
    	File cacheDir = new File(rootDir, dir);
    	File fallback = new File(context.getCacheDir(), "volley");

    	// With external storage mounted the app pictures directory is preferred; otherwise the
    	// internal cache "volley" subfolder is used and dir is ignored.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (picturesDir != null)
                    cacheDir = picturesDir;
            } catch (VerifyError e) {
                TouiteurLog.w(VolleyCache.class, "Can't get the pictures directory", e);
            } catch (NoSuchFieldError e) {
                TouiteurLog.w(VolleyCache.class, "Can't get the pictures directory", e);
            } catch (NullPointerException e) {
                TouiteurLog.w(VolleyCache.class, "Can't get the pictures directory", e);
            }

            // Passing "cache" uses the chosen directory itself; any other name becomes a
            // subfolder, e.g. "videos" gives <pictures>/videos.
            if (!"cache".equals(dir))
                cacheDir = new File(cacheDir, dir);
    	} else {
    		cacheDir = fallback;
    	}

		return cacheDir;
	}

}
