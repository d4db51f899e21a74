/*
 * Builds the action row shown under an expanded touit: a links button and a "more" button that
 * opens a menu of actions on whichever touit is currently bound. The holder is reused, so setTouit
 * only swaps the mTouit reference, and every listener reads that field when it is clicked rather
 * than capturing a touit at creation. showMorePopup computes flags from the touit and the
 * registered accounts, hands them to ListAdapterMore to decide which entries appear, then
 * dispatches the chosen entry. Deleting and marking as spam each ask for confirmation first and
 * then delegate to mSettings.tweetActions.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import com.bridatra.touiteur.touits.TouitListManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.bridatra.AlertBuilder;
import com.bridatra.Toaster;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitType;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.widgets.MapWebView;

class ViewChildTweetAction extends ViewChildTouit {

	/**
	 * Touit currently bound by setTouit; null until the first bind, and replaced each time the row
	 * is reused.
	 */
	protected Touit mTouit;
	protected ViewTouitSettings mSettings;
	protected TouitListManager mManager;

	protected Button favorite;

	/**
	 * mView is inflated by the superclass, so the buttons can be looked up right after super;
	 * their listeners are attached once here and stay valid across rebinds.
	 */
	ViewChildTweetAction(LayoutInflater inflater, int iLayout, TouitListManager manager, ViewTouitSettings settings) {
		super(inflater, iLayout);
		this.mSettings = settings;
		this.mManager = manager;
		favorite = (Button) mView.findViewById(R.id.ButtonExpFav);

		final Button links = (Button)mView.findViewById(R.id.ButtonExpGetLinks);
		links.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping links before any touit is bound does nothing.
				if (mTouit != null)
					AppUtils.showLinkDialog(mSettings.activity, mTouit);
			}
		});

		final Button more = (Button) mView.findViewById(R.id.ButtonExpMore);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMorePopup();
			}
		});
	}

	/**
	 * textColor is ignored; binding only records the touit for later clicks.
	 */
	@Override
	void setTouit(Touit t, int textColor) {
		this.mTouit = t;
	}

	private void showMorePopup() {
		// Stays false for non-tweet touits, so the geotag entry is only offered for tweets
		// carrying a location.
		boolean hasGeoTagging = false;
		if (mTouit instanceof TouitTweet) {
			TouitTweet tti = (TouitTweet)mTouit;
			hasGeoTagging = tti.getGeoLocation()!=null;
		}

		// ourOwn below is true when the sender's screen name matches an account registered in the
		// app.
		AccountRegistry mAccounts = AccountRegistry.getInstance(mSettings.activity);

		// is that status sent by one of our accounts ?
		boolean ourOwn = mAccounts.getTwitterAccount(mTouit.getSenderScreenName())!=null;

		ListAdapterMore tm;
		// For tweets the last flag is true when the tweet is our own, or is neither protected nor
		// a direct message; for example, a protected tweet from someone else gives false. Other
		// touit types always pass true.
		if (mTouit instanceof TouitTweet) {
			TouitTweet tt = (TouitTweet)mTouit;
			tm = new ListAdapterMore(mSettings.activity, ourOwn, mSettings.isProfileActivity(), hasGeoTagging,
					ourOwn || (!tt.isProtected() && tt.getType()!=TouitType.TOUIT_DIRECT));
		} else {
			tm = new ListAdapterMore(mSettings.activity, ourOwn, mSettings.isProfileActivity(), hasGeoTagging, true);
		}

		// A final copy is needed because the anonymous listener below captures it.
		final ListAdapterMore more = tm;
		AlertBuilder.build(mSettings.activity, true)
		.setTitle(R.string.more_title)
		.setNegativeButton(android.R.string.cancel, null)
		.setAdapter(tm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// whichButton is a position in the adapter; since the entries vary with the flags
				// above, it is mapped back to an item constant before switching.
				switch(more.getItem(whichButton)) {
				case MORE_CLIPBOARD: {
					ClipboardManager clipboard = (ClipboardManager)mSettings.activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(mTouit.getDisplayText());
					Toaster.createToast(mSettings.activity, R.string.toast_copied, R.drawable.toast_other);
					break;
				}

				case MORE_PROFILE: {
					Intent touiteurProfileIntent = TwitterProfile.getViewIntent(
							mSettings.activity, mTouit.getSenderScreenName(),
							mTouit.getFollowURL());
					// Started with request code 2, so the result comes back to the hosting
					// activity's onActivityResult.
					mSettings.activity
					.startActivityForResult(touiteurProfileIntent, 2);
					break;
				}

				case MORE_DIRECTMESSAGE: {
					TouiteurMain.prepareToTweet(mSettings.activity,
							((TouitTweet)mTouit).getTwitterAccount(), null, mTouit.getSenderScreenName(), null);
					break;
				}

				case MORE_REPLIES: {
					if (mTouit instanceof TouitTweet) {
						TouiteurMain.showReplies(mSettings.activity, (TouitTweet)mTouit);
						// Outside the main screen the current activity is finished after
						// requesting the replies view.
						if (!(mSettings.activity instanceof TouiteurMain))
							mSettings.activity.finish();
					}
					break;
				}
				case MORE_SHARE: {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// Tweets get a subject with both display name and screen name plus a status
					// link built from the long id; other touits get only the screen name and no
					// status link.
					if (mTouit instanceof TouitTweet) {
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								mSettings.activity.getString(R.string.share_subject, mTouit.getSenderName()+" (" +
										mTouit.getSenderScreenName()+")"));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								mTouit.getText()+"\n\nhttps://twitter.com/#!/"+mTouit.getSenderScreenName()+"/status/"+((TouitTweet)mTouit).getLongId()+"\n\n"+mSettings.activity.getString(R.string.share_signature)+"\nhttps://market.android.com/details?id=com.bridatra.touiteur");
					} else {
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								mSettings.activity.getString(R.string.share_subject, mTouit.getSenderScreenName()));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								mTouit.getText()+"\n\n"+mSettings.activity.getString(R.string.share_signature)+"\nhttps://market.android.com/details?id=com.bridatra.touiteur");
					}
					mSettings.activity.startActivity(Intent.createChooser(emailIntent, mSettings.activity.getText(R.string.more_share)));
					break;
				}
				case MORE_DELETE:
					deleteTweet();
					break;

				case MORE_MUTE: {
					AppUtils.showMuteDialog(mSettings.activity, mTouit);
					break;
				}

				case MORE_SPAM:
					markSenderAsSpam();
					break;
				case MORE_GEOTAG:
					showGeoTag();
					break;
				}
			}
		}).create().show();
	}

	/**
	 * Silently returns for non-tweets or when no tweetActions handler is configured.
	 */
	protected void deleteTweet() {
		if (mTouit==null || !(mTouit instanceof TouitTweet) || mSettings.tweetActions==null)
			return;
		final TouitTweet tt = (TouitTweet)mTouit;
		// The deleting account is the sender's own account when registered, otherwise the account
		// the tweet was loaded through; if neither is found no dialog is shown.
		TwitterAccount taForDeletion = AccountRegistry.getInstance(mSettings.activity).getTwitterAccount(tt.getSenderScreenName());
		if (taForDeletion==null) {
			taForDeletion = AccountRegistry.getInstance(mSettings.activity).getTwitterAccount(tt.getAccount());
		}
		if (taForDeletion!=null) {
			final TwitterAccount ta = taForDeletion;
			Dialog confirmation = AlertBuilder.build(mSettings.activity, false)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage(tt.getType()==TouitType.TOUIT_DIRECT?
							R.string.delete_quest:R.string.delete_statusquest)
							.setTitle(tt.getType()==TouitType.TOUIT_DIRECT?R.string.delete_title:R.string.delete_statustitle)
							.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									mSettings.tweetActions.deleteTweet(ta, tt);
								}
							}).setNegativeButton(R.string.dialog_no, null).create();
			confirmation.show();
		}
	}

	private void showGeoTag() {
		// Only tweets have a location to show.
		if (mTouit==null || !(mTouit instanceof TouitTweet))
			return;
		final TouitTweet tt = (TouitTweet)mTouit;
		MapWebView.showExternal(mSettings.activity, tt.getGeoLocation().getLatitude(), tt.getGeoLocation().getLongitude());
	}

	private void markSenderAsSpam() {
		// Needs a handler in tweetActions; otherwise nothing is shown.
		if (mTouit==null || mSettings.tweetActions==null)
			return;

		Dialog confirmation = AlertBuilder.build(mSettings.activity, false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(mSettings.activity.getString(R.string.spam_statusquest, mTouit.getSenderScreenName()))
				.setTitle(R.string.spam_statustitle)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Passes the sender's screen name and the list manager to the spam
						// handler.
						mSettings.tweetActions.markSenderAsSpam(mTouit.getSenderScreenName(), mManager);
					}
				}).setNegativeButton(R.string.dialog_no, null).create();
		confirmation.show();
	}

}
