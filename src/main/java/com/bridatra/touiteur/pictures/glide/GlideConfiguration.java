/*
 * Registers ImageModelLoader.ImageStreamFactory with the Glide registry through registry.a.b, for
 * the pair of model class g and InputStream data.
 */
package com.bridatra.touiteur.pictures.glide;

import com.bumptech.glide.d.b_2;
import com.bumptech.glide.i;
import com.bumptech.glide.load.c.g;
import com.bridatra.touiteur.pictures.glide.loader.ImageModelLoader;

import java.io.InputStream;

public class GlideConfiguration implements b_2 {

    @Override
    public final void a(i registry) {
        ImageModelLoader.ImageStreamFactory factory = new ImageModelLoader.ImageStreamFactory();
        registry.a.b(g.class, InputStream.class, factory);
    }
}
