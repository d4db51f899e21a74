/*
 * Checks two MraidFacade calls made the way an ad page would make them. requestUserPermission runs
 * on its own thread, because it blocks until its dialog is answered, and must return false when
 * the dialog is cancelled. storePicture must refuse a file URI that points at a PNG written into
 * the app's own files directory.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.valvonex.sdk.mraid.MraidFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An ad's requestUserPermission call blocks its bridge thread until the dialog is answered. */
@RunWith(RobolectricTestRunner.class)
public class MraidPermissionTest {

    @Test
    public void dismissingThePermissionDialogAnswersNo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MraidFacade bridge = new MraidFacade(activity, "permission", null, null);
        final AtomicReference<Boolean> answer = new AtomicReference<>();
        Thread js = new Thread(new Runnable() {
            @Override
            public void run() {
                answer.set(bridge.requestUserPermission("Camera", "Allow the camera?"));
            }
        });
        // A daemon thread, so a call that never returns cannot keep the JVM alive. The join below
        // also waits at most 5 seconds.
        js.setDaemon(true);
        js.start();
        // Waits up to 200 rounds of 10 ms, about 2 seconds, idling the main looper so the dialog
        // posted from the other thread gets shown.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Cancelling the dialog rather than pressing a button is the case under test: dismissal
        // must count as No.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling runs the cancel handling on the main looper, which releases the blocked thread.
        shadowOf(Looper.getMainLooper()).idle();
        js.join(5000);
        // FALSE rather than null shows the thread really returned an answer within the join
        // timeout.
        assertEquals(Boolean.FALSE, answer.get());
    }

    @Test
    public void storePictureTakesNoFileFromTheDevice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(activity.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4 by 4 PNG is written, so a refusal cannot come from the file being missing
            // or unreadable.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MraidFacade bridge = new MraidFacade(activity, "picture", null, null);

        assertFalse(bridge.storePicture("file://" + picture.getPath()));
    }
}
