/*
 * Extends FLogger so each log call first runs the inherited logging and then mirrors the message
 * into Firebase Crashlytics as a breadcrumb. Throwables passed to the warning, error and wtf
 * overloads are also recorded as non-fatal exceptions. Each method repeats one pattern: call super
 * and keep its return value, compare its level against the class threshold, make sure Firebase is
 * initialised through Touiteur, and touch Crashlytics only when at least one FirebaseApp exists
 * for the application context. It implements SocialLogger and the asyncdb Logger, so one instance
 * can be handed to code expecting either interface.
 */
package com.bridatra.touiteur.log;

import co.tophe.TopheException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridatra.socialapi.SocialLogger;
import com.bridatra.touiteur.Touiteur;
import com.belletec.logutils.FLogLevel;
import com.belletec.logutils.FLogger;

import org.calrevio.asyncdb.Logger;

public class FirebaseLogger extends FLogger implements SocialLogger, Logger {

	/**
	 * Threshold shared with the file logger in PlumeLog. A level reaches Crashlytics only when its
	 * compareTo against this value is zero or more, so the declaration order of FLogLevel's
	 * constants decides which levels pass.
	 */
	static final FLogLevel logLevel = FLogLevel.D;

	static {
		// Runs once, when the class is loaded and before any instance logs.
		FLogger.enableAndroidLogging(false);
	}

	@Override
	public void assertLogger(FLogLevel level) {
			// For levels at or past I, the lazy file logger is created and registered with FLog
			// before the base assertion runs.
			if (level.compareTo(FLogLevel.I)>=0) {
				PlumeLog.getFileLogger(FirebaseLogger.class); // force logging to file
			}
		super.assertLogger(level);
	}
	
	@Override
	public int v(String msgTag, String msg) {
		int ret = super.v(msgTag, msg);
		if (FLogLevel.V.compareTo(logLevel)>=0) {
			// Initialisation is requested on every call, and the getApps check below keeps
			// Crashlytics untouched whenever no FirebaseApp exists afterwards.
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		return ret;
	}

	@Override
	public int v(String msgTag, String msg, Throwable tr) {
		int ret = super.v(msgTag, msg, tr);
		if (FLogLevel.V.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				// The breadcrumb appends the throwable's message, or its toString when the message
				// is null. For tag T, message boom and an exception with message disk, this gives
				// T:boom - disk.
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg+(tr==null?"":" - "+(tr.getMessage()==null?tr.toString():tr.getMessage())));
			}
		}
		return ret;
	}

	@Override
	public int d(String msgTag, String msg) {
		int ret = super.d(msgTag, msg);
		if (FLogLevel.D.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		return ret;
	}

	@Override
	public int d(String msgTag, String msg, Throwable tr) {
		int ret = super.d(msgTag, msg, tr);
		if (FLogLevel.D.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg+(tr==null?"":" - "+(tr.getMessage()==null?tr.toString():tr.getMessage())));
			}
		}
		return ret;
	}

	@Override
	public int i(String msgTag, String msg) {
		int ret = super.i(msgTag, msg);
		if (FLogLevel.I.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		return ret;
	}

	@Override
	public int i(String msgTag, String msg, Throwable tr) {
		int ret = super.i(msgTag, msg, tr);
		if (FLogLevel.I.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg+(tr==null?"":" - "+(tr.getMessage()==null?tr.toString():tr.getMessage())));
			}
		}
		return ret;
	}

	@Override
	public int w(String msgTag, String msg) {
		int ret = super.w(msgTag, msg);
		if (FLogLevel.W.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		return ret;
	}

	@Override
	public int w(String msgTag, String msg, Throwable tr) {
		int ret = super.w(msgTag, msg, tr);
		if (FLogLevel.W.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg+(tr==null?"":" - "+(tr.getMessage()==null?tr.toString():tr.getMessage())));
			}
		}
		// Temporary TopheException failures stay as breadcrumbs only and are not recorded as
		// exceptions; any other value of tr goes on to recordException.
		if ((tr instanceof TopheException)
		 && ((TopheException)tr).isTemporaryFailure()) {
			return ret; // skip temporary failures
		}
		Touiteur.initFirebase();
		if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
			FirebaseCrashlytics.getInstance().recordException(tr);
		}
		return ret;
	}

	@Override
	public int e(String msgTag, String msg) {
	    int ret = super.e(msgTag, msg);
		if (FLogLevel.E.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
	    return ret;
	}

	@Override
	public int e(String msgTag, String msg, Throwable tr) {
	    int ret = super.e(msgTag, msg, tr);
		if (FLogLevel.E.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg+(tr==null?"":" - "+(tr.getMessage()==null?tr.toString():tr.getMessage())));
			}
		}
		// The exception is recorded whatever the threshold comparison gave, since this block sits
		// outside the level check.
		Touiteur.initFirebase();
		if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
			FirebaseCrashlytics.getInstance().recordException(tr);
		}
		return ret;
	}
	
	@Override
	public int wtf(String msgTag, String msg) {
		int ret = super.wtf(msgTag, msg);
		if (FLogLevel.WTF.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		return ret;
	}

	@Override
	public int wtf(String msgTag, String msg, Throwable tr) {
		int ret = super.wtf(msgTag, msg, tr);
		if (FLogLevel.WTF.compareTo(logLevel)>=0) {
			Touiteur.initFirebase();
			if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
				// Unlike the other throwable overloads, this breadcrumb carries only tag and
				// message; the throwable reaches Crashlytics only through recordException below.
				FirebaseCrashlytics.getInstance().log(msgTag+":"+msg);
			}
		}
		Touiteur.initFirebase();
		if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
			FirebaseCrashlytics.getInstance().recordException(tr);
		}
		return ret;
	}
}
