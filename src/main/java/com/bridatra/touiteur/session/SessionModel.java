/*
 * Joins key and value so one object can fill either role.
 */
package com.bridatra.touiteur.session;

public interface SessionModel extends SessionKey, SessionValue {
}
