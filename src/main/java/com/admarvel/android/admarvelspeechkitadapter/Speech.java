/*
 * Bridges JavaScript running in an AdMarvelInternalWebView to a speech engine and to audio
 * playback. Each method marked @JavascriptInterface first gets the web view from a weak reference.
 * The speech methods, the event listeners and the query methods only act while that view exists
 * and isSignalShutdown() is false. Speech calls go through the AdMarvelSpeechKit singleton:
 * authorize with the static server settings, call initializeSpeechKit with this object as
 * listener, then act on the NuanceSpeechKit it returns. Page script names its callback functions
 * through registerSpeechKitEvents, and the listener methods later run them by injecting
 * "window.<name>(...)" into the web view.
 */
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.admarvel.android.ads.AdMarvelInternalWebView;
import com.admarvel.android.util.Logging;
import com.admarvel.speechkit.speech.Abstract;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the object page script calls into and as the listener that initializeSpeechKit
 * registers, so engine events come back through the on... methods below.
 */
public class Speech extends Abstract implements NuanceSpeechKit.Listener {
	
	/**
	 * Held weakly, like the web view, so this bridge does not keep the view's Context alive. It
	 * stays null after the no-argument constructor until initSpeechMembers runs.
	 */
	private WeakReference contextReference;
	/**
	 * Last level passed to onAudioLevelUpdate. getAudioLevel returns this cached value, so it
	 * reads 0.0 until the first update arrives.
	 */
	private double currentAudioLevel;
	
	/**
	 * Connection settings read by every authorize call. authorizeSpeechkit overwrites them from
	 * page script, and because they are static every Speech instance shares them. SPEECH_KIT_PORT
	 * is parsed with Integer.parseInt each time it is used.
	 */
	public static String SPEECH_KIT_SERVER = "";
	public static String SPEECH_KIT_PORT = "";
	public static String SPEECH_KIT_APP_ID = "";
	public static String SPEECH_KIT_APPLLICATION_KEY = "";
	/**
	 * Passed to initializeSpeechKit, together with siteId, on every speech call that initializes
	 * the kit.
	 */
	private String adId;
	private String siteId;
	
	/**
	 * Leaves both weak references unset. initSpeechMembers must run before any bridge method,
	 * since every method dereferences the web view reference.
	 */
	public Speech() {
		
	}
	
	/**
	 * Stores the view and its Context weakly. The view must be non-null because getContext is
	 * called on it at once.
	 */
	public Speech(AdMarvelInternalWebView adMarvelInternalWebView, String adId, String siteId) {
		adMarvelInternalWebViewReference = new WeakReference(adMarvelInternalWebView);
		contextReference = new WeakReference(adMarvelInternalWebView.getContext());
		this.adId = adId;
		this.siteId = siteId;
	}

	/**
	 * Gives an instance built with the no-argument constructor the same setup as the
	 * three-argument one. Calling it again rebinds the bridge to another view and ids.
	 */
	public void initSpeechMembers(AdMarvelInternalWebView adMarvelInternalWebView, String adId, String siteId) {
		adMarvelInternalWebViewReference = new WeakReference(adMarvelInternalWebView);
		contextReference = new WeakReference(adMarvelInternalWebView.getContext());
		this.adId = adId;
		this.siteId = siteId;
	}
	
	/**
	 * Names of page-script functions, set by registerSpeechKitEvents. While one is null or empty,
	 * the matching listener event injects nothing.
	 */
	public String audioLevelChangeCallback = null;
	
	public String backgroundAudioLevelCallback = null;
	
	public String recognitionResultCallback = null;
	
	public String voiceErrorCallback = null;
	
	public String voiceStateChangeCallback = null;
	
	public String customVoiceWordsAddedCallback = null;
	
	public String customVoiceWordsDeletedCallback = null;
	
