/*
 * Registers ERENText with React Native. createViewInstance makes an ErenTextView every time, and
 * the two prop setters below rely on that when they cast the view or take ErenTextView directly.
 * textAlignVertical maps onto the view's vertical gravity, and autoEllipsize is passed on to the
 * view unchanged.
 */
package android.text;

import android.view.Gravity;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewProps;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.text.ReactTextViewManager;

/**
 * Text view manager for ERENText: RN's text manager (its shadow node builds the spans of nested
 * ERENVirtualText), with ErenTextView drawing the text rotated. Each text update reaches
 * ErenTextView.setText through updateExtraData.
 */
@ReactModule(name = ErenTextViewManager.REACT_CLASS)
public class ErenTextViewManager extends ReactTextViewManager {

  @VisibleForTesting public static final String REACT_CLASS = "ERENText";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public ReactTextView createViewInstance(ThemedReactContext context) {
    return new ErenTextView(context);
  }

  /**
   * Overrides the inherited setter so that vertical gravity goes through
   * ErenTextView.setGravityVertical. The cast holds because createViewInstance only makes
   * ErenTextView.
   */
  @Override
  @ReactProp(name = ViewProps.TEXT_ALIGN_VERTICAL)
  public void setTextAlignVertical(ReactTextView view, @Nullable String textAlignVertical) {
    ErenTextView textView = (ErenTextView) view;
    // A missing value (null) and "auto" both clear vertical gravity. Any other string outside the
    // four listed, such as "middle", throws.
    if (textAlignVertical == null || "auto".equals(textAlignVertical)) {
      textView.setGravityVertical(Gravity.NO_GRAVITY);
    } else if ("top".equals(textAlignVertical)) {
      textView.setGravityVertical(Gravity.TOP);
    } else if ("bottom".equals(textAlignVertical)) {
      textView.setGravityVertical(Gravity.BOTTOM);
    } else if ("center".equals(textAlignVertical)) {
      textView.setGravityVertical(Gravity.CENTER_VERTICAL);
    } else {
      throw new JSApplicationIllegalArgumentException(
          "Invalid textAlignVertical: " + textAlignVertical);
    }
  }

  /**
   * The boolean prop has no default given, so a removed value arrives as false.
   */
  @ReactProp(name = "autoEllipsize")
  public void setAutoEllipsize(ErenTextView view, boolean autoEllipsize) {
    view.setAutoEllipsize(autoEllipsize);
  }
}
