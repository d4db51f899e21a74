/*
 * Applies an MRAID resize on the main thread. It sets the container to the requested px size and
 * adds a transparent 50 dp close button at the chosen edge or corner that calls restoreDefault. It
 * then takes the container out of a banner parent and shows it in an unclipped PopupWindow at the
 * given position. All shared renderer fields are read and written under the renderer's lock, and
 * the popup origin is stored for getLocation.
 */
package com.valvonex.sdk.mraid;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.ViewUtils;

/**
 * Posted by MraidAdRenderer.resizeAd with the position already clamped when required; rule1 and
 * rule2 are RelativeLayout verbs for placing the close button.
 */
final class ResizeRunnable implements Runnable
{
    private final MraidAdRenderer renderer;
    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final int rule1;
    private final int rule2;

    ResizeRunnable(MraidAdRenderer renderer, int width, int height, int rule1, int rule2, int x, int y) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.rule1 = rule1;
        this.rule2 = rule2;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run()
    {
        synchronized (renderer.lock) {
            // Returns quietly if the renderer was torn down or the container was never attached.
            if (renderer.context == null
                    || renderer.container == null
                    || renderer.container.getLayoutParams() == null
                    || renderer.container.getParent() == null
                    || !(renderer.container.getParent() instanceof ViewParent))
            {
                return;
            }

            ViewGroup.LayoutParams lp = renderer.container.getLayoutParams();
            lp.width = width;
            lp.height = height;

            // Centering is cleared so the container takes exactly the given size.
            if (lp instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            }

            renderer.container.setLayoutParams(lp);

            // The button is transparent and has no text, so it provides only a 50 by 50 dp tap
            // area.
            renderer.resizeCloseButton = new Button(renderer.context);
            RelativeLayout.LayoutParams button_lp = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(renderer.context, 50), ViewUtils.dpToPx(renderer.context, 50));
            button_lp.addRule(rule1);
            button_lp.addRule(rule2);
            renderer.resizeCloseButton.setLayoutParams(button_lp);
            renderer.resizeCloseButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            renderer.resizeCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renderer.restoreDefault();
                }
            });

            renderer.container.addView(renderer.resizeCloseButton);

            if (renderer.trackingEnabled) {
                OmFacade.onCloseButtonAdded(renderer.adId, renderer.resizeCloseButton);
            }

            if (renderer.container.getParent() instanceof ValvonexBanner) {
                renderer.bannerParent = (ValvonexBanner) renderer.container.getParent();

                renderer.bannerParent.removeView(renderer.container);
            }

            ViewGroup contentView = ViewUtils.getContentView(renderer.context);

            if (renderer.popup != null) {
                renderer.popup.dismiss();
                renderer.popup = null;
            }

            // Clipping is disabled so the popup can sit partly off screen when resizeAd left the
            // position unclamped.
            renderer.popup = new PopupWindow(width, height);
            renderer.popup.setClippingEnabled(false);
            renderer.popup.setContentView(renderer.container);
            renderer.popup.showAtLocation(contentView, Gravity.TOP | Gravity.LEFT, x, y);
            // Stored so getLocation reports the popup origin; a further resize adds its offsets to
            // this origin.
            renderer.popupX = Integer.valueOf(x);
            renderer.popupY = Integer.valueOf(y);

            if (renderer.bridge != null) {
                // The creative is told it was resized only after the popup is showing at its new
                // place.
                renderer.bridge.evaluate("onAdResized()");
            }

            if (renderer.trackingEnabled) {
                OmFacade.onAdSizeChanged(renderer.adId, renderer.webView);
            }
        }
    }
}
