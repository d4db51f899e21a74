package com.bridatra.touiteur.flymenu;

import android.view.View;
import android.widget.ImageView;

import com.bridatra.touiteur.ListsLoader;

/**
 * Runs the lists load and routes its completion back to refresh the menu.
 */
class ListAdapterFlyMenu$11$1 implements Runnable {
   final ListAdapterFlyMenu$11 holder;
   final ListsLoader loader;
   final View progressBar;
   final ImageView refreshButton;

   ListAdapterFlyMenu$11$1(ListAdapterFlyMenu$11 holder, ListsLoader loader, View progressBar, ImageView refreshButton) {
      this.holder = holder;
      this.loader = loader;
      this.progressBar = progressBar;
      this.refreshButton = refreshButton;
   }

   public void run() {
      // The callback reaches the adapter through the holder to refresh once loading ends.
      this.loader.load(new ListAdapterFlyMenu$11$1$1(this));
   }
}
