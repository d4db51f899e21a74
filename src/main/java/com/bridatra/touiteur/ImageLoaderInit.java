package com.bridatra.touiteur;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

public final class ImageLoaderInit {
	public static final ImageLoaderInit INSTANCE = new ImageLoaderInit();

	private ImageLoaderInit() {
	}

	/**
	 * Frees the picture loader's memory cache (called when memory runs low).
	 */
	public static void initImageLoader() {
		final Glide glide = Glide.get(Touiteur.appContext);
		new Handler(Looper.getMainLooper()).post(glide::clearMemory);
	}
}
