// Stand-in for the floating action button library's logger (not served by the registry): writes to android.util.Log.
package com.faizmalkani.floatingactionbutton.log;

import android.util.Log;

public final class LogManager {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public static final class Logger {
        public void e(String msg) {
            Log.e("FloatingActionButton", msg);
        }
    }
}
