/*
 * Renders React text rotated a quarter turn clockwise, so lines run top to bottom and stack from
 * left to right. Width and height are swapped at each step. Measure specs and padding are
 * exchanged before they reach the parent class, layouts are built with the view's height as their
 * line width, drawing rotates the canvas, and touch coordinates are exchanged before hit-testing.
 * With auto-ellipsize on, each measure pass recomputes the line limit, which the next draw reads
 * through mNumberOfLines.
 */
package android.text;

import android.graphics.Canvas;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.views.text.ReactTagSpan;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.renmevia.util.ErenUtil;

public class ErenTextView extends ReactTextView {
  /**
   * Integer.MAX_VALUE stands for no limit; setNumberOfLines maps any value below 1 to it.
   */
  private int mNumberOfLines = Integer.MAX_VALUE;
  private boolean mAutoEllipsize = false;
  private int mDefaultGravityHorizontal;
  private int mDefaultGravityVertical;

  // Enable Reflection
  static {
    // Sets the current ActivityThread's mHiddenApiWarningShown field to true through reflection;
    // any exception is ignored, so class loading never fails here.
    try {
      Class.forName("android.content.pm.PackageParser$Package")
        .getDeclaredConstructor(String.class)
        .setAccessible(true);
      Class cls = Class.forName("android.app.ActivityThread");
      Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
      declaredMethod.setAccessible(true);
      Object activityThread = declaredMethod.invoke(null);
      Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
      mHiddenApiWarningShown.setAccessible(true);
      mHiddenApiWarningShown.setBoolean(activityThread, true);
    } catch (Exception e) {
    }
  }

  public ErenTextView(ReactContext context) {
    super(context);
    // Gravity captured right after construction; a zero passed to the gravity setters restores
    // these values.
    mDefaultGravityHorizontal = getGravity() & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RELATIVE_LAYOUT_DIRECTION);
    mDefaultGravityVertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

