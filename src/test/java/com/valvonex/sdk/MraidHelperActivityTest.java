/*
 * Checks two things on the ad bridge. First, MraidHelperActivity tells the ListenerRegistry
 * listener of its request id that it has finished, and finishes itself, even when no installed
 * activity handles the intent it was asked to start. Second, MraidFacade.updateContentResolver
 * accepts a calendar events URI but refuses a contacts one.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valvonex.sdk.mraid.AdEventListener;
import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.mraid.MraidFacade;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The helper activity starts the intent an ad asked for (MraidFacade.startActivity) and tells the
 * ad, which waits for it, when it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidHelperActivityTest {

    @Test
    public void anIntentThatNoActivityHandlesStillEndsTheAdsWait() {
        // With checkActivities on, Robolectric throws for an intent no activity resolves, as a
        // device would. So the insert intent here fails to start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final AtomicBoolean finished = new AtomicBoolean(false);
        // Registered under the same id that the intent's requestId extra carries, which is how the
        // activity reaches this listener.
        ListenerRegistry.register("request-1", new AdEventListener() {
            @Override
            public void onHelperActivityFinished() {
                finished.set(true);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MraidHelperActivity.class)
                .putExtra("requestId", "request-1")
                .putExtra("action", Intent.ACTION_INSERT)
                .putExtra("data", "content://com.android.calendar/events")
                .putExtra("extras", "{\"title\":{\"type\":\"String\",\"value\":\"Launch\"}}");

        // Only create is run, so both the listener call and finish must happen during onCreate.
        MraidHelperActivity activity = Robolectric.buildActivity(MraidHelperActivity.class, intent).create().get();

        assertTrue(finished.get());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdUpdatesOnlyCalendarEvents() {
        MraidFacade bridge = new MraidFacade(RuntimeEnvironment.getApplication(), "request-2", null, null);
        String values = "{\"title\":{\"type\":\"String\",\"value\":\"Launch\"}}";

        assertTrue(bridge.updateContentResolver("content://com.android.calendar/events", "_id=7", values));
        // The selector and values are the same as above; only the URI authority differs, and it
        // alone decides the answer.
        assertFalse(bridge.updateContentResolver("content://com.android.contacts/contacts", "_id=7", values));
    }
}
