package com.facebook.react.views.swiperefresh;
// SKELETON: to be written for real (issue 7)
public class HorizontalSwipeRefreshLayoutManager extends SwipeRefreshLayoutManager {
  @Override
  public String getName() { return "HorizontalSwipeRefreshLayout"; }
}
