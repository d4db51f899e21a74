/*
 * Stand-in for the AVID viewability library's (partner build) node processors, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.processing;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AvidProcessorFactory {

    private static final AvidProcessorFactory INSTANCE = new AvidProcessorFactory();

    private final IAvidNodeProcessor emptyProcessor = new EmptyProcessor();
    private final IAvidNodeProcessor viewProcessor = new ViewProcessor();

    public static AvidProcessorFactory getInstance() {
        return INSTANCE;
    }

    public IAvidNodeProcessor getEmptyProcessor() {
        return emptyProcessor;
    }

    /** The screen has no root views to hand out here, so it differs from empty only in its state. */
    public IAvidNodeProcessor getScreenProcessor() {
        return new EmptyProcessor() {
            @Override
            public IAvidNodeProcessor getChildrenProcessor(View view) {
                return viewProcessor;
            }
        };
    }

    private static class EmptyProcessor implements IAvidNodeProcessor {
        @Override
        public JSONObject getState(View view) {
            return new JSONObject();
        }

        @Override
        public List<View> getChildren(View view) {
            return new ArrayList<View>();
        }

        @Override
        public IAvidNodeProcessor getChildrenProcessor(View view) {
            return this;
        }

        @Override
        public void onProcessingCompleted(View view, JSONObject state) {
        }
    }

    private static class ViewProcessor extends EmptyProcessor {
        @Override
        public JSONObject getState(View view) {
            JSONObject state = new JSONObject();
            try {
                state.put("x", view.getLeft());
                state.put("y", view.getTop());
                state.put("width", view.getWidth());
                state.put("height", view.getHeight());
            } catch (JSONException ignored) {
            }
            return state;
        }

        @Override
        public List<View> getChildren(View view) {
            List<View> children = new ArrayList<View>();
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    children.add(group.getChildAt(i));
                }
            }
            return children;
        }
    }
}
