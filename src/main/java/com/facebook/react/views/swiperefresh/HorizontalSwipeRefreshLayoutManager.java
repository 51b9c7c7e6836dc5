package com.facebook.react.views.swiperefresh;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * RN's pull-to-refresh (same props and onRefresh event) with the pull running along the
 * horizontal axis, for vertical Mongolian lists that scroll sideways.
 */
@ReactModule(name = HorizontalSwipeRefreshLayoutManager.REACT_CLASS)
public class HorizontalSwipeRefreshLayoutManager extends SwipeRefreshLayoutManager {

  public static final String REACT_CLASS = "HorizontalSwipeRefreshLayout";

  @Override
  protected ReactSwipeRefreshLayout createViewInstance(ThemedReactContext reactContext) {
    return new HorizontalSwipeRefreshLayout(reactContext);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
