/*
 * Device tests that run TweetMarker against the live service on a single timeline column of a test
 * account. Each test waits on a CountDownLatch for the asynchronous callback. setContext
 * initializes TouitContext with the test context before any request is made. testGetTimeline only
 * checks that some id arrives, and testReWriteTimeline reads the marker, then writes the same id
 * back and expects success.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.twitter.TweetId;
import com.galdenix.twitter.AsyncTwitterTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class TweetMarkerTest extends AndroidTestCase {

    /**
     * One plain timeline column, shared by both tests.
     */
    private static final ColumnID[] timelineColumns = { new ColumnID(ColumnPositionStore.ColumnKind.TIMELINE) };

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        TouitContext.init(context, Touiteur.socialContext, null);
    }

    public void testGetTimeline() throws Exception {
        final TweetMarker marker = new TweetMarker();
        final ColumnView view = new ColumnView(AsyncTwitterTest.TEST_ACCOUNT, timelineColumns);
        final CountDownLatch latch = new CountDownLatch(1);
        marker.queryMarkColumn(view, new TweetMarker.TweetMarkerReader() {
            @Override
            public void onTweetMarkerReceived(ColumnView columnView, TweetId tweetId) {
                Assert.assertNotNull(tweetId);
                latch.countDown();
            }
        });
        // Blocks the test thread until the callback counts down or 10 seconds pass.
        latch.await(10, TimeUnit.SECONDS);
    }

    @MediumTest
    public void testReWriteTimeline() throws Exception {
        final TweetMarker marker = new TweetMarker();
        final ColumnView view = new ColumnView(AsyncTwitterTest.TEST_ACCOUNT, timelineColumns);
        final CountDownLatch latch = new CountDownLatch(1);
        marker.queryMarkColumn(view, new TweetMarker.TweetMarkerReader() {
            @Override
            public void onTweetMarkerReceived(ColumnView columnView, TweetId tweetId) {
                Assert.assertNotNull(tweetId);
                Assert.assertFalse(tweetId.isInvalid());
                // The write is chained inside the read callback, so it uses the id just read,
                // which the line above has checked is valid.
                marker.markColumn(view, tweetId, new TweetMarker.TweetMarkerWriter() {
                    @Override
                    public void onTweetMarkerWritten(ColumnView columnView, boolean success) {
                        Assert.assertTrue(success);
                        latch.countDown();
                    }
                });
            }
        });
        latch.await(10, TimeUnit.SECONDS);
    }

}
