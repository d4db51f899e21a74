/*
 * Runs live tests of TwitterClient against the Twitter API. Every test takes a client from one of
 * the shared AsyncTwitterTest accounts and makes its calls directly. Read tests check how server
 * replies become users, tweets, direct messages, paged lists and the API configuration, with link
 * and media spans. Error tests check the numeric server error carried by TwitterException. Write
 * tests post statuses or direct messages and delete them in finally blocks, so each run leaves the
 * account as it found it. setContext runs before the test bodies and initializes the shared
 * TouitContext.
 */
package com.galdenix.twitter;

import android.content.Context;
import android.graphics.Point;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.HttpUriParameters;
import co.tophe.TopheClient;
import co.tophe.UriParams;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Extends AndroidTestCase so the runner supplies a Context; the upload tests use it to open the
 * asset and the raw resource they send.
 */
public class TwitterClientTest extends AndroidTestCase {

    /**
     * The test runner injects the context here before a test runs, so this is the hook for
     * one-time shared setup that needs a Context.
     */
    @Override
    public void setContext(Context context) {
        // The superclass must store the context first, because getContext() is what the upload
        // tests read later.
        super.setContext(context);
        // Initializes the shared TouitContext with Touiteur.socialContext and a null third
        // argument before any client call is made.
        TouitContext.init(context, Touiteur.socialContext, null);
    }