	/**
	 * Authorizes, re-initializes the kit with this listener, then stops current actions before
	 * speaking, so a new request ends any earlier one. spk is fetched before initializeSpeechKit
	 * runs, so it is whatever instance getSpeechKit returned at that moment.
	 */
	@JavascriptInterface
	public void textToSpeech(String text, String speakerName) {
		
		Logging.log("textToSpeech");
		
		AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
		
		AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		
		if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
			if(adMarvelSpeechKit != null) {
				try {
					// Integer.parseInt runs before authorize is entered, so the catch covers only
					// the port parse and authorize. After a failure, execution still goes on to
					// initialization and speech.
					adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
				} catch (NumberFormatException e) {
					// non-numeric port: authorization is skipped
				} 
				NuanceSpeechKit spk = adMarvelSpeechKit.getSpeechKit();
				if(contextReference != null) {
					adMarvelSpeechKit.initializeSpeechKit(this, (Context) contextReference.get(), adId, siteId);
				}
				if(spk != null) {
					spk.stopActions();
					spk.textToSpeech(text, speakerName);
				}
			}
		}
	}
	
	/**
	 * Unlike textToSpeech, a single try block covers the whole sequence. A non-numeric port or a
	 * null kit therefore stops the call before recording starts, and the exception is swallowed
	 * without logging.
	 */
	@JavascriptInterface
	public void startRecording(String locale) {
		AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
			Logging.log("startRecording");
			AdMarvelSpeechKit admarvelSpeechKit = AdMarvelSpeechKit.getInstance();
			try
			{
				admarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
				NuanceSpeechKit spk = admarvelSpeechKit.getSpeechKit();
				admarvelSpeechKit.initializeSpeechKit(this,  (Context)contextReference.get(), adId, siteId);
				spk.stopActions();
				spk.startRecording(locale);
			} catch (NumberFormatException e) {
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Shared worker for addCustomVoiceWords and deleteCustomVoiceWords. Here stopActions runs
	 * before initializeSpeechKit, the reverse of the order used in startRecording.
	 */
	@JavascriptInterface
	private void addOrRemoveCustomWords(boolean isAddWords, String customWordsList) {
		
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("addOrRemoveCustomWords");
				final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
				adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
				NuanceSpeechKit spk = adMarvelSpeechKit.getSpeechKit();
				spk.stopActions();
				adMarvelSpeechKit.initializeSpeechKit(this,(Context)contextReference.get(), adId, siteId);
				// Splits on commas and trims each entry: " a, b ,c" gives ["a","b","c"]. Inner
				// empty entries stay, so "a,,b" gives ["a","","b"], while split drops trailing
				// ones, so "a,b," gives ["a","b"]. A null list throws, and the catch logs it.
				String [] customWords = customWordsList.split(",");
				for (int i = 0; i < customWords.length; i++) {
					customWords[i] = customWords[i].trim();
				}
				spk.updateCustomWords(isAddWords?NuanceSpeechKit.CustomWordsOp.Add:NuanceSpeechKit.CustomWordsOp.Remove, customWords);
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Checks the web view, logs the list, then delegates with the add flag. addOrRemoveCustomWords
	 * repeats the same view check itself.
	 */
	@JavascriptInterface
	public void addCustomVoiceWords(String customWordsList) {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("Adding custom words: '" + customWordsList + "'");
				addOrRemoveCustomWords(true, customWordsList);
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Mirror of addCustomVoiceWords that passes false, so the words go through
	 * CustomWordsOp.Remove.
	 */
	@JavascriptInterface
	public void deleteCustomVoiceWords(String customWordsList) {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("Deleting custom words: '" + customWordsList + "'");
				addOrRemoveCustomWords(false, customWordsList);
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Releases the kit without authorizing or initializing first. A null kit throws
	 * NullPointerException, which the catch logs. Later speech calls run initializeSpeechKit
	 * again.
	 */
	@JavascriptInterface
	public void releaseVoice() {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("releaseVoice");
				final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
				NuanceSpeechKit spk = adMarvelSpeechKit.getSpeechKit();
				spk.release();
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Ends a recording begun by startRecording. No authorize, initialize or stopActions call
	 * happens here.
	 */
	@JavascriptInterface
	public void endRecording() {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("endRecording");
				final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
				NuanceSpeechKit spk = adMarvelSpeechKit.getSpeechKit();
				spk.endRecording();
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Returns the level cached by onAudioLevelUpdate rather than querying the kit. Returns 0.0
	 * when the view is gone or shut down.
	 */
	@JavascriptInterface
	public double getAudioLevel() {
		double audioLevel = 0.0;
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("getAudioLevel");
				audioLevel = currentAudioLevel;
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
		return audioLevel;
	}
	
	/**
	 * Same authorize-then-initialize sequence as textToSpeech, but with no stopActions call before
	 * the start. A non-numeric port here aborts the whole call through the outer catch.
	 */
	@JavascriptInterface
	public void startSampleRecording() {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("startSampleRecording");
				final AdMarvelSpeechKit adMarvelSpeechKit = AdMarvelSpeechKit.getInstance();
				if(adMarvelSpeechKit != null) {
					adMarvelSpeechKit.authorize(SPEECH_KIT_APP_ID, SPEECH_KIT_APPLLICATION_KEY, SPEECH_KIT_SERVER, Integer.parseInt(SPEECH_KIT_PORT));
					NuanceSpeechKit spk = adMarvelSpeechKit.getSpeechKit();
					adMarvelSpeechKit.initializeSpeechKit(this,(Context)contextReference.get(), adId, siteId);
					spk.startSampleRecording();
				}
			
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
	}
	
	/**
	 * Builds the JSON array by hand, one object per result: two results give
	 * [{"score":80,"result":"yes"},{"score":20,"result":"yeah"}]. JSONObject.quote escapes quotes
	 * and control characters in each string. Returns "[]" when getResults() is null. Returns null
	 * when the view is gone or shut down, or when an exception is caught.
	 */
	@JavascriptInterface
	public String getRecognitionResults() {
		
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("getRecognitionResults");
				if(AdMarvelSpeechKit.getInstance().getSpeechKit().getResults() != null) {
					StringBuilder json = new StringBuilder(1024);
					json.append('[');
					// Writes a comma before every element except the first, so the array never
					// ends with a trailing comma.
					boolean first = true;
					for (NuanceSpeechKit.Result r : AdMarvelSpeechKit.getInstance().getSpeechKit().getResults()) {
						if (first) {
							first = false;
						} else {
							json.append(',');
						}
						json.append('{')
							.append("\"score\":").append(r.getResultScore()).append(',')
							.append("\"result\":").append(JSONObject.quote(r.getResultString()))
							.append('}');
					}
					json.append(']');
					return json.toString();
				}
				else {
					return new JSONArray().toString();
				}
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the state's toString() text. Returns null when the view is gone or shut down, or
	 * when a null kit or state throws NullPointerException into the catch.
	 */
	@JavascriptInterface
	public String getVoiceState() {
		try {
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null != adMarvelInternalWebView && false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("state getting called"+ AdMarvelSpeechKit.getInstance().getSpeechKit());
				NuanceSpeechKit.State status = AdMarvelSpeechKit.getInstance().getSpeechKit().getState();
				return status.toString();
			}
		}
		catch (Exception e) {
			Logging.log("Exception" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Hands playback to the web view. URLs containing "android.resource" are rewritten to name a
	 * raw resource by numeric id. Other URLs pass through noramlizeUrl and are refused with
	 * raiseError("Invalid url", "playAudio") when URLUtil.isValidUrl fails. The float period is
	 * truncated to int when passed on.
	 */
	@JavascriptInterface
	public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position, String startStyle, String stopStyle, float positionUpdatePeriodMs) {
		
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
			Logging.log("playAudio: url: " + url + " autoPlay: " + autoPlay + " controls: " + controls + " loop: " + loop
					+" position: "+position+" startStyle: "+startStyle +
					" stopStyle: "+ stopStyle + " positionUpdatePeriodMs: "+positionUpdatePeriodMs);
	
			if(url.contains("android.resource")) {
				// Takes the text after the last slash and drops an extension only when a dot
				// follows that slash. "…/raw/song.mp3" gives "song". In "…x.y/raw/song" the last
				// dot comes before the last slash, so the name stays "song".
				String fileName = url.substring(url.lastIndexOf("/")+1, url.lastIndexOf(".") > url.lastIndexOf("/") ? url.lastIndexOf(".") : url.length());
				// Stays -1 if getIdentifier throws. getIdentifier returns 0 when no raw resource
				// has that name. Either number goes into the URL unchanged.
				int resourceId = -1;
				try {
					resourceId = adMarvelInternalWebView.getContext().getResources().getIdentifier(fileName, "raw", adMarvelInternalWebView.getContext().getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}   
				url = "android.resource://" + ((AdMarvelInternalWebView) adMarvelInternalWebViewReference
						.get()).getContext().getPackageName() + "/" + resourceId;

				((AdMarvelInternalWebView) adMarvelInternalWebViewReference
						.get()).playAudio(url, autoPlay, controls, loop, position, startStyle, stopStyle, (int)positionUpdatePeriodMs);
				return;
			}
			url = noramlizeUrl(url);
			if(!URLUtil.isValidUrl(url)) {
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference
						.get()).raiseError("Invalid url", "playAudio");
				return;
			}
			else {
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference
					.get()).playAudio(url, autoPlay, controls, loop, position, startStyle, stopStyle, (int)positionUpdatePeriodMs);
			}
		}
	}

	/**
	 * Applies the same normalization and validation as the non-resource path of playAudio.
	 * android.resource URLs get no special rewriting here.
	 */
	@JavascriptInterface
	public void cacheAudio(String url) {
		
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
			Logging.log("cacheAudio");
			url = noramlizeUrl(url);
			if(!URLUtil.isValidUrl(url)) {
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference
						.get()).raiseError("Invalid url", "cacheAudio");
				return;
			}
			else {
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference
						.get()).cacheAudio(url);
			}
		}
	}
	
	@JavascriptInterface
	public void stopAudio() {

		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
			Logging.log("stopAudio");
			((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).stopAudio();
		}
	}
	
	/**
	 * Returns 0 when the view is shut down. Otherwise it returns whatever position the web view
	 * reports.
	 */
	@JavascriptInterface
	public int getAudioPosition() {
		int audioPosition = 0;
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
			Logging.log("getAudioPosition");
			audioPosition = ((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).getAudioPosition();
		}
		return audioPosition;
	}
	
	/**
	 * Only stores the settings; nothing is sent until the next speech method calls authorize. The
	 * parameter order here (appid, appkey, port, server) differs from the argument order passed to
	 * authorize. Nothing is validated, so a non-numeric port only surfaces later in
	 * Integer.parseInt.
	 */
	@JavascriptInterface
	public void authorizeSpeechkit(String appid,String appkey,String port,String server)
	{
			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
				Logging.log("authorizeSpeechkit");
				SPEECH_KIT_SERVER = server;
				SPEECH_KIT_PORT = port;
				SPEECH_KIT_APP_ID = appid;
				SPEECH_KIT_APPLLICATION_KEY = appkey;
			}
		
	}
	
	/**
	 * Maps an event name to the page function to call. Seven speech events set fields here, and
	 * the four audio events set callback fields on the web view itself. Null or empty arguments
	 * and unknown names are ignored. Registering a name again replaces the earlier function.
	 */
	@JavascriptInterface
	public void registerSpeechKitEvents(String eventname, String function)
	{

			final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
			
			if (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown()) {
				if(eventname != null && eventname.length() > 0 && function != null && function.length() > 0) {
					if(eventname.equals("audioLevelChange")) {
						audioLevelChangeCallback = function;
					}
					else if(eventname.equals("backgroundAudioLevel")) {
						backgroundAudioLevelCallback = function;
					}
					else if(eventname.equals("recognitionResult")) {
						recognitionResultCallback = function;
					}
					else if(eventname.equals("voiceError")) {
						voiceErrorCallback = function;
					}
					else if(eventname.equals("voiceStateChange")) {
						voiceStateChangeCallback = function;
					}
					else if(eventname.equals("customVoiceWordsAdded")) {
						customVoiceWordsAddedCallback = function;
					}
					else if(eventname.equals("customVoiceWordsDeleted")) {
						customVoiceWordsDeletedCallback = function;
					}
					else if(eventname.equals("audioStarted")) {
						adMarvelInternalWebView.audioStartedCallback = function;
					}
					else if(eventname.equals("audioCached")) {
						adMarvelInternalWebView.audioCachedCallback = function;
					}
					else if(eventname.equals("audioCompleted")) {
						adMarvelInternalWebView.audioCompletedCallback = function;
					}
					else if(eventname.equals("audioPositionChange")) {
						adMarvelInternalWebView.audioPositionChangeCallback = function;
					}
				}
			}
	}
	
	/**
	 * Does nothing, so registered callback names stay in place.
	 */
	@Override
	public void stopAllListeners() {
		
	}
	
	/**
	 * Caches the level before checking for a callback, so getAudioLevel works even when no
	 * function is registered. The value is appended using Java's double formatting: 0.25 with
	 * callback fn injects "window.fn(0.25);".
	 */
	@Override
	public void onAudioLevelUpdate(double audioLevel) {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("fireAudioLevelChange: " + audioLevel);
			currentAudioLevel = audioLevel;
			if(audioLevelChangeCallback != null && audioLevelChangeCallback.length() > 0) {
				String jsString = "window."+audioLevelChangeCallback +"("+ audioLevel +");";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
	/**
	 * Works like onAudioLevelUpdate but sends the sample level to backgroundAudioLevelCallback and
	 * caches nothing.
	 */
	@Override
	public void onAudioSampleUpdate(double sampleLevel) {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("onAudioSampleUpate: " + sampleLevel);
			if(backgroundAudioLevelCallback != null && backgroundAudioLevelCallback.length() > 0) {
				String jsString = "window."+backgroundAudioLevelCallback +"("+ sampleLevel +");";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
	/**
	 * Calls the registered function with no arguments. Page script reads the results themselves
	 * through getRecognitionResults.
	 */
	@Override
	public void onResults() {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("onrecognitionResults: ");
			if(recognitionResultCallback != null && recognitionResultCallback.length() > 0) {
				String jsString = "window."+recognitionResultCallback +"();";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
	/**
	 * Injects the voiceError function with no arguments. Unlike the other events, it logs nothing.
	 */
	@Override
	public void onError() {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			if(voiceErrorCallback != null && voiceErrorCallback.length() > 0) {
				String jsString = "window."+voiceErrorCallback +"();";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
		
	}
	
	/**
	 * Logs the new state but does not pass it to the page function. Script reads it with
	 * getVoiceState.
	 */
	@Override
	public void onStateChange(NuanceSpeechKit.State status) {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("setStatus = " + status.toString());
			if(voiceStateChangeCallback != null && voiceStateChangeCallback.length() > 0) {
				String jsString = "window."+voiceStateChangeCallback +"();";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
	/**
	 * Runs the customVoiceWordsAdded function with no arguments while the view is live.
	 */
	@Override
	public void onCustomWordsAdded() {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("onCustomWordsAdded");
			if(customVoiceWordsAddedCallback != null && customVoiceWordsAddedCallback.length() > 0) {
				String jsString = "window."+customVoiceWordsAddedCallback +"();";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
	/**
	 * Runs the customVoiceWordsDeleted function with no arguments while the view is live.
	 */
	@Override
	public void onCustomWordsDeleted() {
		final AdMarvelInternalWebView adMarvelInternalWebView = (AdMarvelInternalWebView) adMarvelInternalWebViewReference.get();
		if (null != adMarvelInternalWebView && (null == adMarvelInternalWebView || false == adMarvelInternalWebView.isSignalShutdown())) {
			Logging.log("onCustomWordsDeleted");
			if(customVoiceWordsDeletedCallback != null && customVoiceWordsDeletedCallback.length() > 0) {
				String jsString = "window."+customVoiceWordsDeletedCallback +"();";
				((AdMarvelInternalWebView) adMarvelInternalWebViewReference.get()).injectJavaScript(jsString);
			}
		}
	}
	
}
