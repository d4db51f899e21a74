/*
 * Binder handed to clients of VerveSupportService; it forwards the app's background state and
 * keyword settings straight into that service's fields.
 */
package com.garrotor.advert.adattribution;

import android.os.Binder;

public class AppStateBinder extends Binder {

    protected final VerveSupportService supportService;

    public AppStateBinder(VerveSupportService supportService) {
        this.supportService = supportService;
    }

    public void setAppInBackground(boolean inBackground) {
        supportService.setAppInBackground(inBackground);
    }

    /**
     * Lists val only when persist is true and val is absent, avoiding duplicates; name's persist
     * flag is stored either way.
     */
    private void setPartnerKeywordInternal(String name, String val, boolean persist) {
        VerveSupportService verveSupportService = this.supportService;
        if (persist && !verveSupportService.partnerKeywords.contains(val)) {
            verveSupportService.partnerKeywords.add(val);
        }
        verveSupportService.keywordSettings.put(name, persist);
    }

    private void setDiagnosticConfigEndpoint(String endpoint) {
    }
}
