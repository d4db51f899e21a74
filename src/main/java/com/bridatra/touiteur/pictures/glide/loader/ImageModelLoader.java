/*
 * Turns a model of class g into an n.a_2 that holds the model and an ImageFetcher for its
 * InputStream. ImageStreamFactory creates one m, built with 500, and gives that same instance to
 * every loader it returns, so all of those loaders look models up in one shared cache. A loader
 * made with the no-argument constructor has a null cache and uses each model as given.
 */
package com.bridatra.touiteur.pictures.glide.loader;

import com.bumptech.glide.load.c.g;
import com.bumptech.glide.load.c.m;
import com.bumptech.glide.load.c.n;
import com.bumptech.glide.load.c.o;
import com.bumptech.glide.load.c.r;
import com.bumptech.glide.load.i;

import java.io.InputStream;

public final class ImageModelLoader implements n<g, InputStream> {

	private final m<g, g> cache;

	@Override
	public n.a_2<InputStream> a(
			g model,
			int width,
			int height,
			i options) {
		// Reuse an equal cached model instance when there is one
		g url = model;
		// When cache.a(model) gives null, the model is passed as both arguments to cache.a and
		// then used itself.
		if (cache != null) {
			url = cache.a(model);
			if (url == null) {
				cache.a(model, model);
				url = model;
			}
		}


		return new n.a_2<>(url, new com.bridatra.touiteur.pictures.glide.loader.ImageFetcher(url));
	}

	@Override
	public boolean a(g model) {
		// No model is ever rejected.
		return true;
	}

	public ImageModelLoader() {
		this(null);
	}

	public ImageModelLoader(m<g, g> cache) {
		this.cache = cache;
	}

	public static final class ImageStreamFactory implements o<g, InputStream> {
		private final m<g, g> cache = new m<>(500);

		@Override
		public n<g, InputStream> a(
				r multiFactory) {
			return new com.bridatra.touiteur.pictures.glide.loader.ImageModelLoader(cache);
		}
	}
}
