/*
 * Reports the result of a show task. It destroys the task, moves the lifecycle to showing and
 * then, on success, pings the chosen ad's view trackers and reports shown. Otherwise it marks the
 * lifecycle failed and reports the reason.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.exception.SdkStateException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkEventDispatcher;
import com.valvonex.sdk.util.UrlPinger;

final class InterstitialShowResultListener implements TaskListener {
  final InterstitialAdController controller;

  public InterstitialShowResultListener(InterstitialAdController controller) {
    this.controller = controller;
  }

  @Override
  public void onTaskResult(TaskResult result) {
    if (controller.showTask != null) {
      controller.showTask.destroy();
    }
    try {
      // markShowing runs even for a failed result, so a failure passes through the showing state
      // before markFailed.
      controller.stateMachine.markShowing();
      if (result.isSuccess()) {
        UrlPinger.pingUrls(controller.adResult.viewTrackers);
        SdkEventDispatcher.notifyInterstitialShown(controller.listener, controller.interstitial);
      } else {
        controller.stateMachine.markFailed();
        SdkEventDispatcher.notifyInterstitialFailedToShow(controller.listener, controller.interstitial, result.reason);
      }
    } catch (SdkStateException ssex) {
      //unable to fire show event
      Logger2.error("InterstitialAdController", "Cannot show ad: " + ssex.getMessage());
      SdkEventDispatcher.notifyInterstitialFailedToShow(controller.listener, controller.interstitial, ssex.reason);
    }
  }
}
