/*
 * Host callbacks for preview taps, showing the actions, browsing, and sharing the image URL.
 */
package com.bridatra.touiteur.pictures;

public interface PreviewActionsListener {

	public void onActionsShown();
	public void onPreviewTap();
	public void onBrowse();
	public void onShare(String uri);
}
