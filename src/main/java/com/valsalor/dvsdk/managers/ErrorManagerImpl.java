/*
 * Turns exceptions into error reports. Each exception's stack trace is rendered as a string and
 * sent through the API manager, but only when bootstrap data has been set, it carries the "errfb"
 * feature bit, and the report cap has not yet been reached. Bootstrap data must be supplied
 * through the setter before any report can go out.
 */
package com.valsalor.dvsdk.managers;

import android.util.Log;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;

import java.io.IOException;
import java.util.Arrays;

public class ErrorManagerImpl implements ErrorManager {

    private final APIManager apiManager;
    private BootstrapData bootstrapData;
    /**
     * Static, so the cap counts reports from every instance in the process; it is never reset
     * here, so once it reaches getMaxErrorReporting() no further reports are sent.
     */
    private static int errorReportsRetryCount = 0;
    private final GZipUtil gZipUtil;

    public ErrorManagerImpl(APIManager apiManager, GZipUtil gZipUtil) {
        this.apiManager = apiManager;
        this.gZipUtil = gZipUtil;
    }

    public BootstrapData getBootstrapData() {
        return bootstrapData;
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    @Override
    public void handleError(Exception exception) {
        if (LogsDispatcherImpl.getLoggerMode() == LoggerMode.DEBUG) {
            exception.printStackTrace();
        }

        String message = android.util.Log.getStackTraceString(exception);
        if (bootstrapData != null && bootstrapData.containsFeatureBit("errfb") &&
                errorReportsRetryCount < bootstrapData.getMaxErrorReporting()) {
            // Counted before compressing and sending, so an IOException from compress still uses
            // up one report and skips the send.
            errorReportsRetryCount++;
            try {
                // Only the compressed bytes are logged; the request below carries the uncompressed
                // stack trace.
                Log.e("DV", "Compressed message = " + Arrays.toString(gZipUtil.compress(message)));
                apiManager.executeErrorRequest(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
