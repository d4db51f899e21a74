package com.bridatra.touiteur;

public final class ImageLoaderInit {
	public static final ImageLoaderInit INSTANCE = new ImageLoaderInit();

	private ImageLoaderInit() {
	}

	/**
	 * Only forwards to a call on a class named by letters; nothing else is done here.
	 */
	public static void initImageLoader() {
		com.bumptech.glide.f_2.b();
	}
}
