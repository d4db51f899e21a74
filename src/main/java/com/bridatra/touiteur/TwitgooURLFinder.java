/*
 * Looks up a Twitgoo image by its id through the message-info XML API and returns its thumbnail
 * and full-size image addresses to the background task that calls it. The task's cancellation is
 * checked after the connection is opened and again after parsing, and a cancelled lookup returns
 * null rather than an array. Parser, XML and network errors are only logged, and the method then
 * returns an array of two nulls.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class TwitgooURLFinder implements URLFinder {

	/**
	 * Message id, appended as is to the info URL.
	 */
	private final String uUUID;

	public TwitgooURLFinder(final String uUUID) {
		this.uUUID = uUUID;
	}

	@Override
	public String[] getBitmapURL(AsyncTask<URLFinder,Integer,String[]> task) {

		String previewURL=null;
		String largeURL=null;

		try {


			//http://twitgoo.com/api/message/info/<id>
			URL url = new URL("http://twitgoo.com/api/message/info/"+uUUID);
			//open a connection to that source
			URLConnection urlConnection = url.openConnection();

			// Null here means "cancelled", unlike the two-null array returned when the lookup
			// fails.
			if (task.isCancelled())
				return null;

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(urlConnection.getInputStream());

			if (task.isCancelled())
				return null;

			doc.getDocumentElement().normalize();
			final NodeList nm = doc.getElementsByTagName("rsp");
			// Only the first rsp element whose status attribute equals "ok" is used. If none
			// qualifies, both URLs stay null.
			for(int i=0;i<nm.getLength();i++) {
				final Node fstNode = nm.item(i);
				final NamedNodeMap attr = fstNode.getAttributes();
				final Node resp = attr.getNamedItem("status");
				if (resp==null)
					continue;
				if (!resp.getNodeValue().equals("ok"))
					continue;


				if(fstNode.getNodeType() == Node.ELEMENT_NODE) {
					final Element fstElmnt = (Element) fstNode;
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("thumburl");
					// Takes the text of the first thumburl element, which assumes the element
					// exists and has a text child.
					Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
					NodeList fstNm = fstNmElmnt.getChildNodes();
					String imgURL = fstNm.item(0).getNodeValue();

					previewURL = imgURL;

					fstNmElmntLst = fstElmnt.getElementsByTagName("imageurl");
					fstNmElmnt = (Element) fstNmElmntLst.item(0);
					fstNm = fstNmElmnt.getChildNodes();
					imgURL = fstNm.item(0).getNodeValue();
					largeURL = imgURL;
					break; // go out of it
				}
			}
			TouiteurLog.d(false, "done parsing XML");

		} catch (ParserConfigurationException e) {
			TouiteurLog.w(false, "twitgoo exception", e);
		} catch (SAXException e) {
			TouiteurLog.w(false, "twitgoo exception", e);
		} catch (IOException e) {
			TouiteurLog.w(false, "twitgoo exception", e);
		}

		// Index 0 holds the preview URL and index 1 the full-size one. Either may be null.
		String[] result = new String[2];
		result[0] = previewURL;
		result[1] = largeURL;
		return result;
	}
}
