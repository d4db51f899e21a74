/*
 * Receives callbacks from the custom event while an interstitial is on screen. Shown and
 * failed-to-show callbacks complete the controller's current show task, and the show result
 * listener does the reporting. Dismiss and click go straight to the app listener, dismiss only
 * after the lifecycle accepts it. Expand, collapse and video callbacks are only logged.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.SdkStateException;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkEventDispatcher;

final class InterstitialShowListener implements CustomEventShowListener {
  final InterstitialAdController controller;

  public InterstitialShowListener(InterstitialAdController controller) {
    this.controller = controller;
  }

  @Override
  public void onAdDismissed() {
    Logger2.debug("InterstitialAdController", "Custom event onAdDismissed() called");
    try {
      // If markDismissed throws, the notify call below is skipped, so no dismissed event fires
      // once the lifecycle rejects the change.
      controller.stateMachine.markDismissed();
      SdkEventDispatcher.notifyInterstitialDismissed(controller.listener, controller.interstitial);
    } catch (SdkStateException ssex) {
      Logger2.error("InterstitialAdController", "Cannot fire ad dismissed event because ad is already destroyed.");
    }
  }

  @Override
  public void onAdShown() {
    Logger2.debug("InterstitialAdController", "Custom event onAdShown() called");
    // showLock is held so that destroy() cannot null showTask between the check and setResult.
    // After destroy() the task is null and the callback is dropped.
    synchronized (controller.showLock) {
      if (controller.showTask != null) {
        controller.showTask.setResult(TaskResult.success(null));
      }
    }
  }

  @Override
  public void onAdFailedToShow(Reason reason) {
    Logger2.debug("InterstitialAdController", "Custom event onAdFailedToShow() called with reason: " + reason);
    synchronized (controller.showLock) {
      if (controller.showTask != null) {
        // The custom event's reason is carried in the failed result that completes the show task.
        controller.showTask.setResult(TaskResult.<Void>failure(reason, "Custom event failed to show ad"));
      }
    }
  }

  @Override
  public void onAdClicked() {
    Logger2.debug("InterstitialAdController", "Custom event onAdClicked() called");
    // No lifecycle check is made here, unlike dismiss; by the time destroy() has run,
    // controller.listener is null.
    SdkEventDispatcher.notifyInterstitialClicked(controller.listener, controller.interstitial);
  }

  @Override
  public void onAdExpanded() {
    Logger2.debug("InterstitialAdController", "Custom event onAdExpanded() called");
  }

  @Override
  public void onAdCollapsed() {
    Logger2.debug("InterstitialAdController", "Custom event onAdCollapsed() called");
  }

  @Override
  public void onAdVideoStarted() {
    Logger2.debug("InterstitialAdController", "Custom event onAdVideoStarted() called");
  }

  @Override
  public void onAdVideoCompleted() {
    Logger2.debug("InterstitialAdController", "Custom event onAdVideoCompleted() called");
  }
}
