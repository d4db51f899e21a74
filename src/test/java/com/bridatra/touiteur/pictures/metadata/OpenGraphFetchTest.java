/*
 * Checks link metadata extraction against a loopback HTTP server started fresh for each test. The
 * server has two paths: one serves a page with og:image and og:video meta tags and records the
 * User-Agent header it was sent, and the other answers 404 with no body. The first two tests run
 * OpenGraphFetch.call on those paths. The last two feed broadcast JSON straight to
 * JsonMetadataParser and PeriscopeVideoUrlFetcher, then check that cookies saved through
 * BypassCache come back from PersistentCookiesManager for the video URL.
 */
package com.bridatra.touiteur.pictures.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.bridatra.touiteur.pictures.bypass.BypassCache;
import com.bridatra.touiteur.pictures.bypass.BypassEntry;
import com.bridatra.touiteur.pictures.cookies.PersistentCookiesManager;
import com.bridatra.touiteur.pictures.metadata.opengraph.OpenGraphFetch;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;
import com.bridatra.touiteur.pictures.preview.periscope.PeriscopeVideoUrlFetcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpenGraphFetchTest {

	private HttpServer server;
	/**
	 * Volatile because the server handler writes it on the server's own thread, and the test
	 * thread reads it after call returns.
	 */
	private volatile String userAgent;

	@Before
	public void startPage() throws Exception {
		// Port 0 lets the system pick a free port, which uri reads back, so tests never depend on
		// a fixed port. A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] body = ("<html><head><meta property=\"og:image\" content=\"http://127.0.0.1/pic.jpg\"/>"
					+ "<meta property=\"og:video\" content=\"http://127.0.0.1/clip.mp4\"/></head><body/></html>")
					.getBytes(StandardCharsets.UTF_8);
			// The declared length must equal the UTF-8 byte count, since the body is sent as a
			// fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/gone", exchange -> {
			// A length of -1 means no body is sent, so the fetch sees only the 404 status, and
			// call is expected to return null.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopPage() {
		// A delay of 0 closes the server at once, so the next test's fresh server is not kept
		// waiting.
		server.stop(0);
	}

	private Uri uri(String path) {
		return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aLinkedPageGivesItsOpenGraphPictureAndVideo() throws Exception {
		Map<String, Object> meta = (Map<String, Object>) new OpenGraphFetch(uri("/page")).call();

		assertEquals("http://127.0.0.1/pic.jpg", meta.get("image"));
		assertEquals("http://127.0.0.1/clip.mp4", meta.get("video"));
		// This value is captured by the /page handler, so it is the exact header the fetch sent.
		assertEquals("Plume;6.30.22;630852", userAgent);
	}

	@Test
	public void aFailedPageGivesNoMetadata() throws Exception {
		assertNull(new OpenGraphFetch(uri("/gone")).call());
	}

	@Test
	public void anEndedBroadcastGivesItsReplayAsTheVideo() throws Exception {
		// With hls_url null and replay_url set, both the parser and the fetcher are expected to
		// fall back to the replay URL.
		String ended = "{\"hls_url\":null,\"replay_url\":\"https://127.0.0.1/replay.m3u8\"}";
		assertEquals("https://127.0.0.1/replay.m3u8", JsonMetadataParser.parse(ended).get("video"));
		assertEquals("https://127.0.0.1/replay.m3u8", new PeriscopeVideoUrlFetcher().fetch(ended).get(BaseFetcher.KEY_VIDEO));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCookiesOfABroadcastAreTheOnesItsVideoIsLoadedWith() throws Exception {
		Map<String, Object> meta = JsonMetadataParser.parse("{\"hls_url\":\"https://127.0.0.1/live.m3u8\","
				+ "\"cookies\":[{\"Name\":\"CloudFront-Policy\",\"Value\":\"p1\"}]}");
		// saved as the link parser saves them
		BypassEntry entry = new BypassEntry();
		// The parser maps hls_url to the video key, so the entry's url is the same string looked
		// up in the final assertion.
		entry.url = (String) meta.get("video");
		entry.cookies = (HashMap<String, String>) meta.get("cookies");
		BypassCache.getInstance().saveEntry(entry);

		assertEquals("p1", PersistentCookiesManager.get().getVideoCookies("https://127.0.0.1/live.m3u8").get("CloudFront-Policy"));
	}
}
