/*
 * Tests for ImageUrlKeeper. Each test builds a keeper with addUrl(url, width, height) or addEntry
 * and then checks what it returns. getUrl should return the entry closest to a requested height or
 * width, and fall back to the largest when the request is beyond every entry. getSorted should
 * order entries, null and duplicate additions should be dropped, and the index helpers should
 * return 0 for an empty list or a smaller target.
 */
package com.bridatra.touiteur.pictures;

import android.test.AndroidTestCase;

import java.util.ArrayList;

public class ImageUrlKeaperTest extends AndroidTestCase {

    public void testImageUrlKeeperNotNull() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        assertNotNull(imageUrlKeeper);
    }

    public void testGetImageNotNull() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        imageUrlKeeper.addUrl("ballbal", 100, 100);

        // With one 100x100 entry, a request for height 1000 must still return a url rather than
        // null.
        assertNotNull(imageUrlKeeper.getUrl(1000, ImageUrlKeeper.MesureType.HEIGHT, 0));
    }

    public void testIteratorOnArray() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        ArrayList<ImageUrlEntry> array = imageUrlKeeper.getSorted(ImageUrlKeeper.MesureType.HEIGHT, 0);

        // Stopping at size-1 compares each neighbouring pair. The strict < means two equal heights
        // would fail the test.
        for (int i = 0; i < array.size()-1; i++) {
            assertTrue(array.get(i).height < array.get(i + 1).height);
        }
    }

    /**
     * Heights (third argument) are 100, 600, 300 and 900, and widths are 900, 300, 600 and 100.
     * They are added out of order so that sorting and nearest lookups are really exercised.
     */
    private ImageUrlKeeper createKeeperWithUrls() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        imageUrlKeeper.addUrl("1-9", 900, 100);
        imageUrlKeeper.addUrl("6-3", 300, 600);
        imageUrlKeeper.addUrl("3-6", 600, 300);
        imageUrlKeeper.addUrl("9-1", 100, 900);
        return imageUrlKeeper;
    }

    public void testGetNearestImageHeightLowestValue() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        String urlExpected = "3-6";
        // Height 400 is 100 away from 300 and 200 away from 600, so the 300-high entry "3-6" is
        // expected.
        String urlReceived = imageUrlKeeper.getUrl(400, ImageUrlKeeper.MesureType.HEIGHT, 0);

        assertEquals(urlExpected, urlReceived);
    }

    public void testGetNearestImageHeightHighestValue() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        String urlExpected = "6-3";
        // Height 500 is 200 away from 300 and 100 away from 600, so the 600-high entry "6-3" is
        // expected.
        String urlReceived = imageUrlKeeper.getUrl(500, ImageUrlKeeper.MesureType.HEIGHT, 0);

        assertEquals(urlExpected, urlReceived);
    }

    public void testGetArrayOverflowNotCrash() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        String urlExpected = "9-1";
        // 10000 is beyond the tallest height of 900, so the lookup must not run past the array and
        // should return the 900-high entry.
        String urlReceived = imageUrlKeeper.getUrl(10000, ImageUrlKeeper.MesureType.HEIGHT, 0);

        assertEquals(urlExpected, urlReceived);
    }

    public void testGetNearestImageWidthLowestValue() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        String urlExpected = "6-3";
        // By width, 400 is nearest to 300, which is the width of "6-3". The next test's 500 is
        // nearest to 600 ("3-6").
        String urlReceived = imageUrlKeeper.getUrl(400, ImageUrlKeeper.MesureType.WIDTH, 0);

        assertEquals(urlExpected, urlReceived);
    }

    public void testGetNearestImageWidthHighestValue() {
        ImageUrlKeeper imageUrlKeeper = createKeeperWithUrls();
        String urlExpected = "3-6";
        String urlReceived = imageUrlKeeper.getUrl(500, ImageUrlKeeper.MesureType.WIDTH, 0);

        assertEquals(urlExpected, urlReceived);
    }

    public void testAddNull() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        // A null entry must leave the keeper empty, as getSorted with NONE reports.
        imageUrlKeeper.addEntry(null);
        assertEquals(0, imageUrlKeeper.getSorted(ImageUrlKeeper.MesureType.NONE, 0).size());
    }

    public void testAddSame() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        imageUrlKeeper.addUrl("blabla", 100, 100);
        imageUrlKeeper.addUrl("toto", 200, 200);
        // Adding the same url with the same size a second time must not add a second entry, so
        // only 2 remain.
        imageUrlKeeper.addUrl("blabla", 100, 100);
        assertEquals(2, imageUrlKeeper.getSorted(ImageUrlKeeper.MesureType.NONE, 0).size());
    }

    public void testGetPositionForHeight() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        ArrayList<ImageUrlEntry> array = new ArrayList<>();
        // An empty list gives index 0. A single entry of height 150 with a target of 100 also
        // gives 0, the slot before it.
        assertEquals(0,imageUrlKeeper.indexForHeight(100, array));
        array.add(new ImageUrlEntry("blabla", 150, 150));
        assertEquals(0,imageUrlKeeper.indexForHeight(100, array));
    }

    public void testGetPositionForWidth() {
        ImageUrlKeeper imageUrlKeeper = new ImageUrlKeeper();
        ArrayList<ImageUrlEntry> array = new ArrayList<>();
        assertEquals(0,imageUrlKeeper.indexForWidth(100, new ArrayList<ImageUrlEntry>()));
        array.add(new ImageUrlEntry("blabla", 150, 150));
        assertEquals(0,imageUrlKeeper.indexForWidth(100, array));
    }

}
