/*
 * Receives the lifecycle of an update run: begin and end around a batch, per-touit acceptance,
 * done or failed reports, and stored-touit lookup.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface UpdateListener<N> {

    @NonNull
	Boolean isAccepted(@NonNull TimeStampedTouit<N> touit);

    void onUpdateDone(boolean tooLong, @NonNull Account<N> account, int listId);
	
	void onUpdateFailed(@NonNull Throwable t, @Nullable Account<N> account, @NonNull UpdateTask<?> thread);
	
	@Nullable
	TimeStampedTouit<N> getTouitAt(@NonNull Account<N> account, int mainType);
	
	void onUpdateBegin(int mainType);
	
	void onUpdateEnd();
}
