/*
 * Looks up a video's thumbnails by requesting its metadata XML for the stored id, parsing it with
 * the platform DOM parser and reading the small and large thumbnail URLs. The task is checked for
 * cancellation before the download and after parsing. Parse and I/O failures are logged rather
 * than thrown.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class VimeoURLFinder implements URLFinder {

	/**
	 * Video id inserted into the request path.
	 */
	private final String uUUID;

	public VimeoURLFinder(final String urlUUID) {
		uUUID = urlUUID;
	}

	/**
	 * Returns null when the task was cancelled, otherwise a two-element array {preview, large} in
	 * which either entry may be null.
	 */
	@Override
	public String[] getBitmapURL(AsyncTask<URLFinder,Integer,String[]> task) {

		String previewURL=null;
		String largeURL=null;

		try {


			//http://vimeo.com/api/v2/video/<id>.xml
			URL url = new URL("http://vimeo.com/api/v2/video/"+uUUID+".xml");
			//open a connection to that source
			URLConnection urlConnection = url.openConnection();

			// openConnection does not connect yet; the network read happens in getInputStream
			// during parse, so this check runs before any download.
			if (task.isCancelled())
				return null;

			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(urlConnection.getInputStream());

			if (task.isCancelled())
				return null;

			doc.getDocumentElement().normalize();
			final NodeList nm = doc.getElementsByTagName("video");
			// The first video element that has a non-null small thumbnail wins, and the loop
			// breaks there.
			for(int i=0;i<nm.getLength();i++) {
				final Node fstNode = nm.item(i);
				if(fstNode.getNodeType() == Node.ELEMENT_NODE) {
					final Element fstElmnt = (Element) fstNode;
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("thumbnail_small");
					if (fstNmElmntLst.getLength()<=0)
						continue;
					Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
					NodeList fstNm = fstNmElmnt.getChildNodes();
					// The URL is the text of the first child node of thumbnail_small.
					final String imgURL = fstNm.item(0).getNodeValue();
					TouiteurLog.d(false, "found vimeo URL "+imgURL+" from "+fstNmElmnt.getNodeName()+" type "+fstNmElmnt.getNodeType());
					if (imgURL==null)
						continue;

					previewURL = imgURL;

					// The large thumbnail is optional; largeURL stays null when the element is
					// absent.
					fstNmElmntLst = fstElmnt.getElementsByTagName("thumbnail_large");
					if (fstNmElmntLst.getLength()>0) {
						fstNmElmnt = (Element) fstNmElmntLst.item(0);
						fstNm = fstNmElmnt.getChildNodes();
						largeURL = fstNm.item(0).getNodeValue();
						TouiteurLog.d(false, "found vimeo URL large preview "+largeURL);
					}
					break; // go out of it
				}
			}
			TouiteurLog.d(false, "done parsing XML");

		} catch (ParserConfigurationException e) {
			TouiteurLog.w(false, "vimeo exception", e);
		} catch (SAXException e) {
			TouiteurLog.w(false, "vimeo exception", e);
		} catch (IOException e) {
			TouiteurLog.w(false, "vimeo exception", e);
		}

		return new String[] { previewURL, largeURL };
	}
}
