package com.facebook.react.views.textinput;

import android.text.InputType;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * RN's text input manager, with its props and events, for the vertical ErenEditText.
 */
public class ErenTextInputManager extends ReactTextInputManager {

  @Override
  public String getName() {
    return "ErenTextInput";
  }

  @Override
  public ReactEditText createViewInstance(ThemedReactContext context) {
    ErenEditText editText = new ErenEditText(context);
    editText.setInputType(editText.getInputType() & (~InputType.TYPE_TEXT_FLAG_MULTI_LINE));
    editText.setReturnKeyType("done");
    return editText;
  }
}
