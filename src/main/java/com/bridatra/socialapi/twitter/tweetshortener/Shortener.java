/*
 * Base for long-tweet expanders: subclasses find a service id in a status with getId and rebuild
 * the full text with getText, fetching it through getInputStreamReader and then getResponseString,
 * which drains and closes the reader.
 */
package com.bridatra.socialapi.twitter.tweetshortener;

import android.text.Spannable;

import com.bridatra.Utils;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;

public abstract class Shortener {
	abstract String getId(StringUrlSpan text);
	abstract StringUrlSpan getText(Spannable text, String id);
	
	protected InputStreamReader getInputStreamReader(URI uri) throws IOException {
        URLConnection uc = Utils.getUrlConnection(TouitContext.getContext(), uri);
        uc.setConnectTimeout(10000);
        uc.setDefaultUseCaches(false);
        uc.setUseCaches(false);
        uc.connect();
        InputStream urlStream = uc.getInputStream();
        return new InputStreamReader(urlStream);

	}

	protected StringBuilder getResponseString(BufferedReader reader) throws IOException {
		StringBuilder xmlString = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Newlines go only between lines, so the result has no trailing newline, and an empty
			// response yields an empty builder.
			if (xmlString.length() != 0)
				xmlString.append('\n');
			xmlString.append(line);
		}
		reader.close();
		return xmlString;
	}
}
