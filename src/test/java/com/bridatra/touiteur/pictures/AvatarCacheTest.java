/*
 * Serves one 30x20 PNG from a JDK HttpServer on a free local port and has AvatarCache load it into
 * an ImageView with a 48x48 fill constraint. The drawable present after the first idle is taken as
 * the placeholder. The loop polls until the view holds a different drawable, for up to 200 rounds
 * of roughly 150 ms. hits counts requests, so the test also checks that the load made exactly one
 * fetch.
 */
package com.bridatra.touiteur.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AvatarCacheTest {

	private HttpServer server;
	/**
	 * volatile because the server's handler thread increments it while the test thread reads it.
	 */
	private volatile int hits;

	@Before
	public void startPictureServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick any free port, read back later through getAddress; a backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/avatar.png", exchange -> {
			hits++;
			exchange.getResponseHeaders().add("Content-Type", "image/png");
			// Sending the exact body length makes the server send a fixed-length response instead
			// of a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopPictureServer() {
		server.stop(0);
	}

	@Test
	public void anAvatarIsLoadedIntoItsImageView() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";

		AvatarCache.getInstance().loadPicture(view, url, null, new SizeConstraintFillArea(48, 48), null, 0);

		shadowOf(Looper.getMainLooper()).idle();
		Drawable placeholder = view.getDrawable();

		Drawable shown = placeholder;
		for (int i = 0; i < 200 && shown == placeholder; i++) {
			Thread.sleep(50);
			// the loader hands out its responses in batches, 100 ms after they come
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shown = view.getDrawable();
		}
		assertEquals(1, hits);
		assertTrue("the picture never reached the view", shown != placeholder && shown instanceof BitmapDrawable);
		assertTrue(((BitmapDrawable) shown).getBitmap() != null);
	}
}
