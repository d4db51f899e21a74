/*
 * Handles fullscreen HTML5 video for a web view by moving the view handed to onShowCustomView into
 * a separate fullscreen activity. onShowCustomView records the view and its callback and starts
 * that activity. addFullscreenVideoView gives the stored view to the activity. Hiding detaches the
 * view, notifies the callback and clears both fields. A non-null callback marks a session in
 * progress, so a second show request while one is active leads to a hide instead of a second
 * session. Pausing reaches into platform video classes by reflection and only logs a warning if
 * that fails.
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

public class VideoWebChromeClient11_15 implements VideoWebChromeClientProvider {

    /**
     * Owning client that supplies the web view and is asked to hide the custom view when a session
     * must end.
     */
    private final VideoWebChromeClient chromeClient;

    /**
     * Non-null only between an accepted show and the next hide; it doubles as the flag that a
     * fullscreen session is active.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The FrameLayout received in onShowCustomView, kept until hide so the fullscreen activity can
     * adopt it.
     */
    private View fullscreenView;

    public VideoWebChromeClient11_15(final VideoWebChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - onShowCustomView");

        // Views that are not a FrameLayout are ignored, and the later casts to FrameLayout rely on
        // this; the callback is neither stored nor invoked in that case.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // If we already have a video view, assume something is wrong and dismiss!
        if (customViewCallback != null) {
            // The new view and callback are not stored here, so they never reach the fullscreen
            // activity.
            chromeClient.onHideCustomView();
            return;
        }

        // Both fields are set before the activity is started so the view is already available to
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
        Logger.logDebug("VideoWebChromeClient - API 11-18 - onHideCustomView");

        if (fullscreenView != null) {
            // The focused child is read before the view is detached, because it is the object
            // later passed to Reflection.clearViewListenerInfo.
            View focusedChild = ((FrameLayout) fullscreenView).getFocusedChild();
            ViewParent parent = fullscreenView.getParent();
            // Every child of the parent is removed, not just the fullscreen view; a null or
            // non-ViewGroup parent leaves the view where it is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeAllViews();
            }
            if (focusedChild != null) {
                Reflection.clearViewListenerInfo(focusedChild);
            }
        }

        // Notify web view that we are done, except for chromium based callbacks
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            // Callbacks whose class name contains ".chromium." are skipped, but the state below is
            // cleared either way.
            customViewCallback.onCustomViewHidden();
        }

        // Clearing both fields ends the session so the next onShowCustomView is accepted; a second
        // hide with nothing active only logs.
        customViewCallback = null;
        fullscreenView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");

        // Accepts only a pending view that has no parent, since an Android view can belong to one
        // parent at a time; otherwise it returns false and changes nothing.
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
        // No media controllers for API 11-18
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");
        // No view is detached here before the chrome client is asked to hide.
        chromeClient.onHideCustomView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");

        if (fullscreenView != null) {
            // The focused child is expected to be the platform's video surface view, whose
            // enclosing instance is the object that gets paused.
            View focusedChild = ((FrameLayout) fullscreenView).getFocusedChild();

            // These vary by API level which has different fullscreen video view implementation
            //noinspection TryWithIdenticalCatches
            try {
                // Use reflection to reach the outer object of the surface view and invoke its 'pause()' method
                Class<?> html5VideoSurfaceViewClazz = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                // This field holds the surface view's enclosing instance; setAccessible lets it be
                // read regardless of its access modifier.
                Field f_this0 = html5VideoSurfaceViewClazz.getDeclaredField("this$0");
                f_this0.setAccessible(true);

                // The 'pause()' method is looked up on the superclass of the outer object's type
                Class<?> html5VideoViewClazz = f_this0.getType();
                html5VideoViewClazz = html5VideoViewClazz.getSuperclass();
                // getMethod finds only public methods, declared on the superclass or inherited by
                // it.
                Method pause = html5VideoViewClazz.getMethod("pause");
                // If the focused child is null or of another class, Field.get throws; the catches
                // below log it, so a failed pause never reaches the caller.
                pause.invoke(f_this0.get(focusedChild));
            } catch (ClassNotFoundException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (NoSuchFieldException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (IllegalAccessException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (NoSuchMethodException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (InvocationTargetException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (SecurityException e) {
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            } catch (Exception e) {
                // Also catches the IllegalArgumentException or NullPointerException from
                // Field.get, which makes pausing best-effort.
                Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
            }
        }
    }
}
