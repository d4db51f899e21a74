/*
 * Checks at runtime whether the Gson class can be loaded by name. If it cannot, it queues a
 * message for the user on the main thread and fails the check with an exception.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GsonLibraryChecker extends LibraryChecker
{
    private static final String MISSING_GSON_MESSAGE = "Gson library not found. Please ensure that the Gson library is "
            + "included as an dependency in your project.";
    @Override
    String getLibraryName() {
        return null;
    }

    @Override
    String getLibraryClassName() {
        return null;
    }

    @Override
    String getDocumentationUrl() {
        return null;
    }

    @Override
    void checkLibrary (final Context context) throws Exception
    {
        try
        {
            Class.forName ("com.google.gson.Gson");
        }
        catch (ClassNotFoundException e)
        {
            // The message goes through the main looper so it can be shown from any calling thread.
            // The exception is thrown at once, so the caller sees the failure before the message
            // runs.
            Handler mainLooperHandler = new Handler (Looper.getMainLooper ());
            mainLooperHandler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    showMessage (context, MISSING_GSON_MESSAGE);
                }
            });
            throw new IllegalArgumentException (MISSING_GSON_MESSAGE);
        }
    }
}
