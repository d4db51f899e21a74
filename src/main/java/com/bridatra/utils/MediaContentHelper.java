package com.bridatra.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import androidx.core.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bridatra.NotSupportedGIFVideoFormatException;
import com.bridatra.TwitterVideoFormatLimitException;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.UserPreferences.MediaHostMode;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.PictureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for turning picked or captured media into shareable Uris, checking their format, and
 * showing format errors.
 */
public class MediaContentHelper {

    /**
     * Returns Uri of media file depending on the current sdkVersion
     * @param  mediaFile can be video or photo file
     * @return formatted Uri from media file
     */
    public static Uri getFileUriBySDKVersion(File mediaFile) {
        TouiteurLog.d(MediaContentHelper.class, "getFileUriBySDKVersion mediaFile: " + mediaFile);
        if (mediaFile == null) {
            return null;
        }
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(Touiteur.appContext.getBaseContext(),
                    getContentProviderFileAuthority(),
                    mediaFile);
        } else {
            fileUri = Uri.fromFile(mediaFile);
        }
        return fileUri;
    }

    /**
     * Returns Uri of media file depending on the current sdkVersion
     * @param  uri of media file from which image will be loaded
     * @param activity is host activity used by {@link PictureUtils#getRealPathFromURI}
     * @param isVideo boolean flag responsible either for image or video Uri
     * @return formatted Uri from media file
     */
    public static Uri getFileUriBySDKVersion(Uri uri, Activity activity, boolean isVideo) throws NotSupportedOtherVideoFormatException, TwitterVideoFormatLimitException {
        TouiteurLog.d(MediaContentHelper.class, "getFileUriBySDKVersion "
                + " uri = " + uri
                + ", activity = " + activity
                + ", isVideo = " + isVideo);

        if (uri == null || activity == null) {
            return null;
        }

        // On N and above, and for content Uris on older versions, the media is copied to a
        // temporary file; only file Uris before N are resolved through PictureUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return useFileProvider(uri, isVideo);
        } else {
            // getScheme() is dereferenced here, so a Uri with no scheme throws
            // NullPointerException on versions before N.
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                return useFileProvider(uri, isVideo);
            } else  {
                return useFileUri(uri, isVideo, activity);
            }
        }
    }

    /**
     * Copies the media content to a temporary file and returns its file provider Uri,
     * or the given Uri when no copy could be made
     * @param  uri of media file from which image will be loaded
     * @param isVideo boolean flag responsible either for image or video Uri
     * @return formatted Uri from media file
     */
    public static Uri useFileProvider(Uri uri, boolean isVideo) throws NotSupportedOtherVideoFormatException, TwitterVideoFormatLimitException {
        TouiteurLog.d(MediaContentHelper.class, "useFileProvider uri: " + uri + ", isVideo: " + isVideo);
        if (uri != null) {
            File fileFromURI = createMediaFile(uri, isVideo);
            if (fileFromURI != null) {
                uri = FileProvider.getUriForFile(Touiteur.appContext.getBaseContext(),
                    getContentProviderFileAuthority(),
                    fileFromURI);
            }
            TouiteurLog.d(MediaContentHelper.class, "Path from URI " +
                    uri + " = " + uri.getPath() + ", " + " FILE PATH: " + ((fileFromURI != null) ? fileFromURI.getAbsolutePath() : null));
            return uri;
        } else {
            return null;
        }
    }

    /**
     * Returns Uri of media file which is built from path returned by {@link PictureUtils#getRealPathFromURI}
     * @param  uri of media file from which image will be loaded
     * @param isVideo boolean flag responsible either for image or video Uri
     * @param activity is host activity used by {@link PictureUtils#getRealPathFromURI}
     * @return formatted Uri from media file
     */
    public static Uri useFileUri(Uri uri, boolean isVideo, Activity activity) {
        TouiteurLog.d(MediaContentHelper.class, "useFileUri uri: " + uri + ", isVideo: " + isVideo + ", activity: " + activity);
        if (uri != null && activity != null) {
            // When no real path is found, the original Uri is returned as is.
            File fileFromURI = PictureUtils.getRealPathFromURI(activity, uri, isVideo);
            if (fileFromURI != null) {
                uri = Uri.fromFile(fileFromURI);
            }
            TouiteurLog.d(MediaContentHelper.class, "Path from URI " +
                    uri + " = " + uri.getPath() + ", " + " FILE PATH: " + ((fileFromURI != null) ? fileFromURI.getAbsolutePath() : null));
            return uri;
        } else {
            return null;
        }
    }

    /**
     * This method returns content provider authority
     * @return content provider authority
     */
    public static String getContentProviderFileAuthority() {
        // Must equal the authority of the FileProvider declared for this package, or getUriForFile
        // throws.
        return Touiteur.appContext.getPackageName() + ".fileprovider";
    }

    /**
     * Return a File object and prepares to create a temporary file
     * @param uri is for media file
     * @param dir is the directory for temporary file
     * @return a prepared File object to write something
     */
    private static File getMediaFileInDirectory(Uri uri, File dir) {
        TouiteurLog.d(MediaContentHelper.class, "getMediaFileByUri uri: " + uri + ", parent dir: " + dir);

        if (uri != null && uri.getScheme() != null) {
            File mediaFile = null;
            // For file Uris the given path is used directly and dir is ignored; for any other
            // scheme the result is null.
            if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                mediaFile = new File(uri.getPath());
            } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                String mediaFileName = uri.getLastPathSegment();
                if (mediaFileName != null) {
                    if (dir == null) {
                        return null;
                    }
                    mediaFile = new File(dir, mediaFileName);
                }
            }
            TouiteurLog.d(MediaContentHelper.class, "getMediaFileByUri URI: " + uri + ", FILE: " + ((mediaFile != null) ? mediaFile.getAbsolutePath() : null) );
            return mediaFile;
        }
        return null;
    }

    /**
     * Return a File object for the media file in the public picture directory
     * @param uri is for media file
     * @return a prepared File object to write something
     */
    public static File getMediaFileByUri(Uri uri) {
        // The Uri is checked for null before getPictureDir() is read, so a null Uri never touches
        // the picture directory.
        File pictureDir = null;
        TouiteurLog.d(MediaContentHelper.class, "getMediaFileByUri "
                + " uri: " + uri);

        if (uri == null) {
            return null;
        }

        pictureDir = getPictureDir();
        return getMediaFileInDirectory(uri, pictureDir);
    }

    /**
     * Returns path to media file which is placed in public picture directory,
     * named after the last path segment of the media content uri
     * @param contentUri is uri of media content
     * @return path of media file depending on media content uri
     */
    public static String getContentUriMediaPath(Uri contentUri) {
        TouiteurLog.d(MediaContentHelper.class, "getContentUriMediaPath uri: " + contentUri);
        if (contentUri == null) return null;
        // Example: a content Uri ending in "/image%3A42" becomes the picture directory followed by
        // "/image:42", since getLastPathSegment decodes the segment.
        return getPictureDir() + File.separator + contentUri.getLastPathSegment();
    }

    /**
     * Returns the public picture directory where media files are placed
     * @return public picture directory
     */
    private static File getPictureDir() {
        return PictureUtils.getPublicPictureDir();
    }

    /**
     * Copies the content into a new file in the picture directory and returns it, or null when
     * anything in the copy fails.
     */
    private static File createMediaFile(Uri contentUri, boolean isVideo) throws NotSupportedOtherVideoFormatException, TwitterVideoFormatLimitException {
        File mediaFile = null;
        TouiteurLog.d(MediaContentHelper.class, "createMediaFile Uri: " + contentUri + ", isVideo: " + isVideo);

        if (contentUri != null) {
            String mediaFileName = getFileName(contentUri);
            TouiteurLog.d(MediaContentHelper.class, "createMediaFile mediaFileName: " + mediaFileName);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = Touiteur.appContext.getContentResolver().openInputStream(contentUri);

				String fileType = isVideo? "video_shot_" : "pic_shot_";
				// The timestamp gives each copy its own name, for example
				// "pic_shot_1700000000000.jpg".
				String tmpFileName = fileType + String.valueOf(System.currentTimeMillis());

				// The extension comes from the display name when it has one; otherwise ".mp4" or
				// ".jpg" is used.
				String extension = getFileExtension(isVideo, mediaFileName);
				tmpFileName += extension;

				File tempDir = getPictureDir();

				mediaFile = new File(tempDir, tmpFileName);
				// new File never returns null, so this branch is never taken.
				if (mediaFile == null) {
                    TouiteurLog.e(MediaContentHelper.class, "A temporary media file is null:" + " tempDir=" + tempDir + ", mediaFile=" + tmpFileName);
                    return mediaFile;
                } else {
                    TouiteurLog.d(MediaContentHelper.class, "A temporary media file is created: " + mediaFile.getAbsolutePath());
                }

                out = new FileOutputStream(mediaFile);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
                TouiteurLog.d(MediaContentHelper.class, "A temporary file '" + mediaFile.getAbsolutePath() + "' is created.");
            } catch (Exception ex) {
                mediaFile = null;
                TouiteurLog.e(MediaContentHelper.class, ex.getMessage(), ex);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        // Closing streams in finally covers both success and failure; if
                        // in.close() throws, out is not closed.
                        out.flush();
                        out.close();
                    }
                } catch (Exception ex) {
                    TouiteurLog.e(MediaContentHelper.class, ex.getMessage(), ex);
                }
            }
        }
        return mediaFile;
    }

    /**
     * Returns the file mime type
     * @param  uri of the media file
     * @return mime type
     */
    public static String getMimeType(Uri uri) {
        TouiteurLog.d(MediaContentHelper.class, "getMimeType uri: " + uri);
        String mimeType;
        if (uri == null) {
            mimeType = null;
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = Touiteur.appContext.getBaseContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension
                    = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Return extension of file
     * @param isVideo is true when it is a video file
     * @param filename is file name
     * @return file extension
     */
    public static String getFileExtension(boolean isVideo, String filename) {
        String extension;
        if (isVideo) {
            extension = ".mp4";
        } else {
            extension = ".jpg";
        }
        if (filename != null) {
            // The first dot is used, so "clip.final.mp4" yields ".final.mp4", and a name with no
            // extension keeps the default.
            int dotIndex = filename.indexOf('.');
            if (dotIndex != -1) {
                extension = filename.substring(dotIndex, filename.length());
            }
            TouiteurLog.d(MediaContentHelper.class, "getFileExtension isVideo: " + isVideo
                    + ", filename: " + filename
                    + ", extension: " + extension);
        }
        return extension;
    }

    /**
     * Gets filename from URI.
     * @param uri The URI containing the correct scheme
     * @return the file name associated with that URI
     */
    public static String getFileName(Uri uri) {
        TouiteurLog.d(MediaContentHelper.class, "getFileName "
                + " uri = " + uri);

        String fileName = null;
        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = Touiteur.appContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // DISPLAY_NAME is the OpenableColumns name a provider offers for the file
                    // name.
                    int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameColumnIndex == -1) {
                        TouiteurLog.e(MediaContentHelper.class, "Column index of display name is -1.");
                    } else {
                        String displayName = cursor.getString(displayNameColumnIndex);
                        if (displayName != null) {
                            fileName = displayName.toLowerCase();
                        }
                    }
                } else {
                    TouiteurLog.e(MediaContentHelper.class, "Cursor of content resolver query couldn't move to first. Uri = " + uri);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // When the query gives no name, the part of the path after the last '/' is used; for
            // "/a/b.jpg" that is "b.jpg".
            if (fileName == null) {
                String path = uri.getPath();
                if (path != null) {
                    int cut = path.lastIndexOf('/');
                    if (cut != -1) {
                        fileName = path.substring(cut + 1);
                    }
                }
            }
            if (fileName != null) {
                fileName = fileName.toLowerCase();
            }
        }
        return fileName;
    }

    /**
     * Returns true when media file is video and format is supported
     * @param  activity used to query the content resolver
     * @param  contentUri of the media content
     * @return true when media file is video and format is supported
     */
    public static boolean isVideoFormat(Activity activity, Uri contentUri) throws TwitterVideoFormatLimitException, NotSupportedOtherVideoFormatException, NotSupportedGIFVideoFormatException {
        boolean result = false;
        String path = null;
        String[] filePathColumn = {MediaStore.MediaColumns.MIME_TYPE};
        // The query runs before the null check on contentUri, so a null Uri is never handled
        // gracefully here.
        Cursor cursor = activity.getContentResolver().query(contentUri, filePathColumn, null, null, null);
        if (contentUri != null) {
            path = contentUri.getLastPathSegment();

            if (path != null && path.length() > 0) {
                String lowerCasePath = path.toLowerCase();
                // Matching is by substring, so a name that merely contains "mp4" anywhere counts
                // as mp4.
                result = isVideoFormatSupported(lowerCasePath);
            }
        }
        TouiteurLog.d(MediaContentHelper.class, "===> isVideoFormat: result = "
                + result
                + ", path = "
                + path
                + ", contentUri = "
                + contentUri
                + ", cursor = "
                + cursor);
        if (result == false) {
            String mimeType = null;
            if (cursor != null) {
                // An empty cursor gives no mime type.
                int mimeTypeIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                if (mimeTypeIndex >= 0) {
                    mimeType = cursor.getString(mimeTypeIndex);
                }
                cursor.close();
                if (mimeType != null
                        && mimeType.startsWith("video/")) {
                    result = isVideoFormatSupported(mimeType);
                }
            }
            TouiteurLog.d(MediaContentHelper.class, "===> isVideoFormat: result = "
                    + result
                    + ", mimeType = "
                    + mimeType);
        }
        return result;
    }

    /**
     * Returns true when media file is video and format is supported
     * @param  resultedPath path or mime type of the media
     * @return true when media file is video and format is supported
     */
    private static boolean isVideoFormatSupported(String resultedPath) throws TwitterVideoFormatLimitException, NotSupportedOtherVideoFormatException, NotSupportedGIFVideoFormatException {
        boolean result = false;
        TouiteurLog.d(MediaContentHelper.class, "===> videoFormatSupported: resultedPath = " + resultedPath);
        // Mobyto supports mp4, mkv, 3gp video formats
        MediaHostMode service = (MediaHostMode) UserPreferences.getInstance().getStringEnum(UserPreferences.MediaHost);
        if (service == MediaHostMode.Twitter) {
            if (resultedPath.contains("mp4")) {
                // Twitter supports mp4 format only
                result = true;
            } else if (resultedPath.contains("3gp") ||
                    resultedPath.contains("mkv")) {
                throw new TwitterVideoFormatLimitException(Touiteur.appContext.getBaseContext().getString(R.string.dialog_twitter_limit_video_format));
            } else if (resultedPath.contains("gif")) {
                throw new NotSupportedGIFVideoFormatException(Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format));
            } else {
                throw new NotSupportedOtherVideoFormatException(Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format));
            }
        } else if (service == MediaHostMode.Mobyto) {
            if (resultedPath.contains("mp4") ||
                resultedPath.contains("3gp") ||
                resultedPath.contains("mkv")) {
                result = true;
            } else if (resultedPath.contains("gif")) {
                throw new NotSupportedGIFVideoFormatException(Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format));
            } else {
                throw new NotSupportedOtherVideoFormatException(Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format));
            }
        }
        return result;
    }

    /**
     * Returns true when media file is image
     * @param  activity used to query the content resolver
     * @param  contentUri of the media content
     * @return true when media file is image
     */
    public static boolean isPhotoFormat(Activity activity, Uri contentUri) {
        boolean result = false;
        String path = null;
        String[] filePathColumn = {MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = activity.getContentResolver().query(contentUri, filePathColumn, null, null, null);
        if (contentUri != null) {
            path = contentUri.getLastPathSegment();

            if (path != null && path.length() > 0) {
                String lowerCasePath = path.toLowerCase();

                // The "pic_shot_" prefix marks files this class created itself, so they count as
                // images whatever their extension.
                if (lowerCasePath.contains("pic_shot_") ||
                        lowerCasePath.contains(".jpg") ||
                        lowerCasePath.contains(".png") ||
                        lowerCasePath.contains(".gif") ||
                        lowerCasePath.contains(".webp")) {
                    result = true;
                }
            }
        }
        TouiteurLog.d(MediaContentHelper.class, "===> isPhotoFormat: result = "
                + result
                + ", path = "
                + path
                + ", contentUri = "
                + contentUri
                + ", cursor = "
                + cursor);
        if (result == false) {
            String mimeType = null;
            if (cursor != null) {
                int imageIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                if (imageIndex >= 0) {
                    mimeType = cursor.getString(imageIndex);
                }
                cursor.close();
                // The mime type is checked only when the name gave no answer, so a match by name
                // wins over the provider's type.
                if (mimeType != null && mimeType.startsWith("image/")) {
                    result = true;
                }
            }
            TouiteurLog.d(MediaContentHelper.class, "===> isPhotoFormat: result = "
                    + result
                    + ", mimeType = "
                    + mimeType);
        }
        return result;
    }

    /**
     * Only a name is returned, not a full path; it uses the same prefix that isPhotoFormat
     * recognises.
     */
    public static String getImageFilePath() {
        return "pic_shot_" + System.currentTimeMillis() + ".jpg";
    }

    public static String getVideoFilePath() {
        return "video_shot_" + System.currentTimeMillis() + ".mp4";
    }

    public static void showFileFormatError(String errorMessage) {
        // A null message falls back to the generic unsupported-format text.
        String message = (errorMessage == null)? Touiteur.appContext.getBaseContext().getString(R.string.error_media_not_supported_file_format) : errorMessage;
        Toast.makeText(Touiteur.appContext.getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showFileFormatError() {
        showFileFormatError(null);
    }

    public static void showTwitterVideoFormatError() {
        Toast.makeText(Touiteur.appContext.getBaseContext(), Touiteur.appContext.getBaseContext().getString(R.string.dialog_twitter_limit_video_format), Toast.LENGTH_LONG).show();
    }

    public static void showAttachFileError() {
        Toast.makeText(Touiteur.appContext.getBaseContext(),
                Touiteur.appContext.getBaseContext().getString(R.string.toast_video_error), Toast.LENGTH_SHORT).show();
    }

    public static void showVideoGifError() {
        Toast.makeText(Touiteur.appContext.getBaseContext(), Touiteur.appContext.getBaseContext().getString(R.string.error_video_gif_format), Toast.LENGTH_LONG).show();
    }
}
