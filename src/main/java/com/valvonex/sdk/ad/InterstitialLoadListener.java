/*
 * Turns the outcome of an interstitial load task into controller state and listener callbacks. On
 * success it stores the custom event on the controller, moves the lifecycle to loaded and reports
 * the load. If the lifecycle refuses that change, the event is unregistered and destroyed and a
 * load failure is reported instead. On failure it marks the lifecycle failed, releases any custom
 * event and mediator task, and reports the task's reason.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.exception.SdkStateException;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkEventDispatcher;

final class InterstitialLoadListener implements TaskListener<CustomEventInterstitial> {
  final Task task;
  final InterstitialAdController controller;

  public InterstitialLoadListener(InterstitialAdController controller, Task task) {
    this.controller = controller;
    this.task = task;
  }

  @Override
  public void onTaskResult(TaskResult<CustomEventInterstitial> taskResult) {
    // The task is destroyed before any state changes, so it is released on every path, including
    // the early return in the catch block.
    task.destroy();
    if (taskResult.isSuccess()) {
      try {
        // The custom event is stored before markLoaded so that the catch block can find and
        // release it if the state change throws.
        controller.customEvent = taskResult.result;
        controller.stateMachine.markLoaded();
      } catch (SdkStateException ssex) {
        //custom event was successfully loaded but the ad controller cannot go into loaded state
        Logger2.debug("InterstitialAdController", "Unreserving custom event for " + controller.placementId + " because ad controller cannot go into loaded state");
        CustomEventRegistry.unregister(controller.customEvent);
        if (controller.customEvent != null) {
          controller.customEvent.destroy();
          controller.customEvent = null;
        }
        Logger2.error("InterstitialAdController", "Cannot fire ad loaded event: " + ssex.getMessage());
        SdkEventDispatcher.notifyInterstitialFailedToLoad(controller.listener, controller.interstitial, ssex.reason);
        return;
      }
      SdkEventDispatcher.notifyInterstitialLoaded(controller.listener, controller.interstitial);
    } else {
      try {
        // A refused transition is only logged, so the cleanup and the failure callback below still
        // run.
        controller.stateMachine.markFailed();
      } catch (SdkStateException ssex) {
        //log only
        Logger2.error("InterstitialAdController", "Ad controller cannot go into failed state");
      }
      if (controller.customEvent != null) {
        controller.customEvent.destroy();
        controller.customEvent = null;
      }
      if (controller.loadTask != null) {
        controller.loadTask.destroy();
        controller.loadTask = null;
      }
      SdkEventDispatcher.notifyInterstitialFailedToLoad(controller.listener, controller.interstitial, taskResult.reason);
    }
  }
}
