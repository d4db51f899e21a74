/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) script injection into ad markup: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal;

public final class ScriptInjector {

    private ScriptInjector() {
    }

    /** Puts the script in a script element right after the head (or html) start tag, else first. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase();
        for (String start : new String[]{"<head", "<html"}) {
            int at = lower.indexOf(start);
            if (at >= 0) {
                int end = lower.indexOf('>', at);
                if (end >= 0) {
                    return html.substring(0, end + 1) + tag + html.substring(end + 1);
                }
            }
        }
        return tag + html;
    }
}
