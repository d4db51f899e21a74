/*
 * Stand-in for the AVID viewability library's (partner build) node processor, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.processing;

import android.view.View;

import org.json.JSONObject;

import java.util.List;

public interface IAvidNodeProcessor {
    JSONObject getState(View view);

    List<View> getChildren(View view);

    IAvidNodeProcessor getChildrenProcessor(View view);

    void onProcessingCompleted(View view, JSONObject state);
}
