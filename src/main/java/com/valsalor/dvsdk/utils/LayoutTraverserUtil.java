/*
 * Contract for walking a view tree and passing views to a processor.
 */
package com.valsalor.dvsdk.utils;

import android.view.ViewGroup;

public interface LayoutTraverserUtil {

  void traverse(ViewGroup rootViewGroup,
      LayoutTraverserUtilImpl.LayoutTraverserProcessor processor);

}
