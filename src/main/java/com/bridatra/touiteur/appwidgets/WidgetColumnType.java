/*
 * Kinds of column a widget can show; declaration order sets list positions.
 */
package com.bridatra.touiteur.appwidgets;

public enum WidgetColumnType {
    TIMELINE,
    TIMELINE_MENTIONS,
    MENTIONS,
    MESSAGES,
    FACEBOOK
}
