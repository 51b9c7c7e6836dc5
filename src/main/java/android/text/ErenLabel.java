package android.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * One line of text drawn rotated by 90 degrees, top to bottom, centred across the width: the
 * item view of ErenEditText's menu. Its width is the text's line height and its height the text's
 * length, plus padding.
 */
public class ErenLabel extends View {
  private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private CharSequence mText = "";

  public ErenLabel(Context context) {
    super(context);
  }

  public void setText(CharSequence text) {
    mText = text;
    requestLayout();
    invalidate();
  }

  public void setColor(int color) {
    mPaint.setColor(color);
    invalidate();
  }

  public void setTypeface(Typeface typeface) {
    mPaint.setTypeface(typeface);
    requestLayout();
    invalidate();
  }

  public void setTextSize(int size) {
    mPaint.setTextSize(size);
    requestLayout();
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Paint.FontMetrics fm = mPaint.getFontMetrics();
    int width = getPaddingLeft() + Math.round(fm.descent - fm.ascent) + getPaddingRight();
    int height = getPaddingTop() + Math.round(mPaint.measureText(mText, 0, mText.length())) + getPaddingBottom();
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Paint.FontMetrics fm = mPaint.getFontMetrics();
    canvas.save();
    canvas.rotate(90);
    // After the rotation x runs down the view and -y across it: the baseline is put so that the
    // glyphs' ascent-to-descent band sits in the middle of the width.
    canvas.drawText(mText, 0, mText.length(), getPaddingTop(), -(getWidth() + fm.ascent + fm.descent) / 2f, mPaint);
    canvas.restore();
  }
}
