/*
 * Enumerates five widget modes, from timelines and mentions to messages and Facebook.
 */
package com.bridatra.touiteur.appwidgets;

public enum WidgetMode {
	TIMELINE,
	TIMELINE_MENTIONS,
	MENTIONS,
	MESSAGES,
	FACEBOOK;
}
