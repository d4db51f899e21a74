/*
 * Holds the strip of action buttons shown when a touit row is expanded. Each button is registered
 * with setupButton, mapped in handleButtonClick to one TouitAction and handed to setFilter, which
 * subclasses implement for their network. bind styles every button and takes each enabled state
 * from the bound touit or from subclass hooks (isEnabled, isLoading, isActive, acceptTouit). When
 * a different touit is bound, the holder registers itself for one layout pass so the strip scrolls
 * to its right end; onRecycle removes that registration. A swipe tutorial, counted in internal
 * preferences, may cover the strip.
 */
package com.bridatra.touiteur.touits;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.InternalPrefKey;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitStreamFilter;
import com.bridatra.widgets.scroll.swipe.SwipeDismissTouchListener;

public abstract class ExpandedTouitViewHolder<T extends TimeStampedTouit<N>, A extends Account<N>, N>
        extends ExpandableTouitViewHolder<T>
        implements ViewTreeObserver.OnGlobalLayoutListener, TouitStreamFilter<N> {
	private final Button mapButton, repliesButton, copyButton, muteButton, shareButton, linksButton;
	private final Button profileButton, deleteButton;
	protected final Button replyButton;
	/**
	 * Assigned only when the tutorial is installed and the layout contains ButtonExpContainer;
	 * otherwise it stays null.
	 */
	private LinearLayout buttonContainer;

	ExpandedTouitViewHolder(LayoutInflater inflater, int layoutId, ViewGroup parent, ViewTouitSettings displaySettings) {
		super(inflater, layoutId, parent, displaySettings);

		copyButton	 = (Button)itemView.findViewById(R.id.ButtonExpCopy);
		setupButton(copyButton);
		mapButton	 = (Button)itemView.findViewById(R.id.ButtonExpMap);
		setupButton(mapButton);
		repliesButton = (Button)itemView.findViewById(R.id.ButtonExpReplies);
		setupButton(repliesButton);
		muteButton   = (Button)itemView.findViewById(R.id.ButtonExpMute);
		setupButton(muteButton);
		linksButton  = (Button)itemView.findViewById(R.id.ButtonExpGetLinks);
		setupButton(linksButton);
		replyButton  = (Button)itemView.findViewById(R.id.ButtonExpReply);
		setupButton(replyButton);
		shareButton  = (Button)itemView.findViewById(R.id.ButtonExpShare);
		setupButton(shareButton);
		profileButton = (Button)itemView.findViewById(R.id.ButtonExpProfile);
		setupButton(profileButton);
		deleteButton  = (Button)itemView.findViewById(R.id.ButtonExpDelete);
		setupButton(deleteButton);

		// install a swipe tutorial to make the user understand that all buttons are available
		final View tutorialView = itemView.findViewById(R.id.ButtonExpTutorial);
		final int numberOfTriesBeforeSwipe = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
		final int numberOfTimeSeen = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialCount);
		// The tutorial appears while it has never been swiped away and fewer than two holders have
		// shown it. The count rises once per holder construction, not once per display. Example:
		// counts 0 and 0 show it and store 1, the next holder reads 0 and 1 and stores 2, and the
		// third holder hides it.
		if (numberOfTriesBeforeSwipe<=0 && numberOfTimeSeen<2) {
			InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialCount, numberOfTimeSeen +1);

			// canDismiss always returns true, so any completed swipe on the overlay dismisses it.
			tutorialView.setOnTouchListener(new SwipeDismissTouchListener(tutorialView, null, new SwipeDismissTouchListener.DismissCallbacks() {
				@Override
				public boolean canDismiss(Object token) {
					return true;
				}

				@Override
				public void onDismiss(View v, Object token) {
					// Detaches the swipe listener so the dismissed overlay no longer reacts to
					// touches.
					v.setOnTouchListener(null);
					// postOnAnimation defers the hide, the counter update and the scroll-back to
					// the next animation frame.
					ViewCompat.postOnAnimation(itemView, new Runnable() {
						@Override
						public void run() {
							tutorialView.setVisibility(View.GONE);

							int newSwipeValue = InternalPrefKey.getPreferences().getInt(InternalPrefKey.ExpandableScrollTutorialSwiped);
							// Any value above zero stops later holders from installing the
							// tutorial, through the check in the constructor.
							InternalPrefKey.getPreferences().putInt(InternalPrefKey.ExpandableScrollTutorialSwiped, newSwipeValue+1);

							// scroll back to the first buttons
							HorizontalScrollView scroll = (HorizontalScrollView) ((ViewGroup)itemView).getChildAt(0);
							// This reads the first child of itemView as the strip's
							// HorizontalScrollView. It animates the strip back to its first
							// buttons over two seconds, which undoes the scroll to the end done in
							// onGlobalLayout.
							ObjectAnimator.ofInt(scroll, "scrollX", 0).setDuration(2000).start();
						}
					});
				}
			}));

			View buttonFrame = itemView;
			if (buttonFrame.findViewById(R.id.ButtonExpContainer)!=null) {
				// Appends a horizontal container with two invisible, disabled spacer buttons to
				// ButtonExpContainer, which leaves empty room after the last real button while the
				// tutorial is in use.
				buttonContainer = new LinearLayout(buttonFrame.getContext());
				try {
					// Older platform levels lack View.generateViewId; there the NoSuchMethodError
					// is caught and the container keeps no id.
					@SuppressLint("NewApi") int viewId = View.generateViewId();
					buttonContainer.setId(viewId);
				} catch (NoSuchMethodError ignore) {}
				buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
				buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				for (int i=0 ; i<2 ; i++) {
					Button spacer = new Button(buttonFrame.getContext());
					spacer.setVisibility(View.INVISIBLE);
					spacer.setEnabled(false);
					try {
						// Older platforms also lack setBackground; there the spacer keeps its
						// default background, which does not show because the spacer is invisible.
						spacer.setBackground(null);
					} catch (NoSuchMethodError ignore) {}
					buttonContainer.addView(spacer);
				}
				((LinearLayout)buttonFrame.findViewById(R.id.ButtonExpContainer)).addView(buttonContainer);
			}

		} else {
			// Once the tutorial has been swiped away or shown twice, each new holder hides the
			// overlay.
			tutorialView.setVisibility(View.GONE);
		}
	}

	@Override
	void handleButtonClick(final Button button) {
		// Each button here maps to one TouitAction, and the subclass's setFilter decides how that
		// action runs. A button that matches no branch does nothing, so subclasses can call this
		// first and then test their own buttons.
		if (button==copyButton) {
			setFilter(TouitActions.TouitAction.CLIPBOARD);
		} else if (button==mapButton) {
			setFilter(TouitActions.TouitAction.GEOTAG);
		} else if (button==repliesButton) {
			setFilter(TouitActions.TouitAction.REPLIES);
		} else if (button==muteButton) {
			setFilter(TouitActions.TouitAction.MUTE);
		} else if (button==linksButton) {
			setFilter(TouitActions.TouitAction.LINKS);
		} else if (button==replyButton) {
			setFilter(TouitActions.TouitAction.REPLY);
		} else if (button==shareButton) {
			setFilter(TouitActions.TouitAction.SHARE);
		} else if (button==profileButton) {
			setFilter(TouitActions.TouitAction.SHOW_PROFILE);
		} else if (button==deleteButton) {
			setFilter(TouitActions.TouitAction.DELETE);
		}
	}

	@Override
	void bind(T touitRow, int selectColor, int backgroundColor, int accountColor, final ViewTouitSettings.ColorStyle colorStyle) {
		// Computed before super.bind replaces boundTouit: a scroll-to-end layout pass is only wanted
		// when the row shows a different touit, not when the same one is rebound.
		boolean addOnLayoutListener = boundTouit==null || !touitRow.canReplace(boundTouit);

		super.bind(touitRow, selectColor, backgroundColor, accountColor, colorStyle);

		// Copy, replies and links are always enabled. The map button follows isEnabled, mute
		// follows acceptTouit for MUTE, reply follows isLoading and share follows isActive.
		styleTextButton(copyButton,      R.drawable.ic_content_copy_white_24dp, selectColor, colorStyle, true);
		styleTextButton(mapButton,       R.drawable.ic_map_white_24dp,          selectColor, colorStyle, isEnabled());
		styleTextButton(repliesButton,   R.drawable.ic_call_merge_white_24dp,   selectColor, colorStyle, true);
		styleTextButton(muteButton,      R.drawable.ic_visibility_off_white_24dp, selectColor, colorStyle, acceptTouit(TouitActions.TouitAction.MUTE, touitRow));
		styleTextButton(linksButton,     R.drawable.ic_link_white_24dp,          selectColor, colorStyle, true);
		styleTextButton(replyButton,     R.drawable.ic_reply_white_24dp,         selectColor, colorStyle, isLoading());
		styleTextButton(shareButton,     R.drawable.ic_share_white_24dp,         selectColor, colorStyle, isActive());
		// The profile button's enabled state follows settings.hideAvatars.
		styleTextButton(profileButton,   R.drawable.btn_share_pressed,    selectColor, colorStyle, settings.hideAvatars);
		// Delete is never enabled in FacebookExpandedViewHolder rows; in other rows it reads
		// canDelete from boundTouit after super.bind.
		styleTextButton(deleteButton,    R.drawable.ic_delete_white_24dp,       selectColor, colorStyle, (this instanceof FacebookExpandedViewHolder) ? false : boundTouit.canDelete());

		// A new touit gets a one-shot listener that scrolls the strip to its end after layout.
		// Rebinding the same touit removes any listener still pending from an earlier bind, so the
		// user's scroll position stays where it is.
		if (addOnLayoutListener)
			itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		else
			itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	@Override
	final void onRecycle() {
		// Removing the listener before recycling stops a pending scroll from running after this
		// view has been bound to another touit.
		itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		super.onRecycle();
	}

	@Override
	public void onGlobalLayout() {
		// The holder unregisters itself first, so the scroll runs once per bind rather than on
		// every later layout pass.
		itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		HorizontalScrollView scroll = (HorizontalScrollView) ((ViewGroup)itemView).getChildAt(0);
		// fullScroll(FOCUS_RIGHT) moves the strip to its last items, which on the tutorial path
		// are the two spacers.
		scroll.fullScroll(View.FOCUS_RIGHT);
	}

	public final boolean isOwnTouit() {
		// Reads boundTouit, so it is valid only after bind.
		return boundTouit.isOurOwn();
	}
}
