/*
 * Moves the lifecycle to show attempted, then, under showLock, asks the controller's custom event
 * to display the ad with the given callbacks.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskException;

final class InterstitialShowTask extends Task<Void> {
  final InterstitialAdController controller;
  final CustomEventShowListener listener;

  public InterstitialShowTask(InterstitialAdController controller, String placementId, CustomEventShowListener listener) {
    super(placementId);
    this.controller = controller;
    this.listener = listener;
  }

  @Override
  public void doWork() throws SdkException {
    //change the state of the ad controller
    controller.stateMachine.markShowAttempted();
    synchronized (controller.showLock) {
      // destroy() nulls customEvent under the same lock, so the check and the show call see the
      // same value.
      if (controller.customEvent == null) {
        throw new TaskException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
      }
      try {
        // doWork sets no result itself. The show listener's onAdShown or onAdFailedToShow
        // completes the task later.
        controller.customEvent.showInterstitialAd(listener);
      } catch (Exception ex) {
        throw new TaskException(Reason.CUSTOM_EVENT_ERROR, "Exception calling showAd() on custom event: " + ex.toString());
      }
    }
  }
}
