package com.bridatra.touiteur.touits;

/**
 * Handed by a column to its {@link TouitListManager}, for the touits waiting to be shown.
 */
public interface PendingTouitsListener {
}
