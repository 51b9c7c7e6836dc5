package com.facebook.react.views.textinput;
// SKELETON: to be written for real (issue 3)
import com.facebook.react.uimanager.ThemedReactContext;
public class ErenTextInputManager extends ReactTextInputManager {
  @Override
  public String getName() { return "ErenTextInput"; }
  @Override
  public ReactEditText createViewInstance(ThemedReactContext context) { return new ErenEditText(context); }
}
