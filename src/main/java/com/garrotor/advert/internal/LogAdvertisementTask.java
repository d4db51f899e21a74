/*
 * Captures the activity window as a bitmap and stores it, with an ad description text, as a
 * rolling history in the app's private storage. The steps follow AsyncTask's thread order:
 * onPreExecute on the UI thread hides the button and grabs the decor view's drawing cache;
 * doInBackground stamps one Date and writes a JPEG under an img folder and the text under a txt
 * folder of a per-size subfolder; onPostExecute restores the UI, frees the bitmap and reports
 * success. The fields screenshot, timestamp, decorView and savedPath carry state from one step to
 * the next.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves a local copy of an ad (screenshot and ad info text)
 */
public class LogAdvertisementTask extends AsyncTask<Void,Void,String> {
    private static final String TAG = LogAdvertisementTask.class.getSimpleName();

    /**
     * Directory name passed to getDir both here and in getFilesDir, so getFilesDir returns the
     * same root the task writes into.
     */
    private static final String historyDir = "history";
    private static final String timestampPattern = "yyyyMMdd_HHmmss";

    private static final byte maxFileCount = 10; // specify how much files can be stored in 1 directory
    /**
     * Quality argument for Bitmap.compress, on its 0 to 100 scale.
     */
    private static final byte jpegQuality = 80;
    private static final boolean debug = false;

    private final String adInfo;
    private final AdSize adSize;
    private final FullscreenAdSize fullscreenSize;
    private final WeakReference<Activity> activityRef;

    private final Button button; // hidden while the screenshot is taken, shown again afterwards
    /**
     * Set only when this task itself hid the button, so cleanUp makes visible only a button it
     * hid, not one the caller had already hidden.
     */
    private boolean buttonHidden = false;
    private final boolean fullscreen;
    /**
     * Taken once per save and formatted into both file names, so the image and the text of one ad
     * share the same yyyyMMdd_HHmmss stem.
     */
    private Date timestamp;
    /**
     * Absolute path of the latest successful write; read only by the debug log right after each
     * write.
     */
    private String savedPath;

    private WeakReference<OnScreenshotTaskListener> listenerRef;
    /**
     * Kept from captureScreenshot so cleanUp can switch off and destroy the drawing cache of the
     * same view.
     */
    private View decorView;
    private Bitmap screenshot;

    public interface OnScreenshotTaskListener {
        public void onScreenshotStarted();
        public void onScreenshotTaskComplete(boolean isSuccessfull);
    }

    /**
     * Returns the same private root the task uses when not writing to external storage; getDir
     * creates the directory if it is absent.
     */
    public static String getFilesDir(Context context) {
        return context.getDir(historyDir, Context.MODE_PRIVATE).getAbsolutePath();
    }

