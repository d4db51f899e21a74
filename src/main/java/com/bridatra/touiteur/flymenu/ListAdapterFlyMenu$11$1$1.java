package com.bridatra.touiteur.flymenu;

import com.bridatra.touiteur.ListsLoadListener;

/**
 * Marks the adapter for a forced refresh when lists finish loading, whether or not loading
 * succeeded.
 */
class ListAdapterFlyMenu$11$1$1 implements ListsLoadListener {
   final ListAdapterFlyMenu$11$1 task;

   ListAdapterFlyMenu$11$1$1(ListAdapterFlyMenu$11$1 task) {
      this.task = task;
   }

   @Override
   public void onLoaded(boolean success) {
      this.task.holder.adapter.accountsPending = true;
      // No UI update is posted once the activity is finishing, though the pending flag stays set.
      if(!this.task.holder.adapter.activity.isFinishing()) {
         this.task.holder.adapter.activity.runOnUiThread(new ListAdapterFlyMenu$11$1$1$1(this));
      }

   }
}
