// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk.ads;

import org.json.JSONObject;

/** Reads an ad response: {"html": ..., "request_id": ..., "width": ..., "height": ...}. */
public class AdMarkup {

    private String html = "";
    private String requestId = "";
    private int[] adSize = null;

    public AdMarkup(String adResponse) {
        this(adResponse, "#fff");
    }

    public AdMarkup(String adResponse, String backgroundColor) {
        if (adResponse == null || adResponse.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(adResponse);
            String body = json.optString("html", "");
            if (!body.isEmpty()) {
                html = "<html><body style=\"margin:0;background:" + backgroundColor + "\">" + body + "</body></html>";
            }
            requestId = json.optString("request_id", "");
            if (json.has("width") && json.has("height")) {
                adSize = new int[] { json.optInt("width"), json.optInt("height") };
            }
        } catch (Exception e) {
            html = "";
        }
    }

    public String getHtml() {
        return html;
    }

    public String getRequestId() {
        return requestId;
    }

    public int[] getAdSize() {
        return adSize;
    }
}
