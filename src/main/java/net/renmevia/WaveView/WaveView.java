package net.renmevia.WaveView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;

/**
 * A view group that fills its lower half with a sine wave in the colour given by setColor, moving
 * sideways on every frame. Its children are laid out by the UI manager, over the wave.
 */
public class WaveView extends ViewGroup {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mPhase = 0;

    public WaveView(Context context) {
        super(context);
        // A view group skips onDraw unless told otherwise.
        setWillNotDraw(false);
        mPaint.setColor(Color.DKGRAY);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Do nothing as we are laid out by UIManager
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float amplitude = height / 8f;
        mPath.reset();
        mPath.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            mPath.lineTo(x, height / 2f + amplitude * (float) Math.sin(2 * Math.PI * x / width + mPhase));
        }
        mPath.lineTo(width, height);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        mPhase += 0.1f;
        postInvalidateOnAnimation();
    }
}
