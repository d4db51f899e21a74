/*
 * Full-screen dialog that previews one image, or a touit's images, in a swipeable pager, and
 * closes when slid vertically. Requests made through showImage or showTouit before the view exists
 * are kept in the pending fields. createContentView replays them once it builds the adapter, but
 * saved adapter state takes precedence over them. Pager scrolling and image zoom lock or unlock
 * the Slidr panel that onResume installs, so paging and panning do not dismiss the dialog. A
 * counter in the hidden preferences limits how often the hint popup appears, and sharing builds a
 * plain-text intent.
 */
package com.bridatra.touiteur.pictures;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.DismissSafeDialogFragment;
import com.bridatra.touiteur.HiddenPrefKey;
import com.bridatra.touiteur.MessageBarHandler;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.log.PlumeLog;
import com.viewpagerindicator.CirclePageIndicator;

public class ImagePreviewDialog extends DismissSafeDialogFragment implements PreviewActionsListener {

	public interface DismissListener {
		void onDismiss();
	}

	private MultiImagePagerAdapter adapter;
	private String pendingUrl;
	private TimeStampedTouit<?> pendingTouit;
	/**
	 * -1 means no page position is waiting to be applied.
	 */
	private int pendingPosition=-1;
	private String hintText;
	private MessageBarHandler hintPopup;
	/**
	 * Copied into the adapter's autoPlay when the adapter is built.
	 */
	Boolean hintVisible = false;
	DismissListener dismissListener;
	/**
	 * Null or empty makes onShare send only the media URL.
	 */
	private String shareText;

	public ImagePreviewDialog() {
		setStyle(STYLE_NORMAL, R.style.PreviewDialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		hintText = getString(R.string.msg_preview_hint);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.adapter != null) {
			outState.putParcelable("preview:adapter", this.adapter.saveState()); 
		}
	}

	/**
	 * Stays null until the first onResume installs the sliding panel.
	 */
	private com.r0adkll.slidr.model.SlidrInterface mPanelInterface;

	/**
	 * Set the sliding panel locking. Nothing happens while the sliding panel is not set up
	 * @param lock false to lock, true to unlock
	 */
	public final void setSlidingLocked(boolean lock) {
		if (mPanelInterface != null) {
			if (lock)
				mPanelInterface.unlock();
			else
				mPanelInterface.lock();
		}
	}
	
