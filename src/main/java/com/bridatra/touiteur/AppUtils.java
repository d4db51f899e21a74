/*
 * Static helpers shared across the app for colour math, premium and ad checks, touit link
 * handling, muting, network state and sharing. Most UI helpers build span arrays from a touit's
 * display text with buildDisplayText and removeDuplicateUrls, then either act directly on a single
 * link or show a themed list dialog. Muting writes a local filter to DBMutes and can also post a
 * mute request per Twitter account. The display density and the premium flag are computed on first
 * use and cached in static fields that every later call shares.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.tophe.TopheException;
import co.tophe.async.AsyncTopheClient;
import co.tophe.async.BaseAsyncCallback;

import com.bridatra.ThemedDialogs;
import com.bridatra.ThemedDialogs.ThemedDialogBuilder;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.DBMutes.FilterType;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.UserTwitterFull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AppUtils {

	/**
	 * Cached density; null until getDensityDpi first reads it from the application context's
	 * display metrics.
	 */
	private static Integer densityDpi;
	public static final int colorLight = Color.parseColor("#F8F8F8");
	public static final int colorDark = Color.parseColor("#111111");
	public static final int colorGray = Color.parseColor("#272727") ;

	/**
	 * Lazily reads the density once from Touiteur.appContext, so that context must be set before
	 * the first call; later calls return the cached value.
	 */
	public static int getDensityDpi() {
		if (densityDpi==null)
			densityDpi = Touiteur.appContext.getResources().getDisplayMetrics().densityDpi;
		return densityDpi;
	}

	/**
	 * Adds the same offset to each RGB channel and clamps at 255, dropping alpha. For example
	 * (250,100,0) with offset 20 gives (255,120,20). A fully transparent colour returns colorLight
	 * instead.
	 */
	static public int brighten(int col, int offset) {
		if (col == Color.TRANSPARENT)
			return colorLight;
		// Alpha is not read, so Color.rgb below always returns an opaque colour.
		int r = Color.red(col);
		int g = Color.green(col);
		int b = Color.blue(col);

		r += offset;
		g += offset;
		b += offset;

		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;

		return Color.rgb(r, g, b);
	}

	/**
	 * Subtracts a fixed 14 from each channel and clamps at 0, so (10,100,200) becomes (0,86,186).
	 * Transparent input returns colorLight, not a darker value.
	 */
	static public int darken(int col) {
		if (col == Color.TRANSPARENT)
			return colorLight;
		int r = Color.red(col);
		int g = Color.green(col);
		int b = Color.blue(col);

		int offset = 14;

		r -= offset;
		g -= offset;
		b -= offset;

		if (r < 0)
			r = 0;
		if (g < 0)
			g = 0;
		if (b < 0)
			b = 0;

		return Color.rgb(r, g, b);
	}

	/**
	 * Lifts a colour by 20 per channel, clamped at 255. Any channel still under 150 after that is
	 * raised to 180. For example (10,200,100) becomes (30,220,120) and then (180,220,180).
	 * Transparent input returns colorLight.
	 */
	static public int ensureReadable(int col) {
		if (col == Color.TRANSPARENT)
			return colorLight;
		int r = Color.red(col);
		int g = Color.green(col);
		int b = Color.blue(col);

		int offset = 20;

		r += offset;
		g += offset;
		b += offset;

		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;

		// The threshold is tested after the offset, so an input channel of 130 becomes 150 and is
		// kept, while 129 becomes 149 and jumps to 180.
		if (r < 150)
			r = 180;
		if (g < 150)
			g = 180;
		if (b < 150)
			b = 180;

		return Color.rgb(r, g, b);
	}

	/**
	 * Encodes a 2x2 bitmap filled with the given ARGB colour as PNG bytes. The quality argument
	 * has no effect for lossless PNG.
	 */
	static public byte[] solidColorPng(int col) {
		Bitmap tmp = Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888);
		Canvas can=new Canvas(tmp);
		can.drawColor(col);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tmp.compress(Bitmap.CompressFormat.PNG, 100, out);

		byte[] res = out.toByteArray();

		// The bytes are already copied out by toByteArray, so an IOException on close is ignored
		// and the result is still returned.
		try {
			out.close();
		} catch (IOException e) {
		}

		return res;
	}

	/**
	 * Tri-state cache: null means not checked yet. Otherwise it holds the result of checkPremium,
	 * which isPremium negates.
	 */
	private static Boolean premium;

	/**
	 * Asks the package manager for a launch intent of the package named after this app's package
	 * plus the suffix "premium". The field is set to true when no such intent exists, and also
	 * when the lookup throws anything.
	 */
	public static void checkPremium() {
		try {
			final PackageManager pm = Touiteur.appContext.getPackageManager();
			final Intent intent = pm.getLaunchIntentForPackage(Touiteur.appContext.getPackageName()+"premium");
			premium = intent==null;
		} catch (Throwable e) {
			premium = true;
		}
	}

	/**
	 * Runs checkPremium on first use and returns the negated field. It is therefore true only when
	 * a launch intent for the suffixed package was found.
	 */
	public static boolean isPremium() {
		if (premium==null) {
			if (Touiteur.logger!=null) Touiteur.logger.i("Startup: premium");
			checkPremium();
		}
		return !premium;
	}

	/**
	 * True when the hidden Show_Ads preference is false, or when isPremium returns true. The
	 * preference is read first, so isPremium is only evaluated when that preference is true.
	 */
	static public boolean shouldShowAds() {
		return !HiddenPrefKey.preferences().getBoolean(HiddenPrefKey.Show_Ads) || isPremium();
	}

	public static boolean isFeatureEnabled() {
		return true;
	}

	/**
	 * Shows a dialog whose body is a padded TextView; a null message falls back to the
	 * lite_message3 string. The positive button opens a store page with a boolean extra. The
	 * negative button only dismisses.
	 */
	static void showLiteDialog(final ContextWrapper context, String message) {
		if (message==null)
			message = context.getString(R.string.lite_message3);
		int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
		TextView about = new TextView(context);
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.FILL_PARENT, ViewGroup.MarginLayoutParams.FILL_PARENT);
		mlp.setMargins(padding, 0, padding, 0);
		about.setLayoutParams(mlp);
		about.setPadding(padding, padding, padding, 0);
		// This pixel size is overwritten a few lines down by the scaled sp size, so the later
		// setTextSize call decides the final size.
		about.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_16));
		about.setText(message);

		float fontSize = context.getResources().getInteger(R.integer.about_text_size);
		UserPreferences.getInstance();
		// The integer resource times the user's font scale, applied in sp, so a resource of 14
		// with scale 1.2 gives 16.8sp.
		about.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * FontScale.getScale());

		ThemedDialogs.create(context).setIcon(R.drawable.icon).setTitle(R.string.lite_title).setPositiveButton(R.string.lite_go,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Intent launchFacebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bridatra.touiteurpremium"));
					launchFacebookIntent.putExtra("com.bridatra.touiteur.extra.urlbypass", true);
					// The context may be a non-activity ContextWrapper, and starting an activity
					// from such a context requires FLAG_ACTIVITY_NEW_TASK.
					launchFacebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launchFacebookIntent);
				}
			}).setNegativeButton(R.string.dialog_dismiss, null).setView(about).show();
	}

	/**
	 * @return A spannable demanded for listing: includes retweeter
	 */
	static public Spannable buildDisplayText(TimeStampedTouit tw, boolean includeNonClickableSpans) {
		// In this mode the display text is returned as is when there is no retweeter; a builder is
		// made only to append one.
		if (includeNonClickableSpans) {
			if (tw instanceof TouitTweet) {
				TouitTweet t = (TouitTweet) tw;
				if (t.getRetweeter()!=null) {
					// Appends a space and the retweeter's user name, with a URLSpan whose URL is
					// that user name, so it is listed like other mention links.
					SpannableStringBuilder builder = new SpannableStringBuilder(tw.getDisplayText());
					builder.append(' ');
					int pos = builder.length();
					builder.append(t.getRetweeter().getUserName());
					builder.setSpan(new URLSpan(t.getRetweeter().getUserName()), pos, builder.length(), 0);
					return builder;
				}
			}
			return tw.getDisplayText();
		} else {
			// The non-clickable mode always works on a new builder, so removing spans below leaves
			// the touit's own display text untouched.
			SpannableStringBuilder builder = new SpannableStringBuilder(tw.getDisplayText());
			if (tw instanceof TouitTweet) {
				TouitTweet t = (TouitTweet) tw;
				if (t.getRetweeter()!=null) {
					builder.append(' ');
					int pos = builder.length();
					builder.append(t.getRetweeter().getUserName());
					builder.setSpan(new URLSpan(t.getRetweeter().getUserName()), pos, builder.length(), 0);
				}
			}

			// remove all urlspan except internal urls
			URLSpan[] uris = builder.getSpans(0, builder.length(), URLSpan.class);
			// Only spans that FilterHashtag or FilterTweeter recognise survive, so the result
			// carries hashtag and user links and no web URLs.
			for (int pos=0; pos<uris.length; pos++) {
				String uri = uris[pos].getURL();
				if (!FilterHashtag.isHashtag(uri) && !FilterTweeter.isTweeter(uri)) {
					builder.removeSpan(uris[pos]);
				}
			}
			return builder;
		}
	}

	/**
	 * The window starts at month index 0+11, day 1+23, 12:00 of the current year and ends at month
	 * index 0, day 1, 08:00 of the next year. Both bounds are exclusive through after and before.
	 */
	public static boolean isHolidayPeriod() {
		GregorianCalendar now = new GregorianCalendar();
		// getMinimum(MONTH) is 0 and getMinimum(DAY_OF_MONTH) is 1, so the offsets here give month
		// index 11 and day 24.
		GregorianCalendar christmasEvening = new GregorianCalendar(now.get(Calendar.YEAR), now.getMinimum(GregorianCalendar.MONTH)+11, now.getMinimum(GregorianCalendar.DAY_OF_MONTH)+23, 12, 0);
		GregorianCalendar nextBeginYearNoon = new GregorianCalendar(now.get(Calendar.YEAR)+1, now.getMinimum(GregorianCalendar.MONTH)+0, now.getMinimum(GregorianCalendar.DAY_OF_MONTH)+0, 8, 0);
		return now.after(christmasEvening) && now.before(nextBeginYearNoon);
	}

	/**
	 * True after month index 9, day 31 at 12:00 and before month index 10, day 1 at 08:00, both in
	 * the current year.
	 */
	public static boolean isHalloween() {
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar halloweenEvening = new GregorianCalendar(now.get(Calendar.YEAR), now.getMinimum(GregorianCalendar.MONTH)+9, now.getMinimum(GregorianCalendar.DAY_OF_MONTH)+30, 12, 0);
		GregorianCalendar nextBeginYearNoon = new GregorianCalendar(now.get(Calendar.YEAR), now.getMinimum(GregorianCalendar.MONTH)+10, now.getMinimum(GregorianCalendar.DAY_OF_MONTH)+0, 8, 0);
		return now.after(halloweenEvening) && now.before(nextBeginYearNoon);
	}

	/**
	 * Returns the span URLs with later repeats of an equal URL string removed, keeping the first
	 * occurrence. It returns null for null input or when there are no URLSpans.
	 */
	public static URLSpan[] removeDuplicateUrls(Spannable spannable) {
		if (spannable==null)
			return null;
		URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (links==null)
		    return null;
		if (links.length==0)
		    return null;
		// Kept so that the stack-overflow fallback can return the unfiltered spans.
		final URLSpan[] original = links;

		try {
		    boolean gotDuplicates;
		    // After each removal the scan restarts from the start on the shortened array. For
		    // example [a,b,a,c,b] becomes [a,b,c,b] and then [a,b,c]. A pass that finds nothing
		    // ends the loop.
		    do {
		    	if (links==null || links.length==0)
		    		return null;
	    		gotDuplicates = false;
		        for (int base=0; !gotDuplicates && base<links.length; base++) {
		        	int idx = base+1;
			        for (; !gotDuplicates && idx<links.length; idx++) {
			        	if (links[base].getURL().equals(links[idx].getURL())) {
			        		gotDuplicates = true;
			        		// Copies every entry except the later duplicate at idx into an array
			        		// one shorter. The !gotDuplicates guards then stop both loops so the
			        		// restart uses the new array.
			        		URLSpan[] clean = new URLSpan[links.length-1];
			        		int curs = 0;
			        		for (int orig=0; orig<links.length; orig++) {
			        			if (orig==idx)
			        				continue;
			        			clean[curs++] = links[orig];
			        		}
			        		links = clean;
			        	}
			        }
		    	}
		    } while (gotDuplicates);

		    return links;

		} catch (StackOverflowError e) {
		    PlumeLog.logError(AppUtils.class, "Stack overflow on URLs:"+spannable, e);
		}
		return original;
	}

	/**
	 * Builds a mute choice list from the touit's hashtag and user links, with the sender's user
	 * name put first if it is not already there. A single choice is muted at once. Several choices
	 * open a picker.
	 */
	public static void showMuteDialog(final Activity activity, final TimeStampedTouit tw) {
		Spannable linkText = buildDisplayText(tw, false);
		final String sender = tw.getSender().getUserName();
		URLSpan[] linksArray = removeDuplicateUrls(linkText);
		if (linksArray!=null) {
			boolean senderInLinks = false;
			for (int idx=0; idx<linksArray.length; idx++) {
				if (linksArray[idx].getURL().equals(sender)) {
					senderInLinks = true;
					break;
				}
			}
			if (!senderInLinks) {
				// add sender at first position
				URLSpan[] newUrls = new URLSpan[linksArray.length+1];
				newUrls[0] = new URLSpan(sender);
				System.arraycopy(linksArray, 0, newUrls, 1, linksArray.length);
				linksArray = newUrls;
			}
		} else {
			linksArray = new URLSpan[] { new URLSpan(sender) };
		}

		// Even when the touit has no links, the sender is the single choice here. It goes to
		// muteSender with a null target, which then uses the sender's screen name.
		if (linksArray.length==1) {
			String url = linksArray[0].getURL();
			if (FilterHashtag.isHashtag(url)) {
				DBMutes.instance.addFilter(FilterType.FILTER_TEXT, url, true);
			} else if (FilterTweeter.isTweeter(url)) {
				muteSender(activity, tw, null);
			}
		} else {
			final URLSpan[] choices = linksArray;

			ThemedDialogBuilder builder = ThemedDialogs.create(activity);
			builder.setTitle(R.string.mute_title);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setAdapter(new LinkListAdapter(choices, activity.getLayoutInflater()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row, matching choices because the same array backs the
					// LinkListAdapter.
					String url = choices[which].getURL();
					if (FilterHashtag.isHashtag(url)) {
						DBMutes.instance.addFilter(FilterType.FILTER_TEXT, url, true);
					} else if (FilterTweeter.isTweeter(url)) {
						muteSender(activity, tw, url);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Always records a FILTER_USER mute in DBMutes, using targetSender or else the sender's screen
	 * name. With an activity and several authorised Twitter accounts, it also lets the user mute
	 * server-side on one account or on all of them.
	 */
	public static void muteSender(final Activity activity, final TimeStampedTouit<TwitterNetwork> tw, final String targetSender) {
		if (activity==null) {
			// without activity, we can't ask the user what to do
			DBMutes.instance.addFilter(FilterType.FILTER_USER, targetSender==null?tw.getSender().getScreenName():targetSender, true);
			return;
		}

		// With zero or one authorised account, no dialog is shown and only the local filter from
		// the else branch is added.
		if (AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class)) {
			final AccountAdapter<TwitterNetwork> adapter = new AccountAdapter<>(activity, TwitterNetwork.class, false);
			ThemedDialogBuilder builder = ThemedDialogs.create(activity);
			builder.setTitle(R.string.send_accounttitle)
				.setPositiveButton(R.string.widget_settings_all_accounts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DBMutes.instance.addFilter(FilterType.FILTER_USER, targetSender==null?tw.getSender().getScreenName():targetSender, true);
					for (int actId=0; actId<adapter.getCount(); actId++) {
						if (!TextUtils.isEmpty(targetSender))
							muteOnAccount((TwitterAccount) adapter.getItem(actId), targetSender, activity);
						else if (tw!=null && tw.getSender()!=null)
							muteOnAccount((TwitterAccount) adapter.getItem(actId), tw.getSender().getScreenName(), activity);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Tapping one account row adds the same local filter and posts the
							// mute for that account only.
							DBMutes.instance.addFilter(FilterType.FILTER_USER, targetSender==null?tw.getSender().getScreenName():targetSender, true);

							if (!TextUtils.isEmpty(targetSender))
								muteOnAccount((TwitterAccount) adapter.getItem(which), targetSender, activity);
							else if (tw!=null && tw.getSender()!=null)
								muteOnAccount((TwitterAccount) adapter.getItem(which), tw.getSender().getScreenName(), activity);
						}
					});
			builder.show();

		} else {
			DBMutes.instance.addFilter(FilterType.FILTER_USER, targetSender==null?tw.getSender().getScreenName():targetSender, true);
		}
	}

	/**
	 * Posts an asynchronous mute request for mutee on the account's client. A null account, an
	 * empty name or the account's own screen name returns without a request.
	 */
	private static void muteOnAccount(TwitterAccount account, final String mutee, final Activity owner) {
		if (account==null || TextUtils.isEmpty(mutee))
			return;
		if (mutee.equals(account.getUser().getScreenName())) {
			PlumeLog.logDebug(AppUtils.class, "trying to mute ourself");
			return;
		}
		AsyncTopheClient.postRequest(account.getClient().buildMuteRequest(mutee, true), new BaseAsyncCallback<UserTwitterFull>() {
            @Override
            public void onAsyncResult(UserTwitterFull result) {
                PlumeLog.logInfo(AppUtils.class, "mute success "+result.getScreenName());
            }

            @Override
            public void onAsyncFailed(Throwable error) {
                // Failures are logged at a level that depends on the error. A not-muting Twitter
                // error and temporary Tophe failures are logged as info, and all others as errors.
                // The toast below is shown in every failure case when an owner is set.
                if (error instanceof TwitterException && ((TwitterException)error).getTwitterError().errorCode==TwitterError.ERROR_NOT_MUTING) {
                    PlumeLog.logInfo(AppUtils.class, "not muting of "+mutee+" "+error.getMessage());
                } else if (error instanceof TopheException) {
                    if (((TopheException)error).isTemporaryFailure())
                        PlumeLog.logInfo(AppUtils.class, "failed mute of "+mutee+" "+error.getMessage());
                    else
                        PlumeLog.logError(AppUtils.class, "failed mute of "+mutee, error);
                } else {
                    PlumeLog.logError(AppUtils.class, "failed mute of "+mutee, error);
                }
                if (owner!=null) {
                    ToastUtils.showShortToast(owner, R.string.error_failed_to_mute);
                }
            }
        });
	}

	/**
	 * The touit is set on the dialog fragment before show, and the fragment is shown under the tag
	 * rt_popup.
	 */
	public static void showRetweetPopup(FragmentActivity activity, TouitTweet touit) {
		RetweetersDialog fragment = new RetweetersDialog();
		fragment.touit = touit;
		fragment.show(activity.getSupportFragmentManager(), "rt_popup");
	}

	/**
	 * Open a dialog to show urls from the link text of a touit
	 */
	public static void showLinkDialog(final TouiteurActivity activity, TimeStampedTouit p) {

	    // Spans keep web links here, so the list can contain URLs, hashtags and users.
	    Spannable linkText = buildDisplayText(p, true);
		List<String> linkTexts = p.getDisplayText().extras;
		URLSpan[] linksArray = removeDuplicateUrls(linkText);
		// Extras come first, then span URLs not already listed, so a URL present in both appears
		// once, at its extras position.
		List<String> urls = new ArrayList<>();
		if (linkTexts!=null)
			for (String text : linkTexts)
				urls.add(text);
		if (linksArray!=null)
			for (URLSpan span : linksArray)
				if (!urls.contains(span.getURL()))
					urls.add(span.getURL());

		// Convert the list of string into a list of spans
		if (!urls.isEmpty()) {
			linksArray = new URLSpan[urls.size()];
			int idx=0;
			for (String text : urls)
				linksArray[idx++] = new URLSpan(text);
		} else {
			linksArray = null;
		}

		if (linksArray==null || linksArray.length==0) {
			return;
		}
		// A single web link opens directly. A single hashtag or user link still goes through the
		// dialog, so it opens only when tapped.
		if (linksArray.length==1) {
			String url = linksArray[0].getURL();
			if (!FilterHashtag.isHashtag(url) && !FilterTweeter.isTweeter(url)) {
				UrlHandler.interpretLink(activity, linksArray[0]);
			} else {
				ThemedDialogBuilder builder = ThemedDialogs.create(activity);
				builder.setTitle(R.string.links_title);
				builder.setNegativeButton(android.R.string.cancel, null);
				final URLSpan[] choices = linksArray;
				builder.setAdapter(new LinkListAdapter(linksArray, activity.getLayoutInflater()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UrlHandler.interpretLink(activity, choices[which]);
					}
				});
				builder.createDialog().show();
			}
		} else {
            ThemedDialogBuilder builder = ThemedDialogs.create(activity);
            builder.setTitle(R.string.links_title);
            builder.setNegativeButton(android.R.string.cancel, null);
            final URLSpan[] choices = linksArray;
            builder.setAdapter(new LinkListAdapter(linksArray, activity.getLayoutInflater()), (dialog, which) -> UrlHandler.interpretLink(activity, choices[which]));
            builder.createDialog().show();
		}
	}

	/**
	 * Unlike showLinkDialog, a single user link opens directly here; only a single hashtag is
	 * shown in a picker.
	 */
	public static void showLinkListDialog(final TouiteurActivity activity, List<String> urls) {
		URLSpan[] linksArray = new URLSpan[urls.size()];
		if (urls!=null) {
			int pos = 0;
			for (String str : urls)
				linksArray[pos++] = new URLSpan(str);
		}

		if (linksArray.length==0) {
			return;
		}
		if (linksArray.length==1 && !FilterHashtag.isHashtag(linksArray[0].getURL()) ) {
			UrlHandler.interpretLink(activity, linksArray[0]);
		} else {
			ThemedDialogBuilder builder = ThemedDialogs.create(activity);
			builder.setTitle(R.string.links_title);
			builder.setNegativeButton(android.R.string.cancel, null);
			// linksArray is never reassigned, so the lambda may capture it. openLink maps the
			// tapped row back to its span.
			builder.setAdapter(new LinkListAdapter(linksArray, activity.getLayoutInflater()), (dialog, which) -> openLink(activity, linksArray, dialog, which));
			builder.createDialog().show();
		}
	}

	private static void openLink(TouiteurActivity activity, URLSpan[] linksArray, DialogInterface dialog, int which) {
		UrlHandler.interpretLink(activity, linksArray[which]);
	}

	/**
	 * Lists extras first and then the de-duplicated span URLs, without removing URLs that appear
	 * in both. For example 2 extras and 3 spans give an array of exactly 5.
	 */
	public static void showAllLinksDialog(final TouiteurActivity activity, TimeStampedTouit p) {
		Spannable linkText = buildDisplayText(p, true);
		List<String> linkTexts = p.getDisplayText().extras;
		URLSpan[] linksArray = removeDuplicateUrls(linkText);
		URLSpan[] allLinks;
		int linkCount;
		if (linkTexts!=null)
			linkCount = linkTexts.size();
		else
			linkCount = 0;
		if (linksArray!=null)
			linkCount+=linksArray.length;

		int i = 0;
		allLinks = new URLSpan[linkCount];
		if (linkTexts!=null) {
			for (String s : linkTexts) {
				URLSpan span = new URLSpan(s);
				allLinks[i] = span;
				i++;
			}
		}
		if (linksArray!=null) {
			for (URLSpan span : linksArray) {
				allLinks[i] = span;
				i++;
			}
		}

		if (allLinks.length==0) {
			return;
		}

		// One non-hashtag link is opened directly; anything else, including a lone hashtag, goes
		// through the picker dialog.
		if (allLinks.length==1 && !FilterHashtag.isHashtag(allLinks[0].getURL()) ) {
			UrlHandler.interpretLink(activity, allLinks[0]);
		} else {
			ThemedDialogBuilder builder = ThemedDialogs.create(activity);
			builder.setTitle(R.string.links_title);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setAdapter(new LinkListAdapter(allLinks, activity.getLayoutInflater()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UrlHandler.interpretLink(activity, allLinks[which]);
				}
			});
			builder.createDialog().show();
		}
	}

	/**
	 * Returns the installed APK's source path from the application info, or null after logging a
	 * warning if the lookup throws.
	 */
	public static String getApkPath() {
		final PackageManager pm = Touiteur.appContext.getPackageManager();
		String apkPath = null;
		try {
			apkPath = pm.getApplicationInfo(Touiteur.appContext.getPackageName(), 0).sourceDir;
		} catch (Throwable e) {
			PlumeLog.logWarning(AppUtils.class, "Error when locating the apk filename");
		}
		return apkPath;
	}

	/**
	 * True when the active network reports connected or connecting. A missing ConnectivityManager,
	 * no active network or a SecurityException all yield false.
	 */
	public static boolean hasNetworkConnection() {
		boolean haveConnectedWifi = false;

		ConnectivityManager cm = (ConnectivityManager) Touiteur.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm!=null) {
			try {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				haveConnectedWifi = (ni!=null && ni.isConnectedOrConnecting());
			} catch (SecurityException ignore) {}
		}

		if (!haveConnectedWifi)
			PlumeLog.logDebug(AppUtils.class, "No network connection found!");
		return haveConnectedWifi;
	}

	/**
	 * True as soon as any network reports CONNECTING. Otherwise it logs the full interface list
	 * and returns false; a SecurityException skips the log.
	 */
	public static boolean isNetworkConnecting() {
		ConnectivityManager cm = (ConnectivityManager) Touiteur.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm!=null) {
			try {
				NetworkInfo[] ni = cm.getAllNetworkInfo();
				if (ni!=null) {
					for (int i=0; i<ni.length; i++) {
						if (ni[i].getState()==NetworkInfo.State.CONNECTING) {
							return true;
						}
					}
				}

				String interfaces = Arrays.toString(ni);
				PlumeLog.logDebug(AppUtils.class, "No network connection found! interfaces:"+interfaces);
			} catch (SecurityException ignore) {}
		}

		return false;
	}

	/**
	 * Builds a plain-text ACTION_SEND chooser for a tweet. If no activity can handle the intent,
	 * it shows a toast instead.
	 */
	public static void shareTweet(final Activity activity, final TouitTweet tw) {
        PlumeLog.logVerbose(AppUtils.class, "Share "+tw);

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject, tw.getSender().getDisplayName()+" ("+tw.getSender().getUserName()+")"));

		StringBuilder text = new StringBuilder();
        // For protected tweets and type 3, only link lines are shared: each link's label, or its
        // URL when it has no StringSpanInfo label, an empty one, or one containing the t.co host.
        if (tw.isProtected() || tw.getType()==3) {
            URLSpan[] links = tw.getDisplayText().getSpans(0, tw.getDisplayText().length(), URLSpan.class);
            for (int i=0; i<links.length; i++) {
                if (text.length()!=0)
                    text.append('\n');
                if (!(links[i] instanceof StringSpanInfo) || TextUtils.isEmpty(((StringSpanInfo)links[i]).label) || ((StringSpanInfo)links[i]).label.contains("//t.co/")) {
                    text.append(links[i].getURL());
                } else {
                    text.append(((StringSpanInfo)links[i]).label);
                }
            }
        } else {
            String tweetText = tw.getText();
            URLSpan[] links = tw.getDisplayText().getSpans(0, tw.getDisplayText().length(), URLSpan.class);
            if (links!=null) {
                for (int i=0; i<links.length; i++) {
                    if (links[i] instanceof StringSpanInfo) {
                        StringSpanInfo info = (StringSpanInfo) links[i];
                        // Shown link text that contains an ellipsis, as the single character or as
                        // three dots, is replaced in the tweet text by the tooltip when present,
                        // else by the span URL.
                        String shown = String.valueOf(info.text);
                        // truncated links are replaced by their full URL
                        if (shown!=null && (shown.contains("\u2026") || shown.contains("...")))
                            tweetText = tweetText.replace(shown, info.tooltip!=null ? info.tooltip : info.getURL());
                    }
                }
            }
            text.append(tweetText);
            // The status link is added only for a positive numeric id and is built from the
            // sender's screen name and that id.
            if (tw.getLongId()>0) {
                text.append("\n\nhttps://twitter.com/");
                text.append(tw.getSender().getScreenName());
                text.append("/status/");
                text.append(tw.getLongId());
            }
            text.append("\n\n");
        }
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		// Checking resolveActivity first avoids starting a chooser when no installed app accepts
		// text/plain sends.
		if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			ToastUtils.showLongToast(activity, R.string.err_share_not_available);
		} else {
			activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.more_share)), 6);
		}
	}

	/**
	 * Same flow as shareTweet, for Facebook posts. Type 7 posts share only their link URLs, one
	 * per line. Other posts share the link text, a post link when an id exists, and the app's
	 * signature text.
	 */
	public static void shareFacebookPost(final Activity activity, final TimeStampedTouit<FacebookNetwork> fbPost) {
        PlumeLog.logVerbose(AppUtils.class, "Share "+fbPost);

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject_fb, fbPost.getSender().getDisplayName()));

		StringBuilder text = new StringBuilder();
        if (fbPost.getType()==7) {
            URLSpan[] links = fbPost.getDisplayText().getSpans(0, fbPost.getDisplayText().length(), URLSpan.class);
            for (int i=0; i<links.length; i++) {
                if (text.length()!=0)
                    text.append('\n');
                text.append(links[i].getURL());
            }
        } else {
            text.append(fbPost.getLinkText());
            String postId = fbPost.getId().getString();
            if (!TextUtils.isEmpty(postId)) {
                text.append("\n\nhttps://www.facebook.com/");
                text.append(fbPost.getSender().getScreenName());
                text.append("/posts/");
                // Ids of the form screenName_rest are cut to rest, so sender abc with id abc_123
                // gives /posts/123; any other id is used whole.
                text.append(postId.startsWith(fbPost.getSender().getScreenName()+"_") ? postId.substring(fbPost.getSender().getScreenName().length()+1) : postId);
            }

            text.append("\n\n").append(activity.getString(R.string.share_signature)).append("\nhttp://app-download.example");
        }
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			ToastUtils.showLongToast(activity, R.string.err_share_not_available);
		} else {
			activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.more_share)), 6);
		}
	}
}
