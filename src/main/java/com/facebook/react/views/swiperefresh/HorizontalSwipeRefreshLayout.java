package com.facebook.react.views.swiperefresh;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.facebook.react.bridge.ReactContext;

/**
 * ReactSwipeRefreshLayout pulled sideways: touch events reach the vertical gesture code with x and
 * y swapped, so a drag from the start (left) edge towards the end pulls, and a vertical drag is
 * left to the content. The pull starts only when the content can't scroll further left.
 */
public class HorizontalSwipeRefreshLayout extends ReactSwipeRefreshLayout {

  private static final Matrix SWAP_XY = new Matrix();

  static {
    SWAP_XY.setValues(new float[] {0, 1, 0, 1, 0, 0, 0, 0, 1});
  }

  public HorizontalSwipeRefreshLayout(ReactContext reactContext) {
    super(reactContext);
    setOnChildScrollUpCallback(
        (parent, child) -> child != null && child.canScrollHorizontally(-1));
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    MotionEvent swapped = swapped(ev);
    boolean intercepted = super.onInterceptTouchEvent(swapped);
    swapped.recycle();
    return intercepted;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    MotionEvent swapped = swapped(ev);
    boolean handled = super.onTouchEvent(swapped);
    swapped.recycle();
    return handled;
  }

  private static MotionEvent swapped(MotionEvent ev) {
    MotionEvent swapped = MotionEvent.obtain(ev);
    swapped.transform(SWAP_XY);
    return swapped;
  }
}
