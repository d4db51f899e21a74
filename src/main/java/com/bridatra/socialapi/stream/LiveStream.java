/*
 * Marker interface for one network's live stream; declares no methods.
 */
package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.SocialNetwork;

public interface LiveStream<N extends SocialNetwork> {

}
