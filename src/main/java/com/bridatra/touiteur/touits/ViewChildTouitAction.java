/*
 * Builds the view holder for an expanded touit's horizontally scrolling row of shared action
 * buttons and turns clicks on them into touit actions. The constructor looks up each button and
 * decides, from two persisted counters, whether to show a swipe tutorial. bindTouit refreshes each
 * button from what the bound touit allows. For a different touit it also registers the holder as a
 * one-shot global layout listener, so onGlobalLayout scrolls the row to its right end.
 * handleButtonClick maps a button to a TouitAction and passes it to handleAction, which subclasses
 * implement; setTouit only forwards to bindTouit.
 */
package com.bridatra.touiteur.touits;

import android.animation.ObjectAnimator;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import androidx.core.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.touiteur.BackedUpInvisiblePreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitContextHandler;
import com.bridatra.widgets.scroll.swipe.SwipeDismissTouchListener;

public abstract class ViewChildTouitAction<T extends TimeStampedTouit<N>, A extends Account<N>, N extends SocialNetwork> extends ViewChildTouit implements ViewTreeObserver.OnGlobalLayoutListener, TouitContextHandler<N> {
    /**
     * The tutorial is offered only while the persisted swipe count is below this value, so one
     * completed swipe stops it for good.
     */
    public static final int MAX_SHOW_SCROLL_COUNT = 1;
    /**
     * The tutorial is offered only while the persisted shown count is below this value, so at most
     * two holders show it.
     */
    public static final int MAX_SHOW_SCROLL_SHOWN = 2;
    /**
     * Duration in milliseconds of the scroll-back animation that plays after the tutorial is
     * dismissed.
     */
    public static final int SHOW_SCROLL_DURATION = 2000;

    /**
     * A field initializer runs after the superclass constructor returns, so itemView is already
     * inflated here.
     */
    private final Button copyButton = (Button) itemView.findViewById(R.id.ButtonExpCopy);
    private final Button mapButton;
    private final Button repliesButton;
    private final Button muteButton;
    private final Button linksButton;
    protected final Button reply;
    private final Button shareButton;
    private final Button profileButton;
    private final Button deleteButton;
    /**
     * Only created when the tutorial is shown and the layout has a button container, so it stays
     * null otherwise.
     */
    private LinearLayout expandedButtonRow;

    @Override
    void setTouit(@NonNull Touit touit, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle ctheme) {
        // The cast to T is unchecked, so a touit of the wrong runtime type fails only later, where
        // it is used as the bound type.
        this.bindTouit((T) touit, userColor, bgColor, accountColor, ctheme);
    }

