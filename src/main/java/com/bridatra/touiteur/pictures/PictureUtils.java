/*
 * Prepares pictures for upload and finds picture files on the device. getUploadableFile turns a
 * Uri into a local File, copying non-file, non-content streams into the cache directory. It hands
 * GIF or video-like paths unchanged to the two Twitter uploader types, then uses preferences and
 * the active network to decide whether to shrink the image by calling reducePictureSize with a
 * byte budget. reducePictureSize decodes at growing sample sizes and re-encodes at falling JPEG
 * qualities until the output fits, optionally rotating pixels to match the EXIF orientation and
 * then copying EXIF tags through copyExifData. The other helpers read EXIF rotation, map a media
 * Uri to a file path through MediaStore, and create pictures folders.
 */
package com.bridatra.touiteur.pictures;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.bridatra.media.MediaFileUtils;
import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.media.TwitterMediaUploader;
import com.galdenix.twitter.media.ImageUploader;
import com.galdenix.twitter.media.TwitterChunkedVideoUpload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class PictureUtils {

	/**
	 * Returns null instead of throwing when the EXIF cannot be read; copyExifData and
	 * reducePictureSize treat null as having no EXIF.
	 */
	static private ExifInterface openExifInterface(File source) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(source.getAbsolutePath());
		} catch (IOException e) {
		}
		return exif;
	}

	/**
	 * Tags copied from the source to the reduced JPEG; "Orientation" is matched by this exact
	 * string in copyExifData, so renaming it here would stop the orientation skip.
	 */
	static private final String[] exifTags = new String[] {
		"Orientation",
		"DateTime",
		"Make",
		"Model",
		"Flash",
		"WhiteBalance",
		"ISOSpeedRatings",
		"ExposureTime",
		"FNumber",
		"FocalLength",
		"GPSAltitude",
		"GPSAltitudeRef",
		"GPSLatitude",
		"GPSLatitudeRef",
		"GPSLongitude",
		"GPSLongitudeRef",
		"GPSProcessingMethod",
		"GPSTimeStamp"
	};

	/**
	 * Reopens the freshly written output and copies each listed tag that the input has. With
	 * keepOrientation false the Orientation tag is dropped because the pixels were already
	 * rotated, and writing it again would make viewers rotate twice. A null input does nothing; an
	 * IO failure is logged and leaves the output as written.
	 */
	private static void copyExifData(File outputImage, ExifInterface inputExif, boolean keepOrientation) {
		if (inputExif != null) {
			try {
				final ExifInterface outputExif = new ExifInterface(outputImage.getAbsolutePath());
				boolean hasData = false;
				for (String attribute : exifTags) {
					String value = inputExif.getAttribute(attribute);
					if (value != null) {
						if ("Orientation".equals(attribute) && !keepOrientation) {
							PlumeLog.logDebug(PictureUtils.class, "skip orientation:"+value+" in:"+outputImage);
						} else {
							outputExif.setAttribute(attribute, value);
						}
						// Set even for a skipped Orientation, so a source whose only tag is
						// Orientation still gets the software tag written and saved.
						hasData = true;
					}
				}

				if (hasData) {
					outputExif.setAttribute(ExifInterface.TAG_SOFTWARE, "Plume");

					// saveAttributes rewrites the file in place; none of the setAttribute calls
					// persist without it.
					outputExif.saveAttributes();
					PlumeLog.logDebug(PictureUtils.class, " copied ExifData:" + outputExif + " in:" + outputImage);
				}
			} catch (IOException e) {
				PlumeLog.logInfo(PictureUtils.class, "failed to copy ExifData in "+outputImage, e);
			}
		}
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. An unreadable file, an absent tag, or a
	 * mirrored or transposed orientation all give 0; for example ORIENTATION_ROTATE_90 gives 90.
	 */
	public static int getExifRotation(String imgPath) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int rotate = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			rotate = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		}
		return rotate;
	}

	/**
	 * Applies the same mapping as getExifRotation and returns either a new rotated bitmap or the
	 * input itself; the input is not recycled here, so the caller still owns it.
	 */
	public static Bitmap rotateBitmapByExif(String imgPath, Bitmap bitmap) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateBitmap(bitmap, 90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateBitmap(bitmap, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateBitmap(bitmap, 270);
			break;
		}

		return bitmap;
	}

	private static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The filter flag smooths the rotated pixels; for 90 and 270 the result's width and height
		// are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}	

	/**
	 * Resize the picture contained in the file, trying bigger sample sizes and lower JPEG qualities
	 * @return the source file if it's small enough already, the reduced file, or null if no small enough picture could be written
	 */
	public static File reducePictureSize(final File sourceImage, long maxBytesSize, String tempFileName, boolean keepOrientation) {
		ExifInterface exifDataIn = null;
		int exifOrientation = 0;
		Bitmap bitmapDone = null;
		BitmapFactory.Options sOptions = new BitmapFactory.Options();

		// A missing source is returned as is rather than null, so the return value alone does not
		// tell it apart from a file that was small enough.
		if (sourceImage.exists() == false) {
			PlumeLog.logError(PictureUtils.class, sourceImage.getAbsolutePath()+" doesn't exist!");
			return sourceImage;
		}

		exifDataIn = openExifInterface(sourceImage);
		String exifOrientationValue = exifDataIn==null ? null : exifDataIn.getAttribute(ExifInterface.TAG_ORIENTATION);
		
		// An empty or absent tag counts as 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		exifOrientation = TextUtils.isEmpty(exifOrientationValue) ? 0 : Integer.parseInt(exifOrientationValue);
		
		// A file under the limit is still re-encoded when its EXIF says it is rotated and
		// keepOrientation is false, since only re-encoding can bake the rotation into the pixels.
		if (sourceImage.length()<=maxBytesSize && (keepOrientation || exifOrientation==0 || exifOrientation==ExifInterface.ORIENTATION_NORMAL)) {
			// no reduction needed
			PlumeLog.logDebug(PictureUtils.class, sourceImage.getAbsolutePath()+" is small enough "+maxBytesSize+" vs "+sourceImage.length());
			return sourceImage;
		}

		sOptions.inSampleSize=1;
		sOptions.inInputShareable=true;
		sOptions.inPurgeable=true;

		// The finally block doubles the sample size each pass, so sizes 1, 2, 4 and 8 are tried;
		// each step halves width and height and quarters the pixel count.
		while (sOptions.inSampleSize<=8) {
			try {
				bitmapDone = BitmapFactory.decodeFile(sourceImage.getAbsolutePath(), sOptions);
				// After a failed decode, continue still goes through the finally, which doubles
				// the sample size, so the same size is not retried.
				if (bitmapDone==null) {
					PlumeLog.logError(PictureUtils.class, "Bitmap resize loading failed, source exists:"+sourceImage.exists());
					// try again with a bigger sample size
					continue;
				}

				FileOutputStream outputStream = null;

				// Per sample size, quality runs 90, 86, and so on down to 42; the next step gives
				// 38, which breaks out, so there are at most 13 encodes per size.
				int quality = 90;
				while (true) {
					// set while the temp file has to be deleted on error
					File file = null;
					try {
						// The name includes the sample size and quality, so each attempt writes
						// its own cache file; a leftover from an earlier call is deleted first.
						file = new File(Touiteur.appContext.getCacheDir(), tempFileName+"-"+sOptions.inSampleSize+"_"+quality+".jpg");
						if (file.exists()) {
							file.delete();
						}
						outputStream = new FileOutputStream(file, false);
						bitmapDone.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
						outputStream.close();
						outputStream = null;

						final File outputFile = file;
						// Clearing file moves ownership to outputFile, so the finally block does
						// not delete the successful result.
						file = null;

						PlumeLog.logDebug(PictureUtils.class, " output picture: "+outputFile.getAbsolutePath()+" quality:"+quality+" size:"+outputFile.length()+" sample:"+sOptions.inSampleSize);

						// The comparison is >=, so an output of exactly maxBytesSize is rejected,
						// while the source check above accepts <=.
						if (outputFile.length() >= maxBytesSize) {
							outputFile.delete();

							quality-=4;
							if (quality<40)
								break;
							continue;
						}

						PlumeLog.logDebug(PictureUtils.class, "reducePicture done using quality:"+quality+" sample:"+sOptions.inSampleSize);

						// The rotation runs after the size check on the unrotated encode; the
						// rotated bitmap is re-encoded at the same quality into the same file and
						// returned without another size comparison.
						if (!keepOrientation
								&& exifOrientation!=0
								&& exifOrientation!=ExifInterface.ORIENTATION_NORMAL) {
							// we need to fix the picture
							int rotation = 0;
							switch(exifOrientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:rotation = 90;break;
							case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180;break;
							case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
							// Mirrored and transposed orientations leave rotation at 0 and are
							// only logged, so those pixels stay as decoded.
							default:
								PlumeLog.logInfo(PictureUtils.class, "rotation "+exifOrientationValue+" is not supported in:"+sourceImage);
							}

							if (rotation!=0) {
								PlumeLog.logDebug(PictureUtils.class, "we need to adjust the rotation of "+rotation+" in:"+sourceImage);

								Matrix matrix = new Matrix();
								matrix.postRotate(rotation);
								Bitmap bitmapRotated = Bitmap.createBitmap(bitmapDone, 0, 0, bitmapDone.getWidth(), bitmapDone.getHeight(), matrix, true);
								// Nulling bitmapDone after recycle keeps the outer finally from
								// recycling it a second time.
								bitmapDone.recycle();
								bitmapDone = null;

								outputFile.delete();
								outputStream = new FileOutputStream(outputFile, false);
								bitmapRotated.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
								outputStream.close();
								outputStream = null;

								bitmapRotated.recycle();
							}
						}

						// copy previous EXIF to the new file
						copyExifData(outputFile, exifDataIn, keepOrientation);

						// Returning here runs the inner finally, where the stream and file are
						// already null, and then the outer finally.
						return outputFile;

					} catch (FileNotFoundException fileError) {
						PlumeLog.logError(PictureUtils.class, "reduce file error", fileError);
						// Any write failure abandons this sample size; the outer finally moves on
						// to the next, larger one.
						break;

					} catch (IOException e) {
						PlumeLog.logError(PictureUtils.class, "reduce file i/o error", e);
						break;

					} catch (OutOfMemoryError oom) {
						// An encode OOM also breaks to a larger sample size, whose smaller bitmap
						// may fit in memory.
						PlumeLog.logDebug(PictureUtils.class, "failed to encode "+sourceImage+" with sampleSize:"+sOptions.inSampleSize, oom);
						break;

					} finally {
						// Closes a stream left open by an exception and deletes the partial file
						// while file still points at it.
						if (outputStream!=null) {
							try { outputStream.close(); } catch(IOException e) { }
							outputStream = null;
						}
						if (file!=null) {
							file.delete();
						}
					}
				} // loop on quality

			} catch (OutOfMemoryError oom) {
				// A decode OOM is only logged; the finally below still releases the bitmap and
				// doubles the sample size.
				PlumeLog.logDebug(PictureUtils.class, "failed to decode "+sourceImage+" with sampleSize:"+sOptions.inSampleSize);
			} finally {
				// This runs after every pass, including the successful return, so the decoded
				// bitmap is released in every case.
				if (bitmapDone!=null) {
					bitmapDone.recycle();
					bitmapDone = null;
				}

				// increase the resize
				sOptions.inSampleSize = sOptions.inSampleSize<<1;
			}
		} // loop on resize

		PlumeLog.logDebug(PictureUtils.class, "reducePicture failed sample:"+sOptions.inSampleSize);
		// Null means no pairing up to sample size 8 and quality 42 fit the budget; each failed
		// attempt has already deleted its file.
		return null;
	}

	/**
	 * Returns the File to upload, or null when the source cannot be read or copied. When a
	 * temporary copy is made and a reduced file replaces it, the copy is deleted; any reduced or
	 * copied file that is returned stays in the cache for the caller.
	 */
	public static File getUploadableFile(final Uri aFileUri, ImageUploader aUploader) {
		
		File originalSource = null;
		boolean isSourceTemp = false;
		// File and content schemes are resolved by MediaFileUtils.getMediaFile without copying;
		// any other scheme is streamed through the content resolver into the cache directory.
		if (aFileUri.getScheme().equals(ContentResolver.SCHEME_FILE) || aFileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			originalSource = MediaFileUtils.getMediaFile(aFileUri);

		} else {
			// copy to a temp file
			InputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = Touiteur.appContext.getContentResolver().openInputStream(aFileUri);
				if (fis==null) {
					PlumeLog.logError(PictureUtils.class, "Failed to load picture "+aFileUri);
					return null;
				}
				// The millisecond timestamp gives separate loads separate copy names.
				originalSource = new File(Touiteur.appContext.getCacheDir(), "pic_src_"+System.currentTimeMillis()+".jpg");
				fos = new FileOutputStream(originalSource);
			
				byte []bytesBuffer = new byte[1422];
				int bytesRead = fis.read(bytesBuffer);
				// Copies chunks until read returns -1 at end of stream.
				while (bytesRead>=0) {
					fos.write(bytesBuffer, 0, bytesRead);
					bytesRead = fis.read(bytesBuffer);
				}
				
				isSourceTemp = true;
				
			} catch (IOException e) {
				PlumeLog.logError(PictureUtils.class, "Failed to load picture "+aFileUri, e);
				return null;
				
			} finally {
				// without a temp file there is nothing to upload
				if (fos==null) {
					// On this path only the input needs closing; because this return sits in
					// finally, it also replaces any return or exception from the try.
					if (fis!=null) {
						try { fis.close(); } catch (IOException e) {}
					}
					return null;
				}
				// When the output exists, both streams are flushed or closed here and close errors
				// are swallowed.
				try { fos.flush();
				fos.close(); } catch (IOException e) {}
				try { fis.close(); } catch (IOException e) {}
			}
		}
		
		// Matches substrings anywhere in the path, not just the extension, so for example a folder
		// name containing "gif" also qualifies.
		if ((originalSource.getPath().contains("gif") || originalSource.getPath().contains(".mp4") || originalSource.getPath().contains("3gp") || originalSource.getPath().contains("3gpp"))
				&& (aUploader instanceof TwitterChunkedVideoUpload || aUploader instanceof TwitterMediaUploader))
			return originalSource;

		final FontScale<UserPreferences> pictureOptions = UserPreferences.getInstance();
		UserPreferences.NetworkResizeMode networkResizeMode = (UserPreferences.NetworkResizeMode) pictureOptions.get(UserPreferences.ResizeOnNetwork);
		// With mode Never and either no uploader or an uploader whose service id is 20000001, the
		// source is returned with no size check at all.
		if (networkResizeMode == UserPreferences.NetworkResizeMode.Never
				&& (aUploader==null
				 || aUploader.getServiceId()==20000001)) {
			// no resizing done here
			return originalSource;
		}

		boolean shouldResize = networkResizeMode == UserPreferences.NetworkResizeMode.Always;
		// The auto modes compare NetworkResizeMode constants by declaration order, so shouldResize
		// is true when the chosen mode is declared at or after the current network's constant; on
		// Wi-Fi, for example, Wifi or any later constant resizes.
		if (!shouldResize && networkResizeMode != UserPreferences.NetworkResizeMode.Never) { // auto network resize mode
			// check network
			ConnectivityManager cm = (ConnectivityManager) Touiteur.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// With no active network, shouldResize stays false.
			if (netInfo!=null) {
				switch (netInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE: {
					TelephonyManager tm = (TelephonyManager) Touiteur.appContext.getSystemService(Context.TELEPHONY_SERVICE);
					switch (tm.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						shouldResize = networkResizeMode.compareTo(UserPreferences.NetworkResizeMode.Edge)>=0;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						shouldResize = networkResizeMode.compareTo(UserPreferences.NetworkResizeMode.Cell3G)>=0;
						break;
					// LTE and any mobile type not listed above use the Cell4G threshold.
					case TelephonyManager.NETWORK_TYPE_LTE:
					default:
						shouldResize = networkResizeMode.compareTo(UserPreferences.NetworkResizeMode.Cell4G)>=0;
					}
					break;
				}
				case ConnectivityManager.TYPE_WIFI: // 1
					shouldResize = networkResizeMode.compareTo(UserPreferences.NetworkResizeMode.Wifi)>=0;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					shouldResize = networkResizeMode.compareTo(UserPreferences.NetworkResizeMode.Wimax)>=0;
					break;
				// Any other connection type never triggers resizing.
				default:
					shouldResize = false;
				}
			}
		}

		PlumeLog.logDebug(PictureUtils.class, "we might resize the picture to save bandwith");

		// The uploader's service id is used as the byte limit. Without an uploader it is 20000001,
		// and that value leads to a reduction only when the network check asked for one.
		int bytesSize = aUploader!=null ? aUploader.getServiceId() : 20000001;
		if (bytesSize!=20000001 || shouldResize) {

			UserPreferences.MobileResizeMode resizeMode = (UserPreferences.MobileResizeMode) pictureOptions.get(UserPreferences.ResizeOnMobileOption);
			// Small caps the limit at 150000 bytes. Because && binds tighter than ||, the else
			// branch means (not Never and shouldResize and above 600000) or zero, so a zero limit
			// always becomes 600000. For example, a limit of 5000000 with shouldResize true and a
			// non-Never mode becomes 600000.
			if (resizeMode==UserPreferences.MobileResizeMode.Small && bytesSize>150000) {
				bytesSize = 150000;
			} else if (resizeMode!=UserPreferences.MobileResizeMode.Never
					 && shouldResize
					 && bytesSize>600000
					|| bytesSize==0) {
				bytesSize = 600000;
			}

			// Synchronous uploaders and the no-uploader case keep the EXIF orientation; otherwise
			// reducePictureSize rotates the pixels and drops the tag.
			final boolean synchronousUpload = aUploader==null || aUploader.isSynchronous();
			// File.hashCode depends on the path, so the same source path always gives the same
			// temp names, and a later reduction overwrites an earlier one.
			File reducedFile = PictureUtils.reducePictureSize(originalSource, bytesSize, "pic_reduced_"+originalSource.hashCode(), synchronousUpload);
			// A null result or the unchanged source keeps originalSource; a temp copy is deleted
			// only once a distinct reduced file replaces it.
			if (reducedFile!=null && reducedFile!=originalSource && reducedFile.exists()) {
				PlumeLog.logDebug(PictureUtils.class, "Use the reduced the picture now sized "+reducedFile.length()+" from "+originalSource.length());
				if (isSourceTemp)
					originalSource.delete();
				originalSource = reducedFile;
			}
		}

		return originalSource;
	}
	/**
	 * Queries the DATA column for the Uri and returns that file if it exists, then checks the
	 * Uri's own path as a plain file in the finally block. Because the finally can return, a file
	 * it finds there replaces any result from the query.
	 */
	public static File getFileFromUri(Activity context, Uri uri, boolean isVideo) {
		if (uri == null || TextUtils.isEmpty(uri.toString())) {
			return null;
		}
		Cursor cursor = null;
		Uri uriToUse = uri;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Before Honeycomb, the activity-managed query is used instead of a CursorLoader.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				cursor = context.managedQuery(uriToUse, proj, null,
						null, null);
			} else {
				String selection = null;
				// A last segment such as "image:42" yields the selection "_id=42" against the
				// MediaStore images or video table, using the internal table when external storage
				// is not mounted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& uri.getLastPathSegment() != null
						&& uri.getLastPathSegment().contains(":")) {
					try {
						final String id = uri.getLastPathSegment().split(":")[1];
						// The parse only checks that the id is numeric; a non-numeric id falls to
						// the catch and the original Uri is queried with no selection.
						Integer.parseInt(id);
						selection = MediaStore.Images.ImageColumns._ID + "=" + id;
						if (!Environment
								.getExternalStorageState()
								.equalsIgnoreCase(
										Environment.MEDIA_MOUNTED)) {
							if (isVideo) {
								uriToUse = android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI;
							} else {
								uriToUse = android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI;
							}
						} else {
							if (isVideo) {
								uriToUse = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							} else {
								uriToUse = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							}
						}

					} catch (NumberFormatException n) {
						// not a numeric media id, query the given URI
						uriToUse = uri;
					}
				}
				CursorLoader cursorLoader =
						new CursorLoader(context, uriToUse, proj, selection, null, null);
				// loadInBackground runs the query synchronously on the calling thread.
				cursor = cursorLoader.loadInBackground();
			}

			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					String filePath = cursor.getString(column_index);
					if (filePath != null) {
						File file = new File(cursor.getString(column_index));

						// A path that does not exist is logged, and the lookup falls through to
						// the path check in finally.
						if (!file.exists()) {
							PlumeLog.logWarning(PictureUtils.class, "attached URI file doesn't exist:"+file+" from "+uriToUse);
						} else {
							return file;
						}
					}
				}
			}
		} catch (SecurityException e) {
			// Security and argument errors are only logged; the finally still tries the Uri's
			// path.
			PlumeLog.logWarning(PictureUtils.class, "cannot access attachment URI:"+uriToUse, e);
		} catch (IllegalArgumentException e) {
			PlumeLog.logInfo(PictureUtils.class, "cannot handle URI:"+uriToUse, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			try {
				// uriToUse may have been replaced by a MediaStore table URI above, in which case
				// this checks that table URI's path rather than the caller's.
				URI myUri = new URI(uriToUse.toString());
				if (myUri.getPath() != null) {
					File file = new File(myUri.getPath());
					if (file.exists()) {
						return file;
					}
				} else {
					PlumeLog.logWtf(PictureUtils.class, "impossible to use URI:"+uriToUse, new IllegalStateException());
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Creates a named subfolder in shared external Pictures. The mkdirs result is ignored, so the
	 * folder may not exist; null is returned only on SecurityException.
	 */
	public static File getPicturesDirectory() {
		File folder = null;
		try {
			folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Plume");
			folder.mkdirs();
		} catch (SecurityException e) {
			PlumeLog.logError(PictureUtils.class, "getPictureDir() cannot access the dir ", e);
		}
		return folder;
	}
	/**
	 * Same as getPicturesDirectory, but under the app-specific external files Pictures directory.
	 */
	public static File getAppPicturesDirectory() {
		File folder = null;
		try {
			folder = new File(Touiteur.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Plume");
			folder.mkdirs();
		} catch (SecurityException e) {
			PlumeLog.logError(PictureUtils.class, "getPictureDir() cannot access the dir ", e);
		}
		return folder;
	}
}
