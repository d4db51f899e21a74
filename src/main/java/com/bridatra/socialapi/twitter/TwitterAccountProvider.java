/*
 * Supplies the Twitter account a list uses each time it loads.
 */
package com.bridatra.socialapi.twitter;

public interface TwitterAccountProvider {

	public abstract TwitterAccount getTwitterAccount();

}
