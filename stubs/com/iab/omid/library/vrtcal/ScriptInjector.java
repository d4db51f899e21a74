// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vrtcal), which cannot be had here:
// only the members the Valvonex SDK calls; no measurement takes place.
package com.iab.omid.library.vrtcal;

public final class ScriptInjector {

    /**
     * Puts the script in a script element at the start of the head (or of the markup).
     */
    public static String injectScriptContentIntoHtml(String script, String html) {
        String tag = "<script type=\"text/javascript\">" + script + "</script>";
        int head = html.indexOf("<head>");
        if (head >= 0) {
            return html.substring(0, head + 6) + tag + html.substring(head + 6);
        }
        return tag + html;
    }
}
