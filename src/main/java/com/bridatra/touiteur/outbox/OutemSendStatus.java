package com.bridatra.touiteur.outbox;

import android.net.Uri;
import android.os.Parcelable;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;

import java.util.List;

/**
 * An outgoing status as seen by the outbox: text, media, target user and, once sent, the resulting
 * touit.
 */
public interface OutemSendStatus<N extends Object> extends Parcelable {
	TimeStampedTouit<N> getTouit();

	TouitId<N> getTouitId();

	User<N> getUser();

	List<Uri> getMediaUris();

	String getText();

	Account<N> getAccount();

	/**
	 * @return the link of the touit quoted by this status, null when it quotes none
	 */
	String getQuotedInfo();
}
