package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.SocialNetwork;

/**
 * This interface defines callback methods triggered by changes in the underlying data source linked to the view managed by {@link TouitListManager}
 */
public interface TouitListManagerListener<N extends SocialNetwork> {
	/**
	 * Just before the data content is changed
	 */
	void onTouitListManagerDataAboutToChange();

	/**
	 * The data has changed
     *
	 * @param hasData does the new data still contain data
	 */
	void onTouitListManagerDataChanged(boolean hasData);

    /**
     * When a new {@link com.bridatra.socialapi.TouitId} is inserted in the {@link com.bridatra.socialapi.TouitList}
     */
    void onTouitListManagerTouitInserted();
}
