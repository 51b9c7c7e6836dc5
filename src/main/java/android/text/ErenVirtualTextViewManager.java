/*
 * Registers the React view manager named ERENVirtualText, which only supplies
 * ErenVirtualTextShadowNode instances for the layout tree. No native view is ever created for it:
 * createViewInstance throws, and extra data updates are ignored.
 */
package android.text;

import android.view.View;

import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

@ReactModule(name = ErenVirtualTextViewManager.REACT_CLASS)
public class ErenVirtualTextViewManager extends BaseViewManager<View, ErenVirtualTextShadowNode> {

  /**
   * The name used both for module registration and for getName.
   */
  @VisibleForTesting public static final String REACT_CLASS = "ERENVirtualText";

  @Override
  public View createViewInstance(final ThemedReactContext context) {
    // Nodes of this type exist only as shadow nodes, so any request for a native view is an error.
    throw new IllegalStateException("Attempt to create a native view for ERENVirtualText");
  }

  @Override
  public Class<ErenVirtualTextShadowNode> getShadowNodeClass() {
    return ErenVirtualTextShadowNode.class;
  }

  @Override
  public ErenVirtualTextShadowNode createShadowNodeInstance() {
    return new ErenVirtualTextShadowNode();
  }

  @Override
  public void updateExtraData(final View view, final Object extraData) {
    // This is a NO-OP because this view will never be instantiated (using createViewInstance).
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
