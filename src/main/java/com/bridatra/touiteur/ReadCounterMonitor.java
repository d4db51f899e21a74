/*
 * Callback asked to mark the given tweet column as read.
 */
package com.bridatra.touiteur;

interface ReadCounterMonitor {
  public void markColumnAsRead(FragmentTouitColumn touitColumn);
}
