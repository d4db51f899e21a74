/*
 * Holds the network-independent actions on a touit and the default rule for which actions are
 * offered; network subclasses call performAction here first and then handle their own cases. Each
 * performed action on a non-null touit is logged as an analytics event before it runs.
 */
package com.bridatra.touiteur.touits;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Basic touit actions
 */
public class TouitActions<T extends TimeStampedTouit<N>, N> {
	/**
	 * The actions that can be requested on a touit; which of them do anything depends on the
	 * performAction override in use.
	 */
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
		LINKS
	}

    protected TouitActions() {
	}

	public void performAction(@NonNull final TouitAction action, @NonNull final TouiteurActivity activity, @Nullable final T touit, final boolean fromConversation) {
        // A null touit does nothing, not even the analytics event.
        if (touit == null)
            return;
        Map<String, Object> map = new ArrayMap<>(2);
        map.put("action", action.name());
        // The event records the action name and the simple name of the touit's concrete class,
        // which tells the networks apart.
        map.put("source", touit.getClass().getSimpleName());
        AnalyticsManager.getInstance().logEvent("AppButton", map);

        // Only these six actions are handled here; the rest are left to subclasses and do nothing
        // at this level.
        switch (action) {
            case CLIPBOARD:
                TouitActions.copyToClipboard(activity, touit);
                break;
            case GEOTAG:
                MapWebView.showLocation(activity, touit.getGeoLocation().latitude, touit.getGeoLocation().longitude);
                break;
            case REPLIES:
                PlumeColumn.showReplies(activity, touit);
                break;
            case MUTE:
                AppUtils.showMuteDialog((Activity) activity, touit);
                break;
            case LINKS:
                AppUtils.showLinkDialog(activity, touit);
                break;
            case REPLY:
                ReplyHelper.replyTo(activity, touit, false);
                break;
        }
    }

    public boolean isActionAvailable(@NonNull final TouitAction action, @Nullable final TimeStampedTouit<N> touit) {
        if (touit == null)
            return false;
        // DELETE depends on the touit's own canDelete; any other action is offered for every
        // non-null touit.
        if (TouitAction.DELETE == action) {
            return touit.canDelete();
        }
        return true;
    }

    static void copyToClipboard(final Activity activity, TimeStampedTouit touit) {
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            String subject = activity.getString(R.string.share_subject, touit.getSender().getUserName());
            ClipData clip = ClipData.newPlainText(subject, touit.getLinkText().toString());
            clipboard.setPrimaryClip(clip);
            ToastUtils.showShortToast(activity, R.string.toast_copied);
        } catch (Throwable e) {
            ToastUtils.showShortToast(activity, R.string.toast_notcopied);
        }
    }

}
