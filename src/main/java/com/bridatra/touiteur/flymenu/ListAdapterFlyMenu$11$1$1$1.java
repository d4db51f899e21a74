package com.bridatra.touiteur.flymenu;

class ListAdapterFlyMenu$11$1$1$1 implements Runnable {
   final ListAdapterFlyMenu$11$1$1 callback;

   ListAdapterFlyMenu$11$1$1$1(ListAdapterFlyMenu$11$1$1 callback) {
      this.callback = callback;
   }

   /**
    * On the UI thread: hides the progress bar, shows the refresh button again, then rebuilds the
    * menu.
    */
   public void run() {
      this.callback.task.progressBar.setVisibility(8);
      this.callback.task.refreshButton.setVisibility(0);
      this.callback.task.holder.adapter.activity.runOnUiThread(this.callback.task.holder.adapter.refreshRunnable);
   }
}
