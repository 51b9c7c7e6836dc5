package com.facebook.react.views.textinput;

import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Moves nothing: keys, trackball, touch and scroll wheel are all left unhandled, since
 * ErenEditText places the cursor and scrolls by itself.
 */
public class ErenMovementMethod extends BaseMovementMethod {

  @Override
  public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
    return false;
  }
}
