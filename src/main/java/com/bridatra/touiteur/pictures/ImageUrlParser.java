/*
 * Turns one link from a post into picture candidates that can be shown in its place, and supplies
 * static helpers that pick the media links out of a post's display text. The constructor
 * lower-cases the host and takes exactly one branch per service. Some branches build the candidate
 * URLs at once into the PictureIndex or into fullUrl and thumbnailUrl. Others start a network
 * request through loadRequest, or a metadata lookup, whose callback fills the same fields later.
 * The listener gets onParsed at the end of the constructor, with done false while work is pending,
 * and again when that work finishes. getUrlForSize then reads the result.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.BaseHttpRequest;
import co.tophe.BaseResponseHandler;
import co.tophe.HttpEngine;
import co.tophe.HttpRequest;
import co.tophe.HttpResponse;
import co.tophe.ServerException;
import co.tophe.TypedHttpRequest;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;
import co.tophe.async.BaseAsyncTaskFactory;
import co.tophe.oembed.OEmbed;
import co.tophe.oembed.OEmbedFinder;
import co.tophe.oembed.OEmbedSource;
import co.tophe.oembed.fallback.OEmbedEmbedly;
import co.tophe.oembed.internal.OEmbedImgur;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.Transformer;

import com.google.gson.annotations.SerializedName;
import com.bridatra.media.NetworkExecutor;
import com.bridatra.facebook.FacebookRequest;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.FacebookMedia;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TwitterConfig;
import com.bridatra.touiteur.TwitterConfig.MediaSize;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.bypass.BypassCache;
import com.bridatra.touiteur.pictures.bypass.BypassEntry;
import com.bridatra.touiteur.pictures.metadata2.ImageLoader;
import com.bridatra.touiteur.pictures.metadata.opengraph.OpenGraphLoader;
import com.bridatra.touiteur.pictures.metadata.MetadataCache;
import com.bridatra.touiteur.pictures.metadata.video.VideoLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * One parser per link. N is only carried through to the listener together with the touit and is
 * never inspected here.
 */
public class ImageUrlParser<N> {
	
	/**
	 * Receives every state change of a parser. onParsed may arrive twice: first from the
	 * constructor with isDone false, then from a callback with true. track receives each task
	 * started by loadRequest, and also null at construction and whenever a request finishes.
	 */
	public interface UrlParseListener {
		public <N> void onParsed(ImageUrlParser<N> response, TimeStampedTouit<N> touit, boolean isDone);
		public void track(Future<?> task);
	}

	/**
	 * Public and mutable. The Instagram, Mobypicture and Periscope lookups replace it with the
	 * video link, or with the image link when there is no video, and then re-parse uri to match.
	 */
	public String url;
	/**
	 * The link as given, before a metadata lookup replaces url with the media it points to.
	 */
	private String sourceUrl;
	/**
	 * Stays true for links handled without network access. Branches that start a request or lookup
	 * set it false, and their completion sets it true again before notifying the listener.
	 */
	private boolean done = true;

	private final TimeStampedTouit<N> touit;

	/**
	 * Holds the candidate pictures with their width and height, in groups opened by startGroup.
	 * getUrlForSize reads it.
	 */
	final PictureIndex index;
	/**
	 * Set directly by some branches, by request callbacks after the constructor has returned, or
	 * never. In that last case getUrlForSize falls back to url.
	 */
	String fullUrl, thumbnailUrl;
	private final UrlParseListener listener;
	/**
	 * Parsed form of url, replaced together with it. loadGiphy and getFlickrUuid read it, so it
	 * must be set before either is called.
	 */
	Uri uri;

