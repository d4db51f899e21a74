/*
 * Asks a fixed status endpoint whether a fallback notice is active, turns the JSON reply into a
 * TwitterFallbackInformation, and builds the dialog that shows its message. getInformations chains
 * the steps: open a connection, require HTTP 200, read the body, then parse it. TwitterFallbackApi
 * calls it on a worker thread and later asks getAlertDialog for a dialog, showing it only when the
 * parsed information carries a message.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.ThemedDialogs;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.touiteur.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFallbackHTTP {
    private static final String TAG = "Social_Fallback";

	protected static final String POSTUP_URL = "https://api.fallback.example/twitterclient/v1/status/client?platform=Android";
	private URL mDataUrl;
	
	public TwitterFallbackHTTP() {
		setDataUrl(POSTUP_URL);
	}
	
	/**
	 * On a malformed URL the error is logged and mDataUrl keeps its previous value, which is null
	 * when called from the constructor.
	 */
	protected void setDataUrl(final String url) {
		try {
			mDataUrl = new URL(url);
		} catch (MalformedURLException e) {
			AppLogger.getInstance().d(TAG, "Malformed URL"+e.getMessage());
		}
	}
	
	protected URL getDataUrl() {
		return mDataUrl;
	}
	
	public TwitterFallbackInformation getInformations() throws IOException, Exception {
		final URLConnection c = getTwitterStatusUrlConnection(mDataUrl);
		final int responseCode = getResponseCode(c);
		if (responseCode==HttpURLConnection.HTTP_OK) {
			return formatFallbackInformations(getResponseStringFormatted(c));
		}
		// Reached for any status other than 200, including 0 when the code could not be read.
		throw new Exception("Wrong response Code, <200> expected, get <"+responseCode+">");
		
	}
	
	protected URLConnection getTwitterStatusUrlConnection (final URL attachedAsset) throws IOException {
	    return attachedAsset.openConnection();
	   
	}
	
	/**
	 * Expects an HTTP connection; an IOException while reading the status is logged and turned
	 * into 0, so getInformations reports it as a wrong code.
	 */
	protected int getResponseCode (URLConnection urlConnection) {
		HttpURLConnection urlc = (HttpURLConnection) urlConnection;
		try {
			return urlc.getResponseCode();
		} catch (IOException e) {
			AppLogger.getInstance().d(TAG, "failed to get response code " +e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Extract data from the HTTP input stream
	 */
	protected String getResponseStringFormatted (final URLConnection urlConnection) {
        final StringBuilder response = new StringBuilder();
		BufferedReader bufferReader;
		InputStream input;
		String line;
		try {
            input = urlConnection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(input));
            
            // Lines are concatenated without line breaks. After an IOException the text read so
            // far, possibly empty, is returned.
            while ((line = bufferReader.readLine()) != null) {
                response.append(line);
            }
            bufferReader.close();
            input.close();
		}catch(NullPointerException ignore) {
			
		} catch (IOException e) {
			AppLogger.getInstance().e(TAG, "IOException : "+e.getMessage());
		}
        return response.toString();
	}
	
	protected TwitterFallbackInformation formatFallbackInformations(String response) {
		try {
			JSONObject root = new JSONObject(response);
			// optString and optBoolean give empty text and false for missing keys, so a reply
			// without a status yields information with the fallback off. A body that is not a JSON
			// object gives null.
			String statusMessage = root.optString("status");
			boolean webViewEnabled = root.optBoolean("webViewEnabled");
			String webViewUrl = root.optString("webViewUrl");
			return new TwitterFallbackInformation(statusMessage, webViewEnabled, webViewUrl);
		} catch (JSONException e) {
			AppLogger.getInstance().e(TAG, "JsonException parsing fallback informations : " +e.getMessage());
			return null;
		}
	}
    
    public AlertDialog getAlertDialog(TwitterFallbackInformation info, DialogInterface.OnClickListener listener) {
        // Uses the application context from SocialApi; the OK button runs the given listener,
        // which in TwitterFallbackApi opens the information's web view URL.
        final ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(SocialApi.getContext());
        builder.setTitle(R.string.technical_issues);
        builder.setMessage(info.getStatusMessage());
        builder.setPositiveButton(android.R.string.ok, listener);
        return builder.createDialog();
    }
}
