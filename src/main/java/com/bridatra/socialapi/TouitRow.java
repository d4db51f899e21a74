package com.bridatra.socialapi;

/**
 * A row of a touit list: a touit, or one of the list's own rows (has-more, save-list...).
 */
public interface TouitRow extends HasMoreMarker {
}
