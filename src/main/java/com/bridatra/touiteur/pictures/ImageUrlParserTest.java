/*
 * Network-facing tests for ImageUrlParser, one per media service url. Each url is wrapped in a
 * tweet built with a span around it, and a parser is started on it. The test then blocks until the
 * parser's monitor reports a final preview. After that it checks the source url and, depending on
 * two flags, whether image urls were found and whether original and small variants exist.
 */
package com.bridatra.touiteur.pictures;

import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;

import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.UserTwitter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public class ImageUrlParserTest extends AndroidTestCase {

    /**
     * Fixed author for every tweet the tests build. Its third constructor argument is null.
     */
    private final static UserTwitter testUser = new UserTwitter(
            "sampleaccount",
            "Sample Account",
            null
    );

    /**
     * When checkImageUrl is true, the parser must produce images, and each url in the first list
     * must have a url and a nonzero size. allImageVariantsDifferent then also requires both an
     * original and a small url. When checkImageUrl is false, only a null original url is required
     * and allImageVariantsDifferent is ignored.
     */
    private static void checkParsedUrl(String url, boolean checkImageUrl, boolean allImageVariantsDifferent) throws Exception {
        // The span spec is built from the url's length so that it stays in step with the text set
        // on the tweet.
        String finalUrl = "0;"+url.length()+";http://test/";
        StringUrlSpan s = new StringUrlSpan(url, finalUrl);
        final TimeStampedTouit m = new TouitTweet.Builder(testUser, 1, 1L).setText(s).build();

        // The count starts at 1 and is released only by a final preview. latch.await has no
        // timeout, so a parser that never finishes leaves the test waiting.
        final CountDownLatch latch = new CountDownLatch(1);

        // The parser is constructed with the monitor, the tweet and the url. The monitor's
        // callbacks are the only way the test learns that the parser has finished.
        final ImageUrlParser p = new ImageUrlParser<>(new ImageUrlParser.ImageUrlParserMonitor() {
            @Override
            public <N extends SocialNetwork> void setPreview(ImageUrlParser<N> parser, TimeStampedTouit<N> touit, boolean isFinal) {
                // Intermediate previews are ignored, so the assertions run only on the parser's
                // final state.
                if (isFinal)
                    latch.countDown();
            }

            // Holds the latest job the parser hands over. setLoadingJob cancels any previous job
            // before storing the new one, so at most one job is tracked.
            private Future<?> loadingJob;

            @Override
            public void setLoadingJob(Future<?> job) {
                if (loadingJob!=null)
                    loadingJob.cancel(true);
                loadingJob = job;
            }
        }, m, url);

        try {
            latch.await();

            assertEquals(p.getSourceUrl(), url);
            if (checkImageUrl) {
                assertNotNull(p.imageUrls);
                assertTrue(p.imageUrls.hasImages());
                // Only the first url list is inspected.
                for (ImageUrl imageUrl : p.imageUrls.urlLists.get(0)) {
                    assertNotNull(imageUrl.url);
                    assertNotSame(0, imageUrl.width);
                    assertNotSame(0, imageUrl.height);
                }
                if (allImageVariantsDifferent) {
                    assertNotNull(p.getOriginalImageUrl());
                    assertNotNull(p.getSmallImageUrl());
                }
            } else {
                // Urls that should yield no picture must leave the original image url null.
                assertNull(p.getOriginalImageUrl());
            }
        } catch (InterruptedException e) {
            // An interruption while waiting is reported as a test failure rather than rethrown.
            fail("unreasonably slow");
        }
    }

    @MediumTest
    public void testFacebookPhotoId() throws Exception {
        checkParsedUrl("https://www.facebook.com/photo.php?fbid=10152543505809236", true, true);
    }

    @MediumTest
    public void testFacebookPhotoFromAlbum() throws Exception {
        checkParsedUrl("https://www.facebook.com/photo.yeah/photos/a.600142823343736.1073741827.600117936679558/819012734790076/?type=1&theater", true, true);
    }

    @MediumTest
    public void testFacebookPhotoFromAlbum2() throws Exception {
        checkParsedUrl("https://www.facebook.com/babaikit/photos/a.451544164890400.104264.451524258225724/787730514605095/?type=1&theater", true, true);
    }

    @MediumTest
    public void testFacebookVideo1() throws Exception {
        checkParsedUrl("https://www.facebook.com/photo.php?v=10152061939587595", true, true);
    }

    @MediumTest
    public void testFacebookVideo2() throws Exception {
        checkParsedUrl("https://www.facebook.com/photo.php?v=282394271942347", true, true);
    }

    @MediumTest
    public void testFacebookPhoto() throws Exception {
        // Facebook photos carrying a set parameter, multi-photo posts and unavailable videos are
        // all expected to yield no original image.
        checkParsedUrl("https://www.facebook.com/photo.php?fbid=839310722764671&set=a.196346247061125.55744.100000572529687&type=1&theater", false, true);
    }

    @MediumTest
    public void testFacebookMultiPhoto() throws Exception {
        checkParsedUrl("https://www.facebook.com/adfave/posts/659835177441098", false, false);
    }

    @MediumTest
    public void testFacebookVideoUnavailable() throws Exception {
        checkParsedUrl("http://www.facebook.com/photo.php?v=193101144106403", false, true);
    }

    @MediumTest
    public void testFlickrShort() throws Exception {
        checkParsedUrl("http://flic.kr/p/dw9QTW", true, true);
    }

    @MediumTest
    public void testFlickrLong() throws Exception {
        checkParsedUrl("https://www.flickr.com/photos/scg/14268328857/", true, true);
    }

    @MediumTest
    public void testFlickrProfile() throws Exception {
        checkParsedUrl("https://www.flickr.com/photos/124215533@N08/", true, true);
    }

    @MediumTest
    public void testFlickrProfile2() throws Exception {
        checkParsedUrl("https://www.flickr.com/photos/44769130@N04/", true, true);
    }

    @MediumTest
    public void testFlickrPhotoset() throws Exception {
        checkParsedUrl("https://www.flickr.com/photos/samplephotographer/sets/72157632933247016/", true, true);
    }

    @MediumTest
    public void testVine() throws Exception {
        // From here on, images are required but the original/small variant check is skipped.
        checkParsedUrl("https://vine.co/v/Mddjgl0iMLj", true, false);
    }

    @MediumTest
    public void testTwitgoo() throws Exception {
        checkParsedUrl("http://twitgoo.com/6hhoy8", true, false);
    }

    @MediumTest
    public void testInstagramLong() throws Exception {
        checkParsedUrl("http://instagram.com/p/pdr9t7BWJp/", true, false);
    }

    @MediumTest
    public void testHulu() throws Exception {
        checkParsedUrl("http://www.hulu.com/watch/651015", true, false);
    }

    @MediumTest
    public void testGiphy() throws Exception {
        checkParsedUrl("http://giphy.com/gifs/xn12oFdfxLF7O", true, false);
    }

    @MediumTest
    public void testGiphyLong() throws Exception {
        checkParsedUrl("http://giphy.com/gifs/wake-7pU22QtrGLbAk", true, false);
    }

    @MediumTest
    public void testGiphyShort() throws Exception {
        checkParsedUrl("http://gph.is/OxTMWF", true, false);
    }

    @MediumTest
    public void testGiphyMedia() throws Exception {
        checkParsedUrl("http://media.giphy.com/media/GqlKPoSeu5aGQ/giphy.gif", true, false);
    }

    @MediumTest
    public void testImgur() throws Exception {
        checkParsedUrl("http://i.imgur.com/czQMnSO.jpg", true, false);
    }

    @MediumTest
    public void testImgurGallery() throws Exception {
        checkParsedUrl("http://imgur.com/gallery/OvZ8GDt", true, false);
    }

    @MediumTest
    public void testImgurGif() throws Exception {
        checkParsedUrl("http://i.imgur.com/g1GTW3v.gif", true, false);
    }

    @MediumTest
    public void testImgurGifGallery() throws Exception {
        checkParsedUrl("http://imgur.com/gallery/STcRW6c", true, false);
    }

    @MediumTest
    public void testTwitterVideoGallery() throws Exception {
        // A direct image url on the tweet media host is expected to give both an original and a
        // small variant.
        checkParsedUrl("http://pbs.twimg.com/ext_tw_video_thumb/560070131976392705/pu/img/TcG_ep5t-iqdLV5R.jpg", true, true);
    }
}