    ViewChildTouitAction(@NonNull LayoutInflater inflater, @LayoutRes int viewId, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
        super(inflater, viewId, root, settings);

        setupExpandableButton(copyButton);
        mapButton = (Button) itemView.findViewById(R.id.ButtonExpMap);
        setupExpandableButton(mapButton);
        repliesButton = (Button) itemView.findViewById(R.id.ButtonExpReplies);
        setupExpandableButton(repliesButton);
        muteButton = (Button) itemView.findViewById(R.id.ButtonExpMute);
        setupExpandableButton(muteButton);
        linksButton = (Button) itemView.findViewById(R.id.ButtonExpGetLinks);
        setupExpandableButton(linksButton);
        reply = (Button) itemView.findViewById(R.id.ButtonExpReply);
        setupExpandableButton(reply);
        shareButton = (Button) itemView.findViewById(R.id.ButtonExpShare);
        setupExpandableButton(shareButton);
        profileButton = (Button) itemView.findViewById(R.id.ButtonExpProfile);
        setupExpandableButton(profileButton);
        deleteButton = (Button) itemView.findViewById(R.id.ButtonExpDelete);
        setupExpandableButton(deleteButton);

        final View tutorialView = itemView.findViewById(R.id.ButtonExpTutorial);

        // Worked example: swiped 0 and shown 0 shows the tutorial and stores shown 1. The next
        // holder built sees 1 < 2, shows it and stores 2, and later holders hide it. The counters
        // are read per holder construction, not per bind.
        final int swipedCount = BackedUpInvisiblePreferences.getInstance().getInt(BackedUpInvisiblePreferences.ExpandableScrollTutorialSwiped);
        final int scrollCount = BackedUpInvisiblePreferences.getInstance().getInt(BackedUpInvisiblePreferences.ExpandableScrollTutorialCount);
        if (swipedCount < MAX_SHOW_SCROLL_COUNT && scrollCount < MAX_SHOW_SCROLL_SHOWN) {
            // The count is bumped when the holder is built, so every holder that offers the
            // tutorial uses up one showing, even if it is never displayed.
            BackedUpInvisiblePreferences.getInstance().putInt(BackedUpInvisiblePreferences.ExpandableScrollTutorialCount, scrollCount + 1);

            // Swiping the tutorial view away calls onDismiss; canDismiss always allows the swipe.
            final SwipeDismissTouchListener listener = new SwipeDismissTouchListener(tutorialView, null, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }

                @Override
                public void onDismiss(final View view, Object token) {
                    // Detaching the touch listener stops the dismissed view from reacting to
                    // further swipes.
                    view.setOnTouchListener(null);
                    // Hiding is deferred to the next animation frame, so the dismiss animation
                    // finishes before the layout changes.
                    ViewCompat.postOnAnimation(ViewChildTouitAction.this.itemView, new Runnable() {
                        @Override
                        public void run() {
                            tutorialView.setVisibility(View.GONE);
                            showScrollTutorial();
                        }
                    });
                }
            });
            tutorialView.setOnTouchListener(listener);
            // Placeholders are appended only while the tutorial is active.
            addExpandableButtons(itemView);
        } else {
            // The tutorial view is removed from the layout, so it takes no space.
            tutorialView.setVisibility(View.GONE);
        }
    }

    /**
     * Recording the swipe makes the constructor check fail for every holder built afterwards. The
     * animation then scrolls the row from where onGlobalLayout left it, at the right end, back to
     * the start. It expects itemView to be a ViewGroup whose first child is a
     * HorizontalScrollView.
     */
    private void showScrollTutorial() {
        final int swipedCount = BackedUpInvisiblePreferences.getInstance().getInt(BackedUpInvisiblePreferences.ExpandableScrollTutorialSwiped);
        BackedUpInvisiblePreferences.getInstance().putInt(BackedUpInvisiblePreferences.ExpandableScrollTutorialSwiped, swipedCount + 1);

        ObjectAnimator outAnimator = ObjectAnimator.ofInt((HorizontalScrollView) ((ViewGroup) itemView).getChildAt(0), "scrollX", 0);
        outAnimator.setDuration(SHOW_SCROLL_DURATION);
        outAnimator.start();
    }

    /**
     * Appends a row of invisible, disabled placeholder buttons to the button container.
     *
     * @param view the item view holding the button container
     */
    private void addExpandableButtons(View view) {
        // If the layout has no button container, nothing is added and expandedButtonRow stays
        // null.
        View concreteChild = view.findViewById(R.id.ButtonExpContainer);
        if (concreteChild != null) {
            expandedButtonRow = new LinearLayout(view.getContext());
            try {
                // View.generateViewId is missing on older platform levels; the NoSuchMethodError
                // is caught and the row keeps no id.
                expandedButtonRow.setId(View.generateViewId());
            } catch (NoSuchMethodError ignore) {
                // this is not a critical error, we can ignore
            }
            expandedButtonRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            expandedButtonRow.setLayoutParams(layoutParams);

            // INVISIBLE still takes layout space, unlike GONE, so the two disabled buttons widen
            // the scrollable row by two button widths without being seen or clickable.
            for (int i = 0; i < 2; i++) {
                Button tempButton = new Button(view.getContext());
                tempButton.setVisibility(View.INVISIBLE);
                tempButton.setEnabled(false);
                try {
                    // setBackground is missing on older platform levels, and the error is caught
                    // the same way as above.
                    tempButton.setBackground(null);
                } catch (NoSuchMethodError ignored) {
                }
                expandedButtonRow.addView(tempButton);
            }
            ((LinearLayout) view.findViewById(R.id.ButtonExpContainer)).addView(expandedButtonRow);
        }
    }

    @Override
    void handleButtonClick(Button button) {
        // Buttons are matched by reference, and an unmatched button does nothing here, so a
        // subclass can call this first and then test its own buttons.
        if (button == copyButton) {
            handleAction(TouitActionHandler.TouitAction.CLIPBOARD);
        } else if (button == mapButton) {
            handleAction(TouitActionHandler.TouitAction.GEOTAG);
        } else if (button == repliesButton) {
            handleAction(TouitActionHandler.TouitAction.REPLIES);
        } else if (button == muteButton) {
            handleAction(TouitActionHandler.TouitAction.MUTE);
        } else if (button == linksButton) {
            handleAction(TouitActionHandler.TouitAction.LINKS);
        } else if (button == reply) {
            handleAction(TouitActionHandler.TouitAction.REPLY);
        } else if (button == shareButton) {
            handleAction(TouitActionHandler.TouitAction.SHARE);
        } else if (button == profileButton) {
            handleAction(TouitActionHandler.TouitAction.SHOW_PROFILE);
        } else if (button == deleteButton) {
            handleAction(TouitActionHandler.TouitAction.DELETE);
        }
    }

    void bindTouit(@NonNull final T touit, int userColor, int bgColor, int accountColor, ViewTouitSettings.ColorStyle ctheme) {
        // This must be computed before super.setTouit replaces mTouit. It is true when nothing was
        // bound yet or the new touit cannot replace the old one, meaning a different touit. A
        // replacement of the same touit keeps the user's scroll position.
        boolean addListener = mTouit == null || !touit.canReplace((TimeStampedTouit) mTouit);
        super.setTouit(touit, userColor, bgColor, accountColor, ctheme);
        // Each call passes the button, its icon, the user colour, the theme and a flag taken from
        // the bound touit's abilities. Copy, replies and links always get true.
        updateExpandableButton(copyButton, R.drawable.ic_content_copy_white_24dp, userColor, ctheme, true);
        updateExpandableButton(mapButton, R.drawable.ic_map_white_24dp, userColor, ctheme, hasGeoTagging());
        updateExpandableButton(repliesButton, R.drawable.ic_call_merge_white_24dp, userColor, ctheme, true);
        updateExpandableButton(muteButton, R.drawable.ic_visibility_off_white_24dp, userColor, ctheme, canHandleAction(TouitActionHandler.TouitAction.MUTE, touit));
        updateExpandableButton(linksButton, R.drawable.ic_link_white_24dp, userColor, ctheme, true);
        updateExpandableButton(reply, R.drawable.ic_reply_white_24dp, userColor, ctheme, canReply());
        updateExpandableButton(shareButton, R.drawable.ic_share_white_24dp, userColor, ctheme, isPublic());
        // isProfileShown is the negation of HideAvatars, so the profile button's flag is true only
        // when avatars are hidden.
        updateExpandableButton(profileButton, R.drawable.btn_share_pressed, userColor, ctheme, !isProfileShown());
        updateExpandableButton(deleteButton, R.drawable.ic_delete_white_24dp, userColor, ctheme, canDelete());

        if (addListener) {
            // Registering on every layout pass is undone by onGlobalLayout itself, so the scroll
            // runs once after this bind.
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } else {
            itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    void unbind() {
        // Removing the listener first stops a recycled holder from scrolling after it has been
        // unbound.
        itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.unbind();
    }

    @Override
    public final boolean isOurOwn ()
    {
        // Requires a bound touit; mTouit is read and cast without a null check.
        return ((TimeStampedTouit) mTouit).isOurOwn ();
    }

    @Override
    public final boolean canDelete ()
    {
        return ((TimeStampedTouit) mTouit).canDelete ();
    }

    @Override
    public boolean isProfileShown() {
        return !mSettings.HideAvatars;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself before scrolling, which makes the jump to the right end run
        // once per bind rather than on every layout.
        itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ((HorizontalScrollView) ((ViewGroup) itemView).getChildAt(0)).fullScroll(View.FOCUS_RIGHT);
    }
}
