package com.facebook.react.views.textinput;
// SKELETON: to be written for real (issue 3)
import android.text.method.BaseMovementMethod;
public class ErenMovementMethod extends BaseMovementMethod {
}
