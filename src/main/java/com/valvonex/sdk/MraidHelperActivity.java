/*
 * Launches another activity for an ad from an Intent built out of string extras, then reports back
 * through ListenerRegistry under the caller's request id. onCreate reads the action, the data URI
 * and a JSON object of typed extras, then starts the target. On any failure it reports and
 * finishes at once. onResume waits for the second resume, which comes when the user returns from
 * the launched activity, and only then reports and finishes.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.util.Logger2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Starts the activity described by the "action", "data" and "extras" intent extras
 * on behalf of an ad. When the user comes back to this activity, the ad is notified
 * and this activity finishes.
 */
public class MraidHelperActivity extends Activity {
    
    private static final String LOG_TAG = "MraidHelperActivity";
    
    /**
     * Armed by the first onResume; once it is true, the next onResume means the user came back
     * from the launched activity.
     */
    private AtomicBoolean finishOnResume = new AtomicBoolean(false);
    private String requestId = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Echoed back in every ListenerRegistry notification so the listener registered under that
        // id learns this activity is done; it stays null if the extra is absent.
        requestId = getIntent().getStringExtra("requestId");
        
        String action = getIntent().getStringExtra("action");
        String data = getIntent().getStringExtra("data");
        String extras = getIntent().getStringExtra("extras");
        
        Logger2.debug(LOG_TAG, "Starting activity with intent action=" + action + ", data=" + data + ", and extras=" + extras);
        
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(data));
            JSONObject json = new JSONObject(extras);
            Iterator<String> it = json.keys();
            while(it.hasNext()) {
                String key = it.next();
                // Each entry is expected as an object holding "type" and "value"; a key whose
                // value is not a JSON object yields null here and is skipped. For example
                // {"autoplay":{"type":"Boolean","value":true}} becomes a boolean extra
                // autoplay=true.
                JSONObject annotatedValue = json.optJSONObject(key);
                
                if(annotatedValue != null) {
                    if("Boolean".equals(annotatedValue.opt("type"))) {
                        intent.putExtra(key, annotatedValue.optBoolean("value"));
                    }
                    else if("Integer".equals(annotatedValue.opt("type"))) {
                        intent.putExtra(key, annotatedValue.optInt("value"));
                    }
                    else if("Long".equals(annotatedValue.opt("type"))) {
                        intent.putExtra(key, annotatedValue.optLong("value"));
                    }
                    else if("Float".equals(annotatedValue.opt("type")) || "Double".equals(annotatedValue.opt("type"))) {
                        intent.putExtra(key, annotatedValue.optDouble("value"));
                    }
                    else if("String".equals(annotatedValue.opt("type"))) {
                        intent.putExtra(key, annotatedValue.optString("value"));
                    }
                    else {
                        // Unrecognized or missing types fall back to the value's string form, or
                        // to a null String extra when no value is present.
                        intent.putExtra(key, annotatedValue.opt("value") != null ? annotatedValue.opt("value").toString() : null);
                    }
                }
            }
            startActivity(intent);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            ListenerRegistry.notifyHelperActivityFinished(requestId);
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The first resume follows onCreate directly, before the launched activity covers this
        // one, so it only arms the flag.
        if (!finishOnResume.get()) {
            finishOnResume.set(true);
        }
        else if (finishOnResume.get()) {
            ListenerRegistry.notifyHelperActivityFinished(requestId);
            finish();
        }
    }

}