    // Lines run vertically, so the layout is wrapped at the available height and the line count is
    // checked against the available width.
    if (mAutoEllipsize) {
      // Calls TextView's private getLayoutAlignment through reflection so the trial layout aligns
      // as the real one would.
      Layout.Alignment alignment = (Layout.Alignment) ErenUtil.callParentPrivateMethod(this, TextView.class, "getLayoutAlignment", new Object[0]);
      Layout lay;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        lay = new StaticLayout(
          getText(),
          0,
          getText().length(),
          getPaint(),
          heightSize,
          alignment,
          TextDirectionHeuristics.LTR,
          getLineSpacingMultiplier(),
          getLineSpacingExtra(),
          getIncludeFontPadding(),
          getEllipsize(),
          heightSize,
          Integer.MAX_VALUE);
      } else {
        lay = StaticLayout.Builder.obtain(getText(), 0, getText().length(), getPaint(), heightSize)
          .setAlignment(alignment)
          .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
          .setIncludePad(getIncludeFontPadding())
          .setBreakStrategy(getBreakStrategy())
          .setHyphenationFrequency(getHyphenationFrequency())
          .setEllipsizedWidth(heightSize)
          .setEllipsize(getEllipsize())
          .build();
      }
      // Keeps only the lines whose bottom fits within the width, and at least one. When every
      // line fits, passing 0 removes the limit.
      boolean hasMore = false;
      for (int i=0; i<lay.getLineCount(); i++) {
        if (lay.getLineBottom(i) > widthSize) {
          setNumberOfLines(Math.max(i, 1));
          hasMore = true;
          break;
        }
      }
      if (!hasMore) {
        setNumberOfLines(0);
      }
    }
    // Height and width specs are passed swapped so the parent class measures in the unrotated
    // frame.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Before Android M, a set line limit forces a freshly built StaticLayout, which applies
    // mNumberOfLines itself.
    Layout l = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
      (
        mNumberOfLines != Integer.MAX_VALUE ?
          getStaticLayout() :
          (getLayout() != null ? getLayout() : getStaticLayout())
      ) :
      (getLayout() != null ? getLayout() : getStaticLayout());

    int lineCount = l.getLineCount();
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    if (lineCount > 0) {
      canvas.save();
      // After rotating, a drawn point (x, y) lands at screen (-y, x). Layout x therefore becomes
      // screen y, and negative layout y becomes screen x. The stored top padding thus shifts text
      // right, and the stored left padding shifts it down.
      canvas.rotate(90f);
      canvas.translate(paddingLeft, l.getLineBottom(0) - paddingTop);
      for (int i = 0; i < lineCount; i++) {
        // Each step moves up by twice the line's height. With equal heights h and no padding, line
        // i ends at layout y from -(i+1)h to -ih, which is screen x from ih to (i+1)h, so lines
        // sit side by side from the left.
        canvas.translate(0, -((l.getLineBottom(i) - l.getLineTop(i)) * 2));
        l.drawText(canvas, i, i);
      }
      canvas.restore();
    }
  }

  public void setGravityHorizontal(int gravityHorizontal) {
    // Zero means no explicit alignment and falls back to the constructor's default.
    if (gravityHorizontal == 0) {
      gravityHorizontal = mDefaultGravityHorizontal;
    }
    // Relative-direction bits are cleared as well, so a START/END value cannot linger after an
    // absolute LEFT/RIGHT is set.
    setGravity(
      (
        (
          getGravity() & ~Gravity.HORIZONTAL_GRAVITY_MASK
        ) & ~Gravity.RELATIVE_LAYOUT_DIRECTION
      ) | gravityHorizontal
    );
  }

  @Override
  public void setText(ReactTextUpdate update) {
    super.setText(update);
    // Reapplies the update's text alignment as horizontal gravity after each text change.
    setGravityHorizontal(update.getTextAlign());
  }

  void setGravityVertical(int gravityVertical) {
    if (gravityVertical == 0) {
      gravityVertical = mDefaultGravityVertical;
    }
    setGravity((getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | gravityVertical);
  }

  private Layout getStaticLayout() {
    // The view's inner height is the line width, because the text is drawn rotated.
    int height = getHeight() - getPaddingTop() - getPaddingBottom();
    Layout.Alignment alignment = (Layout.Alignment) ErenUtil.callParentPrivateMethod(this, TextView.class, "getLayoutAlignment", new Object[0]);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return new StaticLayout(
        getText(),
        0,
        getText().length(),
        getPaint(),
        height,
        alignment,
        TextDirectionHeuristics.LTR,
        getLineSpacingMultiplier(),
        getLineSpacingExtra(),
        getIncludeFontPadding(),
        getEllipsize(),
        height,
        mNumberOfLines);
    }

    StaticLayout.Builder builder = StaticLayout.Builder
      .obtain(getText(), 0, getText().length(), getPaint(), height)
      .setAlignment(alignment)
      .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
      .setIncludePad(getIncludeFontPadding())
      .setBreakStrategy(getBreakStrategy())
      .setHyphenationFrequency(getHyphenationFrequency())
      .setMaxLines(mNumberOfLines)
      .setEllipsizedWidth(height)
      .setEllipsize(getEllipsize());

    return builder.build();
  }

  @Override
  public void setNumberOfLines(int numberOfLines) {
    // Zero or negative means unlimited, stored as Integer.MAX_VALUE before being passed to the
    // parent class.
    mNumberOfLines = numberOfLines < 1 ? Integer.MAX_VALUE : numberOfLines;
    super.setNumberOfLines(mNumberOfLines);
  }

  public void setAutoEllipsize(boolean autoEllipsize) {
    mAutoEllipsize = autoEllipsize;
    if (mAutoEllipsize) {
      // Starts at one line; the next onMeasure replaces this with the count that fits.
      setNumberOfLines(1);
    }
  }

  @Override
  public int reactTagForTouch(float xf, float yf) {
    CharSequence text = getText();
    int target = getId();

    // The text is drawn rotated, so the touch axes are swapped.
    int x = (int) yf;
    int y = (int) xf;

    Layout layout = getLayout();
    if (layout == null) {
      return target;
    }

    int line = layout.getLineForVertical(y);
    int left = (int) layout.getLineLeft(line);
    int right = (int) layout.getLineRight(line);
    // Touches outside the line's horizontal extent, or on unspanned text, resolve to this view's
    // own id.
    if (!(text instanceof Spanned) || x < left || x > right) {
      return target;
    }

    Spanned spanned = (Spanned) text;
    int offset = layout.getOffsetForHorizontal(line, x);
    ReactTagSpan[] spans = spanned.getSpans(offset, offset, ReactTagSpan.class);
    if (spans == null) {
      return target;
    }

    // It's possible to have multiple ReactTagSpans where one overlaps the other.  We want to return
    // the smallest possible span.
    int smallestSpanSeen = text.length();
    for (int i = 0; i < spans.length; i++) {
      int start = spanned.getSpanStart(spans[i]);
      int end = spanned.getSpanEnd(spans[i]);

      // Only spans that end after the touched offset count. Because the comparison is <=, a later
      // span of equal size replaces an earlier one.
      if (end > offset) {
        int spanSize = end - start;
        if (spanSize <= smallestSpanSeen) {
          smallestSpanSeen = spanSize;
          target = spans[i].getReactTag();
        }
      }
    }

    return target;
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    // Arguments are exchanged so that stored top/left hold the caller's left/top, matching the
    // rotated drawing.
    super.setPadding(top, left, bottom, right);
  }

}
