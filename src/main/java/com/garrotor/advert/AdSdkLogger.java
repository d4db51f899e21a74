package com.garrotor.advert;

import android.util.Log;

public class AdSdkLogger
{


    /**
     * Every message from this class is written under this single log tag.
     */
    private static final String TAG = "VerveAdSdk";

    private static final boolean DEBUG = false;

    private static int level = Log.ERROR;

    private AdSdkLogger()
    {
        // Empty private constructor.
    }

    /**
     * @return true, if in debug mode (for debug build)
     */
    public static boolean isDebugMode()
    {
        return DEBUG;
    }

    /**
     * Currently do not allow to set DEBUG or VERBOSE levels in release builds.
     *
     * @param newLevel
     */
    static void setLevel(int newLevel)
    {
        // With DEBUG false, any request for DEBUG or VERBOSE is raised to INFO. For example
        // setLevel(Log.VERBOSE) stores Log.INFO.
        if (!isDebugMode() && newLevel <= Log.DEBUG)
        {
            newLevel = Log.INFO;
        }

        level = newLevel;
    }

    private static void writeLog(int priority, String msg)
    {
        if (isLoggable(priority))
        {
            switch (priority)
            {
                case Log.VERBOSE:
                    Log.v(TAG, msg);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, msg);
                    break;
                case Log.INFO:
                    Log.i(TAG, msg);
                    break;
                case Log.WARN:
                    Log.w(TAG, msg);
                    break;
                case Log.ERROR:
                case Log.ASSERT:
                // Any priority outside the known constants is logged as an error rather than
                // dropped.
                default:
                    Log.e(TAG, msg);
            }
        }
    }

    private static boolean isLoggable(int priority)
    {
        // The default level 6 equals Log.ERROR, so until setLevel is called only error and assert
        // messages pass.
        return priority >= level;
    }

    static void logVerbose(String msg)
    {
        writeLog(Log.VERBOSE, msg);
    }

    /**
     * In release version we do not log debug messages, so method body empty
     *
     * @param msg message
     */
    public static void logDebug(String msg)
    {
    }

    public static void logInfo(String msg)
    {
        writeLog(Log.INFO, msg);
    }

    public static void logWarning(String msg)
    {
        writeLog(Log.WARN, msg);
    }

    public static void logError(String msg)
    {
        writeLog(Log.ERROR, msg);
    }

    static int getLevel ()
    {
        return level;
    }

}
