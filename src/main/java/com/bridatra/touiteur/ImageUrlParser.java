/*
 * Turns a link found in a post into a small and a large preview image URL plus an identifier of
 * the form "host:id", for a fixed set of photo and video hosts. getPictureURLs picks out candidate
 * links from a post's text, and setUrl picks one loader by exact host match. Some loaders build
 * the URLs directly from the link, while others start a low-priority thread that queries the
 * host's web API and fills the fields later. setUrl ends by calling the listener's setPreview, and
 * the threaded loaders call it again from their thread once done, so the getters return whatever
 * has been filled in at the moment they are read. One instance holds the result for one link, and
 * a later setUrl overwrites only the fields its loader assigns.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.net.Uri;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.bridatra.Utils;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookApi;
import com.bridatra.socialapi.facebook.TouitFacebook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImageUrlParser {

    /**
     * Receives each preview notification together with the cookie and post passed to the
     * constructor. It may be called more than once per link, first synchronously with the URLs
     * still null, then from a background thread.
     */
    public interface ImageUrlParserMonitor {
        void setPreview(ImageUrlParser parser, Object user_arg1, Touit touit);
    }

    /**
     * Regex to determine if a String is a URL to a picture
     */
    private static final Pattern PICTURE_URL = Pattern.compile("(?i)(http(s)?://)?(www.facebook.com/photo|(flickr.com|flic.kr|instagr.am|instagram.com|tweetphoto.com|plixi.com/p|lockerz.com/s|yfrog.com|twitpic.com|youtu.be|www.youtube.com|vimeo.com|player.vimeo.com|post.ly|twitgoo.com|moby.to|p.twimg.com|i.imgur.com|mypict.me)/)[.a-zA-Z0-9%&_#=:?/-]+");

    /**
     * Called at the end of setUrl and again from every background loader, so implementations must
     * accept calls from non-UI threads.
     */
    private final ImageUrlParserMonitor listener;
    /**
     * Opaque value handed back unchanged to the listener on every setPreview call.
     */
    private final Object mListenerCookie;
    /**
     * Post passed back to the listener; the Facebook loader also uses it to choose which account's
     * token to send.
     */
    private final Touit mTouit;

    public ImageUrlParser(ImageUrlParserMonitor urlParserListener, Object cookie, Touit touit) {
        listener = urlParserListener;
        mListenerCookie = cookie;
        mTouit = touit;
    }

    /**
     * Collects the URLSpan targets of the post's display text and keeps those where the
     * case-insensitive PICTURE_URL pattern occurs anywhere in the URL (find, not a full match).
     * The spans come back in the order getSpans returns them, and the result is empty when there
     * are no spans or none match.
     */
    public static ArrayList<String> getPictureURLs(Touit t) {
        URLSpan[] spans = t.getDisplayText().getSpans(0, t.getDisplayText().length(), URLSpan.class);
        ArrayList<String> result = new ArrayList<String>(0);
        if(spans!=null) for(int i=0; i<spans.length; i++) {
            String URL = spans[i].getURL();
            if(PICTURE_URL.matcher(URL).find()) {
                result.add(URL);
            }
        }
        return result;
    }

    /**
     * Thumbnail-sized image URL, exposed as getSmallImageUrl; it stays null until a loader sets
     * it.
     */
    private String mMediumURL;
    private String mLargeURL;
    /**
     * Identifier built as "prefix:id", where the prefix names the host; Youtube sets it to null
     * when no video id can be found.
     */
    private String mUUID;
    private String mSourceUrl;
    /**
     * Parsed form of mSourceUrl, read by every isXxx check and loader for host, path and query
     * values.
     */
    private Uri mSourceUri;

    /**
     * The host checks compare exact host strings, so at most one branch runs, and a link whose
     * host matches none leaves every field except the source untouched. Lockerz, tweetphoto and
     * plixi all share the plixi loader, and vimeo.com and player.vimeo.com share the vimeo loader.
     * The listener is notified even when no loader ran.
     */
    public void setUrl(String url)
    {
        mSourceUrl = url.trim();
        mSourceUri = Uri.parse(mSourceUrl);

        if (isTwimg()) {
            twimgUrlLoader();
        } else if (isYoutubeShort()) {
            youtubeShortUrlLoader();
        } else if (isYoutubeMain()) {
            youtubeUrlLoader();
        } else if (isTwitpic()) {
            twitpicUrlLoader();
        } else if (isYfrog()) {
            yfrogUrlLoader();
        } else if (isLockerz()) {
            plixiUrlLoader();
        } else if (isImgur()) {
            imgurUrlLoader();
        } else if (isVimeo()) {
            vimeoUrlLoader();
        } else if (isVimeoPlayer()) {
            vimeoUrlLoader();
        } else if (isInstagram()) {
            instagramUrlLoader();
        } else if (isFlickr()) {
            flickrLoader();
        } else if (isFacebook()) {
            facebookUrlLoader(); 
        } else if (isPostly()) {
        	postlyUrlLoader();
        } else if (isMoby()) {
        	mobyUrlLoader();
        } else if (isTwitgoo()) {
        	twitgooUrlLoader();
        } else if (isMypictme()) {
        	mypictmeUrlLoader();
        } else if (isTweetPhoto()) {
        	plixiUrlLoader();
        } else if (isPlixi()) {
        	plixiUrlLoader();
        }
        // For threaded loaders this first call reports the UUID with the image URLs usually still
        // unset, and the thread reports again once it has fetched them.
        listener.setPreview(this, mListenerCookie, mTouit);
    }

    /**
     * is a link to http://tweetphoto.com/xxxxx
     */
    private boolean isTweetPhoto()
    {
        return "tweetphoto.com".equalsIgnoreCase(mSourceUri.getHost());
    }

    /**
     * Both sizes come from the same plixi endpoint, which is given the whole source URL and a size
     * parameter. The UUID uses the "tweetphoto:" prefix whatever the host.
     */
    private void plixiUrlLoader(){
    	mMediumURL = "http://api.plixi.com/api/tpapi.svc/imagefromurl?size=thumbnail&url="+mSourceUrl;
    	mLargeURL = "http://api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url="+mSourceUrl;
    	mUUID = cleanUUID("tweetphoto:", mSourceUri.getPath());
    }
    
    /**
     * Strips one leading and one trailing "/", then cuts at the first whitespace, then at "?",
     * then at "&", and finally adds the prefix when it is not null. Only the first whitespace kind
     * found is used, in the order space, CR, LF, tab. For example, "/abc12?x=1&y=2" with
     * "twitpic:" gives "abc12?x=1&y=2", then "abc12", then "twitpic:abc12".
     */
    private String cleanUUID(String prefix, String UUID){
    	String Result=UUID;
    	if(Result.startsWith("/"))Result=Result.substring(1);
    	if(Result.endsWith("/"))Result=Result.substring(0,Result.length()-1);
    	int end;
    	end=Result.indexOf(' ');
    	if(end==-1)end=Result.indexOf('\r');
    	if(end==-1)end=Result.indexOf('\n');
    	if(end==-1)end=Result.indexOf('\t');
    	if(end!=-1)Result=Result.substring(0,end);
    	end=Result.indexOf('?');
    	if(end!=-1)Result=Result.substring(0,end);
    	end=Result.indexOf('&');
    	if(end!=-1)Result=Result.substring(0,end);
    	if(prefix!=null)Result = prefix+Result;
    	return(Result);
    }
    
    private boolean isPlixi()
    {
        return "plixi.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    /**
     * Is a link to http://lockerz.com/s/xxxxxx
     */

    private boolean isLockerz()
    {
        return "lockerz.com".equalsIgnoreCase(mSourceUri.getHost());
    }

    /**
     * Is a link to http://www.twitpic.com/xxxxx
     */
    private boolean isTwitpic()
    {
        return "twitpic.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    private void twitpicUrlLoader(){
    	mMediumURL = "http://twitpic.com/show/mini/"+mSourceUri.getPath();
    	mLargeURL = "http://twitpic.com/show/large/"+mSourceUri.getPath();
    	mUUID = cleanUUID("twitpic:", mSourceUri.getPath());
    }
    
    /**
     * Is a link to http://p.twimg.com/xxxxxxx
     */
    private boolean isTwimg()
    {
        return "p.twimg.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    private void twimgUrlLoader(){
    	String path = mSourceUri.getPath();
    	if(path.contains(":")){
    		path = path.substring(0,path.indexOf(':'));
    	}
    	mUUID = cleanUUID("twimg:", path);
        Uri.Builder build = new Uri.Builder();
        build.scheme(mSourceUri.getScheme());
        build.authority("p.twimg.com");
        build.path(path);
        Uri base = build.build();
        mMediumURL = base.toString()+":thumb";
    	mLargeURL = base.toString()+":large";
    }
    
    /**
     * Is a link to http://yfrog.com/xxxxx
     */
    private boolean isYfrog()
    {
        return "yfrog.com".equalsIgnoreCase(mSourceUri.getHost());
    }

    private void yfrogUrlLoader(){
    	// The size suffixes are appended to the whole trimmed source URL, including any query it
    	// carries.
    	mMediumURL = mSourceUrl+":small";
    	mLargeURL = mSourceUrl+":iphone";
    	mUUID = cleanUUID("yfrog:", mSourceUri.getPath());
    }
    
    private boolean isMoby()
    {
        return "moby.to".equalsIgnoreCase(mSourceUri.getHost());
    }

    private void mobyUrlLoader(){
    	mMediumURL = mSourceUrl+":thumb";
    	mLargeURL = mSourceUrl+":full";
    	mUUID = cleanUUID("mobypic:", mSourceUri.getPath());
    }
    
    /**
     * Is a link to http://i.imgur.com/xxxxxxx
     */
    private boolean isImgur()
    {
        return "i.imgur.com".equalsIgnoreCase(mSourceUri.getHost());
    }

    private void imgurUrlLoader(){
    	// the extension dot must come after the last path separator, not the one in the host
    	int separator = mSourceUrl.lastIndexOf('.');
    	// A dot before the last "/" belongs to the host (as in "imgur.com") and not to a file
    	// extension, so it is discarded. In that case mMediumURL is left as it was.
    	if(separator <= mSourceUrl.lastIndexOf('/'))separator = -1;
    	if(separator != -1)mMediumURL = mSourceUrl.substring(0, separator) + "s" + mSourceUrl.substring(separator);
    	mLargeURL = mSourceUrl;
    	mUUID = cleanUUID("imgur:", mSourceUri.getPath());
    }

    
    /**
     * Is a link to http://mypict.me/xxxxxxx
     */
    private boolean isMypictme()
    {
        return "mypict.me".equalsIgnoreCase(mSourceUri.getHost());
    }

    private void mypictmeUrlLoader(){
    	// The id is cleaned without a prefix first so it can go into the thumbnail query, and the
    	// "mypictme:" prefix is added only afterwards.
    	mUUID = cleanUUID(null, mSourceUri.getPath());
    	mMediumURL = "http://mypict.me/getthumb.php?id="+mUUID;
    	mLargeURL = "http://mypict.me/getthumb.php?id="+mUUID+"&size=500";
    	mUUID = "mypictme:"+mUUID;
    }
        
    /**
     * Is a link to  http://youtu.be/xxxxxxx
     */
    private boolean isYoutubeShort()
    {
        return "youtu.be".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    private void youtubeShortUrlLoader(){
    	mUUID = mSourceUri.getPath();
        // Keeps only letters, digits, "_" and "-", so "/abc_12" becomes "abc_12". The cleanUUID
        // call that follows then only adds the prefix.
        mUUID = mUUID.replaceAll("[^0-9a-zA-Z_\\-]", "");
    	mMediumURL = "http://img.youtube.com/vi/"+mUUID+"/1.jpg";
    	mLargeURL = "http://img.youtube.com/vi/"+mUUID+"/0.jpg";
    	mUUID = cleanUUID("youtube:", mUUID);
    }

    /**
     * Is a link to  http://www.youtube.com/watch?v=xxxxxxx
     */
    private boolean isYoutubeMain()
    {
        return "www.youtube.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    /**
     * Takes the id from the "v" query parameter, or else from the text after "embed/" up to the
     * end of the URL. When neither is present the UUID is set to null and the image URLs are not
     * assigned.
     */
    private void youtubeUrlLoader(){
    	boolean asCorrectUUID = false;
    	mUUID = mSourceUri.getQueryParameter("v");
    	if(mUUID != null) {
    		asCorrectUUID = true;
    	} else {
    		final String embedYoutube = "embed/";
    		int uid_start = mSourceUrl.indexOf(embedYoutube);
    		if(uid_start != -1) {
    			uid_start += embedYoutube.length();
    			mUUID = mSourceUrl.substring(uid_start);
    			asCorrectUUID = true;
    		}
    	}
    	if(asCorrectUUID) {
        	// remove strange characters
        	mUUID = mUUID.replaceAll("[^0-9a-zA-Z_-]", "");
        	mMediumURL = "http://img.youtube.com/vi/"+mUUID+"/1.jpg";
        	mLargeURL = "http://img.youtube.com/vi/"+mUUID+"/0.jpg";
        	mUUID = cleanUUID("youtube:", mUUID);
    	} else {
    		mUUID = null;
    	}
    }
    
    /**
     * Is a link to http://vimeo.com/xxxxxxx
     */
    private boolean isVimeo()
    {
        return "vimeo.com".equalsIgnoreCase(mSourceUri.getHost());
    }

    /**
     * Is a link to http://player.vimeo.com/video/xxxxxxx
     */
    private boolean isVimeoPlayer()
    {
        return "player.vimeo.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    /**
     * Works out the id from the path, dropping everything up to "video/" and then up to "m/". For
     * example, "/video/123" and "/m/123" both give "123". The thumbnails are then fetched in the
     * background from the vimeo JSON API.
     */
    private void vimeoUrlLoader(){
    	try{
    		mUUID = mSourceUri.getPath();
        	int pos = mUUID.indexOf("video/");
        	if(pos!=-1)mUUID = mUUID.substring(pos+6);
        	pos = mUUID.indexOf("m/");
        	if(pos!=-1)mUUID = mUUID.substring(pos+2);
	    	final String uUUID = cleanUUID(null, mUUID);
	    	mUUID = "vimeo:"+uUUID;
	    	Thread differedLoad = new Thread(){
	    		@Override
	    		public void run() {
	    			StringBuilder builder = new StringBuilder();
	    			try{
	    				this.setPriority(Thread.MIN_PRIORITY);
		    			URL url = new URL("http://vimeo.com/api/v2/video/"+uUUID+".json");
	    				URLConnection conn = Utils.getUrlConnection(Touiteur.appContext, url);
	    				InputStream in = conn.getInputStream();
	    				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    				while (true){
	    					String line = reader.readLine();
	    					if (line == null)		break;
	    					builder.append(line);
	    				}
	    				JSONArray response = new JSONArray(builder.toString());
	    				// The API answers with an array, and only its first element is read for
	    				// both thumbnail sizes.
	    				JSONObject jsonVideo = response.getJSONObject(0);
	    				mMediumURL = jsonVideo.getString("thumbnail_small");
	    				mLargeURL = jsonVideo.getString("thumbnail_large");
	    			}catch(JSONException e){
		    	        TouiteurLog.w(false, "vimeo JSONException", e);
	    			}catch(IOException e){
		    	        TouiteurLog.w(false, "vimeo IOException", e);
	    			}finally{
	    				// Runs in finally, so the listener hears back after the fetch whether it
	    				// succeeded or failed, in which case the URLs stay unset.
	    				listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
	    			}
	    		}
			};
			if(differedLoad!=null)differedLoad.start();
    	}catch(Throwable ex){
	        TouiteurLog.e(false, "fail to create the vimeo thread", ex);
    	}
    }
    
    /**
     * Is a link to http://post.ly/xxxxxxx
     */
    private boolean isPostly()
    {
        return "post.ly".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    /**
     * Fetches the post from the posterous XML API in the background, using the cleaned path as the
     * post id.
     */
    private void postlyUrlLoader(){
    	try{
	    	final String uUUID = cleanUUID(null, mSourceUri.getPath());
	    	mUUID = "postly:"+uUUID;
	    	Thread differedLoad = new Thread(){
	    		@Override
	    		public void run() {
	    			try{
	    				this.setPriority(Thread.MIN_PRIORITY);
		    			URL url = new URL("http://posterous.com/api/getpost?id="+uUUID);
	    				URLConnection conn = Utils.getUrlConnection(Touiteur.appContext, url);
	    				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder b;
						b = f.newDocumentBuilder();
	    				Document d = b.parse(conn.getInputStream());
	    				d.getDocumentElement().normalize();
	    				// Walks rsp elements whose "stat" attribute is "ok", then the first post,
	    				// its first media, and its thumb/url text, which becomes the medium URL.
	    				// The large URL comes from media/medium/url when present. The loop stops
	    				// at the first rsp that yields a thumb URL.
	    				NodeList nl = d.getElementsByTagName("rsp");
	    				for (int i = 0; i < nl.getLength(); i++) {
	    					Node fstNode = nl.item(i);
	    					NamedNodeMap attr = fstNode.getAttributes();
	    					Node resp = attr.getNamedItem("stat");
	    					if((resp != null) && ((resp.getNodeValue().equals("ok")))){
	    					  if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
	    					    Element fstElmnt = (Element) fstNode;
	    					    NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("post");
	    					    if(fstNmElmntLst.getLength()>0){
	        					    Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
	        					    NodeList MediaList = fstNmElmnt.getElementsByTagName("media");
	        					    if(MediaList.getLength() > 0){
		        					    Element Media = (Element) MediaList.item(0);
		            				    NodeList ThumbList = Media.getElementsByTagName("thumb");
		            				    if(ThumbList.getLength() > 0){
			            				    Element Thumb = (Element) ThumbList.item(0);
			            				    NodeList ThumbURLList = Thumb.getElementsByTagName("url");
			            				    if(ThumbURLList.getLength() > 0){
				    					    Element fstNmElmnt2 = (Element) ThumbURLList.item(0);
				    					    NodeList fstNm = fstNmElmnt2.getChildNodes();
				    					    String imgURL = (fstNm.item(0)).getNodeValue();
				    					    mMediumURL=imgURL;
					        				ThumbList = Media.getElementsByTagName("medium");
					        				if(ThumbList.getLength() > 0){
					        					Element Thumb1 = (Element) ThumbList.item(0);
					        					ThumbURLList = Thumb1.getElementsByTagName("url");
					        					if(ThumbURLList.getLength() > 0){
					        				        Element fstNmElmnt2_1 = (Element) ThumbURLList.item(0);
					        				        fstNm = fstNmElmnt2_1.getChildNodes();
					        				        imgURL = (fstNm.item(0)).getNodeValue();
					        				        mLargeURL=imgURL;
					        					}
					        				}
					        				break;
			            				}
		            				}
	        					}
	    					    }
	    					  }
	    					}
	    				}
	    			}catch(ParserConfigurationException e){
				        TouiteurLog.w(false, "posterous exception", e);
	    			}catch(SAXException e){
				        TouiteurLog.w(false, "posterous exception", e);
	    			}catch(IOException e){
				        TouiteurLog.w(false, "posterous exception", e);
	    			}finally{
	    				// The listener is notified after the parse whatever its outcome, including
	    				// the caught exceptions.
	    				listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
	    			}
	    		}
			};
			if(differedLoad!=null)differedLoad.start();
    	}catch(Throwable ex){
	        TouiteurLog.e(false, "fail to create the posterous thread", ex);
    	}
    }
    
    /**
     * Is a link to http://twitgoo.com/xxxxxxx
     */
    private boolean isTwitgoo()
    {
        return "twitgoo.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    /**
     * Uses the cleaned path as the twitgoo message id and reads the response XML in the
     * background.
     */
    private void twitgooUrlLoader(){
    	try{
    		final String uUUID = cleanUUID(null, mSourceUri.getPath());
	    	mUUID = "twitgoo:"+uUUID;
	    	Thread differedLoad = new Thread(){
	    		@Override
	    		public void run() {
	    			try{
	    				this.setPriority(Thread.MIN_PRIORITY);
		    			URL url = new URL("http://twitgoo.com/api/message/info/"+uUUID);
		    			URLConnection conn = Utils.getUrlConnection(Touiteur.appContext, url);
	    				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder b;
						b = f.newDocumentBuilder();
	    				Document d = b.parse(conn.getInputStream());
	    				d.getDocumentElement().normalize();
	    				NodeList nl = d.getElementsByTagName("rsp");
	    				for (int i = 0; i < nl.getLength(); i++) {
	    					Node fstNode = nl.item(i);
	    					NamedNodeMap attr = fstNode.getAttributes();
	    					// Here the success attribute is named "status". The thumburl text
	    					// becomes the medium URL and the imageurl text the large one, and only
	    					// the first rsp element with status "ok" is used.
	    					Node resp = attr.getNamedItem("status");
	    					if((resp != null) && ((resp.getNodeValue().equals("ok")))){
	    					  if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
	    					    Element fstElmnt = (Element) fstNode;
	    					    NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("thumburl");
	    					    Element fstNmElmnt2 = (Element) fstNmElmntLst.item(0);
	    					    NodeList fstNm = fstNmElmnt2.getChildNodes();
	    					    mMediumURL= (fstNm.item(0)).getNodeValue();
	    					    fstNmElmntLst = fstElmnt.getElementsByTagName("imageurl");
	    					    Element fstNmElmnt2_1 = (Element) fstNmElmntLst.item(0);
	    					    fstNm = fstNmElmnt2_1.getChildNodes();
	    					    mLargeURL = (fstNm.item(0)).getNodeValue();
	    					    break;
	    					  }
	    					}
	    				}
	    			}catch(ParserConfigurationException e){
				        TouiteurLog.w(false, "twitgoo exception", e);
	    			}catch(SAXException e){
				        TouiteurLog.w(false, "twitgoo exception", e);
	    			}catch(IOException e){
				        TouiteurLog.w(false, "twitgoo exception", e);
	    			}finally{
	    				listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
	    			}
	    		}
			};
			if(differedLoad!=null)differedLoad.start();
    	}catch(Throwable ex){
	        TouiteurLog.e(false, "fail to create the twitgoo thread", ex);
    	}
    }
    
    /**
     * Is a link to http://instagr.am/p/xxxxxxx
     */
    private boolean isInstagram() {
    	return "instagram.com".equalsIgnoreCase(mSourceUri.getHost()) || "instagr.am".equalsIgnoreCase(mSourceUri.getHost());
    }

    /**
     * The UUID is taken from the text after "p/" in the path. The images come from two oembed
     * requests for the whole source link: one without limits for the large URL, and one capped at
     * 350 by 350 for the medium URL.
     */
    private void instagramUrlLoader() {
    	try{
	    	mUUID = mSourceUri.getPath();
	
	    	if (mUUID.contains("p/")) {
	    		mUUID = mUUID.substring(mUUID.indexOf("p/") + 2);
	    	}
	    	mUUID = cleanUUID("instagram:", mUUID);
	    	Thread differedLoad = new Thread() {
	    		@Override
	    		public void run() {
	    			try{
	    				setPriority(Thread.MIN_PRIORITY);
	    				String apiUrl = "http://api.instagram.com/oembed?url=" + mSourceUrl;
						mLargeURL = getInstagramUrl(apiUrl);
						mMediumURL = getInstagramUrl(apiUrl + "&maxheight=350&maxwidth=350");
	    				// This notification sits inside the try, so it is sent only when both
	    				// requests succeed; after an exception nothing is reported beyond the call
	    				// made by setUrl.
	    				listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
	    			} catch (JSONException e) {
				        TouiteurLog.w(false, "Instagram JSONException", e);
	    			} catch (IOException e) {
				        TouiteurLog.w(false, "Instagram IOException", e);
	    			}
	    		}
	    	};
	    	if(differedLoad!=null)
	    		differedLoad.start();
    	}catch(Throwable ex){
	        TouiteurLog.e(false, "fail to create the instagram thread", ex);
    	}
    }
    
    /**
     * Reads the whole response line by line, dropping the line breaks, parses it as a JSON object
     * and returns its "url" member. A missing member raises JSONException to the caller.
     */
    private String getInstagramUrl(String apiUrl) throws JSONException, IOException
    {
    	StringBuilder builder = new StringBuilder();
        URL url = new URL(apiUrl);
        URLConnection conn = Utils.getUrlConnection(Touiteur.appContext, url);
        InputStream in = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        while (true) {
            String line = reader.readLine();
            if (line == null)
                break;
            builder.append(line);
        }
        JSONObject jsonImage = new JSONObject(builder.toString());
        return jsonImage.getString("url");    	
    }

    
    /**
     * Is a link to a Flickr photo (flic.kr, flickr.com or www.flickr.com), not a group or a set
     */
    private boolean isFlickr() {
        // The host must be a Flickr host, and links to groups or sets are left to other branches
        // or to no loader at all.
        return ("flic.kr".equalsIgnoreCase(mSourceUri.getHost())
        		|| "flickr.com".equalsIgnoreCase(mSourceUri.getHost())
        		|| "www.flickr.com".equalsIgnoreCase(mSourceUri.getHost()))
        		&& !mSourceUrl.contains("/groups/") && !mSourceUrl.contains("/sets/");
    }
    
    /**
     * Loads the small and large picture URLs through the Flickr getSizes API
     */
    private void flickrLoader(){
    	// The photo id is worked out on the calling thread, and only the getSizes request runs in
    	// the background.
    	final String uUUid = extractFlickrUUID();
    	mUUID = "flickr:"+uUUid;
    	Thread differedLoad = new Thread(){
    		@Override
    		public void run() {
    			String apiUrl = "http://api.flickr.com/services/rest/" +
    					"?method=flickr.photos.getSizes" +
    					"&api_key=YOUR_FLICKR_API_KEY" +
    					"&photo_id=" + uUUid +
    					"&format=json&nojsoncallback=1";
    			
    			StringBuilder builder = new StringBuilder();
    			try{
    				this.setPriority(Thread.MIN_PRIORITY);
	    			URL url = new URL(apiUrl);
    				URLConnection conn = Utils.getUrlConnection(Touiteur.appContext, url);
    				InputStream in = conn.getInputStream();
    				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    				while (true){
    					String line = reader.readLine();
    					if (line == null)		break;
    					builder.append(line);
    				}
    				JSONObject response = new JSONObject(builder.toString());
    				JSONArray jsArray = response.getJSONObject("sizes").getJSONArray("size");
    				int arrayLength = jsArray.length();
    				JSONObject jsObject;
    				String label;
    				for(int i = 0; i < arrayLength; i++) {
    					jsObject = jsArray.getJSONObject(i);
    					label = jsObject.optString("label");
    					// Takes the "small" entry as the medium URL and the "large" entry as the
    					// large URL, stopping once large is found. If no entry has one of these
    					// labels, the last entry fills the missing size. For example, with sizes
    					// [Square, Small, Medium], the medium URL is Small's source and the large
    					// URL is Medium's. Backslashes are removed from each source.
    					if( label.toLowerCase().contentEquals("small") ||
    							(mMediumURL == null && i == arrayLength -1) ) {
    						mMediumURL = jsObject.optString("source").replace("\\", "");
    					}
    					if(label.toLowerCase().contentEquals("large") ||
    							(mLargeURL == null && i == arrayLength -1) ) {
    						mLargeURL = jsObject.optString("source").replace("\\", "");
    						break;
    					}
    				}
    			}catch(JSONException e){
			        TouiteurLog.w(false, "flickr JSONException", e);
    			}catch(IOException e){
			        TouiteurLog.w(false, "flickr IOException", e);
    			}finally{
    				listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
    			}
    		}
		};
		if(differedLoad!=null)differedLoad.start();
    }

    /*
     * Convert a Flickr shorturl (flic.kr) to a photo id (that can be use with the Flickr api)
     * Based on base 58 system
     */
    private String extractFlickrUUID() {
    	// Starts from the whole source URL, and that is the value returned if an exception occurs
    	// before any other assignment. For flic.kr the "/p/" segment is removed and the rest is
    	// decoded. Other hosts use the "short" query parameter when present, or else the segment
    	// after the user name in the path, so "/photos/user/12345/" gives "12345".
    	String uUUID = mSourceUrl;
    	try {
	    	if( "flic.kr".equalsIgnoreCase(mSourceUri.getHost()) ) {
	    		uUUID = mSourceUri.getPath();
	    		uUUID = uUUID.replace("/p/", "");
                uUUID = extractFlickrPhotoIdFromBase58Code(uUUID);
	    	} else {
                String shortParam = mSourceUri.getQueryParameter("short");
                if (shortParam != null) {
                    uUUID = extractFlickrPhotoIdFromBase58Code(shortParam);
                } else {
                    /*Format of the url: /photos/username/photoid/*/
                    uUUID = mSourceUri.getPath();
                    uUUID = uUUID.replace("/photos/", "");
                    if(uUUID.indexOf("/") != -1) {
                        uUUID = uUUID.substring(uUUID.indexOf("/")+1);
                    }
                    if(uUUID.indexOf("/") != -1) {
                        uUUID = uUUID.substring(0,uUUID.indexOf("/"));
                    }
                }
	    	}
    	} catch(Exception e) {
    		TouiteurLog.d(false, "Error extracting flickr UUID:" + e.getMessage());
    	}
    	return uUUID;
    }

    /**
     * Reads the digits from right to left, each weighted by the next power of the alphabet length.
     * For example, "2a" is 'a' at index 9 times 1, plus '2' at index 1 times 58, which gives 67. A
     * character not in the alphabet counts as -1, and a long enough code can overflow the long.
     */
    private String extractFlickrPhotoIdFromBase58Code(String base58) {
        String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        long uUUID = 0;
        long multi = 1;
        while (base58.length() > 0) {
            String digit = base58.substring(base58.length()-1);
            uUUID += alphabet.lastIndexOf(digit)*multi;
            multi = multi * alphabet.length();
            base58 = base58.substring(0,base58.length()-1);
        }
        return String.valueOf(uUUID);
    }

    /**
     * Is a link to facebook  http://www.facebook.com/photo.php?fbid=xx
     */

    private boolean isFacebook(){
        return "www.facebook.com".equalsIgnoreCase(mSourceUri.getHost());
    }
    
    private void facebookUrlLoader(){
        // Reads the photo id from the "fbid" query parameter, and a link without it gives the UUID
        // "facebook:null".
        String picuid = mSourceUri.getQueryParameter("fbid");


        mUUID = "facebook:"+picuid;
        new Thread() {
            @Override
            public void run() {
                try{
                    FacebookAccount fa = null;
                    // Uses the account behind the post when it is a Facebook post, and otherwise
                    // the registry's default Facebook account. With no account at all, the token
                    // sent is the empty string.
                    if (mTouit instanceof TouitFacebook)
                        fa = ((TouitFacebook)mTouit).getFacebookAccount();
                    else
                        fa = AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);

                    String picInfo = FacebookApi.getInstance().requestAPI(fa!=null ? fa.getTokenSecret() : "", picuid);

                    JSONObject json= Util.parseJson(picInfo);
                    // The top-level "source" is the large URL. The loop that follows assigns the
                    // medium URL at least once when "images" holds any entry, and the empty check
                    // after it falls back to the large URL.
                    mLargeURL = json.getString("source");

                    int usedWidth = 1000000;
                    JSONArray variants = json.getJSONArray("images");
                    for (int i=0 ; i<variants.length() ; ++i) {
                        final int variantWidth = variants.getJSONObject(i).getInt("width");
                        if (mMediumURL==null || (variantWidth>=240 && variantWidth<usedWidth)) {
                            usedWidth = variantWidth;
                            mMediumURL = json.getString("source");
                        }
                    }

                    if (TextUtils.isEmpty(mMediumURL))
                        mMediumURL = mLargeURL;



                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FacebookError e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally{
                    // The listener is notified after the request whatever its outcome; failures
                    // are only printed.
                    listener.setPreview(ImageUrlParser.this, mListenerCookie, mTouit);
                }
            }
        }.start();


    }

    /**
     * May be read before a background loader finishes; the UUID is set on the calling thread
     * before any loader thread starts.
     */
    public String getUUID(){
    	return(mUUID);
    }

    public String getSourceUrl(){
    	return(mSourceUrl);
    }
    
    /**
     * Returns the medium-sized URL, which stays null while a background fetch is still running or
     * after it failed.
     */
    public String getSmallImageUrl(){
    	return(mMediumURL);
    }

    public String getLargeImageUrl(){
    	return(mLargeURL);
    }
}
