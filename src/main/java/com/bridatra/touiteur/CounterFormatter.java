/*
 * Puts a column's count and stream status into its title view.
 */
package com.bridatra.touiteur;

import android.support.annotation.NonNull;
import android.widget.TextView;

public interface CounterFormatter {

	public void setCounter(@NonNull TextView siteTitle, boolean isColumnVisible, int size, @NonNull StreamStatus streamState);

}