	@Override
	public final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup root) {
		View view = inflater.inflate(R.layout.large_image_view, root, false);

		// From here a non-null adapter tells showImage and showTouit that the view exists, so they
		// update it directly instead of storing pending values.
		this.adapter = new MultiImagePagerAdapter(this, getChildFragmentManager());
		this.adapter.autoPlay = hintVisible;
		this.adapter.scaleListener = new OnScaleChangedListener() {
			
			@Override
			public void onScaleChange(float scaleFactor, float focusX, float focusY) {
				// Zoom slightly above 1.0, such as 1.05, leaves the panel unlocked; only a clear
				// zoom-in blocks dismissing by slide.
				if(scaleFactor>1.1) {
					// lock the panel if scale > 1.1
					mPanelInterface.lock();
				}
				else {
					// unlock the panel otherwise
					mPanelInterface.unlock();
				}
			}
		};
		
		// Restored adapter state wins, and any pending request is left unused.
		if (savedInstanceState != null && savedInstanceState.containsKey("preview:adapter")) {
			adapter.restoreState(savedInstanceState.getParcelable("preview:adapter"), this.getClass().getClassLoader());
		} else {
			if (pendingTouit != null) {
				// The adapter now exists, so this call goes straight to the adapter and also sets
				// shareText.
				showTouit(pendingTouit, pendingPosition);
				pendingUrl = null;
				pendingTouit = null;
			} else if (pendingUrl != null) {
				showImage(pendingUrl, pendingUrl);
				pendingUrl = null;
			}
		}
		ViewPagerCrashSafe pager = (ViewPagerCrashSafe) view.findViewById(R.id.PreviewPager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.e("!!!! coord:", String.valueOf(positionOffset));
				if(positionOffset != 0) {
					// lock the panel if we are sliding the pager
					setSlidingLocked(false);
				} else {
					// unlock the panel if we aren't sliding the pager anymore
					setSlidingLocked(true);
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageSelected(int position) {
			}
		});
		// The position is applied only after the pager has its adapter, so the requested page
		// exists to select.
		if (pendingPosition>=0) {
			pager.setCurrentItem(pendingPosition);
			pendingPosition = -1;
		}

		CirclePageIndicator cpi = (CirclePageIndicator)view.findViewById(R.id.indicator);
		cpi.setViewPager(pager);
		adapter.indicatorView = cpi;
		
		// The dot indicator shows only with two or more URLs.
		if (adapter.indicatorView != null)
			adapter.indicatorView.setVisibility((adapter.urls!=null && adapter.urls.size()>=2) ? View.VISIBLE : View.GONE);


		final ViewGroup wrapper = (ViewGroup) view.findViewById(R.id.LinearLayoutMessage);
		// The count goes up each time the hint is scheduled, so from 0 the hint appears on five
		// openings; onActionsShown can raise the count to 4 or 5 to end it sooner.
		int count = HiddenPrefKey.preferences().getInt(HiddenPrefKey.ImagePreviewHint);
		if (count<5) {
			hintPopup = new MessageBarHandler(getActivity(), wrapper);
			hintPopup.setMessage(null, false, false);
			HiddenPrefKey.preferences().putInt(HiddenPrefKey.ImagePreviewHint, ++count);

			// The hint appears after one second and hides two seconds later; the getView check
			// skips it if the view was destroyed in the meantime.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getView()!=null) {
						hintPopup.setMessage(hintText, true, true);
						getView().postDelayed(new Runnable() {
							@Override
							public void run() {
								hintPopup.setMessage(hintText, false, true);
							}
						}, 2000);
					}
				}
			}, 1000);
		} else {
			((ViewGroup) view).removeView(wrapper);
			// With the hint used up, its layout is removed and the text cleared.
			hintText = null;
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter and clearing the field makes later show calls queue as pending
		// again.
		ViewPagerCrashSafe pager = (ViewPagerCrashSafe) getView().findViewById(R.id.PreviewPager);
		if (pager!=null)
			pager.setAdapter(null);
		if (adapter!=null)
			adapter = null;
		super.onDestroyView();
	}

	public final boolean showImage(String url, String source) {
		if (adapter == null) {
			pendingUrl = url;
			pendingTouit = null;
			pendingPosition = -1;
		} else {
			// An image shown directly has no touit text, so sharing sends only its URL.
			this.shareText = null;
			this.adapter.setSingleImage(url, source);
		}
		
		return true;
	}

	private TimeStampedTouit<?> shareTouit;

	public final boolean showTouit(TimeStampedTouit<?> touit, int position) {
		if (adapter == null) {
			pendingUrl = null;
			pendingTouit = touit;
			// shareTouit is kept now; shareText is set only when the request is replayed against
			// the adapter.
			shareTouit = touit;
			pendingPosition = position;
		} else {
			this.shareText = touit.getDisplayText().toString();
			shareTouit = touit;
			this.adapter.setTouitImages(touit, position);
		}
		return true;
	}

	@Override
	public final void onPreviewTap() {
		if (hintPopup!=null)
			hintPopup.setMessage(null, false, false);
		dismiss();
	}

	@Override
	public final void onActionsShown() {
		// A count below 4 becomes 4, which allows one more hint; a count of 4 or more becomes 5,
		// which stops the hint.
		final int count = HiddenPrefKey.preferences().getInt(HiddenPrefKey.ImagePreviewHint);
		if (count<4) {
			HiddenPrefKey.preferences().putInt(HiddenPrefKey.ImagePreviewHint, 4);
		} else {
			HiddenPrefKey.preferences().putInt(HiddenPrefKey.ImagePreviewHint, 5);
		}
		if (hintPopup!=null)
			hintPopup.setMessage(null, false, false);
	}

	@Override
	public final void onBrowse() {
		dismiss();
	}

	@Override
	public final void onShare(String url) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		final String subject = getString(R.string.share_message);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		final String body;
		// With touit text the body is the URL, a newline, the share_touitsrc string, a newline,
		// and a status link built from the sender's screen name and the touit id.
		if (TextUtils.isEmpty(this.shareText)) {
			body = url;
			shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		} else {
			body = url + '\n' + getString(R.string.share_touitsrc) + "\nhttps://twitter.com/"
				+ shareTouit.getSender().getScreenName() + "/statuses/" + shareTouit.getId().getString();
			shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		}

		PlumeLog.logDebug(ImagePreviewDialog.class, "Share subject = " + subject + ", body = " + body + ", params { mediaUrl: " + url +  ",   mShareText: " + shareText + " }.");
		
		// With no app able to handle the intent, a toast is shown instead; the dialog is dismissed
		// in both cases.
		if (getHostActivity().getPackageManager().resolveActivity(shareIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			ToastUtils.showLongToast(getHostActivity(), R.string.err_share_not_available);
		} else {
			startActivity(Intent.createChooser(shareIntent, getText(R.string.more_share)));
		}

		dismiss();
	}

	
	
	/**
	 * Allow the Dialog swipe to be dismissible
	 */
	@Override
	public void onResume() {
		
		// add the sliding panel to the dialog
		if(mPanelInterface == null) {
			// The panel is built only once and wraps the main container already in the view.
			final View rootView = getView().findViewById(R.id.main_container);

			com.r0adkll.slidr.model.SlidrConfig.Builder builder = new com.r0adkll.slidr.model.SlidrConfig.Builder();
			builder.position(com.r0adkll.slidr.model.SlidrPosition.VERTICAL);
			// A vertical slide past this threshold triggers onSlideClosed.
			builder.distanceThreshold(0.1f);
			builder.listener(new com.r0adkll.slidr.model.SlidrListenerAdapter() {
				
				@Override
				public void onSlideClosed() {
					dismiss();
				}
			});

			com.r0adkll.slidr.model.SlidrConfig config = builder.build();
			// wraps rootView in the sliding panel, in its place in the parent
			mPanelInterface = com.r0adkll.slidr.Slidr.replace(rootView, config);
		}
		
		super.onResume();
	}

	/**
	 * Notifies the dismiss listener once the dialog is dismissed
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener is notified only after the fragment has handled the dismissal.
		super.onDismiss(dialog);
		if (dismissListener != null)
			dismissListener.onDismiss();
	}
}
