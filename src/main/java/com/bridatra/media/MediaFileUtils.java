/*
 * Turns media URIs chosen by the user into local files or shareable URIs, and decides whether the
 * media counts as a supported photo or video. getUriBySdkVersion is the entry point. On API 24 and
 * up, or for content URIs, createMediaFile copies the stream into a timestamp-named file in the
 * pictures directory, and FileProvider wraps that file under the package's ".fileprovider"
 * authority. Older file URIs are resolved through PictureUtils. getMediaFile and getDataColumnPath
 * map document-provider URIs back to filesystem paths by parsing the document id and reading
 * MediaStore's data column. isVideoFormat and isPhotoFormat check the last path segment first,
 * then the resolver MIME type, then the extension or track MIME of a rebuilt /storage/emulated/0
 * path; the video checks also apply the media host preference and may throw. All methods are
 * static and read the context from Touiteur.appContext.
 */
package com.bridatra.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bridatra.ShareException;
import com.bridatra.TimelineException;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.PictureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static helpers; nearly every method dereferences Touiteur.appContext, so that context
 * must be set before any call.
 */
public class MediaFileUtils {

    public static Uri getFileUri(File mediaFile) {

        PlumeLog.logDebug(MediaFileUtils.class, "getFileUriBySDKVersion mediaFile: " + mediaFile);
        if (mediaFile == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(Touiteur.appContext.getBaseContext(),
                    getFileProviderAuthority(), mediaFile);
        }

        // Use the Uri.fromFile method for API < 24
        return Uri.fromFile(mediaFile);
    }


    /**
     * Get the URI which point to media file on Android SDK >=24, and the URI without authority
     * point to media file on Android SDK < 24. This method will use
     * <code>FileProvider.getUriForFile()</code> to generate the media file if the input uri is not
     * external URI. Therefore, this method may throw a {@link SecurityException}.
     * <p/>
     * (!!!) ESFileExplorer is based on content Uri but ready to use.
     *
     * @param uri     The external URI or local URI points to media file.
     * @param activity parent Activity of using fragment.
     * @return URI contains authority of provider against gallery image on SDK >= 24, and only URI
     * on other SDK.
     */
    public static Uri getUriBySdkVersion(Uri uri, Activity activity, boolean isVideo) throws TaskException, TimelineException, SecurityException {
        PlumeLog.logDebug(MediaFileUtils.class, "getFileUriBySDKVersion " +
                " uri = " + uri + ", activity = " + activity
                + ", isVideo = " + isVideo);

        // A null uri or activity gives null rather than an exception, so callers must check the
        // result.
        if (uri == null || activity == null) {
            return null;
        }

        // On API 24+ every URI, file or content, is copied into app storage by getUriViaProvider,
        // so the caller always gets a FileProvider URI unless the copy fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getUriViaProvider(uri, isVideo);
        }

