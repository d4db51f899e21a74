/*
 * Receives a request to show an output column, given either as a fragment or as an int start view.
 */
package com.bridatra.touiteur;

public interface OutputFragmentHandler {
  void handleOutputFragmentColumn(FragmentColumn requestFragment);
  void handleOutputFragmentColumn(int startView);
}
