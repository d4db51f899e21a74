package com.bridatra.widgets.scroll.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touch listener that lets the user swipe a view sideways to dismiss it: past half its width, or
 * flung fast enough, the view slides out and fades, then folds its height to 0 and the callbacks
 * are told; otherwise it slides back in place.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Decides whether the view may be dismissed and hears when it was.
     */
    public interface DismissCallbacks {
        /**
         * @return whether the view carrying this token may be swiped away
         */
        boolean canDismiss(Object token);

        /**
         * The view was swiped away and folded, its height is 0.
         */
        void onDismiss(View view, Object token);
    }

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    /**
     * Starts at 1 so the width is read on the first touch, once the view is laid out. It is read
     * again while the width is under 2.
     */
    private int viewWidth = 1;

    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private float translationX;

    /**
     * @param view      the view to dismiss
     * @param token     handed back to the callbacks, may be {@code null}
     * @param callbacks told whether the view can go and when it went
     */
    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.slop = vc.getScaledTouchSlop();
        // A fling must be at least 16 times the system minimum velocity to count.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // the move is read in the coordinates of the screen, the view moves under the finger
        motionEvent.offsetLocation(translationX, 0);

        if (viewWidth < 2) {
            viewWidth = view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // A tracker only exists when the view may be dismissed. Without one, move, up and
                // cancel are all ignored.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Down is not consumed, so the view still gets its own clicks.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // This uses integer half the width: a 1080px view must be dragged more than 540px.
                // Neither a drag nor a fling dismisses unless a swipe has started.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // a fling counts only in the direction the finger moved
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // The slide-out side follows the fling's direction, which the check above has
                    // made agree with the finger's.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss) {
                    // The view slides a full width to the side and fades out, then its height
                    // folds.
                    view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss();
                                }
                            });
                } else if (swiping) {
                    view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationTime)
                            .setListener(null);
                }
                // The tracker is recycled and dropped, and the gesture state reset, so the next
                // down starts afresh.
                velocityTracker.recycle();
                velocityTracker = null;
                translationX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // A cancel always slides the view back in place, whether or not a swipe had
                // started.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationTime)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                translationX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once the horizontal move passes the slop and the vertical move is
                // under half of it. With a slop of 24, dx 30 and dy 14 start one.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The slop is kept with its sign and taken off the translation, so the view
                    // does not jump by the slop when it starts to follow.
                    swipingSlop = (deltaX > 0 ? slop : -slop);
                    // the parent must not scroll while the view is swiped
                    if (view.getParent() != null)
                        view.getParent().requestDisallowInterceptTouchEvent(true);

                    // The view gets a cancel, so it drops its pressed state and any pending click.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    translationX = deltaX;
                    view.setTranslationX(deltaX - swipingSlop);
                    // fades out as it goes to the side
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Moves are consumed while swiping.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Folds the height of the swiped view to 0, then tells the callbacks and puts the view back as
     * it was, for the callbacks to hide or remove it.
     */
    private void performDismiss() {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = view.getHeight();

        // The height animates down to 1.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Afterward alpha, translation and height are restored. The view comes back at
                // full size unless onDismiss hid or removed it.
                callbacks.onDismiss(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });

        animator.start();
    }
}