        if (uri.getScheme().equals("content")) {
            return getUriViaProvider(uri, isVideo);
        } else {
            return useFileUri(uri, isVideo, activity);
        }
    }

    private static Uri useFileUri(Uri uri, boolean isVideo, Activity activity) {
        PlumeLog.logDebug(MediaFileUtils.class, "useFileUri uri: " + uri
                + ", isVideo: " + isVideo + ", activity: " + activity);

        if (uri == null || activity == null) {
            return null;
        }

        // Get path from URI
        File file = PictureUtils.getFileFromUri(activity, uri, isVideo);
        // When PictureUtils finds no file, the input uri is returned unchanged rather than null.
        if (file != null)
            uri = Uri.fromFile(file);
        PlumeLog.logDebug(MediaFileUtils.class, "Path from URI " + uri + " = "
                + uri.getPath() + ", " + " FILE PATH: " + (file != null ? file.getAbsolutePath() : null));
        return uri;
    }


    private static Uri getUriViaProvider(Uri uri, boolean isVideo) throws TaskException, TimelineException, SecurityException {
        PlumeLog.logDebug(MediaFileUtils.class, "useFileProvider uri: " + uri
                + ", isVideo: " + isVideo);

        // URIs with the com.estrongs.files authority are passed through as they are and never
        // copied.
        if (uri == null) {
            return null;
        } else if (isEstrongsUri(uri)) {
            return uri;
        }

        // Create media file by URI
        File mediaFile = createMediaFile(uri, isVideo);
        // A failed copy returns null from createMediaFile, and then the original uri is returned
        // unchanged; a SecurityException from the copy propagates instead.
        if (mediaFile != null) {
            uri = FileProvider.getUriForFile(Touiteur.appContext.getBaseContext(),
                    getFileProviderAuthority(), mediaFile);
        }
        PlumeLog.logDebug(MediaFileUtils.class, "Path from URI " + uri
                + " = " + uri.getPath() + ", " + " FILE PATH: " + (mediaFile != null ? mediaFile.getAbsolutePath() : null));
        return uri;
    }

    public static String getFileProviderAuthority() {
        // The result must match the FileProvider authority declared in the manifest; for package
        // "a.b" it is "a.b.fileprovider".
        return Touiteur.appContext.getPackageName() + ".fileprovider";
    }

    public static boolean isEstrongsUri(Uri uri) {
        // The authority is compared exactly, so a URI with a null authority gives false.
        if ("com.estrongs.files".equals(uri.getAuthority())) {
            return true;
        }
        return false;
    }

    /**
     * @param uri
     * @return true if uri is com.android.providers.downloads.documents
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     * @return true if uri is com.android.providers.media.documents
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param context
     * @return the path of the selected image file from gallery.
     */
    private static String getDataColumnPath(Context context, Uri contentUri, boolean isVideo) {

        // Expects a document URI, because DocumentsContract.getDocumentId throws
        // IllegalArgumentException for other URIs. Below KitKat nothing is resolved and null is
        // returned.
        String selectedPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String docId = DocumentsContract.getDocumentId(contentUri);
            if (!TextUtils.isEmpty(docId)) {
                // A "raw:" id already holds an absolute path; for example,
                // "raw:/storage/emulated/0/Download/a.mp4" gives
                // "/storage/emulated/0/Download/a.mp4".
                if (docId.startsWith("raw:")) {
                    return docId.replaceFirst("raw:", "");
                }
            }
            String[] splitDoc = docId.split(":");
            // There are two scenario of docId, either "img:99" or
            // "primary:DCIM/image.jpg", below two code segments handle them
            // accordingly.
            String type = splitDoc[0];
            // The comparison ignores case. "primary:DCIM/image.jpg" becomes the external storage
            // directory followed by "/DCIM/image.jpg", with no query made.
            if (type.equalsIgnoreCase("primary")) {
                // A segment of code for handling the docId
                // "primary:DCIM/image.jpg".
                String regularLegacyImagePath = splitDoc[1];
                selectedPath = Environment.getExternalStorageDirectory() + "/"
                        + regularLegacyImagePath;
                return selectedPath;
            }
            // An id without a colon, such as a plain downloads id "42", leaves splitDoc with one
            // element, so splitDoc[1] throws and the catch keeps docId as "42"; "image:99" becomes
            // "99".
            try {
                docId = splitDoc[1];
            } catch (Exception e) {
            }
            Uri galleryQueryUri;
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            // Download ids are parsed as a long and appended to the public downloads URI; a
            // non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught
            // here.
            if (isDownloadsDocument(contentUri)) {
                galleryQueryUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
            } else if (isMediaDocument(contentUri)) {
                // The id is read again because docId now holds only the part after the colon; the
                // prefix picks the MediaStore table, and unknown prefixes fall back to images.
                String rooTypePath = DocumentsContract.getDocumentId(contentUri);
                String[] rooTypeSplit = rooTypePath.split(":");
                String rootType = rooTypeSplit[0];
                if ("image".equals(rootType)) {
                    galleryQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(rootType)) {
                    galleryQueryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(rootType)) {
                    galleryQueryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    galleryQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
            } else {
                // For any other authority the isVideo flag alone chooses between the video and
                // image tables.
                if (isVideo) {
                    galleryQueryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    galleryQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
            }
            String secondLegitLegacyImagePath = null;
            // Matches the row by _id. Images.Media.DATA is the MediaColumns data column, which the
            // video and audio tables share, so one projection serves all three.
            Cursor cursor = context.getContentResolver().query(galleryQueryUri, projection, "_id=?",
                    new String[]{docId}, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // No matching row, or a null cursor, leaves the result null.
                if (cursor.moveToFirst()) {
                    secondLegitLegacyImagePath = cursor.getString(column_index);
                }
                cursor.close();
            }
            selectedPath = secondLegitLegacyImagePath;
        }
        return selectedPath;
    }


    /**
     * Decide the file by gallery URI.
     *
     * @param uri                the picture file by uri.
     * @param targetDirectory parent directory of the file.
     * @return final file
     */
    private static File getMediaFileByUri(Uri uri, File targetDirectory) {
        PlumeLog.logDebug(MediaFileUtils.class, "getMediaFileByUri uri: " + uri
                + ", parent dir: " + targetDirectory);

        // Checks run in a fixed order: the com.estrongs.files substring anywhere in the URI
        // string, then the file scheme, then the content scheme; any other scheme gives null.
        if (uri == null || uri.getScheme() == null) {
            return null;
        }

        File file = null;
        if (uri.toString().contains("com.estrongs.files")) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals("file")) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals("content")) {
            if (isDownloadsDocument(uri)
                    || isMediaDocument(uri)) {
                // isVideo only picks which MediaStore table getDataColumnPath queries. If the
                // format check throws, the exception is printed and isVideo stays false, so the
                // image table is used.
                boolean isVideo = false;
                try {
                    isVideo = isVideoFormat(Touiteur.appContext.getApplicationContext(), uri);
                } catch (TimelineException e) {
                    e.printStackTrace();
                } catch (TaskException e) {
                    e.printStackTrace();
                } catch (ShareException e) {
                    e.printStackTrace();
                }
                String path = getDataColumnPath(
                        Touiteur.appContext.getApplicationContext(), uri, isVideo);
                if (path != null) {
                    file = new File(path);
                }
            } else {
                // For other content URIs the last path segment is joined to targetDirectory. The
                // file is not checked for existence; a null segment leaves the result null.
                String filename = uri.getLastPathSegment();
                if (filename != null) {
                    if (targetDirectory == null) {
                        return null;
                    }
                    file = new File(targetDirectory, filename);
                    // Rejects names that resolve outside targetDirectory; a segment of ".."
                    // canonicalizes to the parent directory and gives null.
                    if (!isInsideDirectory(targetDirectory, file)) {
                        return null;
                    }
                }
            }
        }
        PlumeLog.logDebug(
                MediaFileUtils.class,
                "getMediaFileByUri URI: " + uri + ", FILE: "
                        + (file != null ? file.getAbsolutePath() : null));
        return file;
    }


    /**
     * Get file by gallery URI.
     *
     * @param uri the picture file by URI.
     * @return final file.
     */
    public static File getMediaFile(Uri uri) {
        PlumeLog.logDebug(MediaFileUtils.class, "getMediaFileByUri " + " uri: " + uri);
        if (uri == null) {
            return null;
        }

        // The pictures directory is the same one createMediaFile writes copies into, so a plain
        // content URI maps to a file name in that directory.
        File temporaryAppImagesDir = PictureUtils.getPicturesDirectory();
        return getMediaFileByUri(uri, temporaryAppImagesDir);
    }

    public static String getContentUriMediaPath(Uri uri) {
        PlumeLog.logDebug(MediaFileUtils.class, "getContentUriMediaPath uri: " + uri);
        if (uri == null) {
            return null;
        }
        File picturesDirectory = PictureUtils.getPicturesDirectory();
        String segment = uri.getLastPathSegment();
        // The containment check runs only when both the directory and the segment are non-null. A
        // segment such as ".." that escapes the directory gives null.
        if (picturesDirectory != null && segment != null
                && !isInsideDirectory(picturesDirectory, new File(picturesDirectory, segment))) {
            return null;
        }
        return picturesDirectory
                + File.separator + segment;
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The trailing
     * separator stops sibling matches: with base "/data/pics/", "/data/pics2/a" fails and
     * "/data/pics/a.jpg" passes. The directory itself also fails, and any IOException gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Copy the media content of the URI into a temporary file.
     *
     * @param uri
     * @param isVideo
     */
    private static File createMediaFile(Uri uri, boolean isVideo) throws TaskException, TimelineException, SecurityException {
        PlumeLog.logDebug(MediaFileUtils.class, "createMediaFile Uri: " + uri
                + ", isVideo: " + isVideo);
        if (uri == null) {
            return null;
        }

        // getFileName runs outside the try below, so an exception from its resolver query, a
        // SecurityException included, reaches the caller directly.
        final String fileName = MediaFileUtils.getFileName(uri);

        PlumeLog.logDebug(MediaFileUtils.class,
                "createMediaFile mediaFileName: " + fileName);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = Touiteur.appContext.getContentResolver()
                    .openInputStream(uri);

            String prefix = isVideo ? "video_shot_" : "pic_shot_";

            // The extension stays "gif" only when the uri has a mimeType query parameter
            // containing "gif"; otherwise a default is chosen and may be replaced by the display
            // name's extension.
            String fileExtension = "gif";
            if (uri == null || android.text.TextUtils.isEmpty(uri.getQueryParameter("mimeType")) ||
                    !uri.getQueryParameter("mimeType").contains("gif")) {

                fileExtension = isVideo ? ".mp4" : ".jpg";


                if (fileName != null) {
                    // The extension starts at the first dot, not the last: "clip.final.mov" gives
                    // ".final.mov", which the dot removal below turns into "finalmov".
                    int pos = fileName.indexOf(".");
                    if (pos != -1) {
                        fileExtension = fileName.substring(pos,
                                fileName.length());
                    }
                    PlumeLog.logDebug(MediaFileUtils.class, "getFileExtension isVideo: "
                            + isVideo + ", filename: " + fileName + ", extension: "
                            + fileExtension);
                }
            }
            // Every dot is removed from the extension before one is added back, so the name has
            // one dot; for example, "video_shot_" + millis + ".mp4".
            String mediaFileName = prefix
                    + String.valueOf(System.currentTimeMillis()) + "."
                    + fileExtension.replace(".", "");

            File fileTargetDirectory = PictureUtils.getPicturesDirectory();

            File file = new File(fileTargetDirectory, mediaFileName);

            PlumeLog.logDebug(MediaFileUtils.class, "A temporary media file is created: "
                    + file.getAbsolutePath());

            // FileOutputStream creates the file, or truncates it if it already exists.
            outputStream   = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            PlumeLog.logDebug(MediaFileUtils.class, "A temporary file '"
                    + file.getAbsolutePath() + "' is created.");

            return file;
        } catch (Exception e) {
            PlumeLog.logError(MediaFileUtils.class, e.getMessage(), e);
            // Every failure is logged and turned into null, except SecurityException, which is
            // rethrown so the caller sees permission failures on the URI.
            if (e instanceof SecurityException) {
                throw (SecurityException) e;
            }
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    // The output is flushed before closing; a close failure is only logged and
                    // does not change the returned file.
                    outputStream.flush();

                    outputStream.close();
                }
            } catch (Exception e) {
                PlumeLog.logError(MediaFileUtils.class, e.getMessage(), e);
            }

        }
    }


    /**
     * Get the MIME type from the extension of a URL.
     *
     * @param url File to extract MIME type.
     * @return The MIME type, else return null.
     */
    private static String getMimeTypeFromUrl(String url) {
        String type = null;
        // The extension comes from the URL text alone, so "/storage/emulated/0/DCIM/a.mp4" yields
        // "mp4" and then "video/mp4"; the file contents are not read.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
        }
        return type;
    }


    /**
     * Get filename by URI.
     *
     * @param uri The Uri to query.
     */
    private static String getFileName(Uri uri) {
        PlumeLog.logDebug(MediaFileUtils.class, "getFileName uri = " + uri);
        if (uri == null)
            return null;

        String result = null;

        // A null projection returns all columns; only DISPLAY_NAME is read, and only from the
        // first row.
        Cursor cursor = Touiteur.appContext.getContentResolver().query(uri,
                null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = cursor
                        .getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (columnIndex == -1) {
                    PlumeLog.logError(MediaFileUtils.class, "Column index of display name is -1.");
                } else {
                    result = cursor.getString(columnIndex);
                    if (result != null) {
                        // Lowercasing here makes the extension and name checks in createMediaFile
                        // and the format helpers case-insensitive.
                        result = result.toLowerCase();
                    }
                }

            } else {
                PlumeLog.logError(
                        MediaFileUtils.class,
                        "Cursor of content resolver query couldn't move to first. Uri = "
                                + uri);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == null) {
            // Falls back to the text after the last slash of the URI path; for example, a path
            // ending "/IMG_1.JPG" gives "img_1.jpg".
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        if (result != null) {
            return result.toLowerCase();
        } else {
            return result;
        }
    }


    /**
     * Check if resulted path or resulted MIME type is supported for the video
     * upload.
     *
     * @param context         the calling context
     * @param contentUri      content uri of the file
     * @return true if supported, else false.
     */
    public static boolean isVideoFormat(Context context, Uri contentUri) throws TimelineException, TaskException, ShareException {

        String path = null;
        boolean result = false;
        String[] videoProjection = {MediaStore.Video.Media.MIME_TYPE};
        Cursor cursor = null;
        String mimeType = null;

        if (contentUri != null) {
            // Checks the last path segment first. In both host modes that isVideoFormatSupported
            // handles, it either returns true or throws, so for a segment such as "99" the
            // rejection exception can be thrown before the resolver is ever queried.
            path = contentUri.getLastPathSegment();
            if ((path != null) && (path.length() > 0)) {
                result = isVideoFormatSupported(path.toLowerCase());
            }
        }


        PlumeLog.logDebug(MediaFileUtils.class, "===> isVideoFormat: result = " + result + ", path = " + path
                + ", contentUri = " + contentUri  + ", cursor = " + cursor );

        // Only when the segment check gives false (a null or empty segment, or a host mode other
        // than the two handled) is the MIME type queried.
        if (result) {
            return result;
        } else {
            try {

                cursor = context.getContentResolver().query(contentUri,
                        videoProjection, null, null, null);
                if (cursor != null) {
                    // The moveToFirst result is ignored; on an empty cursor getString throws, and
                    // the catch below takes the path fallback.
                    cursor.moveToFirst();

                    int columnIndex = cursor
                            .getColumnIndex(videoProjection[0]);
                    if (columnIndex >= 0) {
                        mimeType = cursor.getString(columnIndex);
                    }
                    // Only MIME types starting with "video/" reach the host rules, where a match
                    // such as "video/mp4" contains "mp4".
                    if ((mimeType != null) && mimeType.startsWith("video/")) {
                        result = isVideoFormatSupported(mimeType);
                    }
                }
            } catch (Exception e) {

                if (contentUri.toString().contains(("/storage/emulated/0"))) {
                    String fileName = "/storage/emulated/0" + (contentUri.toString().split("/storage/emulated/0")[1]);
                    if (getMimeTypeFromUrl(fileName) != null && getMimeTypeFromUrl(fileName).startsWith("video/")) {
                        result = true;
                    } else {

                        // The file's container is read, and the first track whose MIME starts with
                        // "video/" gives true; the extractor is released in the finally block
                        // whether or not reading succeeds.
                        MediaExtractor extractor = new MediaExtractor();
                        try {
                            extractor.setDataSource(fileName);
                            int totalTracks = extractor.getTrackCount();
                            for (int i = 0; i < totalTracks; i++) {
                                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("video/")) {
                                    result = true;
                                    break;
                                }
                            }
                        } catch (IOException ioe) {
                            e.printStackTrace();
                        } finally {
                            extractor.release();
                        }
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        PlumeLog.logDebug(MediaFileUtils.class, "===> isVideoFormat: result = " + result + ", " +
                "mimeType = " + mimeType);

        return result;
    }


    /**
     * Check if resulted path string is supported as upload video file
     *
     * @param resultedPath path ( usually or always lower cased )
     * @return true if supported, else false
     */
    private static boolean isVideoFormatSupported(String resultedPath) throws TimelineException, TaskException, ShareException {
        PlumeLog.logDebug(MediaFileUtils.class, "===> videoFormatSupported: resultedPath = " + resultedPath);
        boolean result = false;
        // The stored preference value is cast to MediaHostMode; for any mode other than the two
        // below, the result stays false without throwing.
        UserPreferences.MediaHostMode mediaHost = (UserPreferences.MediaHostMode) UserPreferences.getInstance().getValue(UserPreferences.MediaHost);
        if (mediaHost == UserPreferences.MediaHostMode.Twitter) {
            // upload on Twitter with some formats are forbidden
            if (resultedPath.contains(("mp4"))) {
                result = true;
            } else if (resultedPath.contains(("3gp")) ||
                    resultedPath.contains(("mkv"))) {

                throw new TimelineException(Touiteur.appContext.getBaseContext().getString(R.string.dialog_twitter_limit_video_format));

            } else if (resultedPath.contains(("gif"))) {
                throw new ShareException(Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format));
            } else {
                throw new TaskException(Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format));
            }
        } else if (mediaHost == UserPreferences.MediaHostMode.Mobyto) {
            // This mode accepts mp4, 3gp and mkv, so "video/3gpp" passes through its "3gp"
            // substring; gif and all other values throw as in the first mode.
            if (resultedPath.contains(("mp4")) ||
                    resultedPath.contains(("3gp")) ||
                    resultedPath.contains(("mkv"))) {
                result = true;

            } else if (resultedPath.contains(("gif"))) {

                throw new ShareException(Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format));
            } else {
                throw new TaskException(Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format));
            }
        }
        return result;
    }

    /**
     * Check if resulted path or resulted MIME type is supported for the file
     * upload. The last path segment of the URI is checked first, then the MIME
     * type from the content resolver. If the query fails and the URI holds a
     * path on external storage, the MIME type of that path and the tracks of
     * the file are checked instead.
     *
     * @param activity   the calling activity
     * @param contentUri content uri of the file
     * @return true if supported, else false
     */
    public static boolean isPhotoFormat(Activity activity, Uri contentUri) {

        String path = null;
        boolean result = false;
        String[] photoProjection = {MediaStore.Images.Media.MIME_TYPE};
        Cursor cursor = null;
        String mimeType = null;

        try {
            // The query runs before the name check, so if it throws, the name check is skipped and
            // only the storage-path fallback in the catch can give true.
            cursor = activity.getContentResolver().query(contentUri,
                    photoProjection, null, null, null);
            if (contentUri != null) {
                path = contentUri.getLastPathSegment();
                if ((path != null) && (path.length() > 0)) {
                    String lowerPath = path.toLowerCase();
                    // ( to include files which  has a real path )
                    if ((lowerPath.contains("pic_shot_")) || (lowerPath.contains(".jpg"))
                            || (lowerPath.contains(".png")) || (lowerPath.contains(".gif"))
                            || (lowerPath.contains(".webp"))) {
                        result = true;
                    }
                }
            }

            PlumeLog.logDebug(MediaFileUtils.class, "===> isPhotoFormat: result = " + result + ", path = " + path
                    + ", contentUri = " + contentUri  + ", cursor = " + cursor );


            if (result) {
                return true;
            } else if (cursor != null) {

                // As in isVideoFormat, an empty cursor makes getString throw, which sends control
                // to the catch fallback.
                cursor.moveToFirst();

                int columnIndex = cursor
                        .getColumnIndex(photoProjection[0]);
                if (columnIndex >= 0) {
                    mimeType = cursor.getString(columnIndex);
                }

                if ( (mimeType != null) && (mimeType.startsWith("image/")) ) {

                    result = true;
                }


            }

        } catch (Exception e) {
            // Rebuilds a storage path the same way isVideoFormat does, but accepts an "image/"
            // MIME type from the extension or from a container track.
            if (contentUri.toString().contains(("/storage/emulated/0"))) {

                String fileName = "/storage/emulated/0" + (contentUri.toString().split("/storage/emulated/0")[1]);
                if (getMimeTypeFromUrl(fileName) != null && getMimeTypeFromUrl(fileName).startsWith("image/")) {
                    result = true;
                } else {

                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        extractor.setDataSource(fileName);
                        int totalTracks = extractor.getTrackCount();
                        for (int i = 0; i < totalTracks; i++) {
                            MediaFormat mediaFormat = extractor.getTrackFormat(i);
                            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                            if (mime.startsWith("image/")) {
                                result = true;
                                break;
                            }
                        }
                    } catch (IOException ioe) {
                        e.printStackTrace();
                    } finally {
                        extractor.release();
                    }
                }
            }
        } finally {
            // The isClosed check allows the cursor to have been closed earlier without a second
            // close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        PlumeLog.logDebug(MediaFileUtils.class, "===> isPhotoFormat: result = " + result + ", " +
                "mimeType = " + mimeType);

        return result;
    }


    /**
     * Create picture file name with format pic_shot_(current timestamp).jpg.
     *
     * @return File name.
     */
    public static String createPictureFileName() {
        // The prefix matches the one isPhotoFormat accepts by name, and the current millisecond
        // makes each name distinct from earlier ones.
        return "pic_shot_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Create video file name with format video_shot_(current timestamp).mp4.
     *
     * @return File name.
     */
    public static String createVideoFileName() {
        // Follows the same "video_shot_" prefix and timestamp pattern that createMediaFile uses
        // for copied videos.
        return "video_shot_" + System.currentTimeMillis() + ".mp4";
    }


    /**
     * Display error toast
     *
     * @param message Message to show in the toast, or null for the unsupported format message
     */
    public static void showErrorToast(String message) {
        // A null message falls back to the same string carried by the TaskException that
        // isVideoFormatSupported throws for unsupported formats.
        if (message == null) {
            message = Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format);
        }
        Toast.makeText(Touiteur.appContext.getBaseContext(),
                message,
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Display a toast error on unsupported format file.
     */
    public static void showUnsupportedFormatToast() {
        // Passing null selects the default unsupported-format message in showErrorToast.
        showErrorToast(null);
    }

    /**
     * Show toast for Twitter video limit file format
     */
    public static void showVideoLimitToast() {
        // Uses the same string as the TimelineException thrown for 3gp and mkv in the first host
        // mode, shown with the long duration.
        Toast.makeText(Touiteur.appContext.getBaseContext(),
                Touiteur.appContext.getBaseContext().getString(R.string.dialog_twitter_limit_video_format),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Show toast for generic issue with video file ( maybe broken or invalid
     * format )
     */
    public static void showVideoErrorToast() {
        // Uses a separate video-error string with the short duration; nothing in this class throws
        // that message.
        Toast.makeText(Touiteur.appContext.getBaseContext(),
                Touiteur.appContext.getBaseContext().getString(R.string.toast_video_error),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Show toast for gif format ( forbidden )
     */
    public static void showVideoGifToast() {
        // Uses the same string as the ShareException thrown for gif paths in both host modes.
        Toast.makeText(Touiteur.appContext.getBaseContext(),
                Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format),
                Toast.LENGTH_LONG).show();
    }

}
