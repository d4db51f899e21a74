/*
 * Repeatedly walks the view hierarchy, builds a JSON snapshot of it, and tells every registered ad
 * session whether its view appeared in the latest snapshot. start() runs one walk at once and then
 * posts walkRunnable, which triggers a walk every 100 ms through TreeWalkHandler until pause() or
 * stop() removes it. Each walk runs prepareWalk, walkRootView and finishWalk in that order:
 * counters and the state cache are reset first, the recursive walk fills adSessionIds and the node
 * count, and the finish step reports timing and clears the ids. Sessions are notified only when
 * the state cache reports that the snapshot changed since the last saved one.
 */
package com.aldevio.avid.library.verve;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.aldevio.avid.library.verve.processing.AvidProcessorFactory;
import com.aldevio.avid.library.verve.processing.IAvidNodeProcessor;
import com.aldevio.avid.library.verve.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.verve.session.internal.InternalAvidAdSession;
import com.aldevio.avid.library.verve.utils.AvidLogs;
import com.aldevio.avid.library.verve.utils.AvidStateCache;
import com.aldevio.avid.library.verve.utils.AvidViewObstructionValidator;
import com.aldevio.avid.library.verve.utils.AvidViewStateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvidTreeWalker {
	
	public interface AvidTreeWalkerTimeLogger {
		public void onTreeProcessed(int treeNodeCount, long executionTimeInMillis);
	}
	/**
	 * Each logger gets the node count and elapsed milliseconds after every walk.
	 */
	private List<AvidTreeWalkerTimeLogger> timeLoggers = new ArrayList<AvidTreeWalkerTimeLogger>();
	
	private static AvidTreeWalker instance = new AvidTreeWalker();
	/**
	 * Non-null exactly while periodic walking is active; created on the thread that calls start(),
	 * whose Looper then runs every walk.
	 */
	private static TreeWalkHandler walkHandler;
	
	private int processedCount;
	private long startTime, endTime;
	private final AvidStateCache stateCache;
	private final AvidViewObstructionValidator obstructionValidator;
	/**
	 * Ids of active sessions whose view was found in the current walk; filled by
	 * markAdViewIfActive, read by notifySessions, cleared in finishWalk.
	 */
	private final HashSet<String> adSessionIds;

	/**
	 * Sends one walk message, then reposts itself after 100 ms; the loop ends when stopWalking
	 * removes the callback and nulls the handler.
	 */
	private static final Runnable walkRunnable = new Runnable() {
		
		@Override
		public void run() {			
			if (walkHandler != null) {
				walkHandler.sendEmptyMessage(0);
				walkHandler.postDelayed(walkRunnable, 100);
			}			
		}
	};

	public AvidTreeWalker() {
		stateCache = new AvidStateCache();
		obstructionValidator = new AvidViewObstructionValidator();
		adSessionIds = new HashSet<String>();;
	}

	public static AvidTreeWalker getInstance() {
		return instance;
	}
	
	public void addTimeLogger(AvidTreeWalkerTimeLogger listener) {
		if (!timeLoggers.contains(listener)) {
			timeLoggers.add(listener);
		}
	}
		
	public void removeTimeLogger(AvidTreeWalkerTimeLogger listener) {
		if (timeLoggers.contains(listener)) {
			timeLoggers.remove(listener);
		}
	}
	
	/**
	 * Calling start() while already walking runs one extra walk but does not create a second
	 * handler.
	 */
	public void start() {
		processTree();
		startWalking();
	} 
	
	/**
	 * Unlike pause(), this also drops the loggers, the saved snapshot and the collected ids, so
	 * the next start compares against an empty state.
	 */
	public void stop() {
		pause();	
		timeLoggers.clear();
		stateCache.clear();
		adSessionIds.clear();		
	}
	
	public void pause() {
		stopWalking();
	}

	private void startWalking() {
		if (walkHandler == null) {
			walkHandler = new TreeWalkHandler();
			walkHandler.postDelayed(walkRunnable, 100);
		}
	}
	
	private void stopWalking() {
		if (walkHandler != null) {
			walkHandler.removeCallbacks(walkRunnable);	
			walkHandler = null;
		}		
	}
		
	/**
	 * Recursive; prevState is the node at the same position in the last saved tree, and the
	 * returned object is this view's complete state including its children.
	 */
	private JSONObject walkViewTree(View view, IAvidNodeProcessor processor, JSONObject prevState) {
				
        	JSONObject currentState = processor.getState(view);
        	
        	boolean isAdSessionView = markAdViewIfActive(view, currentState);
            obstructionValidator.checkFriendlyObstruction(view, currentState, AvidAdSessionRegistry.getInstance().getInternalAvidAdSessions());
            
            if (isAdSessionView) {
            	obstructionValidator.adViewDetected();
            }

            // Children of an active ad view are not walked, so its subtree is left out of the
            // snapshot.
            List<View> children = isAdSessionView ? new ArrayList<View>() : processor.getChildren(view);
            JSONArray prevChildren = stateCache.getStateChildren(prevState);
            stateCache.compareChildren(children, prevChildren);

            if (!children.isEmpty()) {            	
            	JSONArray childViewsArray = new JSONArray();

                int counter = 0;                
                for (View child: children) {
                	// Children are matched to the previous snapshot by index: the child at
                	// position 2 is compared with the previous tree's third child.
                	JSONObject prevChildState = stateCache.getChildPrevState(prevChildren, counter);                	
                    // The children's processor comes from the parent's processor, so each depth
                    // can use a different processor.
                    JSONObject childState = walkViewTree(child, processor.getChildrenProcessor(view), prevChildState);
                    childViewsArray.put(childState);               
                    counter++;
                }
                
                try {
                	// The "childViews" key is added only when the node has at least one child.
                	currentState.put("childViews", childViewsArray);
                }
                catch (JSONException e) {             	
                	AvidLogs.e("AvidTreeWalker.walkViewTree(): error with populating children", e);
                }
            } 

            processor.onProcessingCompleted(view, currentState);
            
            // Compared after the children and onProcessingCompleted have filled the node, so the
            // comparison covers the finished state.
            stateCache.compareState(currentState, prevState);
            
            processedCount++;
            return currentState;
	}
	
	/**
	 * Returns true only for a non-null view that belongs to an active session, and tags the node's
	 * state with that session's id.
	 */
	private boolean markAdViewIfActive(View view, JSONObject state) {
		
		boolean isAdSessionView = false;		
				
		if (view != null) {
    		
			InternalAvidAdSession internalSession = AvidAdSessionRegistry.getInstance().findInternalAvidAdSessionByView(view);
    		
    		if (internalSession != null && internalSession.isActive()) {
    			adSessionIds.add(internalSession.getAvidAdSessionId());
    			AvidViewStateUtil.addAvidId(state, internalSession.getAvidAdSessionId());
    			isAdSessionView = true;
    		}
		}
		
		return isAdSessionView;
	}

	private void processTree() {
		prepareWalk();
		walkRootView();
		finishWalk();
	}

	private void prepareWalk() {
		processedCount = 0;
		startTime = AvidViewStateUtil.getCurrentTime();
		stateCache.prepare();
		obstructionValidator.prepare();
	}
	
	private void finishWalk() {
		endTime = AvidViewStateUtil.getCurrentTime();
		notifyTimeLoggers(endTime - startTime);
		adSessionIds.clear();
	}

	private void walkRootView() {

		// With no active sessions the empty processor is used, so the walk still runs but over
		// that processor's output.
		IAvidNodeProcessor rootProcessor = AvidAdSessionRegistry.getInstance().hasActiveSessions() ?
				AvidProcessorFactory.getInstance().getScreenProcessor() : AvidProcessorFactory.getInstance().getEmptyProcessor();

		// The root has no view of its own; the processor supplies the top-level children.
		JSONObject root = walkViewTree(null, rootProcessor, stateCache.getSavedState());

		// When nothing changed, the snapshot is not saved and no session is notified.
		if (stateCache.isChanged()) {
    		stateCache.saveState(root);
    		notifySessions(root);
    	}
		
	}
	
	private void notifySessions(JSONObject root) {
		
		// Serialized once and shared by all sessions; skipped when no ad view was found, since
		// every session then takes the didNotPresentInViewState branch.
		String currentViewState = adSessionIds.isEmpty() ? null : AvidViewStateUtil.getTreeJSONObject(root).toString();
		
		// Every registered session gets exactly one of the two calls, whether or not it is active.
		for (InternalAvidAdSession session : AvidAdSessionRegistry.getInstance().getInternalAvidAdSessions()) {
			
			if (adSessionIds.contains(session.getAvidAdSessionId())) {
				session.presentedInViewState(currentViewState);
			}
			else {
				session.didNotPresentInViewState();
			}			
		}	
	}
		
	private void notifyTimeLoggers(long time) {

    	if (timeLoggers.size() > 0) {
    		
    		for (AvidTreeWalkerTimeLogger listener : timeLoggers) {
    			listener.onTreeProcessed(processedCount, time);
    		}
    		
    	}
    }
	
	private static class TreeWalkHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each message runs one full walk on this handler's thread; the message contents are
			// ignored.
			AvidTreeWalker.getInstance().processTree();
		}	
	}
	
}
