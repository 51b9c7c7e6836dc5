package net.renmevia.WaveView;
// SKELETON: to be written for real (issue 7)
import android.content.Context;
import android.widget.FrameLayout;
public class WaveView extends FrameLayout {
    public WaveView(Context context) { super(context); }
    public void setColor(int color) {}
}
