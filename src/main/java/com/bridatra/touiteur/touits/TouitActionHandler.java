/*
 * Carries out a user's action on a touit: each call first logs an analytics event naming the
 * action and the touit's class, then opens the matching screen or dialog. Only LINKS, GEOTAG,
 * CLIPBOARD, REPLY, REPLIES and MUTE are handled here; every other action ends after the event is
 * logged. canHandle rejects null touits and leaves DELETE to the touit itself, allowing everything
 * else. The clipboard copy reports success or failure with a toast.
 */
package com.bridatra.touiteur.touits;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import androidx.collection.ArrayMap;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.PlumeColumn;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ReplyHelper;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.widgets.MapWebView;

import java.util.Map;

public class TouitActionHandler<T extends TimeStampedTouit<N>, N> {

	public enum TouitAction {
		DIRECTMESSAGE,
		SHOW_PROFILE,
		SHARE,
		CLIPBOARD,
		MARK_SPAM,
		DELETE,
		GEOTAG,
		MUTE,
		REPLIES,
		RETWEET,
		REPLY,
		FAVORITE,
		CONVERSATION,
		LINKS;
	}

	/**
	 * Protected, so instances come only from subclasses or this package.
	 */
	protected TouitActionHandler() {
	}
	
	public void handleTouitAction(TouitAction action, TouiteurActivity callerActivity, T touit, boolean usePeer) {

		// Returns before logging, so a null touit records no analytics event.
		if (touit == null)
			return;

		// Sized for the two keys put below.
		Map<String, Object> datas = new ArrayMap<String, Object>(2);
		datas.put("action", action.name());
		datas.put("source", touit.getClass().getSimpleName());
		AnalyticsManager.getInstance().logEvent("AppButton", datas);

		switch (action) {
		case LINKS:
			AppUtils.showLinkDialog(callerActivity, touit);
			break;

		case GEOTAG:
			MapWebView.showLocation(callerActivity, touit.getGeoLocation().latitude, touit.getGeoLocation().longitude);
			break;

		case CLIPBOARD:
			copyToClipboard(callerActivity, touit);
			break;

		case REPLY:
			ReplyHelper.replyTo(callerActivity, touit, false);
			break;

		case REPLIES:
			PlumeColumn.showReplies(callerActivity, touit);
			break;

		case MUTE:
			AppUtils.showMuteDialog((Activity)callerActivity, touit);
			break;

		default:
			break;
		}
	}
	
	public boolean canHandle(TouitAction action, TimeStampedTouit<N> touit) {
		if (touit == null) return false;
		if (TouitAction.DELETE == action) return touit.canDelete();
		return true;
	}

	@SuppressLint("NewApi")
	private void copyToClipboard(Activity activity, T touit) {
		// Any failure, from the service lookup to building the clip, is caught so the user sees
		// the not-copied toast instead of an exception; the clip label is the share subject filled
		// with the sender's display name.
		try {
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.share_subject, touit.getSender().getDisplayName()), touit.getText().toString()));
			ToastUtils.showShortToast(activity, R.string.toast_copied);
		} catch (Throwable t) {
			ToastUtils.showShortToast(activity, R.string.toast_notcopied);
		}

	}
}
