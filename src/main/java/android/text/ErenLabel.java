package android.text;
// SKELETON: to be written for real (issue 3)
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
public class ErenLabel extends View {
    public ErenLabel(Context context) { super(context); }
    public void setText(CharSequence text) {}
    public void setColor(int color) {}
    public void setTypeface(Typeface typeface) {}
    public void setTextSize(int size) {}
}
