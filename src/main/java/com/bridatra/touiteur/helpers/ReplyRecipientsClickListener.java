/*
 * Replaces the selection dialog of ReplyRecipients: a click lists the ordered recipients,
 * in-reply-to user first, through AppUtils.showLinkListDialog, and does nothing without an
 * activity.
 */
package com.bridatra.touiteur.helpers;

import android.view.View;

import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.TouiteurActivity;

public final class ReplyRecipientsClickListener extends ReplyRecipients {
	
	private final TouiteurActivity composer;

	public ReplyRecipientsClickListener(TouiteurActivity activity) {
		composer = activity;
	}
	
	@Override
	public final void onClick(View v) {
		if (composer!=null)
			AppUtils.showLinkListDialog(composer, getOrderedRecipients());
	}
}