	public ImageUrlParser(UrlParseListener caller,
			TimeStampedTouit<N> touit, String url) {
		this.listener = caller;
		this.touit = touit;
		this.index = new PictureIndex();
		// Called with null before any request exists. The same null call follows each finished
		// request in ParserCallback.
		listener.track(null);

		// With a null link, host stays null and the constructor returns without calling onParsed.
		// The instance predicates that check host then answer false.
		if (url != null) {
			this.url = url.trim();
			this.sourceUrl = this.url;
			// sourceUrl is set before any branch can replace url, so getResolvedUrl can tell a
			// resolved link from the original one.
			uri = Uri.parse(this.url);
			if (uri.getHost()==null) uri = Uri.parse("http://"+this.url);

			// An empty host skips every branch, but onParsed is still called below, with done
			// true.
			if (!TextUtils.isEmpty(uri.getHost())) {
				host = uri.getHost().toLowerCase(Locale.ENGLISH);
				// Twitter pictures on twimg.com, excluding mp4 videos, which the later
				// video.twimg/pbs.twimg branch handles.
				boolean usePlain = host.endsWith("twimg.com") && !uri.getPath().endsWith("mp4");
				if (usePlain) {
					String customPath = uri.getPath();
					// Drops a size suffix already present in the link. For example
					// "/media/abc.jpg:small" becomes "/media/abc.jpg", and each named size is then
					// appended to that base.
					if ( customPath.contains(":") ) {
						customPath = customPath.substring(0, customPath.indexOf(':'));
					}
					// Rebuilt over https with the same host and path only, so any query or
					// fragment of the original link is dropped.
					Uri.Builder builder = new Uri.Builder();
					builder.scheme("https");
					builder.authority(uri.getHost());
					builder.path(customPath);
					Uri shortUri = builder.build();
					index.startGroup();
					MediaSize thumb = TwitterConfig.getMediaSize(TwitterConfig.MediaThumb);
					index.addPicture(shortUri.toString()+":thumb", thumb.width, thumb.height);
					MediaSize small = TwitterConfig.getMediaSize(TwitterConfig.MediaSmall);
					index.addPicture(shortUri.toString()+":small", small.width, small.height);
					MediaSize medium = TwitterConfig.getMediaSize(TwitterConfig.MediaMedium);
					index.addPicture(shortUri.toString()+":medium", medium.width, medium.height);
					MediaSize large = TwitterConfig.getMediaSize(TwitterConfig.MediaLarge);
					index.addPicture(shortUri.toString()+":large", large.width, large.height);
					thumbnailUrl = shortUri.toString()+":thumb";
					fullUrl=shortUri.toString()+":large";
				} else if (host.endsWith(".twitter.com")) {
					String customPath = uri.getPath();
					if ( customPath.contains(":") ) {
						customPath = customPath.substring(0, customPath.indexOf(':'));
					}
					Uri.Builder builder = new Uri.Builder();
					builder.scheme("https");
					builder.authority(uri.getHost());
					builder.path(customPath);
					Uri shortUri = builder.build();
					index.startGroup();
					MediaSize thumb = TwitterConfig.getMediaSize(TwitterConfig.MediaThumb);
					index.addPicture(shortUri.toString()+":thumb", thumb.width, thumb.height);
					MediaSize small = TwitterConfig.getMediaSize(TwitterConfig.MediaSmall);
					index.addPicture(shortUri.toString()+":small", small.width, small.height);
					MediaSize large = TwitterConfig.getMediaSize(TwitterConfig.MediaLarge);
					index.addPicture(shortUri.toString()+":large", large.width, large.height);
					thumbnailUrl = shortUri.toString()+":thumb";
					fullUrl=shortUri.toString()+":large";
				} else if (host.endsWith("youtu.be")) {
					// The video id is the path with every character other than letters, digits,
					// underscore and dash removed; "/abc_1" gives "abc_1". Only fullUrl and
					// thumbnailUrl are set, so the index stays empty and getUrlForSize returns
					// fullUrl.
					String id = uri.getPath().replaceAll("[^0-9a-zA-Z_\\-]", "");
					thumbnailUrl="https://img.youtube.com/vi/"+ id	+"/1.jpg";
					fullUrl="https://img.youtube.com/vi/"+ id	+"/0.jpg";
				} else if (host.endsWith("youtube.com")) {
					boolean valid;
					// The id comes from the "v" query parameter, otherwise from the text after
					// "embed/". When neither exists nothing is added and fullUrl stays null.
					String youtubeId = uri.getQueryParameter("v");
					if ( (valid=(youtubeId != null)) != true ) {
						int pos = this.url.indexOf("embed/");
						if (pos != -1) {
							valid = true;
							youtubeId = this.url.substring(pos+6);
						}
					}
					if (valid) {
						// Removes every character outside letters, digits, underscore and dash
						// before the id is put into the thumbnail paths.
						youtubeId = youtubeId.replaceAll("[^0-9a-zA-Z_-]", "");
						index.startGroup();
						index.addPicture("https://img.youtube.com/vi/"+ youtubeId +"/0.jpg", 480, 360);
						index.addPicture("https://img.youtube.com/vi/"+ youtubeId +"/1.jpg", 90, 120);
					}
				} else if (host.endsWith("twitpic.com")) {
					index.startGroup();

					// Every size shares the link's path. thumbnailUrl points to the 75 px "mini"
					// size and fullUrl to the 300 px "large" size.
					thumbnailUrl="http://twitpic.com/show/mini"+ uri.getPath();
					fullUrl="http://twitpic.com/show/large"+ uri.getPath();
					index.addPicture("http://twitpic.com/show/thumb"+ uri.getPath(), 150, 150);
					index.addPicture(thumbnailUrl, 75, 75);
					index.addPicture(fullUrl, 300, 300);
				} else if (host.endsWith("yfrog.com")) {
					index.startGroup();

					// The link is rebuilt over https from "yfrog.com/" onward, dropping any scheme
					// and subdomain in front. Two sized variants are derived by suffix, and
					// fullUrl and thumbnailUrl stay unset.
					int pos = this.url.indexOf("yfrog.com/");
					String yfrogUrl;
					if (pos == -1)
						yfrogUrl = this.url;
					else
						yfrogUrl = "https://"+this.url.substring(pos);

					index.addPicture(yfrogUrl+":small", 100, 100);
					index.addPicture(yfrogUrl+":iphone", 300, 300);
				} else if (host.endsWith("imgur.com")) {
					if ( host.equals("i.imgur.com") && !(this.url.endsWith(".gif")) ) {
						index.startGroup();
						if (this.url.endsWith(".gif")) {
							index.addPicture(this.url, 320, 320);
						} else {
							int extensionPos = this.url.lastIndexOf('.');
							if ( extensionPos != -1 ) {
								index.addPicture(this.url.substring(0,extensionPos)+"s"+ this.url.substring(extensionPos), 90, 90);
								index.addPicture(this.url.substring(0,extensionPos)+"t"+ this.url.substring(extensionPos), 160, 160);
								index.addPicture(this.url.substring(0,extensionPos)+"m"+ this.url.substring(extensionPos), 320, 320);
								index.addPicture(this.url.substring(0,extensionPos)+"l"+ this.url.substring(extensionPos), 640, 640);
								index.addPicture(this.url.substring(0,extensionPos)+"h"+ this.url.substring(extensionPos), 1024, 1024);
							} else {
								index.addPicture(this.url, 640, 640);
							}
						}
					} else {
						// Other imgur links, and gifs on i.imgur.com, are resolved by the imgur
						// oEmbed source. Its thumbnail and photo are added when present. A non-gif
						// photo also gets four .jpg sizes built from the last path segment;
						// without a photo URL, a .gif named after that segment is added.
						loadRequest(OEmbedImgur.INSTANCE.getSource(uri).createOembedRequest(), new ParserCallback<OEmbed>() {
							@Override
							protected void onResult(OEmbed result) {
								index.startGroup();
								String thumbUrl = result.getThumbnail();
								if (!TextUtils.isEmpty(thumbUrl)) {
									index.addPicture(thumbUrl, result.getThumbnailWidth(), result.getThumbnailHeight());
								}
								String picUrl = result.getPhotoUrl();
								if (!TextUtils.isEmpty(picUrl)) {
									index.addPicture(picUrl, result.getPhotoWidth(), result.getPhotoHeight());
									if (!picUrl.endsWith(".gif")) {
										String id = uri.getLastPathSegment();
										index.addPicture("http://i.imgur.com/"+ id +"s.jpg", 90, 90);
										index.addPicture("http://i.imgur.com/"+ id +"t.jpg", 160, 160);
										index.addPicture("http://i.imgur.com/"+ id +"m.jpg", 320, 320);
										index.addPicture("http://i.imgur.com/"+ id +"l.jpg", 640, 640);
									}
								} else if ((result.getPhotoUrl()==null) || (result.getPhotoUrl().length()==0)) {
									String id = uri.getLastPathSegment();
									index.addPicture("http://i.imgur.com/"+ id +".gif", 320, 320);
								}
							}
						});
					}
				} else if (host.endsWith("vimeo.com")) {
					// The video id is taken from after "video/" and then after "m/", and cleanPath
					// trims it. Both "/video/123" and "/m/123" give "123", which is requested from
					// the Vimeo JSON API.
					done = false;
					String path = uri.getPath();
					int pos = path.indexOf("video/");
					if (pos!=-1) {
						path = path.substring(pos+6);
					}
					pos = path.indexOf("m/");
					if (pos!=-1) {
						path = path.substring(pos+2);
					}
					path = cleanPath(path);

					BaseHttpRequest.Builder<VimeoPictureInfo, ServerException> req = new BaseHttpRequest.Builder<VimeoPictureInfo, ServerException>().setUrl("https://vimeo.com/api/v2/video/"+path+".json");
					req.setResponseHandler(VIMEO_HANDLER);
					loadRequest(req.build(), new ParserCallback<VimeoPictureInfo>() {
						@Override
						protected void onResult(VimeoPictureInfo result) {
							// VIMEO_HANDLER has already reduced the JSON array to its first
							// element, and its three thumbnails are indexed at fixed sizes.
							index.startGroup();

							index.addPicture(result.thumbnailSmall, 100, 75);
							index.addPicture(result.thumbnailMedium, 200, 150);
							index.addPicture(result.thumbnailLarge, 640, 360);
						}
					});
				} else if (isInstagram()) {
					// A cached OpenGraph result is applied at once, so done becomes true again and
					// the listener gets a single onParsed with true. Without it, a lookup is
					// started and the listener below reports later.
					done = false;
					Map<String, Object> meta = OpenGraphLoader.getCached(this.url);
					if ( (meta!=null) && !meta.isEmpty() ) { // result already in memory
						this.url = (String) meta.get("video");
						fullUrl = (String) meta.get("image");
						if (this.url==null) {
							this.url = fullUrl;
						}
						uri = Uri.parse(this.url);
						done = true;
					} else {
						OpenGraphLoader.getInstance().load(this.url, this, touit, new ImageLoader.ParseListener() {
							@Override
							public void onParsed(ImageUrlParser parser, Map<String, Object> meta) {
								// An empty or missing result returns without notifying, so the
								// listener keeps the false done from the constructor.
								if ( (meta==null) || meta.isEmpty() ) {
									return;
								}

								if (meta.containsKey("video")) {
									parser.url = (String) meta.get("video");
									parser.uri = Uri.parse(parser.url);
									if (meta.containsKey("image")) {
										parser.fullUrl = (String)meta.get("image");
									}
								} else if (meta.containsKey("image")) {
									parser.fullUrl = (String) meta.get("image");
									parser.url = fullUrl;
									parser.uri = Uri.parse(fullUrl);
								}
								// Cookies returned by the lookup are saved in BypassCache, keyed
								// by this parser's url, for later downloads of that link.
								if (meta.containsKey("cookies")) {
									HashMap<String, String> cookies = (HashMap<String, String>) meta.get("cookies");
									BypassEntry entry = new BypassEntry();
									entry.cookies = cookies;
									entry.url = ImageUrlParser.this.url;
									BypassCache.getInstance().saveEntry(entry);
								}
								parser.done = true;
								parser.listener.onParsed(parser, touit, true);
							}
						});
					}
				} else if (isFlickr(uri)) {
					// photos/<user>: the second segment is the user id. One public photo is
					// requested, and its id is passed to loadFlickrSizes.
					if (isFlickrUser(uri)) {
						done = false;
						String oauth = uri.getPathSegments().get(1);
						BaseHttpRequest.Builder<FlickrUser, ServerException> req = new BaseHttpRequest.Builder<FlickrUser, ServerException>().setUrl("https://api.flickr.com/services/rest/" +
								"?method=flickr.people.getPublicPhotos" +
								"&api_key="+FLICKR_API_KEY+
								"&format=json&nojsoncallback=1" +
								"&per_page=1" +
								"&user_id="+oauth);
						req.setResponseHandler(FLICKR_USER_HANDLER);
						loadRequest(req.build(), new ParserCallback<FlickrUser>() {
							// Once onResult has started the sizes request, the first request's
							// finish must not report done true. Only the sizes request's own
							// callback reports.
							boolean found = false;
							@Override
							protected void onResult(FlickrUser result) {
								if (result!=null &&
										result.photos!=null &&
										result.photos.photos!=null &&
										!result.photos.photos.isEmpty()) {

									loadFlickrSizes(result.photos.photos.get(0).photoId);
									found = true;
								}
							}

							@Override
							public void onAsyncTaskFinished(AsyncTask<FlickrUser> request) {
								if (!found) {
									super.onAsyncTaskFinished(request);
								}
							}
						});
					}
					if (isFlickrSet(uri)) {
						done = false;
						// photos/<user>/sets/<set id>: the fourth segment is the set id. Only its
						// first photo is asked for, and then sized like the user case.
						String photoset = uri.getPathSegments().get(3);
						BaseHttpRequest.Builder<FlickrPhotoSet, ServerException> req = new BaseHttpRequest.Builder<FlickrPhotoSet, ServerException>().setUrl("https://api.flickr.com/services/rest/" +
								"?method=flickr.photosets.getPhotos" +
								"&api_key="+FLICKR_API_KEY+
								"&format=json&nojsoncallback=1" +
								"&per_page=1" +
								"&photoset_id="+photoset);
						req.setResponseHandler(FLICKR_SET_HANDLER);
						loadRequest(req.build(), new ParserCallback<FlickrPhotoSet>() {
							boolean found = false;
							@Override
							protected void onResult(FlickrPhotoSet result) {
								if (result!=null &&
										result.photoset!=null &&
										result.photoset.photos!=null &&
										!result.photoset.photos.isEmpty()) {
									loadFlickrSizes(result.photoset.photos.get(0).photoId);
									found = true;
								}
							}
							@Override
							public void onAsyncTaskFinished(AsyncTask<FlickrPhotoSet> request) {
								if (!found) {
									super.onAsyncTaskFinished(request);
								}
							}
						});
					} else if (isFlickrPhoto(uri)) {
						loadFlickrPhoto();
					}
				} else if (uri.getHost().endsWith("flic.kr")) {
					// flic.kr short links carry an encoded id, which getFlickrUuid decodes before
					// the sizes request.
					loadFlickrPhoto();
				} else if (isFacebook(uri)) {
					// fbid is preferred over v when both are present. A Facebook link that matches
					// none of the three shapes starts no request and ends with done true and an
					// empty index.
					if (hasFbVideoParam(uri)) {
						String videoId = uri.getQueryParameter("fbid");
						if (TextUtils.isEmpty(videoId))
							videoId = uri.getQueryParameter("v");
						loadFacebookMedia(videoId, FACEBOOK_VIDEO_FIELDS);
					} else if (isFbPhotosPath(uri)) {
						loadFacebookMedia(uri.getLastPathSegment(), FACEBOOK_IMAGE_FIELDS);
					} else if (isFbPhotoParam(uri)) {
						String photoId = uri.getQueryParameter("fbid");
						if (TextUtils.isEmpty(photoId))
							photoId = uri.getQueryParameter("v");
						loadFacebookMedia(photoId, FACEBOOK_IMAGE_FIELDS);
					}
				} else if (isMoby()) {
					// Same flow as the Instagram branch, but through VideoLoader and its cache.
					done = false; // will be set when finished parsing url

					Map<String, Object> meta = VideoLoader.getCache().get(this.url);
					if ( (meta!=null) && !meta.isEmpty() ) { // result already in memory
						this.url = (String) meta.get("video");
						fullUrl = (String) meta.get("image");
						if (this.url==null) {
							this.url = fullUrl;
						}
						uri = Uri.parse(this.url);
						done = true;
					} else {
						VideoLoader.getInstance().load(this.url, this, touit, new ImageLoader.ParseListener() {
							@Override
							public void onParsed(ImageUrlParser parser, Map<String, Object> meta) {
								if ( (meta==null) || meta.isEmpty() ) {
									return;
								}

								if (meta.containsKey("video")) {
									parser.url = (String) meta.get("video");
									parser.uri = Uri.parse(parser.url);
									if (meta.containsKey("image")) {
										parser.fullUrl=(String)meta.get("image");
									}
								} else if (meta.containsKey("image")) {
									parser.fullUrl=(String)meta.get("image");
									parser.url = fullUrl;
									parser.uri = Uri.parse(fullUrl);
								}
								if (meta.containsKey("cookies")) {
									HashMap<String, String> cookies = (HashMap<String, String>) meta.get("cookies");
									BypassEntry entry = new BypassEntry();
									entry.cookies = cookies;
									entry.url = ImageUrlParser.this.url;
									BypassCache.getInstance().saveEntry(entry);
								}
								parser.done = true;
								parser.listener.onParsed(parser, touit, true);
							}
						});
					}
				} else if (host.endsWith("twitgoo.com")) {
					// The cleaned path is the Twitgoo message id, looked up through the JSON info
					// API. Its image is indexed at 500 px and its thumbnail at 150 px.
					String path = uri.getPath();
					path = cleanPath(path);
					BaseHttpRequest.Builder<TwitgooPictureInfo, ServerException> req = new BaseHttpRequest.Builder<TwitgooPictureInfo, ServerException>().setUrl("http://twitgoo.com/api/message/info/"+path+"?format=json");
					req.setResponseHandler(TWITGOO_HANDLER);
					loadRequest(req.build(), new ParserCallback<TwitgooPictureInfo>() {
						@Override
						protected void onResult(TwitgooPictureInfo result) {
							index.startGroup();
							index.addPicture(result.image, 500, 500);
							index.addPicture(result.thumbnail, 150, 150);
						}
					});
				} else if (host.endsWith("mypict.me")) {
					// The message id is put straight into the thumbnail URLs, so no request is
					// needed.
					String path = uri.getPath();
					path = cleanPath(path);
					index.startGroup();
					index.addPicture("http://mypict.me/getthumb.php?id="+path, 100, 100);
					index.addPicture("http://mypict.me/getthumb.php?id="+path+"&size=500", 500, 500);
				} else if (host.equals("media.giphy.com") && uri.getPath().startsWith("/media/") && uri.getPathSegments().size()>1) {
					String path;
					path = uri.getPathSegments().get(1);
					index.startGroup();
					index.addPicture("http://media.giphy.com/media/"+path+"/200.gif",358, 200);
					index.addPicture("http://media.giphy.com/media/"+path+"/200w.gif",200, 112);
					index.addPicture("http://media.giphy.com/media/"+path+"/giphy.gif",500, 300);
				} else if (host.endsWith("giphy.com") && uri.getPath().startsWith("/gifs/")) {
					loadGiphy();
				} else if (host.equals("gph.is")) {
					// resolve the short link through its redirect target without following it
					BaseHttpRequest req = new BaseHttpRequest.Builder<HttpResponse, ServerException>()
							.setUri(uri)
							.setResponseHandler(new BaseResponseHandler<HttpResponse>(new Transformer<HttpResponse, HttpResponse>() {
								@Override
								public HttpResponse transform(HttpResponse httpResponse) {
									return httpResponse;
								}
							}) {
								@Override
								public Boolean followsRedirect() {
									return false;
								}

								@Override
								public void onHttpResponse(HttpRequest request, HttpResponse response) {
									super.onHttpResponse(request, response);
								}
							})
							.build();
					// engine.call() blocks, which is why the call is made inside the Runnable and
					// not here.
					final HttpEngine engine = new HttpEngine.Builder<>().setTypedRequest(req).build();
					NetworkExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								HttpResponse response = (HttpResponse) engine.call();
								String location = response.getHeaderField("Location");
								// Without a Location header, uri keeps the gph.is link, and
								// loadGiphy then takes the id from its last path segment.
								if (location != null) {
									uri = Uri.parse(location);
								}
								loadGiphy();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else if ( host.contains("video.twimg.com") && uri.getPath().endsWith("mp4")
						|| host.contains("pbs.twimg.com") && uri.getPath().endsWith("mp4") ) {
					String customPath = uri.getPath();
					Uri.Builder builder = new Uri.Builder();
					builder.scheme("http");
					builder.authority(uri.getHost());
					builder.path(customPath);
					Uri fixedUri = builder.build();

					MediaSize thumb = TwitterConfig.getMediaSize(TwitterConfig.MediaThumb);
					index.startGroup();
					index.addPicture(fixedUri.toString(), thumb.width, thumb.height);
					thumbnailUrl = fixedUri.toString();
					fullUrl = fixedUri.toString();
				} else if (isPeriscope()) {
					// Same flow as the Instagram branch through MetadataCache. Its listener,
					// however, ignores results that carry no "video" key.
					done = false; // will be set to true when the parsing has finished
					if (this.url == null) {
						PlumeLog.logDebug(ImageUrlParser.class, "Periscope url is null");
					} else {
						Map<String, Object> meta = MetadataCache.getCached(this.url);
						if ((meta != null) && !meta.isEmpty()) { // result already in memory
							this.url = (String) meta.get("video");
							fullUrl = (String) meta.get("image");
							if (this.url == null) {
								this.url = fullUrl;
							}
							uri = Uri.parse(this.url);
							done = true;
						} else {
							MetadataCache.getInstance().load(this.url, this, touit, new ImageLoader.ParseListener() {
								@Override
								public void onParsed(ImageUrlParser parser, Map<String, Object> meta) {
									if ((meta == null) || !meta.containsKey("video")) {
										return;
									}
									parser.url = (String) meta.get("video");
									parser.uri = Uri.parse(parser.url);
									if (meta.containsKey("image")) {
										parser.fullUrl = (String) meta.get("image");
									}
									if (meta.containsKey("cookies")) {
										HashMap<String, String> cookies = (HashMap<String, String>) meta.get("cookies");
										BypassEntry entry = new BypassEntry();
										entry.cookies = cookies;
										entry.url = ImageUrlParser.this.url;
										BypassCache.getInstance().saveEntry(entry);
									}
									parser.done = true;
									parser.listener.onParsed(parser, touit, true);
								}
							});
						}
					}
				} else {
					// any other link is handled as a picture if an oEmbed source is found, Embedly otherwise
                    OEmbedSource source = OEmbedFinder.lookup(this.url);
					// The thumbnail and photo of the oEmbed answer are each added only when
					// non-empty, so a link with neither leaves an empty group.
					loadRequest((source != null ? source : new OEmbedEmbedly(this.url)).createOembedRequest(), new ParserCallback<OEmbed>() {
						@Override
						protected void onResult(OEmbed result) {
							String thumbUrl = result.getThumbnail();
							index.startGroup();
							if (!TextUtils.isEmpty(thumbUrl)) {
								index.addPicture(thumbUrl, result.getThumbnailWidth(), result.getThumbnailHeight());
							}
							String picUrl = result.getPhotoUrl();
							if (!TextUtils.isEmpty(picUrl)) {
								index.addPicture(picUrl, result.getPhotoWidth(), result.getPhotoHeight());
							}
						}
					});
				}
			}

			// Reached for every non-null link. done is false here whenever a request or lookup is
			// still pending, and true for synchronous branches and cache hits.
			listener.onParsed(this, touit, done);
		}
	}

	/**
	 * Same media spans as getUrlSpans(touit, false). For a pic.twitter.com span whose target is on
	 * ton.twitter.com, the visible text is returned instead of the URL. For example, text
	 * "pic.twitter.com/abc" returns "pic.twitter.com/abc".
	 */
	public static ArrayList<String> extractUrls(TimeStampedTouit<?> touit) {
		List<URLSpan> urlSpans = getUrlSpans(touit, false);
		ArrayList<String> urls = new ArrayList<>(urlSpans.size());
		for (URLSpan span : urlSpans) {
			if (span instanceof StringSpanInfo) {
				StringSpanInfo stringSpan = (StringSpanInfo) span;
				if (stringSpan.text.toString().startsWith("pic.twitter.com/") && span.getURL().startsWith("https://ton.twitter.com/")) {
					urls.add(stringSpan.text.toString());
				} else {
					urls.add(span.getURL());
				}
			} else {
				urls.add(span.getURL());
			}
		}
		return urls;
	}

	/**
	 * When includeTooltip is true, the spans include hidden videos and each span's tooltip
	 * replaces its URL when set. When false, the plain span URLs are returned.
	 */
	public static ArrayList<String> extractUrls(TimeStampedTouit<?> touit, boolean includeTooltip) {
		List<URLSpan> urlSpans = getUrlSpans(touit, includeTooltip);
		ArrayList<String> urls = new ArrayList<>(urlSpans.size());
		for (URLSpan span : urlSpans) {
			if (includeTooltip && span instanceof StringSpanInfo) {
				StringSpanInfo stringSpan = (StringSpanInfo) span;
				if (stringSpan.tooltip != null)
					urls.add(stringSpan.tooltip);
				else
					urls.add(span.getURL());
			} else
				urls.add(span.getURL());
		}
		return urls;
	}

	/**
	 * The links of the media spans of {@link #extractUrls(TimeStampedTouit, boolean)} with the
	 * tooltips, one for one and in the same order, as they are opened in a browser.
	 */
	public static ArrayList<String> getBrowseUrls(TimeStampedTouit<?> touit) {
		List<URLSpan> urlSpans = getUrlSpans(touit, true);
		ArrayList<String> urls = new ArrayList<>(urlSpans.size());
		for (URLSpan span : urlSpans) {
			urls.add(span.getURL());
		}
		return urls;
	}

	/**
	 * @return the media (video, else picture) a metadata lookup resolved the link to, null while
	 * the link is not resolved that way
	 */
	public final String getResolvedUrl() {
		return (url != null && !url.equals(sourceUrl)) ? url : null;
	}

	/**
	 * Describes an URL from a Touit
	 */
	public static final class ParsedUrl {
		public String url;
		public String tooltip;
	}

	/**
	 * @param touit text to parse
	 * @return a list of parsed URL containing optional tooltip from the URL or {@code null} if the spans with and without tooltip don't match
	 */
	public static List<ParsedUrl> getParsedUrls(TimeStampedTouit<?> touit) {
		// The two lists differ only by the hidden video spans. With equal sizes they hold the same
		// spans in the same order and can be paired by position; otherwise the positions cannot be
		// matched.
		List<URLSpan> urlSpans = getUrlSpans(touit, false);
		List<URLSpan> urlSpansWithTooltip = getUrlSpans(touit, true);
		if (urlSpans.size() != urlSpansWithTooltip.size())
			return null;

		List<ParsedUrl> urls = new ArrayList<>();
		for (int pos=0; pos<urlSpans.size(); pos++) {
			ParsedUrl span = new ParsedUrl();
			span.url = urlSpans.get(pos).getURL();
			URLSpan tooltipSpan = urlSpansWithTooltip.get(pos);
			if (tooltipSpan instanceof StringSpanInfo) {
				StringSpanInfo stringSpanInfo = (StringSpanInfo) tooltipSpan;
				if (stringSpanInfo.tooltip != null)
					span.tooltip = stringSpanInfo.tooltip;
			}
			urls.add(span);
		}
		return urls;
	}

	/**
	 * @param touit text to parse
	 * @param includeHidden also accept spans whose tooltip points to an mp4 and m3u8 video
	 * @return media URL spans from text, in the same order as they are found in the text
	 */
	public static List<URLSpan> getUrlSpans(TimeStampedTouit<?> touit, boolean includeHidden) {
		if (touit != null) {
			final URLSpan[] spans = touit.getDisplayText().getSpans(0, touit.getDisplayText().length(), URLSpan.class);
			if (spans != null) {
				final ArrayList<URLSpan> urls = new ArrayList<URLSpan>(spans.length);
				for (URLSpan span : spans) {
					boolean isMedia = false;
					if (span instanceof StringSpanInfo) {
						final StringSpanInfo stringSpan = ((StringSpanInfo) span);
						// A span showing pic.twitter.com text is media unless its target is a
						// twitter.com page.
						if (stringSpan.text != null && stringSpan.text.toString().startsWith("pic.twitter.com")
								&& !span.getURL().contains("/twitter.com/")) {
							isMedia = true;
						}
						if (!isMedia) {
							// Links to ton.twitter.com are media, whatever their text.
							if (stringSpan.getURL() != null && stringSpan.getURL().contains("ton.twitter.com")) {
								isMedia = true;
							}
						}
					}

					if (!isMedia) {
						final Uri uri = Uri.parse(span.getURL());
						// Relative links without a host, and any host starting with "blog.", are
						// never treated as media.
						if (uri.getHost() != null && !uri.getHost().startsWith("blog.")) {
							if (isFacebook(uri)) {
								// we need to extract the ID for most Facebook links
								isMedia = hasFbVideoParam(uri) || isFbPhotosPath(uri) || isFbPhotoParam(uri);
							} else if (HOST_PATTERN.matcher(uri.getHost()).find()) {
								// Playlists are skipped. instagram.com and flic.kr count only for
								// /p/ paths, and other hosts on the list count unless filtered
								// below.
								if (!"/playlist".equals(uri.getPath())
										&& (!"instagram.com".equals(uri.getHost()) || uri.getPath().startsWith("/p/"))
										&& (!"flic.kr".equals(uri.getHost()) || uri.getPath().startsWith("/p/"))) {
									if (isFlickr(uri)) {
										// we need to extract the ID for most flickr links
										isMedia = isFlickrPhoto(uri) || isFlickrUser(uri) || isFlickrSet(uri);
									} else {
										// On giphy.com, only paths starting with /p/ count here;
										// every other listed host counts.
										isMedia = !"giphy.com".equals(uri.getHost()) || uri.getPath().startsWith("/p/");
									}
								}
							} else {
								// tooltips holding both an mp4 and an m3u8 link, or links known to oEmbed
								isMedia = (span instanceof StringSpanInfo && ((StringSpanInfo)span).tooltip!=null && ((StringSpanInfo)span).tooltip.contains(".mp4") && ((StringSpanInfo)span).tooltip.contains(".m3u8") && includeHidden)
										|| (OEmbedFinder.lookup(span.getURL()) != null);
							}
						}
					}
					if (isMedia)
						urls.add(span);
				}
				return urls;
			}
		}
		// A null touit or a null span array gives an immutable empty list.
		return Collections.emptyList();
	}

	/**
	 * Trims one leading and one trailing slash, cuts at the first whitespace, then cuts at '?' and
	 * at '&'. The cut uses the first space if there is one, else the first CR, LF or tab. For
	 * example "/abc123/" gives "abc123", and "abc?x=1" gives "abc".
	 */
	private static String cleanPath(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int posSpace = path.indexOf(' ');
		if (posSpace==-1) posSpace = path.indexOf('\r');
		if (posSpace==-1) posSpace = path.indexOf('\n');
		if (posSpace==-1) posSpace = path.indexOf('\t');
		if (posSpace!=-1) {
			path = path.substring(0, posSpace);
		}

		int posOption = path.indexOf('?');
		if (posOption!=-1) {
			path = path.substring(0, posOption);
		}
		posOption = path.indexOf('&');
		if (posOption!=-1) {
			path = path.substring(0, posOption);
		}
		return path;
	}

	public static boolean isMoby(String urlStr) {
		// The link is parsed twice. A null link or a link without a host gives false.
		return urlStr != null && Uri.parse(urlStr).getHost() != null && Uri.parse(urlStr).getHost().endsWith("moby.to");
	}

	public final boolean isMoby() {
		// Reads host without a null check. The constructor only calls it after host has been set.
		return host.endsWith("moby.to");
	}

	public static boolean isGiphyGif(String urlStr) {
		if (urlStr != null) {
			Uri uri = Uri.parse(urlStr);
			if (uri != null && uri.getHost() != null && uri.getPath() != null) {
				return uri.getHost().endsWith("giphy.com") && uri.getPath().startsWith("/gifs/");
			}
		}
		return false;
	}

	/**
	 * Reads uri, so for gph.is it sees the redirect target when the Location header was set.
	 */
	private void loadGiphy() {
		// the media ID is the part of the last path segment after its last dash
		String path = uri.getLastPathSegment();
		path = cleanPath(path);
		int posDash = path.lastIndexOf('-');
		if (posDash != -1) {
			path = path.substring(posDash + 1);
		}
		index.startGroup();
		index.addPicture("http://media.giphy.com/media/" + path + "/200.gif", 358, 200);
		index.addPicture("http://media.giphy.com/media/" + path + "/200w.gif", 200, 112);
		index.addPicture("http://media.giphy.com/media/" + path + "/giphy.gif", 500, 300);
	}

	public static boolean isInstagramPost(String urlStr) {
		if (urlStr != null && urlStr.length() != 0) {
			Uri uri = Uri.parse(urlStr);
			if (uri != null && uri.getHost() != null) {
				// "/p/" may appear anywhere in the link text, not only at the start of the path.
				return (uri.getHost().endsWith("instagram.com") || uri.getHost().endsWith("instagr.am"))
						&& urlStr.contains("/p/");
			}
		}
		return false;
	}

	public final boolean isInstagram() {
		return host.endsWith("instagram.com") || host.endsWith("instagr.am");
	}

	private static final Pattern HOST_PATTERN = Pattern.compile("(?i)^(m.|www.)?(pscp.tv|periscope.tv|flickr.com|flic.kr|instagr.am|instagram.com|yfrog.com|twitpic.com|youtu.be|www.youtube.com|youtube.com/watch|(player.)?vimeo.com|vimeo.com|twitgoo.com|moby.to|(pbs.|p.)?twimg.com|i.imgur.com|mypict.me|giphy.com|gph.is|vine.co)$");

	/**
	 * The Vimeo API answers with a JSON array. This handler parses it as a list and keeps only its
	 * first element.
	 */
	private static final BaseResponseHandler<VimeoPictureInfo> VIMEO_HANDLER = new BaseResponseHandler<VimeoPictureInfo>(BodyTransformChain.createBuilder(GsonBody.asList(VimeoPictureInfo.class))
			.addDataTransform(new Transformer<List<VimeoPictureInfo>, VimeoPictureInfo>() {
				@Override
				public VimeoPictureInfo transform(List<VimeoPictureInfo> data) {
					return data.get(0);
				}
			}).build());
	private static final BaseResponseHandler<TwitgooPictureInfo> TWITGOO_HANDLER = new BaseResponseHandler<TwitgooPictureInfo>(new GsonBody<>(TwitgooPictureInfo.class));
	private static final Point[] THUMB_SIZES = {
			new Point(150, 150),
			new Point(306, 306),
			new Point(640, 640)
	};

	/**
	 * Inner class, so every callback writes this parser's index, fullUrl, thumbnailUrl and done.
	 * The private constructor limits it to anonymous subclasses in this class.
	 */
	abstract class ParserCallback<T> extends BaseAsyncCallback<T> {
		private ParserCallback() {
		}

		protected abstract void onResult(T result);

		@Override
		public final void onAsyncResult(T result) {
			// Null results are dropped here, so onResult implementations may assume a non-null
			// argument.
			if (result != null) {
				onResult(result);
			}
		}

		@Override
		public void onAsyncFailed(Throwable error) {
			PlumeLog.logError(ImageUrlParser.class, "onAsyncFailed: "+error);
			super.onAsyncFailed(error);
			// For Facebook failures, the account of the failing request is also logged.
			if (error instanceof FacebookServerException) {
				Account<FacebookNetwork> account = ((FacebookServerException)error).getFacebookRequest().getAccount();
				((FacebookServerException)error).getFacebookError();
				AppLogger.getInstance().w("PlumeSocial", "Facebook error for "+account, error);
			}
		}

		@Override
		public void onAsyncTaskFinished(AsyncTask<T> request) {
			super.onAsyncTaskFinished(request);
			// Sets done for the whole parser even though another request may still run. The Flickr
			// user and set callbacks skip this method for that reason.
			done = true;
			listener.track(null);
			listener.onParsed(ImageUrlParser.this, touit, done);
		}
	}

	/**
	 * Takes the photo id from the current uri. An empty id starts no request.
	 */
	private void loadFlickrPhoto() {
		String flickrUuid = getFlickrUuid();
		loadFlickrSizes(flickrUuid);
	}

	private void loadFlickrSizes(String flickrUuid) {
		// An empty id leaves done as it was and starts nothing.
		if (TextUtils.isEmpty(flickrUuid))
			return;

		done = false;
		BaseHttpRequest.Builder<FlickrPhoto, ServerException> req = new BaseHttpRequest.Builder<FlickrPhoto, ServerException>().setUrl("https://api.flickr.com/services/rest/" +
				"?method=flickr.photos.getSizes" +
				"&api_key="+FLICKR_API_KEY+
				"&format=json&nojsoncallback=1" +
				"&photo_id="+flickrUuid);
		req.setResponseHandler(FLICKR_PHOTO_HANDLER);
		loadRequest(req.build(), new ParserCallback<FlickrPhoto>() {
			@Override
			protected void onResult(FlickrPhoto result) {
				if (result == null || result.picInfo == null || result.picInfo.variants == null || result.picInfo.variants.isEmpty())
					return;

				index.startGroup();
				for(FlickrPhotoVariant variant : result.picInfo.variants) {
					String cleanedUrl = variant.url.replace("\\", ""); // undo weird json formatting
					index.addPicture(cleanedUrl, variant.width, variant.height);
					// fullUrl prefers the "Original" variant, falling back to the first "Small"
					// only while fullUrl is still empty. For labels [Thumbnail, Small, Original],
					// thumbnailUrl is the Thumbnail variant, and fullUrl is Small, then Original.
					if ("Original".equalsIgnoreCase(variant.label))
						fullUrl=cleanedUrl;
					if (TextUtils.isEmpty(fullUrl) && "Small".equalsIgnoreCase(variant.label))
						fullUrl=cleanedUrl;
					if ("Thumbnail".equalsIgnoreCase(variant.label))
						thumbnailUrl=cleanedUrl;
				}
			}
		});
	}

	/**
	 * Get the best picture for the ImageUrlParser
	 * @param limitTranscodeHeight limit the size of the picture we want on screen
	 * @return the closest indexed URL, else the full URL, else the original URL
	 */
	public final String getUrlForSize(int limitTranscodeHeight) {
		// With an empty index, fullUrl is returned as is, and may be null.
		if (!index.hasPictures())
			return fullUrl;

		// The index is asked for the entry closest by height to the limit. When it has none,
		// fullUrl is used, then url.
		String closestPicture = index.getClosestUrl(limitTranscodeHeight, PictureIndex.SortKind.byHeight);
		return closestPicture != null ? closestPicture : (fullUrl != null ? fullUrl : url);
	}

	private static final BaseResponseHandler<FlickrPhoto> FLICKR_PHOTO_HANDLER = new BaseResponseHandler<FlickrPhoto>(new GsonBody<>(FlickrPhoto.class));
	private static final BaseResponseHandler<FlickrUser> FLICKR_USER_HANDLER = new BaseResponseHandler<FlickrUser>(new GsonBody<>(FlickrUser.class));
	private static final BaseResponseHandler<FlickrPhotoSet> FLICKR_SET_HANDLER = new BaseResponseHandler<FlickrPhotoSet>(new GsonBody<>(FlickrPhotoSet.class));

	private static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";

	/**
	 * Shorter side of the display in pixels, computed on first use. Zero means it has not been
	 * computed yet.
	 */
	private static int cachedWidth;

	public static int getScreenWidth() {
		if (cachedWidth == 0) {
			cachedWidth = Touiteur.appContext.getResources().getDisplayMetrics().widthPixels;
			if (cachedWidth > Touiteur.appContext.getResources().getDisplayMetrics().heightPixels)
				cachedWidth = Touiteur.appContext.getResources().getDisplayMetrics().heightPixels;
		}
		return cachedWidth;
	}

	/**
	 * Built with null arguments and used only when no Facebook account is registered, so a request
	 * can still be built.
	 */
	private static final FacebookAccount DUMMY_ACCOUNT = new FacebookAccount(null, null, null);

	private void loadFacebookMedia(String photoId, String[] fields) {
		// The account that received a Facebook post is tried first, then the default Facebook
		// account, then DUMMY_ACCOUNT.
		FacebookAccount facebookAccount = null;
		if (touit instanceof TouitFacebook) {
			facebookAccount = (FacebookAccount) AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
		}
		if (facebookAccount == null)
			facebookAccount = (FacebookAccount) AccountRegistry.getInstance().getDefaultForNetwork(FacebookNetwork.class);
		final FacebookRequest req = (facebookAccount != null ? facebookAccount : DUMMY_ACCOUNT).client.getRequestAPI(photoId, FacebookApi.MEDIA_RESULT, fields);
		loadRequest(req, new ParserCallback<FacebookMedia>() {
			@Override
			protected void onResult(FacebookMedia result) {
				int bestVideoSize = 0;
				// maxWidth starts at 130, so no width of 300 or more can replace a thumbnail
				// already set. Only a null thumbnail lets the first entry set it. With no
				// thumbnail and widths 720, 480, 320, the thumbnail moves 720, then 480, then 320.
				int maxWidth = 130;
				if (!TextUtils.isEmpty(result.mediaUrl) && result.height > 0) {
					bestVideoSize = result.width;
					fullUrl = result.mediaUrl;
					index.addPicture(result.mediaUrl, result.width, result.height);
				}
				thumbnailUrl = result.thumbnail;
				try {
					List<FacebookApi.FacebookImage> images = result.images;
					if (images != null) {
						for (FacebookApi.FacebookImage image : images) {
							if (!TextUtils.isEmpty(image.url) && image.height > 0) {
								index.addPicture(image.url, image.width, image.height);
								if (thumbnailUrl == null || image.width >= 300 && image.width < maxWidth) {
									maxWidth = image.width;
									thumbnailUrl = image.url;
								}
								// fullUrl follows the widest entry with a positive height across
								// mediaUrl, images and videos. With widths 720, 480 and 320, the
								// 720 entry wins.
								if (bestVideoSize < image.width) {
									bestVideoSize = image.width;
									fullUrl = image.url;
								}
							}
						}
					}
				} catch (ClassCastException e) {
					PlumeLog.logWtf(ImageUrlParser.class, "Bad data cast for "+req+"\n"+result.images, e);
				}
				try {
					List<FacebookApi.FacebookVideo> videos = result.videos;
					if (videos != null) {
						for (FacebookApi.FacebookVideo video : videos) {
							if (!TextUtils.isEmpty(video.url) && video.height > 0) {
								index.addPicture(video.url, video.width, video.height);
								if (thumbnailUrl == null || video.width >= 300 && video.width < maxWidth) {
									maxWidth = video.width;
									thumbnailUrl = video.url;
								}
								if (bestVideoSize < video.width) {
									bestVideoSize = video.width;
									fullUrl = video.url;
								}
							}
						}
					}
				} catch (ClassCastException e) {
					PlumeLog.logWtf(ImageUrlParser.class, "Bad data cast for "+req+"\n"+result.images, e);
				}
				// Falls back to the service thumbnail, and then lets fullUrl fall back to whatever
				// thumbnail remains.
				if (TextUtils.isEmpty(thumbnailUrl))
					thumbnailUrl=result.thumbnail;
				if (TextUtils.isEmpty(fullUrl))
					fullUrl=thumbnailUrl;
			}
		});
	}

	private static boolean isFacebook(Uri uri) {
		// Callers pass only URIs whose host was already checked to be non-null.
		return uri.getHost().endsWith("facebook.com");
	}

	private static boolean hasFbVideoParam(Uri uri) {
		return !TextUtils.isEmpty(uri.getQueryParameter("v"));
	}

	private static boolean isFbPhotosPath(Uri uri) {
		return uri.getPath().contains("/photos/");
	}

	private static boolean isFbPhotoParam(Uri uri) {
		return uri.getPath().contains("photo") && !TextUtils.isEmpty(uri.getQueryParameter("fbid"));
	}

	/**
	 * Fields requested for a video link.
	 */
	private static final String[] FACEBOOK_VIDEO_FIELDS = {
		"source",
		"picture",
		"format",
	};
	/**
	 * Fields requested for a photo link. Width, height and images feed the loop in
	 * loadFacebookMedia.
	 */
	private static final String[] FACEBOOK_IMAGE_FIELDS = {
		"source",
		"picture",
		"width",
		"height",
		"images",
	};

	private static boolean isFlickr(Uri uri) {
		return uri.getHost().endsWith("flickr.com");
	}

	/**
	 * For example /photos/user/123 has three segments and matches; /photos/user/123/in/album has
	 * five and does not.
	 */
	private static boolean isFlickrPhoto(Uri uri) {
		// photos/<user>/<photo id>
		return uri.getPathSegments().size()==3 && uri.getPathSegments().get(0).equals("photos");
	}
	private static boolean isFlickrUser(Uri uri) {
		return uri.getPathSegments().size()==2 && uri.getPathSegments().get(0).equals("photos"); // photos/<user>
	}
	private static boolean isFlickrSet(Uri uri) {
		// photos/<user>/sets/<set id>
		return uri.getPathSegments().size()==4 && uri.getPathSegments().get(0).equals("photos") && uri.getPathSegments().get(2).equals("sets");
	}

	/**
	 * A flic.kr path loses "/p/" and is decoded. A flickr.com link with a "short" parameter is
	 * decoded from that parameter. Otherwise the photo id is taken from the path:
	 * "/photos/user/123/in/x" becomes "user/123/in/x", then "123/in/x", then "123".
	 */
	private String getFlickrUuid() {
		String retval=null;
		String objectId = url;

		try {
			if ("flic.kr".equalsIgnoreCase(uri.getHost())) {
				objectId = uri.getPath();
				objectId = objectId.replace("/p/", "");
				retval = flickrShortToId(objectId);
			} else {
				objectId = uri.getQueryParameter("short");
				if (objectId != null) {
					retval = flickrShortToId(objectId);
				} else {
					objectId = uri.getPath();
					objectId = objectId.replace("/photos/", "");
					if (objectId.contains("/")) {
						objectId = objectId.substring(objectId.indexOf("/") + 1);
					}
					if (objectId.contains("/")) {
						objectId = objectId.substring(0, objectId.indexOf("/"));
					}
					retval = objectId;
				}
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			PlumeLog.logError(ImageUrlParser.class, "Error extracting flickr UUID:" + msg);
			// On any exception, the value objectId held at that moment is returned, which is url
			// if nothing was assigned yet.
			retval = objectId;
		}
		return retval;
	}

	/**
	 * Reads the key as a number in the 58-character alphabet, with the rightmost character least
	 * significant. For example "21" gives 0 + 1 × 58 = 58.
	 */
	private static String flickrShortToId(String shortKey) {
		final String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
		long id = 0, multiplier = 1;
		while (shortKey.length() > 0) {
			id += multiplier * alphabet.lastIndexOf(shortKey.substring(shortKey.length() - 1));
			multiplier *= alphabet.length();
			shortKey = shortKey.substring(0, shortKey.length() - 1);
		}
		return String.valueOf(id);
	}

	/**
	 * Gson model of the photosets.getPhotos answer: a "photoset" object holding a "photo" array of
	 * ids. Gson fills these classes through their private constructors.
	 */
	static class FlickrPhotoSet {
		@SerializedName(value="photoset")
		FlickrUserPhotos photoset;

		private FlickrPhotoSet() {
		}
	}

	/**
	 * Gson model of the people.getPublicPhotos answer, whose "photos" object has the same shape as
	 * a photoset.
	 */
	static class FlickrUser {
		@SerializedName(value="photos")
		FlickrUserPhotos photos;

		private FlickrUser() {
		}
	}

	/**
	 * Shared by the user and set answers. Only the first element's id is read.
	 */
	static class FlickrUserPhotos {
		@SerializedName("photo")
		ArrayList<FlickrUserPhoto> photos;

		private FlickrUserPhotos() {
		}
	}

	static class FlickrUserPhoto {
		@SerializedName(value="id")
		String photoId;

		private FlickrUserPhoto() {
		}
	}

	/**
	 * Gson model of the photos.getSizes answer: a "sizes" object with a "size" array.
	 */
	static class FlickrPhoto {
		@SerializedName(value="sizes")
		FlickrPhotoData picInfo;

		private FlickrPhoto() {
		}
	}

	static class FlickrPhotoData {
		@SerializedName("size")
		ArrayList<FlickrPhotoVariant> variants;

		private FlickrPhotoData() {
		}
	}

	/**
	 * One size of a photo. label is compared without case against Original, Small and Thumbnail,
	 * and url may hold escaped slashes.
	 */
	static class FlickrPhotoVariant {
		@SerializedName(value="label")
		String label;
		@SerializedName(value="source")
		String url;
		@SerializedName(value="width")
		int width;
		@SerializedName(value="height")
		int height;

		private FlickrPhotoVariant() {
		}
	}

	/**
	 * Gson model of the Twitgoo info answer, with image and thumbnail links.
	 */
	static class TwitgooPictureInfo {
		private TwitgooPictureInfo() {
		}

		@SerializedName("imageurl")
		String image;

		@SerializedName("thumburl")
		String thumbnail;
	}

	/**
	 * Gson model of one element of the Vimeo video array. Only the three thumbnail links are read.
	 */
	static class VimeoPictureInfo {

		private VimeoPictureInfo() {
		}

		@SerializedName("thumbnail_small")
		String thumbnailSmall;

		@SerializedName("thumbnail_medium")
		String thumbnailMedium;

		@SerializedName("thumbnail_large")
		String thumbnailLarge;
	}

	/**
	 * @return whether the picture is downloaded through Volley rather than Glide: the media of
	 * direct messages on ton.twitter.com, whose URL is signed for the account
	 */
	public static boolean needsVolley(String url) {
		return url != null && url.contains("ton.twitter.com");
	}

	public static boolean isYoutubeUrl(String url) {
		// Both youtube.com and youtu.be hosts count, including subdomains such as m.youtube.com.
		return (url != null && Uri.parse(url).getHost()!=null && (Uri.parse(url).getHost().endsWith("youtube.com") || Uri.parse(url).getHost().endsWith("youtu.be")));
	}

	public static boolean isPeriscopeUrl(String url) {
		// Both periscope.tv and pscp.tv hosts count, by suffix, unlike isPeriscope, which uses
		// contains.
		return (url != null && Uri.parse(url).getHost()!=null && (Uri.parse(url).getHost().endsWith("periscope.tv") || Uri.parse(url).getHost().endsWith("pscp.tv")));
	}

	/**
	 * @return whether the link is the media of a Twitter video or animated GIF: its file on
	 * video.twimg.com or its still on twimg.com (ext_tw_video_thumb, amplify_video_thumb,
	 * tweet_video_thumb)
	 */
	public static boolean isVideoUrl(String url) {
		Uri uri = url != null ? Uri.parse(url) : null;
		return uri != null && uri.getHost() != null && uri.getPath() != null && uri.getHost().endsWith("twimg.com")
				&& (uri.getHost().startsWith("video.") || uri.getPath().contains("_video"));
	}

	/**
	 * @return whether the link is an adaptive stream manifest (HLS, DASH or Smooth Streaming), told by
	 * its path as the video player tells the kind of source
	 */
	public static boolean isStreamUrl(String url) {
		String path = url != null ? Uri.parse(url).getPath() : null;
		// Lower-cased before matching. For example "/live/index.M3U8" matches, and
		// "/a.ism/Manifest" matches through the optional "/manifest" tail.
		return path != null && path.toLowerCase(Locale.ENGLISH).matches(".*\\.(m3u8|mpd|ism|isml)(/manifest)?$");
	}

	/**
	 * @return whether the link is a photo page (an Instagram post, a Mobypicture) whose media, maybe
	 * a video, is only known after a metadata lookup
	 */
	public static boolean isPhotoUrl(String url) {
		return isInstagramPost(url) || isMoby(url);
	}

	/**
	 * @return whether this parser was given a photo page, see {@link #isPhotoUrl(String)}
	 */
	public final boolean isPhoto() {
		// host is null for parsers built with a null link, which then answer false.
		return host != null && (isInstagram() || isMoby());
	}

	/**
	 * @return whether this parser was given a giphy link (giphy.com, media.giphy.com, gph.is)
	 */
	public final boolean isGif() {
		return host != null && (host.endsWith("giphy.com") || host.equals("gph.is"));
	}

	public final boolean isPeriscope() {
		// Matches the host anywhere, so any host containing "periscope.tv" or "pscp.tv" qualifies.
		return host != null && (host.contains("periscope.tv") || host.contains("pscp.tv"));
	}

	private <T, SE extends ServerException> void loadRequest(TypedHttpRequest<T, SE> request, ParserCallback<T> callback) {
		// done is cleared before the task exists, so the constructor's final onParsed reports
		// false. ParserCallback.onAsyncTaskFinished sets it back.
		done = false;
		final AsyncTask<T> task = BaseAsyncTaskFactory.INSTANCE.createAsyncTask(new HttpEngine.Builder<>().setTypedRequest(request).build(), callback);
        // The listener receives the task before it is queued, so it can track the task before any
        // result arrives.
        listener.track(task);
        NetworkExecutor.execute(task);
	}

	/**
	 * Lower-cased host of the link. It is set once in the constructor, before any branch or
	 * instance predicate reads it, and stays null for a null or host-less link.
	 */
	private String host;

}
