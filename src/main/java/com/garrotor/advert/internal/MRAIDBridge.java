/*
 * Holds the MRAID state of one ad view and links native code to the ad script. The constructor
 * wraps a MraidJavascriptBridge in a call proxy, which initJavascriptInterface then exposes to the
 * web view. Native events travel back as javascript: URLs posted to the main thread, and Java
 * listeners and the handler are reached through weak references, also on the main thread. Sizes
 * and positions are kept in dip. onReady must run updateScreenSizes before updateDefaultPosition,
 * because position math for inline ads needs visibleArea. Viewability is tracked so that the
 * script gets an event only when the value changes.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDJavascriptInterface;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.internal.mraidtools.DeviceSupport;
import com.garrotor.advert.internal.mraidtools.DownloadImageHandler;
import com.garrotor.advert.internal.mraidtools.DownloadImageHandler.DownloadImageHandlerListener;
import com.garrotor.advert.internal.mraidtypes.ExpandProperties;
import com.garrotor.advert.internal.mraidtypes.Size;
import com.garrotor.advert.internal.mraidtypes.OrientationProperties;
import com.garrotor.advert.internal.mraidtypes.OrientationProperties.Orientation;
import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MRAIDBridge implements MRAIDJavascriptCallsProxy.MRAIDFirstCallListener
{
	private static final String mraidVersion = "2.0";
	
	/**
	 * Fixed at construction. Expand, resize and position math treat INTERSTITIAL and SPLASH_AD
	 * alike: neither can expand or resize, and neither has its position offset by the visible
	 * area.
	 */
	final AdType placementType;
	

	/**
	 * Held weakly so the bridge does not keep the ad view alive; callers use get() and skip their
	 * work when it returns null.
	 */
	WeakReference<AdView> adView = new WeakReference<>(null);
	
	/**
	 * The proxy built in the constructor. It is both the object the web view exposes to the ad
	 * script and the target of close().
	 */
	private final MRAIDJavascriptInterface jsInterface;
	
	AdWebView container;
	
	/**
	 * Starts as LOADING and is written only through setState, so the global expanded flag in
	 * GlobalState stays in step with it.
	 */
	InternalState state;
	
	/**
	 * The last viewability value sent to the script; updateViewable compares against it so that
	 * only changes produce an event.
	 */
	boolean viewable;
	
	/**
	 * According to MRAID specification this value is the maximum size of the container into which creative can be expanded.
	 * This value consists of visible part of Java container view.
	 */
	Size maxSize;
	
	/**
	 * Window area in pixels from Utils.getVisibleArea, set by updateScreenSizes. It stays null
	 * until then, and updateDefaultPosition returns early while it is null.
	 */
	private Rect visibleArea;
	
	/**
	 * Screen size in dip; it is null until updateScreenSizes has run, and getScreenSize reports
	 * that to the script as an error.
	 */
	Size screenSize;
	
	/**
	 * Written by DefaultPositionRunnable after it is posted; it stays null until the first
	 * measurement has run.
	 */
	Position defaultPosition;

	boolean useCustomClose = false;
	
	/**
	 * Created lazily by getExpandPropertiesObject. While the ad is not expanded, updateScreenSizes
	 * resets its size to the full screen in dip.
	 */
	private ExpandProperties expandProperties;
	
	ResizeProperties resizeProperties;
	
	/**
	 * A single object created in the constructor and updated in place by setOrientationProperties,
	 * so the getter and listeners share that instance.
	 */
	OrientationProperties orientationProperties;

	private boolean adViewDestroyed = false;
	
	/**
	 * Latched to true by the first script call or MRAID script request, and never reset.
	 */
	private boolean mraidAd = false;
	
	WeakReference<OrientationPropertiesListener> orientationListener = new WeakReference<>(null);
	
	WeakReference<MraidHandler> mraidHandler = new WeakReference<>(null);
	
	private WeakReference<MRAIDListener> mraidListener = new WeakReference<>(null);
	
	//this listener call onMraidAdDetected when MRAID ad detected
	private WeakReference<MraidAdDetectListener> adDetectListener = new WeakReference<>(null);

	/**
	 * Use this value for check device features 
	 */
	final DeviceSupport deviceSupport;

	/**
	 * Non-null only between registerPermissionReceiver and unregisterPermissionReceiver, on API 23
	 * and up. StoragePictureListener hands it the pending picture URL.
	 */
	DownloadPermissionReceiver permissionReceiver;

	/**
	 * Created on the first download. It holds each DownloadListener until that listener's callback
	 * removes it.
	 */
	private List<DownloadImageHandlerListener> downloadListeners;

	/**
	 * adView must not be null, because it is dereferenced for DeviceSupport. The state starts at
	 * LOADING and not viewable. The web view still has to receive the interface through
	 * initJavascriptInterface.
	 */
	public MRAIDBridge(AdType placementType, AdView adView, AdWebView container)
	{
		super();
		this.placementType = placementType;		
		this.adView = new WeakReference<>(adView);
		this.container = container;
		this.state = InternalState.LOADING;
		this.viewable = false;
		
		this.deviceSupport = new DeviceSupport(adView.getContext(), adView.isHardwareAccelerationEnabled());
		
		MRAIDJavascriptCallsProxy proxy = new MRAIDJavascriptCallsProxy(new MraidJavascriptBridge(this));
		// The proxy reports the script's first call here, and onMraidFirstCall uses that to mark
		// the ad as MRAID.
		proxy.setFirstCallListener(this);
		
		jsInterface = proxy;
		
		initOrientationProperties();
	}
	
	/**
	 * Uses the web view's context, unlike findContext, which prefers the handler's visible
	 * context.
	 */
	final Context getAdContext() {
		return container.getContext();
	}
	
	public void setContainer(AdWebView container) {
		this.container = container;
	}
	
	public AdWebView getContainer() {
		return container;
	}
	
	private void initOrientationProperties() {
		orientationProperties = new OrientationProperties(true, Orientation.NONE);
	}
	
	/**
	 * Acts only on API 23 and up and only when no receiver is registered, so repeated calls keep a
	 * single receiver. The receiver listens on the app's local broadcasts for the permission
	 * activity's result action.
	 */
	final void registerPermissionReceiver() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (permissionReceiver == null) {
				permissionReceiver = new PermissionReceiver(this);
				
				LocalBroadcastManager.getInstance(getAdContext().getApplicationContext()).registerReceiver(
						permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
			}
		}
	}
	
	/**
	 * Clears the field after unregistering, so a later storePicture can register a fresh receiver.
	 */
	final void unregisterPermissionReceiver() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (permissionReceiver != null) {
				LocalBroadcastManager.getInstance(getAdContext().getApplicationContext()).unregisterReceiver(
						permissionReceiver);
				
				permissionReceiver = null;
				
			}
		}
	}

	/**
	 * Exposes the proxy under the script name inova_android_mraid, on the web view passed in
	 * rather than on the container field.
	 */
	public void initJavascriptInterface(AdWebView container)
	{
		container.addJavascriptInterface(jsInterface, "inova_android_mraid");
	}
	
	/**
	 * For example, EXPANDED_WEBVIEW_LOADING sets the global expanded flag to true, while RESIZED
	 * or HIDDEN sets it to false.
	 */
	public synchronized void setState(InternalState state) {
		this.state = state;
		
		boolean expandedState = state == InternalState.EXPANDED;
		boolean expandedLoadingState = state == InternalState.EXPANDED_WEBVIEW_LOADING;
		GlobalState.setAdExpanded(expandedState | expandedLoadingState);
	}
	
	/**
	 * Closes through the same interface object the script calls, so native code and the script
	 * share one close path.
	 */
	public void close() {
		jsInterface.close();
	}
	
	public boolean isAdViewDestroyed() {
		return adViewDestroyed;
	}

	/* MRAID events */
	public void onAdViewDetached() {
		//view is not visible but state is not hidden because hidden is client's state. 
		updateViewable(false);
	}
	
	public void onAdViewDestroyed() {
		adViewDestroyed = true;
	}
	
	final void notifyLeaveApplication() {
		runOnMainThread(new LeaveApplicationRunnable(this));
	}
	
	/**
	 * Maps internal states to the public MRAIDState for Java listeners. EXPANDED_WEBVIEW_LOADING
	 * becomes EXPANDED, and both LOADING and WEBVIEW_DESTROYED become LOADING.
	 */
	MRAIDState toMraidState(InternalState state) {
		MRAIDState mraidState;
		switch (state) {
			case DEFAULT: {
				mraidState = MRAIDState.DEFAULT;
				break;
			}
				
			case EXPANDED_WEBVIEW_LOADING:
			case EXPANDED: {
				mraidState = MRAIDState.EXPANDED;
				break;
			}
			
			case HIDDEN: {
				mraidState = MRAIDState.HIDDEN;
				break;
			} 
			
			case RESIZED: {
				mraidState = MRAIDState.RESIZED;
				break;
			}
				
			default: {
				mraidState = MRAIDState.LOADING;
				break;
			}
		}
		
		return mraidState;
	}
	
	private void evaluateScript(String js) {
		runOnMainThread(new EvaluateScriptRunnable(this, js));
	}
	
	/**
	 * Handler.post always queues the runnable, even on the main thread, so posted runnables run
	 * later in the order they were posted.
	 */
	void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	/* MRAID functions */	
	public void onReady(){
		AdSdkLogger.logDebug("MRAID onReady");
		
		// Sizes come first because updateScreenSizes sets visibleArea, which updateDefaultPosition
		// needs before it posts its measurement. The ready event is queued after that.
		updateScreenSizes();
		
		updateDefaultPosition();

		String js = "mraid.notifyReadyEventListeners();";
		evaluateScript(js);
	}
	
	public void onError(String message, String action){
		// Both values are escaped because they are placed inside single-quoted script strings; a
		// message a'b arrives in the script as a\'b.
		String js = String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeForScript(message), escapeForScript(action));
		evaluateScript(js);
		
		AdSdkLogger.logDebug(String.format("MRAID error - action = [%s] message = [%s]", action, message));
	}
	
	// escapes text placed inside a single-quoted JS string
	private static String escapeForScript(String text) {
		// A null passes through, and String.format then writes the word null inside the quotes.
		if (text == null) {
			return null;
		}
		
		// Backslashes are doubled first, so the backslashes added afterwards for quotes and line
		// breaks are not doubled again.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void onStateChange(InternalState state){
		AdSdkLogger.logDebug("MRAID onStateChange: " + state);
		
		// The script event is posted before the listener runnable, so on the main thread the
		// script hears about the change first.
		String js = String.format("mraid.notifyStateChangeEventListeners('%s');", stateToString(state));
		evaluateScript(js);
		
		MRAIDListener mraidListener = this.mraidListener.get();
		if (mraidListener != null) {
			runOnMainThread(new NotifyStateChangeRunnable(this, mraidListener, state));
		}	
	}
	
	public void onViewableChange(boolean viable){
		AdSdkLogger.logDebug("MRAID onViewableChange: " + viable);
		
		// %b prints the literal true or false, which the script reads as a boolean.
		String js = String.format("mraid.notifyViewableChangeEventListeners(%b);", viable);
		evaluateScript(js);
	}
	
	/**
	 * @param width
	 * @param height In pixels
	 */
	public void onSizeChange(int width, int height){
		AdSdkLogger.logDebug("MRAID onSizeChange " + width + " x " + height + " (in pixels)");
		
		Context context = findContext();
		int widthInDip = Utils.dipFromPix(context, width);
		int heightInDip = Utils.dipFromPix(context, height);
		
		String js = String.format(Locale.US, "mraid.notifySizeChangeEventListeners(%d,%d);", widthInDip, heightInDip);
		evaluateScript(js);
	}
	
	/* internal functions */
	public synchronized void setStateAndNotify(InternalState state) {
		// After setting the state and notifying, it rechecks viewability, so for example HIDDEN
		// also sends a viewable false event if the value was true.
		setState(state);
		
		onStateChange(state);
		
		checkViewable();
	}
	
	/**
	 * Gives the names the ad script sees. EXPANDED_WEBVIEW_LOADING, LOADING and WEBVIEW_DESTROYED
	 * all fall to "loading".
	 */
	String stateToString(InternalState state) {
		String stateText;
		switch (state) {
			case DEFAULT: {
				stateText = "default";
				break;
			}
			
			case EXPANDED: {
				stateText = "expanded";
				break;
			}
		
			case HIDDEN: {
				stateText = "hidden";
				break;
			} 
			
			case RESIZED: {
				stateText = "resized";
				break;
			}
			
			default: {
				stateText = "loading";
				break;
			}
		}	
		
		return stateText;
	}
	
	WeakReference<AdView> getAdViewReference() {
		return adView;
	}
	
	public void setMraidHandler(MraidHandler mraidHandler) {
		AdSdkLogger.logDebug("MRAID mraid handler: " + (mraidHandler != null ? mraidHandler.getClass() : "null"));
		
		this.mraidHandler = new WeakReference<>(mraidHandler);
	}
	
	public MraidHandler getMraidHandler() {
		return mraidHandler == null ? null : mraidHandler.get();
	}
	
	public void setMraidListener(MRAIDListener mraidListener) {
		AdSdkLogger.logDebug("MRAID mraid listener: " + (mraidListener != null ? mraidListener.getClass() : "null"));
		
		this.mraidListener = new WeakReference<>(mraidListener);
	}

	public void setMraidAdDetectListener(MraidAdDetectListener listener) {
		this.adDetectListener = new WeakReference<>(listener);
	}
	
	public void callHandlerClose() {
		runOnMainThread(new CloseHandlerRunnable(this));
	}
	
	public void callHandlerUseCustomChanged() {
		// Posts only if a handler is reachable now; the runnable reads useCustomClose when it
		// runs, not when it is posted.
		MraidHandler mraidHandler = this.mraidHandler.get();
		if (mraidHandler != null) {
			runOnMainThread(new UseCustomCloseRunnable(this, mraidHandler));
		}
	}
	
	/**
	 * Called by AdView when visibility client changes
	 * @param visibility
	 */
	public void appOnAdViewVisibilityChanged(int visibility) {
		//It is view related not state related
		if (visibility != View.VISIBLE) {
			// Hiding always reports not viewable, while becoming visible rechecks by state instead
			// of reporting true directly.
			updateViewable(false);
		} else {
			checkViewable();
		}
	}
	
	/**
	 * RESIZED and both expanded states count as viewable, and HIDDEN does not. DEFAULT needs at
	 * least half the view on screen. LOADING and WEBVIEW_DESTROYED leave the value unchanged.
	 */
	final void checkViewable() {
		if (state == InternalState.RESIZED) {
			updateViewable(true);
		} else if (state == InternalState.HIDDEN) {
			updateViewable(false);
		} else if (state == InternalState.EXPANDED || state == InternalState.EXPANDED_WEBVIEW_LOADING) {
			updateViewable(true);
		} else if (state == InternalState.DEFAULT) {
			AdView adView = this.adView.get();
			if (adView != null) {
				updateViewable(isAdViewVisible(adView, 0.5f));
			}
		}
	}
	
	/**
	 * Compares visible area with the full area. For example, a 320x50 view has area 16000 and,
	 * with value 0.5, needs 8000: a visible part of 320x30, or 9600, passes, and 320x20, or 6400,
	 * fails. When getLocalVisibleRect returns false, the result is false.
	 */
	private boolean isAdViewVisible(AdView adView, float value) {
		boolean result = false;
		
		Rect localVisibleRectangle = new Rect();
		if (adView.getLocalVisibleRect(localVisibleRectangle)) {
			int visibleRectangleWidth = localVisibleRectangle.width();
			int visibleRectangleHeight = localVisibleRectangle.height();
			
			int visibleRectangleArea = visibleRectangleWidth * visibleRectangleHeight;
			
			int adViewWidth = adView.getWidth();
			int adViewHeight = adView.getHeight();
			
			int adViewArea = adViewWidth * adViewHeight;
			
			if (visibleRectangleArea >= adViewArea * value) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the viewable event only when the value actually changes.
	 */
	private void updateViewable(boolean viewable) {
		if (this.viewable != viewable) {
			this.viewable = viewable;
			onViewableChange(this.viewable);
		}
	}
	
	/*setters and getters*/	
	public synchronized void setViewable(boolean viewable) {
		this.viewable = viewable;
		onViewableChange(viewable);
	}
	
	public synchronized InternalState getStateType() {
		return state;
	}
	
	public synchronized boolean getUseCustomClose() {
		return useCustomClose;
	}
	
	public DeviceSupport getDeviceSupport() {
		return deviceSupport;
	}
	
	/**
	 * Prefers the handler's visible context, then the context of the ad view's parent, and returns
	 * null when neither is available.
	 */
	final Context findContext() {			
		MraidHandler mraidHandler = this.mraidHandler.get();
		if (mraidHandler != null) {
			Context context = mraidHandler.getVisibleContext();
			if (context != null) {
				return context;
			}
		}
			
		AdView adView = this.adView.get();
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null) {
				return ((View) parent).getContext();
			}
		}
		
		return null;	
	}
	
	/**
	 * Ignored while LOADING. In DEFAULT state, and for full-screen placements, it reports the
	 * width and height passed in; otherwise it reports the web view's current size.
	 */
	public synchronized void appOnSizeChanged(int oldWidth, int oldHeight) {
		if (state == InternalState.LOADING) {
			return;
		}
		
		updateScreenSizes();
		
		if ((state == InternalState.DEFAULT) || (placementType == AdType.INTERSTITIAL || placementType == AdType.SPLASH_AD)) {
			onSizeChange(oldWidth, oldHeight);
		} else {
			onSizeChange(container.getWidth(), container.getHeight());
		}	
	}
	
	/**
	 * Returns without change when the ad view is gone. Otherwise it recomputes the expand size
	 * while not expanded, plus visibleArea, maxSize and screenSize.
	 */
	private synchronized void updateScreenSizes() {
		AdView adView = this.adView.get();
		if (adView == null) {
			return;
		}
		
		/*We should update's window the size but only in non expanded state.
		 * If ad has already been expanded we should keep the previous size.*/
		if (expandProperties != null && state != InternalState.EXPANDED && state != InternalState.EXPANDED_WEBVIEW_LOADING) {
			Point screenSize = Utils.getScreenSize(adView.getContext());
			
			expandProperties.setWidth(Utils.dipFromPix(adView.getContext(), screenSize.x));
			expandProperties.setHeight(Utils.dipFromPix(adView.getContext(), screenSize.y));
			expandProperties.setIsDefaultSize(true);
		}
		
		/*all below values does not depend on the placement type*/
		Context context = adView.getContext();
		
		visibleArea = Utils.getVisibleArea(context); 
		
		// maxSize is the visible area converted to dip. For example, left 0, right 1080, top 75
		// and bottom 1920 give pixel extents of 1080 by 1845 before conversion.
		int maxWidth = Utils.dipFromPix(context, visibleArea.right - visibleArea.left);
		int maxHeight = Utils.dipFromPix(context, visibleArea.bottom - visibleArea.top);
		
		maxSize = new Size(maxWidth, maxHeight);
		
		Point screenSizePoint = Utils.getScreenSize(context);
		screenSize = new Size(Utils.dipFromPix(context, screenSizePoint.x), Utils.dipFromPix(context, screenSizePoint.y));
		
		AdSdkLogger.logDebug("MRAID updateScreenSizes - maxSize: " + maxSize.getWidth() + "x" + maxSize.getHeight() + ", screenSize: " + screenSize.getWidth() + "x" + screenSize.getHeight());
	}
	
	/**
	 * Does nothing until updateScreenSizes has set visibleArea, or when the ad view is gone.
	 * Otherwise the measurement runs later through DefaultPositionRunnable.
	 */
	synchronized void updateDefaultPosition() {
		if (visibleArea == null) {
			return;
		}
		
		AdView adView = this.adView.get();
		if (adView == null) {
			return;
		}
		
		adView.post(new DefaultPositionRunnable(this, adView));
	}
	
	/**
	 * Scrolling moves the ad view, so the default position is measured again.
	 */
	public synchronized void onScrollChanged() {
		updateDefaultPosition();
	}
	
	synchronized void setDefaultPosition(Position defaultPosition) {
		this.defaultPosition = defaultPosition;
	}
	
	public synchronized Rect getVisibleArea() {
		return visibleArea;
	}
	
	/**
	 * While LOADING, it posts an error event to the script and then throws. Otherwise it creates
	 * the properties on first use, sized to the screen in dip.
	 */
	public synchronized ExpandProperties getExpandPropertiesObject() throws IllegalStateException {
		if (state == InternalState.LOADING) {
			onError("getExpandProperties called while state is still loading",  "getExpandProperties");
			throw new IllegalStateException("Cannot be called while state == loading");
		}
		
		if (expandProperties == null) {
			Context context = getAdContext();
			Point screenSize = Utils.getScreenSize(context);
			
			expandProperties = new ExpandProperties(
					Utils.dipFromPix(context, screenSize.x), Utils.dipFromPix(context, screenSize.y), null); 
		}
		
		return expandProperties;
	}
	
	public synchronized void setOrientationPropertiesListener(WeakReference<OrientationPropertiesListener> orientationListener) {
		this.orientationListener = orientationListener;
	}
	
	public synchronized OrientationProperties getOrientationPropertiesObj() {
		return orientationProperties;
	}
	
	public synchronized Size getMaxSizeObj() {
		return maxSize;
	}
	
	public synchronized Size getScreenSizeObj(){
		return screenSize;
	}
	
	public synchronized ResizeProperties getResizePropertiesObj() {
		return resizeProperties;
	}
	
	/**
	 * Measures the ad view in DEFAULT state and for full-screen placements, and the web view
	 * otherwise. It returns null when the ad view has been collected.
	 */
	public synchronized Position getCurrentPositionObj() {
		Position position;
		
		if ((state == InternalState.DEFAULT) || (placementType == AdType.INTERSTITIAL || placementType == AdType.SPLASH_AD)) {
			AdView adView = this.adView.get();
			position = adView == null ? null : getPositionForView(adView);
		} else {
			position = getPositionForView(container);
		}
		
		return position;
	}
	
	/**
	 * Window coordinates in pixels are made relative to the visible area for inline ads that are
	 * not expanded, then all values are converted to dip. For example, a view at (40, 300) with a
	 * visible area starting at left 0, top 75 becomes (40, 225) before conversion.
	 */
	Position getPositionForView(View positionObj) {
		int[] positionArray = new int[2];
		positionObj.getLocationInWindow(positionArray);
		
		// Full-screen placements and expanded ads keep raw window coordinates.
		if ((placementType == AdType.SPLASH_AD || placementType == AdType.INTERSTITIAL) || (state == InternalState.EXPANDED || state == InternalState.EXPANDED_WEBVIEW_LOADING)) {
		} else {
			positionArray[0] = positionArray[0] - visibleArea.left;
			positionArray[1] = positionArray[1] - visibleArea.top;
		}
		
		Context context = getAdContext();		
		return new Position(Utils.dipFromPix(context, positionArray[0]), Utils.dipFromPix(context, positionArray[1]), Utils.dipFromPix(context, positionObj.getWidth()), Utils.dipFromPix(context, positionObj.getHeight()));
	}
	
	public synchronized Position getDefaultPositionObj() {
		return defaultPosition;
	}
	
	public synchronized AdType getPlacementTypeObj() {
		return placementType;
	}
	
	private void addDownloadListener(DownloadImageHandlerListener downloadListener) {
		if (downloadListeners == null) {
			downloadListeners = new ArrayList<>();
		}
		
		downloadListeners.add(downloadListener);
	}
	
	void removeDownloadListener(DownloadImageHandlerListener downloadListener) {
		if (downloadListeners != null) {
			downloadListeners.remove(downloadListener);
		}
	}

	/**
	 * The listener is added to the list before the download starts, so it is already held when the
	 * handler calls back.
	 */
	void downloadImage(String url) {
		DownloadListener listener = new DownloadListener(this);
		addDownloadListener(listener);
		
		new DownloadImageHandler(listener, getAdContext().getApplicationContext(), url).startDownload();
	}
	
	/**
	 * The listener is read when this is called and then held strongly by the posted runnable until
	 * it runs.
	 */
	final void notifyCloseListener(InternalState state) {
		MRAIDListener mraidListener = this.mraidListener.get();
		if (mraidListener != null) {
			runOnMainThread(new NotifyCloseRunnable(this, mraidListener, state));
		}
	}

	@Override
	public void onMraidFirstCall() {
		notifyMraidAdDetected();
	}

	public void onMraidJsRequested() {
		notifyMraidAdDetected();
	}

	/**
	 * The listener runs at most once. The flag is set even when no listener is present, so a
	 * listener set later is never called.
	 */
	private void notifyMraidAdDetected() {
		if (mraidAd == false) {
			mraidAd = true;

			MraidAdDetectListener listener = adDetectListener.get();
			if (listener != null) {
				listener.onMraidAdDetected();
			}
		}
	}

	public boolean isMraidAd() {
		return mraidAd;
	}
	
	public enum AdType {
		INLINE,
		INTERSTITIAL,
		SPLASH_AD;
	}
	
	public enum InternalState {
		LOADING,
		DEFAULT,
		EXPANDED,
		RESIZED,
		HIDDEN,
		//reported to MRAIDListener as expanded, to the ad script as loading
		EXPANDED_WEBVIEW_LOADING,
		WEBVIEW_DESTROYED;
	}
	
	/**
	 * Listens for mraid ad detection
	 */
	public interface MraidAdDetectListener
	{
		/**
		 * Called the first time when MRAID ad is detected
		 */
		void onMraidAdDetected();
	}
	
	/**
	 * This class is used to process MRAID messages
	 */
	public interface MraidHandler {			
		/**
		 * Called when the ad closes
		 */
		void onClose();
		
		/**
		 * Called on the main thread through UseCustomCloseRunnable, with the value read when that
		 * runnable runs.
		 */
		void onUseCustomCloseChanged(boolean useCustomClose);
		
		/**
		 * Context visible to the user
		 */
		Context getVisibleContext();
	}
}