    /**
     * Smoke test that round-trips the account's own stored user through showUser and requires a
     * full profile back.
     */
    public void testShowUserMe() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        UserTwitterFull user2 = instance.showUser(instance.getAccount().getUser());
        assertNotNull(user2);
    }

    /**
     * Makes the same showUser call with an account whose token is invalid. The call must throw and
     * carry a parsed server error, code 89, not just a transport failure.
     */
    public void testInvalidToken() throws Exception {
        TwitterClient instance = AsyncTwitterTest.INVALID_TOKEN_ACCOUNT.getClient();
        try {
            instance.showUser(instance.getAccount().getUser());
            // fail() is inside the try, but it throws AssertionFailedError, which the
            // TwitterException catch does not swallow. A call that wrongly succeeds still fails
            // the test.
            fail();
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(89, e.getServerError().errorCode);
        }
    }

    /**
     * Same shape as testInvalidToken, but with a bad secret; the expected server code is 32
     * instead of 89.
     */
    public void testInvalidSecret() throws Exception {
        TwitterClient instance = AsyncTwitterTest.INVALID_SECRET_ACCOUNT.getClient();
        try {
            instance.showUser(instance.getAccount().getUser());
            fail();
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(32, e.getServerError().errorCode);
        }
    }

    public void testInvalidDate() throws Exception {
        // fetch the server time before forcing a wrong date
        OAuthConsumerTwitter.instance.getServerTime();
        
        // The client is taken before the date is forced, and the server time has already been
        // fetched by the call above.
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // The date is set on the static OAuthConsumerTwitter.instance, not on this client, and the
        // test never restores it. Later tests in the same process run with whatever state this
        // leaves behind.
        OAuthConsumerTwitter.instance.setServerDate("Wed, 17 Sep 2014 00:00:00 GMT");
        try {
            instance.showUser(instance.getAccount().getUser());
            fail("the date should be wrong");
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            // The request must be rejected with server code 135 rather than returning the user.
            assertEquals(135, e.getServerError().errorCode);
        }
    }

    /**
     * Checks a fixed public profile field by field against the values the server currently holds.
     * Editing that profile on the server breaks this test without any code change.
     */
    public void testShowUser() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final UserTwitterFull user = instance.showUser(new UserTwitter("DemoClient", "Demo", null));
        assertNotNull(user);

        // make sure we got the settings
        assertNotNull(user.getPic(0));
        assertEquals("Demo", user.getDisplayName());
        assertNotNull(user.getProfileBackground());
        assertNotNull(user.getProfileBanner());
        assertEquals("Android Forest", user.getLocation());

        // The profile URL must parse into a StringUrlSpan with exactly one span. Its URL is the
        // full address, its display is the same address without the scheme, and its referrerUrl is
        // the t.co short link.
        assertNotNull(user.getURL());
        final StringUrlSpan url = user.getURL();
        assertNotNull(url.getSpans());
        final URLSpan[] urlSpans = url.getSpans();
        assertEquals(1, urlSpans.length);
        assertEquals(urlSpans[0].getURL(), "http://demo-client.example");
        assertTrue(urlSpans[0] instanceof StringSpanInfo);
        assertEquals(((StringSpanInfo) urlSpans[0]).display, "demo-client.example");
        assertTrue(((StringSpanInfo) urlSpans[0]).referrerUrl.startsWith("http://t.co/"));

        // The description must yield three spans, checked by index 0 to 2. Each follows the same
        // split as the profile URL: full target, scheme-less display text and a t.co referrer.
        assertNotNull(user.getDescription());
        final StringUrlSpan desc = user.getDescription();
        assertNotNull(desc.getSpans());
        final URLSpan[] descSpans = desc.getSpans();
        assertEquals(3, descSpans.length);
        assertEquals(descSpans[0].getURL(), "http://goo.gl/htVy9");
        assertTrue(descSpans[0] instanceof StringSpanInfo);
        assertEquals(((StringSpanInfo) descSpans[0]).display, "goo.gl/htVy9");
        assertTrue(((StringSpanInfo) descSpans[0]).referrerUrl.startsWith("http://t.co/"));
        assertEquals(descSpans[1].getURL(), "http://goo.gl/KU5AM");
        assertTrue(descSpans[1] instanceof StringSpanInfo);
        assertEquals(((StringSpanInfo) descSpans[1]).display, "goo.gl/KU5AM");
        assertTrue(((StringSpanInfo) descSpans[1]).referrerUrl.startsWith("http://t.co/"));
        assertEquals(descSpans[2].getURL(), "http://support.studio.example/kb/demo");
        assertTrue(descSpans[2] instanceof StringSpanInfo);
        assertEquals(((StringSpanInfo) descSpans[2]).display, "support.studio.example/kb/demo");
        assertTrue(((StringSpanInfo) descSpans[2]).referrerUrl.startsWith("http://t.co/"));
    }

    /**
     * MediumTest only tags the method for size-filtered runs; it does not change how the test
     * executes.
     */
    @MediumTest
    public void testUserLookupMe() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        UserTwitterFull me = instance.showUser(instance.getAccount().getUser());
        assertNotNull(me);
        // lookupUsers takes a list plus two int bounds. With 0 and users.length the whole list is
        // covered, here the single own id, so exactly one result is required.
        final Long[] users = { me.getUserId() };
        TouitTweet[] touits = instance.lookupUsers(Arrays.asList(users), 0, users.length);
        assertNotNull(touits);
        assertEquals(1, touits.length);
    }

    @MediumTest
    public void testUserLookupInvalid() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // An id the server resolves to no user must give an empty array, not null and not a
        // TwitterException.
        final Long[] users = { 451037583l };
        TouitTweet[] touits = instance.lookupUsers(Arrays.asList(users), 0, users.length);
        assertNotNull(touits);
        assertEquals(0, touits.length);
    }

    @MediumTest
    public void testUserLookupDual() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // Pairs a resolvable id with the unresolvable one from testUserLookupInvalid and still
        // expects one result. Unknown ids are dropped from the batch rather than failing it.
        final Long[] users = { 93009608l, 451037583l };
        TouitTweet[] touits = instance.lookupUsers(Arrays.asList(users), 0, users.length);
        assertNotNull(touits);
        assertEquals(1, touits.length);
    }

    @MediumTest
    public void testInvalidUserId() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // Skips showUser and builds the users/show query by hand, so the lookup is made by numeric
        // user_id with entities turned off.
        final HttpUriParameters uriParams = new UriParams(2);
        uriParams.add("user_id", 451037583l);
        uriParams.add("include_entities", false);
        // The request uses the Normal HTTP type, a null fourth argument and
        // TwitterClient.defaultParser, which is the parser whose result is cast to UserTwitterFull
        // below.
        final HttpTwitterRequest showUserRequest = instance.buildTwitterGet("users/show", TwitterClient.TwitterHttpType.Normal, uriParams, null, TwitterClient.defaultParser);
        try {
            // doTwitterRequest is static and executes the prepared request. For this id the server
            // must answer with error 63, so the cast result is never used.
            final UserTwitterFull user = (UserTwitterFull) TwitterClient.doTwitterRequest(showUserRequest);
            fail("we should receive an exception");
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(63, e.getServerError().errorCode);
        }
    }

    public void testPagedUsersMute() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // Fetches the first cursor page of muted users through TopheClient.parseRequest. The reply
        // must carry both a data part and a page part.
        final TwitterClient.CursorUserTwitterFull muted = TopheClient.parseRequest(instance.getMuteUsersRequest(ListPagingTwitterCursor.getFirstPage()));
        assertNotNull(muted);
        assertNotNull(muted.data);
        assertNotNull(muted.page);
        // A null next page means the whole mute list fits in this first page. The test depends on
        // the account muting only a few users.
        assertNull(muted.page.getNextPage());
    }

    /**
     * Check the thumbnail and link of a video tweet
     */
    public void testVideoData() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(560070183650213889l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        assertNotNull(tweet.getDisplayText());
        final StringUrlSpan displayText = tweet.getDisplayText();
        assertNotNull(displayText.getSpans());
        // The assertion message prints the actual span and the expected class name, so a failure
        // shows which span type was produced instead.
        assertTrue(displayText.getSpans()[0]+" is not a "+ StringSpanInfo.class.getSimpleName(), displayText.getSpans()[0] instanceof StringSpanInfo);
        final StringSpanInfo media = (StringSpanInfo) displayText.getSpans()[0];
        // For a video, the span's URL is the thumbnail image while referrerUrl is the tweet's
        // video page. Code that shows a preview and code that opens the link read different
        // fields.
        assertEquals("http://pbs.twimg.com/ext_tw_video_thumb/560070131976392705/pu/img/TcG_ep5t-iqdLV5R.jpg", media.getURL());
        assertEquals("http://twitter.com/twitter/status/560070183650213889/video/1", media.referrerUrl);
    }

    public void testReadGeolocation() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(503533754489794560l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        // The place is compared as a plain string, while the coordinates are checked separately
        // below.
        assertEquals("Toulouse, Haute-Garonne", tweet.getPlace());
        // A tweet with a place must also carry a point, so getGeoLocation may not be null.
        assertNotNull(tweet.getGeoLocation());
        assertNotSame(0.0, tweet.getGeoLocation().getLatitude());
        assertNotSame(0.0, tweet.getGeoLocation().getLatitude());
    }

    /**
     * A tweet the test account may not read must raise TwitterException with server code 179
     * rather than return an empty tweet.
     */
    public void testStatusNotAuthorized() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(505174931563618304l);
        try {
            instance.showStatus(id);
            fail("we shouldn't have access");
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(179, e.getServerError().errorCode);
        }
    }

    /**
     * A truncated status must keep its continuation link in both texts. getDisplayText shows the
     * link host without a scheme after " ... ", while getLinkText keeps the full http form.
     */
    public void testReadTMIMEStatus() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(503243876938027008l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        tweet.getDisplayText().toString();
        assertTrue(tweet.getDisplayText().toString().contains(" ... tmi.me/"));
        assertTrue(tweet.getLinkText().toString().contains(" ... http://tmi.me/"));
    }

    /**
     * Same check for the other long-text service, whose marker in both texts is " (cont) " instead
     * of " ... ".
     */
    public void testReadTwitlongerStatus() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(503894058222514176l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        assertTrue(tweet.getDisplayText().toString().contains(" (cont) tl.gd/"));
        assertTrue(tweet.getLinkText().toString().contains(" (cont) http://tl.gd/"));
    }

    /**
     * Reads a retweet. getId must echo the requested id, while getRetweetId holds the second,
     * distinct id.
     */
    public void testRetweetStatus() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(494195425805864960l);
        TweetId repostId = TweetId.fromId(493926435967737857l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        assertEquals(repostId, tweet.getRetweetId());
        assertEquals(1, tweet.getDisplayText().getSpans().length);
        // getDate is a long compared exactly, so any rounding or time-zone shift in parsing fails
        // here.
        assertEquals(1406660345000l, tweet.getDate());
        // Sender and retweeter are separate users, checked by screen name.
        assertEquals("iLGDaily", tweet.getSender().getScreenName());
        assertEquals("sample_retweeter", tweet.getRetweeter().getScreenName());
        // Favorite and retweet counts are live values, so this test fails once the tweet gains or
        // loses likes or retweets.
        assertEquals(830, tweet.getFavoriteCount());
        assertEquals(323, tweet.getRetweetCount());
        assertEquals(1, tweet.getDisplayText().getSpans().length);
        // getType is compared as a raw int: 1 here, 2 in testMention and 3 in both direct-message
        // read tests.
        assertEquals(1, tweet.getType());
    }

    public void testMention() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(482808353123737600l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(id, tweet.getId());
        assertEquals(2, tweet.getType());
        // A mention tweet must expose three spans in its display text, in addition to type 2.
        assertEquals(3, tweet.getDisplayText().getSpans().length);
        assertEquals("sample_sender", tweet.getSender().getScreenName());
        assertEquals(1403945456000l, tweet.getDate());
    }

    public void testStatusWithGif() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(479320536560848896l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(tweet.getId(), id);
        // Attached media appear as spans in the display text. One gif gives one span.
        assertEquals(1, tweet.getDisplayText().getSpans().length);
    }

    public void testStatusWithImage() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(479201591254609920l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(tweet.getId(), id);
        // A single image also gives exactly one span.
        assertEquals(1, tweet.getDisplayText().getSpans().length);
    }

    public void testStatusWithDoubleImage() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(479926590210834432l);
        final TouitTweet tweet = instance.showStatus(id);
        assertNotNull(tweet);
        assertEquals(tweet.getId(), id);
        // The span count follows the media count, so two images must give two spans.
        assertEquals(2, tweet.getDisplayText().getSpans().length);
    }

    /**
     * An id that no longer resolves must raise TwitterException with server code 34.
     */
    public void testStatusGone() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TweetId id = TweetId.fromId(501775547496951808l);
        try {
            instance.showStatus(id);
            fail("we should receive an exception");
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(34, e.getServerError().errorCode);
        }
    }

    /**
     * Posts a fresh status, then tries to retweet it, and requires that retweet to fail with
     * server code 2000.
     */
    public void testSharingImpossible() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TwitterClient.StatusUpdateBuilder builder = instance.getStatusUpdateBuilder("sharing is good");
        TouitTweet myTouit = null;
        try {
            // myTouit is assigned before any assertion, so the finally block can delete the status
            // even when a later assertion or the retweet fails.
            myTouit = builder.sendUpdate();
            assertNotNull(myTouit);
            assertNotNull(myTouit.getId());
            assertFalse(myTouit.getId().isInvalid());
            // A plain text status must produce no spans.
            assertEquals(0, myTouit.getDisplayText().getSpans().length);
            instance.retweetStatus(myTouit.getId());
            // If the retweet wrongly succeeds, fail() throws past the catch, and finally still
            // deletes the status.
            fail("we can't retweet our tweet");
        } catch (TwitterException e) {
            assertNotNull(e.getServerError());
            assertEquals(2000, e.getServerError().errorCode);
        } finally {
            if (myTouit != null) {
                instance.destroyStatus(myTouit.getId());
            }
        }
    }

    public void testSentDirectMessage() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // Builds a one-item first page capped at a max id. The expected id, 491496887036674048, is
        // one below the cap, 491496887036674049, so the single message returned sits just under
        // it.
        final ListPagingTwitterPage page = (ListPagingTwitterPage) ListPagingTwitterPage
                .getFirstPageBuilder(1)
                .setMaxId(TweetId.fromId(491496887036674049l))
                .build();
        // getSentDirectMessages fills this builder as a side effect, while its return value is
        // only the paging state. SORT_NONE asks the builder not to sort.
        final LoadedTouitsInMemory.Builder data = new LoadedTouitsInMemory.Builder(TouitList.SortOrder.SORT_NONE);
        final ListPagingTwitterPage result = (ListPagingTwitterPage) instance.getSentDirectMessages(data, page);
        assertNotNull(result);
        // build(null) turns the collected items into a list whose size must equal
        // page.getTouitAmount(), the amount the page asked for.
        final LoadedTouitsInMemory touits = data.build(null);
        assertNotNull(touits);
        assertEquals(page.getTouitAmount(), touits.size());
        final TouitTweet tweet = (TouitTweet) touits.get(0);
        assertEquals(3, tweet.getType());
        assertEquals(491496887036674048l, tweet.getId().id);
        // In a sent message the sender is the test account's own user, compared by equals, and the
        // recipient is the other test user.
        assertEquals(AsyncTwitterTest.TEST_ACCOUNT.getUser(), tweet.getSender());
        assertEquals("DemoTester2", tweet.getDMRecipient().getScreenName());
        assertEquals("Sended pix pic.twitter.com/aeeEyrISPO", tweet.getText());
        assertEquals(1, tweet.getDisplayText().getSpans().length);
        // The attached picture becomes the only span. Its URL is the stored media file address,
        // not the short link that appears in the text.
        assertEquals("https://ton.twitter.com/1.1/ton/data/dm/491496887036674048/491496887007342592/jY5VGMhU.png", tweet.getDisplayText().getSpans()[0].getURL());
    }

    @MediumTest
    public void testReceivedDirectMessage() throws Exception {
        // Mirror of testSentDirectMessage for received messages. Here the test account must be the
        // recipient and the other user the sender.
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final ListPagingTwitterPage page = (ListPagingTwitterPage) ListPagingTwitterPage
                .getFirstPageBuilder(1)
                .setMaxId(TweetId.fromId(469092233640439811l))
                .build();
        final LoadedTouitsInMemory.Builder data = new LoadedTouitsInMemory.Builder(TouitList.SortOrder.SORT_NONE);
        final ListPagingTwitterPage result = (ListPagingTwitterPage) instance.getDirectMessages(data, page);
        assertNotNull(result);
        final LoadedTouitsInMemory touits = data.build(null);
        assertNotNull(touits);
        assertEquals(page.getTouitAmount(), touits.size());
        final TouitTweet tweet = (TouitTweet) touits.get(0);
        assertEquals(3, tweet.getType());
        assertEquals(469092233640439810l, tweet.getId().id);
        assertEquals(AsyncTwitterTest.TEST_ACCOUNT.getUser(), tweet.getDMRecipient());
        assertEquals("demotester", tweet.getSender().getScreenName());
        assertEquals("twitpic, always twitpic.com/e4cqig", tweet.getText());
        // A received message whose text holds one link gives exactly one span.
        assertEquals(1, tweet.getDisplayText().getSpans().length);
    }

    /**
     * Sends a DM and checks the echoed text, sender and recipient. Cleanup uses
     * destroyDirectMessage rather than destroyStatus, because a DM is removed through its own
     * call.
     */
    public void testSendDM() throws Exception {
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TouitTweet myTouit = null;
        try {
            myTouit = instance.sendDirectMessage("DemoTester2", "yo test DM !");
            assertNotNull(myTouit);
            assertEquals("yo test DM !", myTouit.getText());
            assertEquals(AsyncTwitterTest.TEST_ACCOUNT.getUser(), myTouit.getSender());
            assertEquals("DemoTester2", myTouit.getDMRecipient().getScreenName());
        } finally {
            if (myTouit != null) {
                instance.destroyDirectMessage(myTouit.getId());
            }
        }
    }

    @MediumTest
    public void testSendSingleImage() throws Exception {
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        InputStream icon = null;
        try {
            icon = getContext().getAssets().open("map_marker.png");
            // -1 is the length passed to uploadMedia when the stream cannot be marked, meaning the
            // length is not known in advance.
            long iconLength = -1;
            // When mark is supported, the length is measured by skipping to the end and rewinding
            // with reset, so the same stream can then be uploaded from its first byte. The mark
            // limit of Integer.MAX_VALUE keeps the mark valid however far skip goes.
            if (icon.markSupported()) {
                icon.mark(Integer.MAX_VALUE);
                iconLength = icon.skip(Integer.MAX_VALUE);
                icon.reset();
            }
            // uploadMedia only builds the request; TopheClient.parseRequest executes it and
            // returns the parsed media, whose id must be non-zero.
            final TwitterClient.TwitterPostMedia media = TopheClient.parseRequest(instance.uploadMedia(icon, iconLength, "image/png"));
            assertNotNull(media);
            assertNotSame(0L, media.id);
        } finally {
            // The asset stream is closed whether or not the upload succeeded.
            if (icon != null) {
                icon.close();
            }
        }
    }

    /**
     * Posts a text-only status, requires a valid id and zero spans, then deletes it in finally.
     */
    public void testSendStatus() throws Exception {
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TwitterClient.StatusUpdateBuilder builder = instance.getStatusUpdateBuilder("status test");
        TouitTweet myTouit = null;
        try {
            myTouit = builder.sendUpdate();
            assertNotNull(myTouit);
            assertNotNull(myTouit.getId());
            assertFalse(myTouit.getId().isInvalid());
            assertEquals(0, myTouit.getDisplayText().getSpans().length);
        } finally {
            if (myTouit != null) {
                instance.destroyStatus(myTouit.getId());
            }
        }
    }

    @MediumTest
    public void testSendStatusWithPicture() throws Exception {
        TouitTweet myTouit = null;
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        TwitterClient.StatusUpdateBuilder builder = instance.getStatusUpdateBuilder("status test with picture");
        InputStream iconStream = null;
        try {
            iconStream = getContext().getAssets().open("map_marker.png");
            // Here the stream goes straight to the builder through setMedia, with no measured
            // length and no separate uploadMedia call in the test. The status it sends must show
            // one span.
            builder.setMedia(iconStream, "image/png");
            myTouit = builder.sendUpdate();
            assertNotNull(myTouit);
            assertNotNull(myTouit.getId());
            assertFalse(myTouit.getId().isInvalid());
            assertEquals(1, myTouit.getDisplayText().getSpans().length);
        } finally {
            // Nested finally blocks make the status deletion run even if closing the stream
            // throws.
            try {
                if (iconStream != null) {
                    iconStream.close();
                }
            } finally {
                if (myTouit != null) {
                    instance.destroyStatus(myTouit.getId());
                }
            }
        }
    }

    @MediumTest
    public void testSendStatusWithMedia() throws Exception {
        TouitTweet myTouit = null;
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // A two-step variant of the picture test: the image is uploaded first and only its media
        // id is attached to the status.
        TwitterClient.StatusUpdateBuilder builder = instance.getStatusUpdateBuilder("status test with media id");
        InputStream icon = null;
        try {
            icon = getContext().getAssets().open("map_marker.png");
            long iconLength = -1;
            if (icon.markSupported()) {
                icon.mark(Integer.MAX_VALUE);
                iconLength = icon.skip(Integer.MAX_VALUE);
                icon.reset();
            }
            final TwitterClient.TwitterPostMedia media = TopheClient.parseRequest(instance.uploadMedia(icon, iconLength, "image/png"));
            assertNotNull(media);
            assertNotSame(0L, media.id);
            // addMediaId is called before sendUpdate, so the id is part of the posted status,
            // which must then show one span.
            builder.addMediaId(media.id);
            myTouit = builder.sendUpdate();
            assertNotNull(myTouit);
            assertNotNull(myTouit.getId());
            assertFalse(myTouit.getId().isInvalid());
            assertEquals(1, myTouit.getDisplayText().getSpans().length);
        } finally {
            try {
                if (icon != null) {
                    icon.close();
                }
            } finally {
                if (myTouit != null) {
                    instance.destroyStatus(myTouit.getId());
                }
            }
        }
    }

    @MediumTest
    public void testSendStatusWithMultipleMedia() throws Exception {
        TouitTweet myTouit = null;
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        // Uploads two images and attaches both ids to one status, which must then show two spans.
        TwitterClient.StatusUpdateBuilder builder = instance.getStatusUpdateBuilder("status test with multiple media");
        InputStream mapMarker = null;
        InputStream iconAppStream = null;
        try {
            mapMarker = getContext().getAssets().open("map_marker.png");
            long mapMarkerLength = -1;
            if (mapMarker.markSupported()) {
                mapMarker.mark(Integer.MAX_VALUE);
                mapMarkerLength = mapMarker.skip(Integer.MAX_VALUE);
                mapMarker.reset();
            }
            long iconAppLength = -1;
            // The second image comes from the app's icon drawable through openRawResource. Its
            // length is measured with the same mark, skip and reset steps.
            iconAppStream = getContext().getResources().openRawResource(R.drawable.icon);
            if (iconAppStream.markSupported()) {
                iconAppStream.mark(Integer.MAX_VALUE);
                iconAppLength = iconAppStream.skip(Integer.MAX_VALUE);
                iconAppStream.reset();
            }
            // The two uploads run one after the other, and each must return a non-zero id before
            // the ids are added.
            final TwitterClient.TwitterPostMedia mediaMarker = TopheClient.parseRequest(instance.uploadMedia(mapMarker, mapMarkerLength, "image/png"));
            assertNotNull(mediaMarker);
            assertNotSame(0L, mediaMarker.id);
            final TwitterClient.TwitterPostMedia mediaApp = TopheClient.parseRequest(instance.uploadMedia(iconAppStream, iconAppLength, "image/png"));
            assertNotNull(mediaApp);
            assertNotSame(0L, mediaApp.id);
            builder.addMediaId(mediaMarker.id);
            builder.addMediaId(mediaApp.id);
            myTouit = builder.sendUpdate();
            assertNotNull(myTouit);
            assertNotNull(myTouit.getId());
            assertFalse(myTouit.getId().isInvalid());
            assertEquals(2, myTouit.getDisplayText().getSpans().length);
        } finally {
            // Both streams are closed inside the inner try, and the outer finally deletes the
            // status whatever happens while closing.
            try {
                if (mapMarker != null) {
                    mapMarker.close();
                }
                if (iconAppStream != null) {
                    iconAppStream.close();
                }
            } finally {
                if (myTouit != null) {
                    instance.destroyStatus(myTouit.getId());
                }
            }
        }
    }

    @MediumTest
    public void testSendDMWithMedia() throws Exception {
        // Sends a DM with an attached media id by building the direct_messages/new POST by hand,
        // so media_ids goes straight into the form body.
        TouitTweet myTouit = null;
        final TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        InputStream icon = null;
        try {
            icon = getContext().getAssets().open("map_marker.png");
            long iconLength = -1;
            if (icon.markSupported()) {
                icon.mark(Integer.MAX_VALUE);
                iconLength = icon.skip(Integer.MAX_VALUE);
                icon.reset();
            }
            final TwitterClient.TwitterPostMedia media = TopheClient.parseRequest(instance.uploadMedia(icon, iconLength, "image/png"));
            assertNotNull(media);
            assertNotSame(0L, media.id);

            HttpBodyParameters body = new HttpBodyUrlEncoded(2);
            body.add("screen_name", "demo_user");
            body.add("text", "yo DM with pic");
            body.add("media_ids", media.id);
            // Passing instance.dmParser makes parseRequest return the created message as a
            // TouitTweet, which the finally block then deletes.
            myTouit = TopheClient.parseRequest(instance.buildTwitterPost("direct_messages/new", TwitterClient.TwitterHttpType.Normal, body, instance.dmParser));
            assertNotNull(myTouit);
            assertEquals("yo DM with pic", myTouit.getText());
            assertNotNull(myTouit.getDisplayText().getSpans());
            // The returned DM must have a non-null but empty span array, so the attached media id
            // adds no span here.
            assertEquals(0, myTouit.getDisplayText().getSpans().length);
        } finally {
            // The message is deleted before the icon stream is closed.
            if (myTouit != null) {
                instance.destroyDirectMessage(myTouit.getId());
            }
            if (icon != null) {
                icon.close();
            }
        }
    }

    /**
     * Uses the last argument of getUserFriendsList, true here and false in the next test. With
     * true, the first friend's display text must be empty; with false it must not be.
     */
    public void testFriendsList() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final ListPagingTwitterCursorFast page = ListPagingTwitterCursorFast.getFirstPageBuilder().build();
        final LoadedTouitsInMemory.Builder data = new LoadedTouitsInMemory.Builder(TouitList.SortOrder.SORT_NONE);
        instance.getUserFriendsList(data, instance.getAccount().getUser(), page, true);
        // Results arrive through the builder, so emptiness is checked on data rather than on a
        // returned list.
        assertTrue(data.size() > 0);
        assertNotNull(data.get(0).getSender());
        // assertNotSame compares references, requiring the friend used as sender to be a different
        // object from the receiving account.
        assertNotSame(data.get(0).getSender(), data.get(0).getReceiverAccount());
        assertTrue(TextUtils.isEmpty(data.get(0).getDisplayText()));
    }

    public void testFriendsListWithStatus() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final ListPagingTwitterCursorFast page = ListPagingTwitterCursorFast.getFirstPageBuilder().build();
        final LoadedTouitsInMemory.Builder data = new LoadedTouitsInMemory.Builder(TouitList.SortOrder.SORT_NONE);
        instance.getUserFriendsList(data, instance.getAccount().getUser(), page, false);
        assertTrue(data.size() > 0);
        assertNotNull(data.get(0).getSender());
        assertNotSame(data.get(0).getSender(), data.get(0).getReceiverAccount());
        assertFalse(TextUtils.isEmpty(data.get(0).getDisplayText()));
    }

    /**
     * The live API configuration must include a non-empty photo size table.
     */
    public void testGetConfiguration() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final TwitterAPIConfiguration configuration = TopheClient.parseRequest(instance.getAPIConfigurationRequest());
        assertNotNull(configuration);
        assertNotNull(configuration.getPhotoSizes());
        assertFalse(configuration.getPhotoSizes().isEmpty());
    }

    public void testGetConfigurationDidNotChange() throws Exception {
        TwitterClient instance = AsyncTwitterTest.TEST_ACCOUNT.getClient();
        final TwitterAPIConfiguration configuration = TopheClient.parseRequest(instance.getAPIConfigurationRequest());
        // An empty Builder gives the built-in default configuration, which serves as the
        // reference. Any server change to a limit or a photo size fails this test.
        final TwitterAPIConfiguration ref = new TwitterAPIConfiguration.Builder().build();

        assertNotNull(configuration);
        assertNotNull(configuration.getPhotoSizes());

        // Each scalar limit is compared one by one, so a failure names the field that differs.
        assertEquals(ref.getCharactersReservedPerMedia(), configuration.getCharactersReservedPerMedia());
        assertEquals(ref.getPhotoSizeLimit(), configuration.getPhotoSizeLimit());
        assertEquals(ref.getShortURLLength(), configuration.getShortURLLength());
        assertEquals(ref.getShortURLLengthHttps(), configuration.getShortURLLengthHttps());
        assertEquals(ref.getPhotoSizes().size(), configuration.getPhotoSizes().size());
        // Walks the reference table by index with keyAt, then looks each key up in the live table.
        // Both the presence of each size name and its Point must match.
        for (int i=0; i<ref.getPhotoSizes().size(); i++) {
            final String key = ref.getPhotoSizes().keyAt(i);
            final Point value = ref.getPhotoSizes().get(key);
            assertTrue(configuration.getPhotoSizes().containsKey(key));
            // The message carries the index, key and expected Point, so a mismatch shows which
            // size differs.
            assertEquals("element i:"+i+" key:"+key+" value:"+value, value, configuration.getPhotoSizes().get(key));
        }
    }
}
