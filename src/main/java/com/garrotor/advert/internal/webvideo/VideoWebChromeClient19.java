/*
 * Moves a web view's fullscreen HTML5 video into a dedicated fullscreen activity. onShowCustomView
 * stores the FrameLayout and callback and launches the activity. addFullscreenVideoView hands the
 * stored view to that activity, and removeFullscreenVideoView detaches it before asking the chrome
 * client to hide. onHideCustomView notifies the callback and clears both fields, which ends the
 * session; a non-null callback is what marks a session as active. Pausing uses reflection against
 * an internal video surface class and only logs a warning when that fails.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoWebChromeClient19 implements VideoWebChromeClientProvider {

    /**
     * Owning client that supplies the web view and receives hide requests.
     */
    private final VideoWebChromeClient chromeClient;

    /**
     * Non-null from an accepted show until the next hide; it is the flag checked against a second
     * show.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The FrameLayout from the last accepted show, held until the fullscreen activity adopts it.
     */
    private View fullscreenView;

    public VideoWebChromeClient19(final VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        Logger.logDebug("VideoWebChromeClient - API 19+ - onShowCustomView");

        // Non-FrameLayout views are dropped without storing the callback; the cast in
        // pauseFullscreenVideoView depends on this check.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // If we already have a video view, assume something is wrong and dismiss!
        if (customViewCallback != null) {
            // The incoming view and callback are not stored, so only the earlier session's state
            // can reach the activity.
            chromeClient.onHideCustomView();
            return;
        }

        // Stored before the activity starts so the view is already available to
        // addFullscreenVideoView.
        fullscreenView = view;
        customViewCallback = callback;

        VideoWebView webView = chromeClient.getWebView();

        // Launch the fullscreen video activity
        Intent intent = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY,
                new FullscreenVideoActivity.FullscreenVideoActivityData(chromeClient), false);
        // Start the activity from the web view's activity context
        webView.getActivityContext().startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHideCustomView() {
        Logger.logDebug("VideoWebChromeClient - API 19+ - onHideCustomView");

        // Notify web view that we are done, except for chromium based callbacks
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            // Callbacks whose class name contains ".chromium." are not notified, but both fields
            // are still cleared below.
            customViewCallback.onCustomViewHidden();
        }

        // After this a new onShowCustomView is accepted; calling hide again with nothing stored
        // only logs.
        customViewCallback = null;
        fullscreenView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
        Logger.logDebug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");

        // A view that already has a parent cannot be added elsewhere, so only a pending,
        // parentless view is handed over; otherwise this returns false with no change.
        if (fullscreenView != null && fullscreenView.getParent() == null) {
            chromeClient.getWebView().setFullscreenActivityContext(fullscreenActivity.getActivity());
            fullscreenActivity.setVideoView(fullscreenView);
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFullscreenMediaControls() {
        // Only logs; this provider shows no controls of its own.
        Logger.logDebug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");

        if (fullscreenView != null) {
            ViewParent parent = fullscreenView.getParent();
            // Only the fullscreen view is removed, so any siblings stay in place; a null or
            // non-ViewGroup parent leaves the view as is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(fullscreenView);
            }
        }

        // Runs after the detach, and also when no view was pending.
        chromeClient.onHideCustomView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

        if (fullscreenView != null) {
            // The focused child is expected to be the internal video surface view whose enclosing
            // object can be paused.
            View focusedChild = ((FrameLayout) fullscreenView).getFocusedChild();

            // These vary by API level which has different fullscreen video view implementation
            // Use reflection to reach the outer object of the surface view and invoke its 'pause()' method
            //noinspection TryWithIdenticalCatches
            try {
                Class<?> html5VideoSurfaceViewClazz = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
                // This field holds the surface view's enclosing instance; setAccessible lets it be
                // read whatever its access modifier.
                Field f_this0 = html5VideoSurfaceViewClazz.getDeclaredField("this$0");
                f_this0.setAccessible(true);

                // The 'pause()' method is looked up on the outer object's type
                Class<?> html5VideoViewClazz = f_this0.getType();
                // getMethod searches the enclosing class's public methods, including inherited
                // ones.
                Method pause = html5VideoViewClazz.getMethod("pause");
                // A null focused child or one of another class makes Field.get throw; the catches
                // below only log, so pausing never fails the caller.
                pause.invoke(f_this0.get(focusedChild));
            } catch (ClassNotFoundException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (NoSuchFieldException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (IllegalAccessException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (NoSuchMethodException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (InvocationTargetException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (SecurityException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            } catch (Exception e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
            }
        }
    }
}
