/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.bridatra.socialapi;

public interface HasMoreMarker {

}
