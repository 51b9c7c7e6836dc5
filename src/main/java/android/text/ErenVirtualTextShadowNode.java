package android.text;

import com.facebook.react.views.text.ReactVirtualTextShadowNode;

/**
 * Shadow node of nested ERENVirtualText: its text and styles become spans of the parent text.
 */
public class ErenVirtualTextShadowNode extends ReactVirtualTextShadowNode {
}
