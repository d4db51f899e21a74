/*
 * Loader that turns a fetched bitmap into a notification's large icon. It rounds the bitmap
 * through a square transform, scales it to the icon size read from resources at construction, and
 * stores it on the builder. The notification must then be built or rebuilt for the icon to show.
 */
package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import androidx.core.app.NotificationCompat;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

/**
 * PictureLoader used for the icon displayed in a notification
 */
public class NotificationIconLoader extends BitmapLoader {
	
	/**
	 * One transform is reused for every bitmap this loader receives.
	 */
	private final BitmapTransformSquareRoundedCorner roundedCornerTransform = new BitmapTransformSquareRoundedCorner(0);
	private final NotificationCompat.Builder notificationBuilder;
	private final int iconWidth;
	private final int iconHeight;
	
	public NotificationIconLoader(NotificationCompat.Builder notification) {
		super();
		Context context = Touiteur.appContext;
		this.notificationBuilder = notification;
		// Both dimensions are read once from the application context and kept in pixels.
		this.iconWidth = context.getResources().getDimensionPixelOffset(R.dimen.notification_large_icon_width);
		this.iconHeight = context.getResources().getDimensionPixelOffset(R.dimen.notification_large_icon_height);
	}
	
	@Override
	public void onShowBitmap(String url, BitmapDrawable cachedBitmap, boolean doDisplay) {
		// cachedBitmap is dereferenced directly, so it must be non-null. doDisplay is not
		// consulted.
		Bitmap pictureBitmap = cachedBitmap.getBitmap();
		Bitmap notificationIcon = roundedCornerTransform.transform(pictureBitmap);
		// Scaling happens only when both configured sizes are positive and the rounded result
		// differs. A 200x200 result with a 96x96 icon becomes 96x96, while a 0 dimension keeps the
		// rounded size.
		if (iconWidth>0 && iconHeight>0 && (iconWidth!=notificationIcon.getWidth() || iconHeight!=notificationIcon.getHeight()))
			notificationIcon = Bitmap.createScaledBitmap(notificationIcon, iconWidth, iconHeight, true);
		notificationBuilder.setLargeIcon(notificationIcon);
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public int getIconHeight() {
		return iconHeight;
	}

}
