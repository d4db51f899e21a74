/*
 * Walks a view tree depth first and passes each visited view to the processor. A ViewGroup is
 * processed at the start of its own recursive call, and other children are processed by their
 * parent's loop. A ListView with an adapter is handled differently: only its on-screen rows are
 * walked, and the ListView is processed by its parent's loop because its own call returns before
 * reaching the processor.
 */
package com.valsalor.dvsdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class LayoutTraverserUtilImpl implements LayoutTraverserUtil {
  public interface LayoutTraverserProcessor {
    void process(View view);
  }

  @Override
  public void traverse(ViewGroup rootViewGroup, LayoutTraverserProcessor processor) {
    // If it's ListView we process only its visible rows
    if (rootViewGroup instanceof ListView) {
      ListView listView = (ListView) rootViewGroup;
      if (listView.getAdapter()!=null) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int position = firstVisiblePosition;

        // Worked example: first visible 5 and last 8 give child indexes 0 to 3.
        while (position <= lastVisiblePosition) {
          // A failure on one row is printed and the loop moves on to the next row.
          try {
            // Child indexes are relative to the first visible row
            View view = listView.getChildAt(position - firstVisiblePosition);
            if (view != null) {
              // Adapter-backed ListViews are processed here because their own traverse call
              // returns early without processing them.
              if (!(view instanceof ViewGroup) || (view instanceof ListView && ((ListView) view).getAdapter() != null)) {
                processor.process(view);
              }
              if (view instanceof  ViewGroup) {
                traverse((ViewGroup) view, processor);
              }
            }
          } catch (Exception exception) {
            exception.printStackTrace();
          }
          position++;
        }
        return;
      }
    }

    processor.process(rootViewGroup);

    // Process his children (recursive depth-first traversal)
    final int childCount = rootViewGroup.getChildCount();
    for (int i=0; i<childCount; i++) {
      final View view = rootViewGroup.getChildAt(i);
      if (!(view instanceof ViewGroup) || (view instanceof ListView && ((ListView) view).getAdapter() != null)) {
        processor.process(view);
      }
      if (view instanceof  ViewGroup) {
        traverse((ViewGroup) view, processor);
      }
    }
  }
}
