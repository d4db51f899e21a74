/*
 * Sends every log call first to the FLogger base class and then, when
 * CrashlyticsManager.WITH_CRASHLYTICS is set, copies it into the Crashlytics log with the matching
 * Android priority. Each level method compares its own level with the fixed logLevel threshold, so
 * only levels ordered at or after it in FLogLevel reach the Crashlytics log. Throwables passed to
 * w, e and wtf are also reported to Crashlytics as exceptions, except warnings caused by a
 * temporary tophe failure. assertLogger asks TouiteurLog for the file logger before the base class
 * handles info-level or higher calls.
 */
package com.bridatra.touiteur.log;

import android.util.Log;

import co.tophe.TopheException;

import com.crashlytics.android.Crashlytics;
import com.bridatra.socialapi.Logger;
import com.bridatra.touiteur.stats.CrashlyticsManager;
import com.belletec.logutils.FLogLevel;
import com.belletec.logutils.FLogger;

public class LogInFile extends FLogger implements Logger, org.calrevio.asyncdb.Logger {

    /**
     * Threshold shared with the file logger that TouiteurLog configures; a level ordered before it
     * in FLogLevel is not copied to the Crashlytics log.
     */
    static final FLogLevel logLevel = FLogLevel.D;
    static {
        FLogger.enableAndroidLogging(!CrashlyticsManager.WITH_CRASHLYTICS); // Android logs only when Crashlytics is off
    }

    @Override
    public void assertLogger(FLogLevel level) {
        if (level.compareTo(FLogLevel.I) >= 0) {
            // triggers the creation of the file logger if needed
            TouiteurLog.getFilelogger(LogInFile.class);
        }
        super.assertLogger(level);
    }

    @Override
    public int v(String tag, String msg) {
        // The base logger always runs first, and its return value is passed back unchanged; the
        // Crashlytics copy adds nothing to it.
        int result = super.v(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.V.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.VERBOSE, tag, msg);
        }
        return result;
    }

    @Override
    public int v(String tag, String msg, Throwable thr) {
        int result = super.v(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.V.compareTo(logLevel) >= 0) {
            // A throwable is appended as " - " plus its message, or its toString() when the
            // message is null, e.g. msg "load" with message "timeout" logs "load - timeout"; a
            // null throwable adds nothing.
            Crashlytics.log(Log.VERBOSE, tag, msg + (thr == null ? "" : (" - " + (thr.getMessage() == null ? thr.toString() : thr.getMessage()))));
        }
        return result;
    }

    @Override
    public int d(String tag, String msg) {
        int result = super.d(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.D.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.DEBUG, tag, msg);
        }
        return result;
    }

    @Override
    public int d(String tag, String msg, Throwable thr) {
        int result = super.d(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.D.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.DEBUG, tag, msg + (thr == null ? "" : (" - " + (thr.getMessage() == null ? thr.toString() : thr.getMessage()))));
        }
        return result;
    }

    @Override
    public int i(String tag, String msg) {
        int result = super.i(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.I.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.INFO, tag, msg);
        }
        return result;
    }

    @Override
    public int i(String tag, String msg, Throwable thr) {
        int result = super.i(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.I.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.INFO, tag, msg + (thr == null ? "" : (" - " + (thr.getMessage() == null ? thr.toString() : thr.getMessage()))));
        }
        return result;
    }

    @Override
    public int w(String tag, String msg) {
        int result = super.w(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.W.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.WARN, tag, msg);
        }
        return result;
    }

    @Override
    public int w(String tag, String msg, Throwable thr) {
        int result = super.w(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS) {
            if (FLogLevel.W.compareTo(logLevel) >= 0) {
                Crashlytics.log(Log.WARN, tag, msg + (thr == null ? "" : (" - " + (thr.getMessage() == null ? thr.toString() : thr.getMessage()))));
            }
            // Any throwable except a TopheException flagged as a temporary failure is reported as
            // an exception; this check runs whatever logLevel is.
            if (!(thr instanceof TopheException) || !((TopheException) thr).isTemporaryFailure()) {
                Crashlytics.logException(thr);
            }
        }
        return result;
    }

    @Override
    public int e(String tag, String msg) {
        int result = super.e(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.E.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.ERROR, tag, msg);
        }
        return result;
    }

    @Override
    public int e(String tag, String msg, Throwable thr) {
        int result = super.e(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS) {
            if (FLogLevel.E.compareTo(logLevel) >= 0) {
                Crashlytics.log(Log.ERROR, tag, msg + (thr == null ? "" : (" - " + (thr.getMessage() == null ? thr.toString() : thr.getMessage()))));
            }
            // Unlike w, every throwable passed here is reported, whatever its type and whatever
            // logLevel is.
            Crashlytics.logException(thr);
        }
        return result;
    }

    @Override
    public int wtf(String tag, String msg) {
        int result = super.wtf(tag, msg);
        if (CrashlyticsManager.WITH_CRASHLYTICS &&
                FLogLevel.WTF.compareTo(logLevel) >= 0) {
            Crashlytics.log(Log.ASSERT, tag, msg);
            // With no throwable given, a RuntimeException carrying the message is built so that
            // the wtf still shows up as an exception report.
            Crashlytics.logException(new RuntimeException(msg));
        }
        return result;
    }

    @Override
    public int wtf(String tag, String msg, Throwable thr) {
        int result = super.wtf(tag, msg, thr);
        if (CrashlyticsManager.WITH_CRASHLYTICS) {
            if (FLogLevel.WTF.compareTo(logLevel) >= 0) {
                // Only msg is logged here, without the throwable's text that the other overloads
                // append, and the throwable is reported whatever logLevel is.
                Crashlytics.log(Log.ASSERT, tag, msg);
            }
            Crashlytics.logException(thr);
        }
        return result;
    }

}
