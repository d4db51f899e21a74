/*
 * Maps picture-host tag strings in a message to twitter4j image uploaders and back.
 * getPictureString picks the tag to insert from the PhotoHost preference. getUploaders scans a
 * message left to right and builds one ImageUpload per tag occurrence, in that order.
 * replaceUploader then swaps the first remaining tag of an uploader's kind for the real image URL,
 * so calling it once per uploader in list order fills the tags left to right; cleanTwitter
 * rewrites TWITTER_TAG occurrences into YFROG_TAG.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.List;

import twitter4j.conf.Configuration;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;
import twitter4j.media.MobypictureUpload;
import twitter4j.media.MyPictMe;
import twitter4j.media.PlixiUpload;
import twitter4j.media.PosterousUpload;
import twitter4j.media.TwitgooUpload;
import twitter4j.media.TwitpicUpload;
import twitter4j.media.TwitterUpload;
import twitter4j.media.YFrogUpload;

public class UploadPictureFactory {
    private static final String TWEETPHOTO_TAG = "http://lockerz.com/s/xxxxxxxx";
    private static final String TWITPIC_TAG = "http://twitpic.com/xxxxxx";
    private static final String YFROG_TAG = "http://yfrog.com/xxxxxx";
    private static final String POSTEROUS_TAG = "http://post.ly/xxxx";
    private static final String MOBYPICTURE_TAG = "http://moby.to/xxxxxx";
    private static final String TWITGOO_TAG = "http://twitgoo.com/xxxxxx";
    private static final String TWITTER_TAG = "http://p.twimg.com/xxxxxxxx";
    private static final String MYPICTME_TAG = "http://mypict.me/xxxxx";

    /**
     * Each tag here needs a branch in getUploaders, or mediaProvider stays null and getName()
     * throws; replaceUploader and getPictureString have matching branches too.
     */
    private final static String[] mServices = {
            TWEETPHOTO_TAG,
            TWITPIC_TAG,
            YFROG_TAG,
            POSTEROUS_TAG,
            MOBYPICTURE_TAG,
            TWITGOO_TAG,
            TWITTER_TAG,
            MYPICTME_TAG,
    };
    /**
     * Compares the PhotoHost preference (default tweetphoto) without case, e.g. a stored "YFrog"
     * yields YFROG_TAG; an unknown name is logged as an error and null is returned, so callers
     * must handle null.
     */
    public static String getPictureString() {
        String pictureHost = TouiteurUtils.getPrefs().getString("PhotoHost", "tweetphoto"); //$NON-NLS-1$ //$NON-NLS-2$
        String tmpString = null;

        TouiteurLog.v(false, "using photo host:" + pictureHost);

        if(pictureHost.equalsIgnoreCase("tweetphoto")) {
            tmpString = TWEETPHOTO_TAG;
        } else if(pictureHost.equalsIgnoreCase("twitpic")) {
            tmpString = TWITPIC_TAG;
        } else if(pictureHost.equalsIgnoreCase("yfrog")) {
            tmpString = YFROG_TAG;
        } else if(pictureHost.equalsIgnoreCase("posterous")) {
            tmpString = POSTEROUS_TAG;
        } else if(pictureHost.equalsIgnoreCase("mobypicture")) {
            tmpString = MOBYPICTURE_TAG;
        } else if (pictureHost.equalsIgnoreCase("twitgoo")) {
            tmpString = TWITGOO_TAG;
        } else if (pictureHost.equalsIgnoreCase("twitter")) {
            tmpString = TWITTER_TAG;
        } else if (pictureHost.equalsIgnoreCase("mypictme")) {
            tmpString = MYPICTME_TAG;
		}

        if (tmpString==null) {
            TouiteurLog.e(false, "Unknown photo service "+pictureHost);
        }
        return tmpString;
    }

    /**
     * Returns one uploader per tag occurrence, duplicates included, ordered by position; e.g.
     * TWITPIC_TAG followed by YFROG_TAG gives a twitpic uploader then a yfrog one, and text with
     * no tag gives an empty list.
     */
    public static List<ImageUpload> getUploaders(TwitterAccount ta, String text) {
        ArrayList<ImageUpload> result = new ArrayList<ImageUpload>();
        
        // Absolute index into text where the next search starts; it moves past each handled tag so
        // no tag is counted twice.
        int testStartPos = 0;

        while(true) {
            String testText = text.substring(testStartPos);
            String service = null;
            int intFirstPos = -1;

            // Keeps the earliest hit among all tags; intFirstPos is relative to testText, not to
            // text.
            for (int i=0; i < mServices.length; i++) {
                int testPos = testText.indexOf(mServices[i]);
                if (testPos==-1)
                	continue;
                
                if (intFirstPos==-1 || testPos<intFirstPos) {
                	service = mServices[i];
                	intFirstPos = testPos;
                }
            }

            // if all the URL is taken care of, return
            if (service==null)
                return result;
            
            MediaProvider mediaProvider = null;
            String mediaProviderKey = null;
    		
            // Only four providers get a key; for POSTEROUS, TWITGOO, TWITTER and MYPICTME it stays
            // null when passed to getTwitterConfig.
            if (TWEETPHOTO_TAG.equals(service)) {
    			mediaProvider = MediaProvider.PLIXI;
    			mediaProviderKey = "YOUR_PLIXI_API_KEY";
    		} else if(TWITPIC_TAG.equals(service)) {
    			mediaProvider = MediaProvider.TWITPIC;
    			mediaProviderKey = "YOUR_TWITPIC_API_KEY";
    		} else if(YFROG_TAG.equals(service)) {
    			mediaProvider = MediaProvider.YFROG;
    			mediaProviderKey = "YOUR_YFROG_API_KEY";
    		} else if(POSTEROUS_TAG.equals(service)) {
    			mediaProvider = MediaProvider.POSTEROUS;
    		} else if(MOBYPICTURE_TAG.equals(service)) {
    			mediaProvider = MediaProvider.MOBYPICTURE;
    			mediaProviderKey = "YOUR_MOBYPICTURE_API_KEY";
    		} else if (TWITGOO_TAG.equals(service)) {
    			mediaProvider = MediaProvider.TWITGOO;
    		} else if (TWITTER_TAG.equals(service)) {
    			mediaProvider = MediaProvider.TWITTER;
    		} else if (MYPICTME_TAG.equals(service)) {
    			mediaProvider = MediaProvider.MYPICTME;
    		}
            
            Configuration config = TwitterAccount.getTwitterConfig(ta, Touiteur.appContext, false, mediaProvider.getName(), mediaProviderKey, 0, -1);
            ImageUpload upload = new ImageUploadFactory(config).getInstance();
            
            result.add(upload);
            
            // Turns the relative hit into an absolute offset and skips the tag: e.g. testStartPos
            // 0, a tag found at 5 with length 25 moves the next search to 30.
            testStartPos += intFirstPos + service.length();
        }
    }
    
    /**
     * Chooses the tag by the uploader's runtime class; an uploader of any other class leaves the
     * text unchanged. String.replaceFirst reads the tag as a regular expression and imageUrl as a
     * replacement pattern.
     */
    public static String replaceUploader(ImageUpload uploader, String imageUrl, String inText) {
        String imageTag;
        if (uploader instanceof PlixiUpload) {
        	imageTag = TWEETPHOTO_TAG;
        } else if (uploader instanceof TwitpicUpload) {
        	imageTag = TWITPIC_TAG;
        } else if (uploader instanceof YFrogUpload) {
        	imageTag = YFROG_TAG;
        } else if (uploader instanceof PosterousUpload) {
        	imageTag = POSTEROUS_TAG;
        } else if (uploader instanceof MobypictureUpload) {
        	imageTag = MOBYPICTURE_TAG;
        } else if (uploader instanceof TwitgooUpload) {
        	imageTag = TWITGOO_TAG;
        } else if (uploader instanceof TwitterUpload) {
        	imageTag = TWITTER_TAG;
        } else if (uploader instanceof MyPictMe) {
        	imageTag = MYPICTME_TAG;
        } else {
        	return inText;
        }
        inText = inText.replaceFirst(imageTag, imageUrl);
        return inText;
    }
    

    /**
     * For a direct message every TWITTER_TAG becomes YFROG_TAG; otherwise all but the last are
     * converted, e.g. three occurrences leave the first two as YFROG_TAG and the third unchanged.
     */
    public static String cleanTwitter(String inText, boolean forDM) {
        if (forDM) {
            inText = inText.replaceAll(TWITTER_TAG, YFROG_TAG);
            return inText;
        }

        if (inText.contains(TWITTER_TAG)) {
            // Runs while the first and last occurrence differ, that is while two or more remain,
            // converting the leftmost on each pass.
            while(inText.indexOf(TWITTER_TAG)!=inText.lastIndexOf(TWITTER_TAG)) {
                inText = inText.replaceFirst(TWITTER_TAG, YFROG_TAG);
            }
        }
        return inText;
    }
}
