package android.text;
// SKELETON: to be written for real (issue 4)
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.text.ReactTextView;
import com.facebook.react.views.text.ReactTextViewManager;
public class ErenTextViewManager extends ReactTextViewManager {
  @Override
  public String getName() { return "ERENText"; }
  @Override
  public ReactTextView createViewInstance(ThemedReactContext context) { return new ErenTextView(context); }
}
