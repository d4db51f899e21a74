/*
 * Answers whether the device can handle a named feature. isSupported maps a feature string to one
 * check; sms, tel and calendar build an Intent and ask Utils.isIntentAvailable whether anything
 * can resolve it. Picture storage needs a permission check plus mounted external storage. Inline
 * video only reflects the hardware-acceleration flag held here, which setHardwareAccelerated can
 * change after construction.
 */
package com.garrotor.advert.internal.mraidtools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.permissions.PermissionHelper;

public class DeviceSupport {

	private final Context context;
	/**
	 * Not final so setHardwareAccelerated can change it; isInlineVideoSupported returns it as is.
	 */
	private boolean hardwareAccelerated;

	public DeviceSupport(Context context, boolean hardwareAccelerated) {
		this.context = context;
		this.hardwareAccelerated = hardwareAccelerated;
	}

	/**
	 * Names are matched case-sensitively, and any name outside the five cases, e.g. "video", falls
	 * to default and yields false. A null feature throws NullPointerException from the string
	 * switch.
	 */
	public boolean isSupported(String feature) {
		boolean supported = false;

		switch (feature) {
			case "sms":
				supported = isSmsSupported();
				break;
			case "tel":
				supported = isTelSupported();
				break;
			case "calendar":
				supported = isCalendarSupported();
				break;
			case "storePicture":
				supported = isStorePictureSupported();
				break;
			case "inlineVideo":
				supported = isInlineVideoSupported();
				break;
			default:
				break;
		}

		return supported;
	}

	public void setHardwareAccelerated(boolean hardwareAccelerated) {
		this.hardwareAccelerated = hardwareAccelerated;
	}

	public boolean isSmsSupported() {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		return Utils.isIntentAvailable(context, i);
	}

	public boolean isTelSupported() {
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		return Utils.isIntentAvailable(context, i);
	}

	public boolean isStorePictureSupported() {
		// Storage counts only when the state is exactly MEDIA_MOUNTED, so read-only mounted
		// storage gives false.
		boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		boolean supported;

		// From Marshmallow on the check goes through PermissionHelper.manifestIncludesPermission,
		// and before that through Utils.checkPermission; either result is ANDed with the storage
		// state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			supported = PermissionHelper.manifestIncludesPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& externalStorageAvailable;
		} else {
			supported = Utils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& externalStorageAvailable;
		}

		return supported;
	}

	@SuppressLint("NewApi")
	public boolean isCalendarSupported() {
		// CalendarContract arrived in API 14, so older devices return false before touching it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		}

		Intent i = new Intent(Intent.ACTION_INSERT);
		i.setType("vnd.android.cursor.item/event");
		i.setData(CalendarContract.Events.CONTENT_URI);
		return Utils.isIntentAvailable(context, i);
	}

	public boolean isInlineVideoSupported() {
		return hardwareAccelerated;
	}

}