    public LogAdvertisementTask(Activity activity, OnScreenshotTaskListener listener, Button button, String adInfo, AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
        activityRef = new WeakReference<Activity>(activity);
        listenerRef = new WeakReference<OnScreenshotTaskListener>(listener);
        this.button = button;
        this.adSize = adSize;
        this.fullscreenSize = fullscreenAdSize;
        this.fullscreen = fullscreen;
        this.adInfo = adInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The listener is held weakly, so it may already be gone; then no start notification
            // is sent.
            if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onScreenshotStarted();
            // The button is set GONE before the drawing cache is built below, and buttonHidden
            // records that for cleanUp.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.setVisibility(View.GONE);
                buttonHidden = true;
            }
            // Capture runs here on the UI thread because it reads the window's view; an exception
            // leaves screenshot null, which later makes saveScreenshot return false.
            if (activityRef != null && activityRef.get() != null) screenshot = captureScreenshot(activityRef.get());
        }
        catch (Exception e) {
            Logger.logError("Error: " + e.getMessage());
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return saveInBackground(params);
    }

    protected String saveInBackground(Void... params) {
        String result = null;
        try {
            timestamp = new Date();
            // An empty string marks success; null, from a failed save or an exception, becomes a
            // false completion callback in cleanUp.
            if (saveToDirectory(debug)) result = "";
        }
        catch (Exception e) {
            Logger.logError("Error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs on the UI thread after the background step. An exception while releasing resources is
     * only logged; the finally block still reports the outcome, clears the listener so it is
     * notified at most once, and requests garbage collection.
     */
    protected void cleanUp(String result) {
        super.onPostExecute(result);
        try {
            decorView.setDrawingCacheEnabled(false);
            decorView.destroyDrawingCache();
            if (button != null && buttonHidden) button.setVisibility(View.VISIBLE);
            if (screenshot != null) screenshot.recycle();
        } catch (Exception e) {
            Logger.logError("Error: " + e.getMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onScreenshotTaskComplete(result == null ? false : true);
                listenerRef = null;
            }
            System.gc();
            System.gc();
        }

        decorView = null;
    }

    @Override
    protected void onPostExecute(String result) {
        cleanUp(result);
    }

    /**
     * Returns the decor view's drawing cache, the bitmap that view holds until cleanUp destroys
     * the cache.
     */
    @SuppressLint("NewApi")
    private Bitmap captureScreenshot(Activity activity) {
        View v = activity.getWindow().getDecorView();
        decorView = v;
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    /**
     * Picks the subfolder name: when fullscreen, fullscreenAdSize decides, otherwise adSize does,
     * e.g. MEDIUM_RECTANGLE maps to tablet_rect; unlisted values fall to the default names.
     */
    private String getSizeName(AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
        String subdir;
        if (fullscreen) {
            switch (fullscreenAdSize) {
                case PHONE:
                    subdir = "fullscreen_phone";
                    break;
                case TABLET:
                    subdir = "fullscreen_tablet";
                    break;
                default:
                    subdir = "fullscreen_should_not_happen";
            }
        }
        else {
            switch (adSize) {
                case BANNER:
                    subdir = "banner";
                    break;
                case TABLET_BANNER:
                    subdir = "tablet_banner";
                    break;
                case MEDIUM_RECTANGLE:
                    subdir = "tablet_rect";
                    break;
                default:
                    subdir = "should_not_happen";
            }
        }

        return subdir;
    }

    private boolean ensureDirectory(File directory) {
        // True when the directory already exists or mkdirs created it along with any missing
        // parents.
        return directory.exists() || directory.mkdirs();
    }

    private void pruneOldFiles(File directory) {
        if (directory != null) {
            List<File> files = Arrays.asList(directory.listFiles());

            // Sorts names case-insensitively; names built from the yyyyMMdd_HHmmss pattern sort in
            // time order, so the oldest come first.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return compareByName(lhs, rhs);
                }

                public int compareByName(File lhs, File rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            // Deletes enough of the oldest entries to leave maxFileCount minus one, e.g. 10 files
            // give 10 + 1 - 10 = 1 deletion and 12 files give 3, so ten remain after the new
            // write. A failed delete is only logged.
            if (files.size() >= maxFileCount) {
                for (int i = 0; i < (files.size() + 1 - maxFileCount); i++) {
                    AdSdkLogger.logDebug("Deleting: " + files.get(i).getName());
                    if (!files.get(i).delete()) {
                        AdSdkLogger.logDebug("Cannot delete file!");
                    }
                }
            }
        }
    }

    private boolean writeBytes(byte[] buffer, String fileName) {
        boolean result = true;
        File f = new File(fileName);
        FileOutputStream os = null;
        try {
            // If the file already exists, for example after two saves in the same second, only an
            // error is logged; the stream below then overwrites it.
            if (!f.createNewFile())  Logger.logError("Cannot create file: " + f.getAbsolutePath());
            os = new FileOutputStream(f);
            os.write(buffer);
            savedPath = f.getAbsolutePath();
        } catch(Exception e) {
            result = false;
            Logger.logError("Failed creating file: " + f.getAbsolutePath());
        } finally {
            if (os != null) {
                try {
                    // Flush and close errors are swallowed, so result reflects only the create and
                    // write steps.
                    os.flush();
                    os.close();
                } catch(Exception e) { };
            }
        }
        return result;
    }

    /**
     * Builds root/subdir from the size name and writes both files there. With sdcard true the root
     * is a fixed folder on external storage, otherwise the private history directory. Returns true
     * only if the folder exists and both saves succeed.
     */
    private boolean saveToDirectory(boolean sdcard) {
        boolean result = true;
        String subdir = getSizeName(adSize, fullscreenSize, fullscreen);
        File dir;
        if (sdcard) dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Verve");
        else dir = new File(activityRef.get().getDir(historyDir, Context.MODE_PRIVATE).getAbsolutePath());
        File  dirSize = new File(dir.getAbsolutePath(), subdir);

        if (!ensureDirectory(dirSize)) {
            Logger.logError("Failed creating folder: " + dirSize.getAbsolutePath());
            result = false;
        } else {
            // both are always attempted, even if the first one fails
            boolean screenshotSaved = saveScreenshot(dirSize);
            boolean adInfoSaved = saveAdInfo(dirSize);
            result = screenshotSaved && adInfoSaved;
        }
        return result;
    }

    private boolean saveScreenshot(File dirSize) {
        boolean result = false;
        // Without a captured bitmap nothing is written and false is returned, which fails the
        // whole save.
        if (screenshot != null) {
            File dirImg = new File(dirSize.getAbsolutePath(), "img");
            if (!ensureDirectory(dirImg)) {
                Logger.logError("Failed creating folder: " + dirImg.getAbsolutePath());
            } else {
                // Pruning happens before the write, so the new file is never among those deleted.
                pruneOldFiles(dirImg);
                SimpleDateFormat sdf = new SimpleDateFormat(timestampPattern, Locale.US);
                String fileName = String.format("%s%s%s.jpg", dirImg.getPath(), File.separator, sdf.format(timestamp));
                result = writeBitmap(screenshot, fileName);
                if (result) AdSdkLogger.logDebug("Screenshot saved to: " + savedPath);
                else Logger.logError("Failed saving screenshot");
            }
        }
        return result;
    }

    /**
     * The bitmap is recycled in every case, so the screenshot field can't be drawn after this
     * call.
     */
    private boolean writeBitmap(Bitmap bitmap, String fileName) {
        boolean result = true;
        File f = new File(fileName);
        FileOutputStream os = null;
        try {
            if (!f.createNewFile())  Logger.logError("Failed creating file: " + f.getAbsolutePath());
            os = new FileOutputStream(f);
            // The boolean that compress returns is not checked, so result stays true unless an
            // exception is thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, os);
            savedPath = f.getAbsolutePath();
        } catch(Exception e) {
            result = false;
            Logger.logError("Failed creating file: " + f.getAbsolutePath());
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch(Exception e) { };
            }
            bitmap.recycle(); // save memory
        }
        return result;
    }

    private boolean saveAdInfo(File dirSize) {
        boolean result = false;
        // A null adInfo writes nothing and returns false, which fails the whole save even if the
        // screenshot was stored.
        if (adInfo != null) {
            File dirTxt = new File(dirSize.getAbsolutePath(), "txt");
            if (!ensureDirectory(dirTxt)) {
                result = false;
                Logger.logError("Failed creating folder: " + dirTxt.getAbsolutePath());
            } else {
                pruneOldFiles(dirTxt);
                SimpleDateFormat sdf = new SimpleDateFormat(timestampPattern, Locale.US);
                String fileName = String.format("%s%s%s.txt", dirTxt.getPath(), File.separator, sdf.format(timestamp));
                // getBytes encodes with the platform default charset.
                result = writeBytes(adInfo.getBytes(), fileName);
                if (result) AdSdkLogger.logDebug("ad info to: " + savedPath);
                else Logger.logError("Failed saving ad info");
            }
        }
        return result;
    }
}
