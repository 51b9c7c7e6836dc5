/*
 * A React Native text input whose text is drawn rotated 90 degrees. Each laid-out line runs down
 * the view's height, and successive lines stack along its width. One StaticLayout, rebuilt on
 * demand by assumeLayout, is shared by measuring, drawing, hit testing and handle placement.
 * Private scroll offsets are added when drawing, so the framework's own scrolling is switched off.
 * Touch events place the caret, start a long-press range selection, or scroll. PopupWindow handles
 * and a copy/paste menu edit the selection, and caret position and touch start are sent to JS as
 * device events.
 */
package com.facebook.react.views.textinput;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.ErenLabel;
import android.text.Layout;
import android.text.Selection;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OnMenuItemPressListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.view.ReactViewBackgroundManager;
import com.reactlibrary.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Coordinates are swapped against the layout: a layout's vertical position maps to view x, and its
 * horizontal position maps to view y. scrollX shifts view x and scrollY shifts view y.
 */
public class ErenEditText extends ReactEditText implements OnMenuItemPressListener {

  // 当前高亮颜色
  private int mHighLightColor = Color.BLUE;

  /**
   * Offset along view x, across lines. It is kept between 0 and layoutWidth minus the measured
   * width while dragging a multiline field.
   */
  private float scrollX = 0;
  /**
   * Offset along view y, within a line. It is zero or negative for single-line text, so a value of
   * -100 moves text 100 px up.
   */
  private float scrollY = 0;

  /**
   * Set by setScroll; nothing shown here reads it back.
   */
  private boolean inScroll = false;
  /**
   * Extent of the drawn layout along view x, taken in onDraw from the layout height. It is used to
   * clamp multiline drag scrolling.
   */
  private int layoutWidth = 0;
  /**
   * Extent of the drawn text along view y, taken in onDraw from the primary horizontal of the text
   * end. It is used to clamp single-line drag scrolling.
   */
  private int layoutHeight = 0;

  // 按下的位置
  private float startX = 0;
  /**
   * Down point, used for the long-press selection and for tap-to-place.
   */
  private float startY = 0;

  /**
   * Compared in getCursorRect against the caret's right edge to decide whether to emit
   * onCursorPositionChange.
   */
  private int cursorLeft = -1000;

  // 选择区域画笔
  private Paint mSelectionPaint;

  /**
   * When set before attach, onAttachedToWindow requests focus through the JS path.
   */
  private boolean autoFocus = false;
  /**
   * Becomes true once a drag passes CHANGE_MIN on either axis, which turns the touch into a scroll
   * rather than a tap.
   */
  boolean isMoved = false;
  /**
   * Cleared when the long-press timer fires or is stopped.
   */
  boolean timerRunning = false;
  /**
   * One-shot long-press timer created by startTimer.
   */
  Timer touchTimer;
  /**
   * Shared by the caret blink half-period and the long-press delay, so the caret is on for 500 ms,
   * off for 500 ms, and a long press fires after 500 ms.
   */
  final static int BLINK_TIME = 500;
  /**
   * Layout used by the last onDraw: the hint layout when the text is empty, otherwise a fresh text
   * layout.
   */
  Layout layout;

  public void setAutoFocus(boolean autoFocus) {
    this.autoFocus = autoFocus;
  }

  /**
   * The constructor switches off built-in keyboard-on-focus, touch-mode focus, the cursor and the
   * highlight, because onDraw paints its own caret and selection. Padding is zeroed both ways so
   * drawing offsets match the layout. Handles and the menu are created here, which is why
   * overrides that can run during superclass construction check them for null.
   */
  public ErenEditText(ThemedReactContext reactContext) {
    super(reactContext);
    // 禁用内置输入框
    setShowSoftInputOnFocus(false);
    // Focus comes from requestFocusFromJS in onTouchEvent, not from the framework on touch.
    setFocusableInTouchMode(false);
    // super is called because this class's setCursorVisible override does nothing.
    super.setCursorVisible(false);
    // 去背景
    setBackground(null);
    // 左对齐
    setGravity(Gravity.NO_GRAVITY);
    // 禁用移动
    setMovementMethod(new ErenMovementMethod());
    // 允许选择
    setTextIsSelectable(true);
    // 去除内置选择色
    super.setHighlightColor(Color.TRANSPARENT);
    // 内边距
    super.setPadding(0, 0, 0, 0);
    // internalSetPadding is needed as well as super.setPadding, since this class's setPadding
    // override ignores its arguments.
    internalSetPadding(0, 0, 0, 0);
    // 光标画笔
    mCursorPaint = new Paint();
    mCursorPaint.setColor(mHighLightColor);
    mCursorPaint.setStyle(Paint.Style.FILL);
    mCursorPaint.setAntiAlias(true);
    // 选择区域画笔
    mSelectionPaint = new Paint();
    mSelectionPaint.setStyle(Paint.Style.FILL);
    mSelectionPaint.setColor(mHighLightColor);
    // Alpha 50 of 255 keeps the selection fill translucent over the text. It must follow setColor,
    // which replaces alpha.
    mSelectionPaint.setAlpha(50);
    // 内容大小
    mContentSize = new ContentSize();
    // 文字选择把手
    leftHandle = new TextSelectorWindow(getContext(), R.drawable.text_select_handle_left_mtrl_alpha, TextSelectorPos.LEFT);
    // Each handle keeps its own drawable and role, and the role decides how it maps drags to
    // selection ends.
    rightHandle = new TextSelectorWindow(getContext(), R.drawable.text_select_handle_right_mtrl_alpha, TextSelectorPos.RIGHT);
    cursorHandle = new TextSelectorWindow(getContext(), R.drawable.text_select_handle_center_mtrl_alpha, TextSelectorPos.CENTER);
    // 文字选择菜单
    textMenu = new TextMenu(reactContext, this);
    // 设置默认位置
    Selection.setSelection(getText(), 0, 0);
  }

  /**
   * Forces the activity's soft input to stay hidden while this view is attached. autoFocus is read
   * only here, so setting it after attach has no effect until the next attach.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // 设置输入法模式
    ((ReactContext) getContext()).getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // 自动获得焦点
    if (autoFocus) {
      requestFocusFromJS();
    }
  }

  /**
   * setHighlightColor only stores the color, so paints and handle tints pick it up here on the
   * next layout. Alpha is reset after setColor because setColor overwrites alpha with the color's
   * own.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // 更新画笔颜色
    mSelectionPaint.setColor(mHighLightColor);
    mCursorPaint.setColor(mHighLightColor);
    mSelectionPaint.setAlpha(50);
    // 更新把手颜色
    leftHandle.updateColor(mHighLightColor);
    rightHandle.updateColor(mHighLightColor);
    cursorHandle.updateColor(mHighLightColor);
  }

  /**
   * Cancels both timers and dismisses every popup before detaching. Without this, a pending
   * UI-thread task or an open PopupWindow could outlive the view's window.
   */
  @Override
  public void onDetachedFromWindow() {
    stopTimer();
    cursorHandle.stopTimer();
    cursorHandle.dismiss();
    leftHandle.dismiss();
    rightHandle.dismiss();
    textMenu.dismiss();
    super.onDetachedFromWindow();
  }

  /**
   * Emits onInputTextTouchStart with no payload on every ACTION_DOWN.
   */
  void receiveTouchStart(){
    ((ReactContext) getContext())
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("onInputTextTouchStart", null);
  }

  /**
   * Gaining focus starts the blink loop; losing it hides all handles and the menu.
   */
  @Override
  protected void onFocusChanged(
          boolean focused,
          int direction,
          Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      makeBlink();
    } else {
      cursorHandle.dismiss();
      leftHandle.dismiss();
      rightHandle.dismiss();
      textMenu.dismiss();
    }
  }

  // 更新输入法内容
  @Override
  public void maybeSetText(ReactTextUpdate text) {
    // Only delegates to the superclass.
    super.maybeSetText(text);
  }

  // 设置当前高亮颜色
  @Override
  public void setHighlightColor(int color) {
    // Deliberately skips super, so the framework highlight stays transparent. The color reaches
    // the paints in onLayout.
    mHighLightColor = color;
  }

  // 设置输入法事件转换
  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // A new connection is returned for each request.
    return new ErenInputConnection();
  }

  // 输入法的提交、删除和按键都编辑本输入框的文字, 在其选择处
  class ErenInputConnection extends BaseInputConnection {
    /**
     * Passing true builds a full-editor BaseInputConnection, so edits go through getEditable.
     */
    ErenInputConnection() {
      super(ErenEditText.this, true);
    }

    @Override
    public Editable getEditable() {
      return getEditableText();
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
      // Routes key events through this view's own dispatch, including its key listeners.
      return dispatchKeyEvent(event);
    }
  }

  // 布局
  private Layout assumeLayout(int height) {
    // Builds a fresh StaticLayout from the current text on every call, so results always match the
    // latest edits and measured size. The layout width is the view height for multiline text;
    // single-line text uses Integer.MAX_VALUE so it never wraps.
    return new StaticLayout(
            getText(),
            getPaint(),
            isMultiline() ? height : Integer.MAX_VALUE,
            Layout.Alignment.ALIGN_NORMAL,
            getLineSpacingMultiplier(),
            getLineSpacingExtra(),
            getIncludeFontPadding()
    );
  }

  // 获取当前实际宽度
  public class ContentSize {
    /**
     * Set in onMeasure: width is the smaller of the layout height and the offered width, height is
     * the offered height.
     */
    public int width = 0;
    public int height = 0;
  }
  public ContentSize mContentSize;
  /**
   * The view's height is always the offered height, because lines wrap along it. Its width comes
   * from the layout height (the stacked lines): exactly the spec for EXACTLY, capped by it for
   * AT_MOST, unbounded otherwise. For a collapsed caret it then scrolls so the caret stays inside
   * the measured box.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int width;
    int height;

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // 调整高度        
    Layout layout = assumeLayout(heightSize);
    height = layout.getHeight();
    // 存储实际大小
    mContentSize.width = Math.min(height, widthSize);
    mContentSize.height = heightSize;
    // 设置宽度
    if (widthMode == MeasureSpec.EXACTLY) {
      width = widthSize;
    } else if (widthMode == MeasureSpec.AT_MOST) {
      width = Math.min(widthSize, height);
    } else {
      width = height;
    }
    // 设置大小
    setMeasuredDimension(width, heightSize);

    // 获取选择的位置
    int startSelection = Selection.getSelectionStart(getText());
    int endSelection = Selection.getSelectionEnd(getText());
    // Auto-scroll happens only for a bare caret; a range selection keeps its scroll.
    if (startSelection == endSelection) {
      Positions positions = new Positions(startSelection, endSelection);
      // 调整滚动条位置
      if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
        // Multiline text scrolls along view x by the caret line's top/bottom. For example, line
        // bottom 350 in a 300-wide view needs 50 more px of scrollX.
        if (isMultiline()) {
          float startLeft = positions.getStartLeft();
          float startRight = positions.getStartRight();
          if (startLeft < 0){
            setScroll(scrollX + startLeft, scrollY);
          }else if (startRight > getMeasuredWidth()){
            setScroll(scrollX + startRight - getMeasuredWidth(), scrollY);
          }
        } else {
          // Single-line text scrolls along view y. For a caret at 700 in a 600-high view with
          // scrollY 0, startTop is 700, so scrollY becomes -100.
          float startTop = positions.getStartTop();
          if (startTop < 0){
            setScroll(scrollX, scrollY - startTop);
          }else if (startTop > getMeasuredHeight()){
            setScroll(scrollX, scrollY - startTop + getMeasuredHeight());
          }
        }
      }

    }
  }

  // 绘制
  @Override
  protected void onDraw(Canvas canvas) {

    // Selection is painted first, then the text rotated, then the caret unrotated. The selection
    // path is transformed by hand instead of drawn inside the rotated canvas.
    int startSelection = Selection.getSelectionStart(getText());
    int endSelection = Selection.getSelectionEnd(getText());
    
    int lineCount;
    // The hint layout is used only when the text is empty and a hint exists. Its paint is restyled
    // from this view so it draws at the same size and typeface.
    if (getText().length() == 0 && !TextUtils.isEmpty(getHint())) {
      mHintLayout = getHintLayout(getHint(), getMeasuredHeight());
      mHintLayout.getPaint().setTextSize(getTextSize());
      mHintLayout.getPaint().setColor(getHintTextColors().getDefaultColor());
      mHintLayout.getPaint().setAntiAlias(true);
      mHintLayout.getPaint().setTypeface(getTypeface());
      lineCount = mHintLayout.getLineCount();
      layout = mHintLayout;
    } else {
      layout = assumeLayout(getMeasuredHeight());
      lineCount = layout.getLineCount();
    }

    layoutWidth = layout.getHeight();
    // layout.getText() is the hint in the hint case, so layoutHeight then measures the hint.
    layoutHeight = Math.round(layout.getPrimaryHorizontal(layout.getText().length()));

    float hintScroll = 0;
    // Clipping keeps scrolled-out lines from painting past the view bounds.
    canvas.clipRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()));
    // 绘制选择区域
    if (startSelection != endSelection) {
      Path p = new Path();
      layout.getSelectionPath(startSelection, endSelection, p);
      Matrix matrix = new Matrix();
      // The pre-operations apply in reverse: flip y, translate by (scrollY, scrollX), rotate 90. A
      // layout point (x, y) therefore lands at view (y - scrollX, x + scrollY), the same mapping
      // Positions uses.
      matrix.preRotate(90, 0, 0);
      matrix.preTranslate(scrollY, scrollX);
      matrix.preScale(1, -1);
      p.transform(matrix);
      canvas.drawPath(p, mSelectionPaint);
    }

    // 旋转
    canvas.save();
    canvas.rotate(90);

    // 偏移
    float _scrollY = scrollY + getCompoundPaddingTop();
    float _scrollX = scrollX + getCompoundPaddingLeft();
    Paint.FontMetrics fontMetrics = layout.getPaint().getFontMetrics();
    // top is negative and bottom positive, so this is minus the full font height.
    float textHeight = fontMetrics.top - fontMetrics.bottom;
    if (!isMultiline()){
      // Centers the single line across the view width. With width 100, top -40 and bottom 10,
      // textHeight is -50 and hintScroll is 25. The caret rect is shifted by the same amount
      // below.
      hintScroll = (getMeasuredWidth() + textHeight) / 2.0f;
      _scrollX -= hintScroll;
    }
    // The arguments are swapped because, after rotation, canvas x runs along view y and canvas y
    // runs against view x.
    canvas.translate(_scrollY, _scrollX);
    
    // 绘制文本
    for (int i = 0; i < lineCount; i++) {
      // The baseline is placed at minus (line top + descent) in the rotated frame, which after
      // rotation puts line i at its line-top position along view x.
      int baseline = -layout.getLineDescent(i) - layout.getLineTop(i);
      canvas.drawText(layout.getText(), layout.getLineStart(i), layout.getLineEnd(i), layout.getLineLeft(i), baseline, layout.getPaint());
    }
    canvas.restore();

    // 绘制光标
    if (startSelection == endSelection && blinkShouldBeOn()) {
      // Drawn only in the blink's on phase, or always while the caret handle is showing.
      Rect p = getCursorRect(startSelection, layout);
      if (!isMultiline()) {
        p.left += hintScroll;
        p.right += hintScroll;
      }
      canvas.drawRect(p, mCursorPaint);
    }
  }

  // 存放占位文字
  @Nullable
  private Layout mHintLayout;

  // 获取光标位置
  private Rect getCursorRect(int startSelection, Layout layout) {

    // The names are swapped: startY/endY are view x and startX/endX are view y. The caret spans
    // the font height along x and CURSOR_WIDTH dp along y, so at density 2 it is 4 px thick. The
    // font height is centered within the line box.
    if (layout == null) {
      layout = assumeLayout(getMeasuredHeight());
    }

    Paint.FontMetrics fontMetrics = layout.getPaint().getFontMetrics();

    int line = layout.getLineForOffset(startSelection);
    float fontHeight = fontMetrics.descent - fontMetrics.ascent;
    int h = Math.round(fontHeight);
    float alignmentTranslateY = layout.getLineTop(line) - scrollX + (layout.getLineBottom(line) - layout.getLineTop(line) - fontHeight) / 2.0f;
    float startY = alignmentTranslateY + getCompoundPaddingLeft();
    float startX = layout.getPrimaryHorizontal(startSelection) + scrollY + getCompoundPaddingTop();
    float endY = startY + h;
    float endX = startX + CURSOR_WIDTH * getResources().getDisplayMetrics().density;

    // scrollX is added back, so the emitted left/right are unscrolled layout positions plus the
    // view's global left, converted to DIP.
    int cursorRightNow = Math.round(endY + scrollX);
    if (cursorRightNow != cursorLeft) {
      WritableMap map = Arguments.createMap();
      Rect rect = new Rect();
      getGlobalVisibleRect(rect);
      map.putDouble("right", PixelUtil.toDIPFromPixel(cursorRightNow + rect.left));
      map.putDouble("left", PixelUtil.toDIPFromPixel(Math.round(startY + scrollX) + rect.left));
      ((ReactContext) getContext())
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("onCursorPositionChange", map);
    }
    return new Rect(Math.round(startY), Math.round(startX), Math.round(endY), Math.round(endX));
  }

  // 获取文字布局
  private Layout getHintLayout(CharSequence charSequence, int size) {
    // Copies the current text into a new Editable and then replaces its whole content with the
    // hint. The hint is laid out LTR at the given width and ellipsized at that width, limited to
    // one line unless multiline.
    Editable hintEditable = Editable.Factory.getInstance().newEditable(getText());
    hintEditable.replace(0, hintEditable.length(), charSequence);
    return new StaticLayout(hintEditable,
            0,
            hintEditable.length(),
            new TextPaint(getPaint()),
            size,
            Layout.Alignment.ALIGN_NORMAL,
            TextDirectionHeuristics.LTR,
            getLineSpacingMultiplier(),
            getLineSpacingExtra(),
            getIncludeFontPadding(),
            getEllipsize(),
            size,
            isMultiline() ? Integer.MAX_VALUE : 1);
  }

  // 闪烁
  private Blink mBlink;
  /**
   * A weak reference lets a pending post exist without keeping the view reachable.
   */
  private static class Blink extends Handler implements Runnable {
    private WeakReference<ErenEditText> mView;

    Blink(ErenEditText v) {
      mView = new WeakReference<>(v);
    }

    public void run() {
      // Drops any duplicate post first, so only one tick is ever queued.
      removeCallbacks(this);

      ErenEditText v = mView.get();
      if (v != null && v.isFocused()) {
        int st = Selection.getSelectionStart(v.getText());
        int en = Selection.getSelectionEnd(v.getText());
        // The loop re-posts only while the view is focused and the selection is a bare caret. A
        // range selection or focus loss ends it until makeBlink runs again.
        if (st == en && st >= 0 && en >= 0) {
          v.invalidateCursorPath();
          postAtTime(this, SystemClock.uptimeMillis() + BLINK_TIME);
        }
      }
    }
  }

  /**
   * Width in dp; getCursorRect multiplies it by display density.
   */
  final static int CURSOR_WIDTH = 2;

  // 光标画笔
  private Paint mCursorPaint;

  // 显示
  private boolean blinkShouldBeOn() {
    // Phase comes from the clock, not from a toggle: uptime 12300 gives 300, on; 12700 gives 700,
    // off. The Blink loop only triggers the redraws.
    if (!isFocused()) {
      return false;
    } else {
      if (cursorHandle.isShowing())
        return true;
      return SystemClock.uptimeMillis() % (BLINK_TIME * 2) < BLINK_TIME;
    }
  }

  /**
   * Handles the menu keys. copy puts the selected substring on the clipboard, and the empty key
   * also deletes that range afterwards. paste replaces the selection and leaves the caret after
   * the pasted text (selection 2..5 with "abc" gives caret 5). select_all selects everything and
   * shows the range handles and menu.
   */
  @Override
  public void onMenuItemPress(String key) {
    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    int startSelection = Selection.getSelectionStart(getText());
    int endSelection = Selection.getSelectionEnd(getText());
    if (key.equals("copy") || key.equals("")) {
      clipboard.setPrimaryClip(ClipData.newPlainText("Label", getText().toString().substring(startSelection, endSelection)));
      if (key.equals("")) {
        getEditableText().delete(startSelection, endSelection);
      }
    } else if (key.equals("paste")) {
      CharSequence pasted = clipboard.getPrimaryClip().getItemAt(0).getText();
      getEditableText().replace(startSelection, endSelection, pasted);
      Selection.setSelection(getText(), startSelection + pasted.length());
    } else if (key.equals("select_all")) {
      Selection.setSelection(getText(), 0, getText().length());
      Positions positions = new Positions(0, getText().length());
      // The menu goes at the right edge of the first line when everything is selected.
      textMenu.show(positions.getStartRight());
      leftHandle.show();
      rightHandle.show();
      cursorHandle.dismiss();
    }
  }

  /**
   * Converts a pair of offsets to view coordinates through its own layout, built at construction.
   * Left/right are view x from line top/bottom minus scrollX; top is view y from the primary
   * horizontal plus scrollY.
   */
  class Positions {
    int startSelection = 0;
    int endSelection = 0;
    Layout layout = assumeLayout(getMeasuredHeight());

    Positions(int startSelection, int endSelection) {
      this.startSelection = startSelection;
      this.endSelection = endSelection;
    }

    int getLineStart() {
      return layout.getLineForOffset(startSelection);
    }

    int getLineEnd() {
      return layout.getLineForOffset(endSelection);
    }

    float getStartLeft() {
      return layout.getLineTop(getLineStart()) - scrollX;
    }

    float getStartTop() {
      return layout.getPrimaryHorizontal(startSelection) + scrollY;
    }

    float getEndLeft() {
      return layout.getLineTop(getLineEnd()) - scrollX;
    }

    float getEndTop() {
      return layout.getPrimaryHorizontal(endSelection) + scrollY;
    }

    float getStartRight() {
      return layout.getLineBottom(getLineStart()) - scrollX;
    }

    float getEndRight() {
      return layout.getLineBottom(getLineEnd()) - scrollX;
    }
  }

  /**
   * Long-press detection: it fires BLINK_TIME after the timer starts, unless stopTimer runs first.
   * The Timer thread hands the work to the UI thread because selection and popups must change
   * there.
   */
  void startTimer() {
    stopTimer();
    touchTimer = new Timer();
    touchTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            int pos = getCursorOffsetForPosition(startX, startY);
            // Selects the character before the touched offset, or the first character at offset 0.
            // For "abc", offset 2 gives 1..2 and offset 0 gives 0..1.
            int startSelectionNow = pos - 1;
            int endSelectionNow = pos;
            if (startSelectionNow < 0) {
              startSelectionNow = pos;
              endSelectionNow = pos + 1;
            }
            // For empty text, 0..1 exceeds the length, so nothing is selected and no handles
            // appear.
            if (startSelectionNow <= getText().length() && endSelectionNow <= getText().length()) {
              Selection.setSelection(getText(), startSelectionNow, endSelectionNow);
              leftHandle.show();
              rightHandle.show();
              cursorHandle.dismiss();
            }
          }
        });
        // This runs on the Timer thread, possibly before the posted selection work.
        timerRunning = false;
      }
    }, BLINK_TIME);
  }

  /**
   * purge drops cancelled tasks so the Timer can be released.
   */
  void stopTimer() {
    if (touchTimer != null) {
      timerRunning = false;
      touchTimer.cancel();
      touchTimer.purge();
      touchTimer = null;
    }
  }

  /**
   * Moves the caret, not the scroll, to an offset 10 px inside the visible edge it has crossed.
   * Multiline compares the caret line against the width window; single-line compares the caret's
   * horizontal position against the height window.
   */
  void moveCursorIntoView() {
    Layout layout = assumeLayout(getMeasuredHeight());
    if (isMultiline()) {
      int selEnd = getSelectionStart();
      int line = layout.getLineForOffset(selEnd);
      int bottom = layout.getLineBottom(line);
      int top = layout.getLineTop(line);
      if (bottom > getMeasuredWidth() + scrollX) {
        setSelectionForPos(getMeasuredWidth() - 10, 0);
      } else if (top < scrollX) {
        setSelectionForPos(10, 0);
      }
    } else {
      int offset = (int) layout.getPrimaryHorizontal(getSelectionEnd());
      if (offset > getMeasuredHeight() + scrollY) {
        setSelectionForPos(getMeasuredWidth() / 2, getMeasuredHeight() - 10);
      } else if (offset < -scrollY) {
        setSelectionForPos(getMeasuredWidth() / 2, 10);
      }
    }
  }

  TextMenu textMenu;
  TextSelectorWindow cursorHandle;
  TextSelectorWindow leftHandle;
  TextSelectorWindow rightHandle;

  enum TextSelectorPos {
    LEFT,
    RIGHT,
    CENTER;
  }

  /**
   * A square popup of `height` px showing the tinted handle image. It is not focusable, so the
   * edit view keeps focus while the handle is dragged.
   */
  class TextSelectorWindow extends PopupWindow implements OnTouchListener {
    Timer timer;
    final int height = (int)PixelUtil.toPixelFromSP(40);
    final int margin = (int)PixelUtil.toPixelFromSP(10);
    final int padding = (int)PixelUtil.toPixelFromSP(30);
    TextSelectorPos pos;
    ImageView imageView;
    int resId;

    TextSelectorWindow(Context context, int resId, TextSelectorPos pos) {
      super(context);
      this.resId = resId;
      this.pos = pos;
      Drawable d = getResources().getDrawable(resId);
      d.setTint(mHighLightColor);
      setWidth(height);
      setHeight(height);
      imageView = new ImageView(context);
      imageView.setLayoutParams(new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
      imageView.setImageDrawable(d);
      imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      setFocusable(false);
      setTouchable(true);
      setContentView(imageView);
      imageView.setOnTouchListener(this);
    }

    /**
     * Every event is consumed. DOWN hides the menu and, for the caret handle, cancels its
     * auto-hide. MOVE turns the finger position into a new selection end. UP reopens the menu for
     * a range and restarts auto-hide for a showing caret handle.
     */
    public boolean onTouch(View view, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        textMenu.dismiss();
        if(pos == TextSelectorPos.CENTER){
          stopTimer();
        }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        // Raw screen coordinates are made local to this view using its global visible rect.
        float x = event.getRawX() - rect.left;
        float y = event.getRawY() - rect.top;
        int startSelectionNow = 0;
        int endSelectionNow = 0;
        switch (pos) {
          case RIGHT:
            // The offsets by line height, half the handle, and padding or margin aim at the point
            // the handle marks rather than under the fingertip.
            endSelectionNow = getCursorOffsetForPosition(x - getLineHeight() - height * 0.5f, y - padding);
            startSelectionNow = Selection.getSelectionStart(getText());
            // The right handle keeps at least one character: with start 3 and a computed end 2,
            // the end becomes 4.
            if (endSelectionNow <= startSelectionNow) {
              endSelectionNow = startSelectionNow + 1;
            } else if (endSelectionNow > getText().length()) {
              endSelectionNow = getText().length();
            }
            break;
          case LEFT:
            startSelectionNow = getCursorOffsetForPosition(x - getLineHeight() - height * 0.5f, y + margin);
            endSelectionNow = Selection.getSelectionEnd(getText());
            // The left handle is clamped to 0 and kept one before the current end.
            if (startSelectionNow < 0) {
              startSelectionNow = 0;
            } else if (startSelectionNow >= endSelectionNow) {
              startSelectionNow = endSelectionNow - 1;
            }
            break;
          case CENTER:
            // The caret handle is clamped to 0..length and collapses the selection.
            startSelectionNow = getCursorOffsetForPosition(x - getLineHeight() - height * 0.5f, y);
            if (startSelectionNow < 0) {
              startSelectionNow = 0;
            } else if (startSelectionNow > getText().length()) {
              startSelectionNow = getText().length();
            }
            endSelectionNow = startSelectionNow;
            break;
        }
        Selection.setSelection(getText(), startSelectionNow, endSelectionNow);
        // Only the dragged handle is repositioned here; the others follow through setScroll or
        // their own show calls.
        updatePoint(startSelectionNow, endSelectionNow);
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        int startSelectionNow = Selection.getSelectionStart(getText());
        int endSelectionNow = Selection.getSelectionEnd(getText());
        if (startSelectionNow != endSelectionNow) {
          Positions positions = new Positions(startSelectionNow, endSelectionNow);
          textMenu.show(positions.getEndRight());
        }
        if(pos == TextSelectorPos.CENTER && isShowing()) {
          startTimer();
        }
      }
      return true;
    }

    /**
     * Screen position for this handle from the current offsets. The left handle is lifted by
     * padding to sit before its character, the right by margin, and the caret handle is centered
     * by half its height.
     */
    Point getPoint(Rect rect, int startSelection, int endSelection) {
      Positions positions = new Positions(startSelection, endSelection);
      float startX = 0;
      float startY = 0;
      switch (pos) {
        case RIGHT:
          startX = positions.getEndLeft() + rect.left - margin + getLineHeight();
          startY = positions.getEndTop() + 2 + rect.top - margin;
          break;
        case LEFT:
          startX = positions.getStartLeft() + rect.left - margin + getLineHeight();
          startY = positions.getStartTop() + 2 + rect.top - padding;
          break;
        case CENTER:
          startX = positions.getStartLeft() + rect.left - margin + getLineHeight();
          startY = positions.getStartTop() + 2 - height / 2 + rect.top;
          break;
      }
      return new Point(Math.round(startX), Math.round(startY));
    }

    /**
     * Repositions when already open; otherwise opens at the computed point. If that point falls
     * outside the view, the popup is shrunk to 0x0 so it stays open but invisible, and only then
     * does the caret handle start its auto-hide.
     */
    void show() {
      int startSelection = Selection.getSelectionStart(getText());
      int endSelection = Selection.getSelectionEnd(getText());
      if(isShowing()){
        updatePoint(startSelection, endSelection);
      }else{
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        Point point = getPoint(rect, startSelection, endSelection);
        showAtLocation(ErenEditText.this, Gravity.NO_GRAVITY, point.x, point.y);
        if (isOutOfArea(point, rect)) {
          update(point.x, point.y, 0, 0);
          if(pos == TextSelectorPos.CENTER){
            startTimer();
          }
        }
      }
    }

    /**
     * Up to one handle height above the view's top still counts as inside.
     */
    boolean isOutOfArea(Point point, Rect rect){
      return point.x < rect.left ||
              point.x > rect.right ||
              point.y < rect.top - height ||
              point.y > rect.bottom;
    }

    /**
     * Does nothing while hidden. Size toggles between 0x0 and full as the point leaves or
     * re-enters the view, and each call on the caret handle restarts its 3 s auto-hide.
     */
    void updatePoint(int startSelection, int endSelection) {
      if (isShowing()) {
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        Point point = getPoint(rect, startSelection, endSelection);
        if (isOutOfArea(point, rect)) {
          update(point.x, point.y, 0, 0);
        } else {
          update(point.x, point.y, height, height);
        }
        if(pos == TextSelectorPos.CENTER) {
          startTimer();
        }
      }
    }

    /**
     * Dismisses this popup 3000 ms after the last restart, on the UI thread.
     */
    void startTimer() {
      stopTimer();
      timer = new Timer();
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              dismiss();
            }
          });
        }
      };
      timer.schedule(task, 3000);
    }

    void stopTimer() {
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }
    }

    /**
     * Re-fetches and re-tints the drawable so a new highlight color applies to an already-built
     * handle.
     */
    void updateColor(int color) {
      Drawable d = getResources().getDrawable(resId);
      d.setTint(color);
      imageView.setImageDrawable(d);
    }
  }

  /**
   * A popup column of labels in a rounded white card, rebuilt on each show. Clicks go to the
   * listener passed in, which the constructor sets to this view.
   */
  class TextMenu extends PopupWindow {

    LinearLayout contentView;
    OnMenuItemPressListener listener;
    ViewGroup relativeLayout;

    TextMenu(Context context, OnMenuItemPressListener listener) {
      super(context);
      this.listener = listener;
      setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      setTouchable(true);
      setFocusable(false);
      setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      relativeLayout = new RelativeLayout(context);
      relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      contentView = new LinearLayout(context);
      int margin = (int) PixelUtil.toPixelFromDIP(5);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(margin, margin, margin, margin);
      contentView.setLayoutParams(params);

      contentView.setOrientation(LinearLayout.VERTICAL);
      contentView.setClipChildren(true);
      contentView.setGravity(Gravity.NO_GRAVITY);
      ReactViewBackgroundManager backgroundManager = new ReactViewBackgroundManager(contentView);
      backgroundManager.setBorderRadius(PixelUtil.toPixelFromDIP(17.5));
      backgroundManager.setBackgroundColor(Color.WHITE);

      contentView.setElevation(PixelUtil.toPixelFromDIP(3));
      relativeLayout.addView(contentView);
      setContentView(relativeLayout);
    }

    /**
     * Items depend on current state: paste when the clipboard's first item has non-empty text, the
     * two copy keys for a range, and select_all when the text is non-empty and not already fully
     * selected. With no items it returns without showing.
     */
    void show(float right) {

      Map<String, String> items = new HashMap<>();

      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      String clipMsg = "";
      if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() != 0) {
        CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
        if (clipText != null) {
          clipMsg = clipText.toString();
        }
      }

      int startSelection = Selection.getSelectionStart(getText());
      int endSelection = Selection.getSelectionEnd(getText());

      if (!clipMsg.isEmpty()) {
        items.put("paste", "");
      }

      if (startSelection != endSelection) {
        items.put("copy", "");
        items.put("", "");
      }

      if (getText().length() > 0 && endSelection - startSelection < getText().length()) {
        items.put("select_all", "");
      }

      if(items.size() < 1){
        return;
      }
      // Labels are rebuilt every time and follow HashMap iteration order. The first gets 13 dp top
      // padding and the last 13 dp bottom; with a single item it gets both.
      contentView.removeAllViews();
      int itemWidth = (int) PixelUtil.toPixelFromDIP(35);
      int itemPadding = (int) PixelUtil.toPixelFromDIP(8);
      ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
      int index = 0;
      for (Map.Entry<String, String> item : items.entrySet()) {
        ErenLabel label = new ErenLabel(getContext());
        final String key = item.getKey();
        label.setLayoutParams(p);
        label.setText(item.getValue());
        label.setColor(Color.parseColor("#333333"));
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/scnin.ttf");
        label.setTypeface(typeface);
        label.setTextSize((int) PixelUtil.toPixelFromDIP(14));
        int paddingBottom = itemPadding;
        int paddingTop = itemPadding;
        if(index == 0){
          paddingTop = (int) PixelUtil.toPixelFromDIP(13);
        }
        if(index == items.size() - 1){
          paddingBottom = (int) PixelUtil.toPixelFromDIP(13);
        }
        label.setPadding(itemPadding, paddingTop, itemPadding, paddingBottom);
        contentView.addView(label);
        index++;
        label.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Dismissed before the callback so the menu is closed before the text changes.
            dismiss();
            listener.onMenuItemPress(key);
          }
        });
      }

      Rect rect = new Rect();
      getGlobalVisibleRect(rect);
      // Placed at the view's global left plus `right`, 30 dp further right, and slightly above the
      // view's top.
      showAtLocation(ErenEditText.this, Gravity.NO_GRAVITY,
              rect.left + (int)right + (int) PixelUtil.toPixelFromDIP(30),
              rect.top - (int) PixelUtil.toPixelFromSP(5) - 10
      );
    }
  }

  // 刷新光标
  void invalidateCursorPath() {
    // Redraws only while a selection exists; a negative start means no selection.
    if (Selection.getSelectionStart(getText()) < 0) {
      return;
    }
    invalidate();
  }

  /**
   * The built-in cursor stays hidden; onDraw draws the caret.
   */
  @Override
  public void setCursorVisible(boolean visible) {}

  @Override
  public boolean canScrollHorizontally(int direction) {
    // Scrolling is done through scrollX/scrollY, so the view reports it cannot scroll in either
    // direction.
    return false;
  }

  @Override
  public boolean canScrollVertically(int direction) {
    return false;
  }

  @Override
  protected boolean showSoftKeyboard() {
    // Returns true without doing anything.
    return true;
  }

  // 控制滚动
  @Override
  public void scrollTo(int x, int y) {
  }

  // 固定内边距
  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    // Padding stays zero whatever is requested, so layout coordinates and drawing offsets agree.
    super.setPadding(0, 0, 0, 0);
  }

  @Override
  public void setIncludeFontPadding(boolean includepad) {
    // Font padding is always off, whatever value is passed in.
    super.setIncludeFontPadding(false);
  }

  /**
   * Asks the parent not to intercept so drags reach this view. DOWN snapshots the position and
   * selection, hides the range handles and menu, and arms the long press. MOVE past 5 px cancels
   * it and scrolls. UP on a tap focuses or places the caret; otherwise it reopens the menu while
   * range handles show.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    getParent().requestDisallowInterceptTouchEvent(true);

    float touchX = event.getX();
    float touchY = event.getY();

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // 按下
      isMoved = false;
      inScroll = false;
      startX = touchX;
      startY = touchY;
      scrollStartX = touchX;
      scrollStartY = touchY;
      startSelectionStart = Selection.getSelectionStart(getText());
      startSelectionEnd = Selection.getSelectionEnd(getText());
      textMenu.dismiss();
      leftHandle.dismiss();
      rightHandle.dismiss();
      startTimer();
      receiveTouchStart();
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // 移动
      float differenceX = Math.abs(startX - touchX);
      // Distance is measured from the original down point, so once past the threshold every
      // further move scrolls.
      float differenceY = Math.abs(startY - touchY);
      if (differenceX > CHANGE_MIN || differenceY > CHANGE_MIN) {
        isMoved = true;
        stopTimer();
      }
      // Deltas come from the last consumed point, which gives incremental scrolling.
      float scrX = scrollStartX - touchX;
      float scrY = scrollStartY - touchY;
      if (isMultiline()) {
        float maxSide = layoutWidth - getMeasuredWidth();
        if (layoutWidth > getMeasuredWidth()) {
          if (differenceX > CHANGE_MIN) {
            scrX = scrollX + scrX;
            scrollStartX = touchX;
            // Clamped to 0..layoutWidth - width. For example, layout 900 and view 300 give 0..600;
            // scrollX 100 with a 20 px drag left gives 120.
            scrX = Math.max(Math.min(maxSide, scrX), 0);
            setScroll(scrX, scrollY);
          }
        }
      } else {
        float maxSide = layoutHeight - getMeasuredHeight();
        if (layoutHeight > getMeasuredHeight()) {
          if (differenceY > CHANGE_MIN) {
            scrY = scrollY - scrY;
            scrollStartY = touchY;
            // Clamped to height - layoutHeight..0. Layout 1000 and view 400 give -600..0.
            scrY = Math.min(Math.max(getMeasuredHeight() - layoutHeight, scrY), 0);
            setScroll(scrollX, scrY);
          }
        }
      }
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      // 松开
      stopTimer();
      if (!isMoved) {
        if (!isFocused()){
          // The first tap only focuses; the caret is placed on a later tap.
          requestFocusFromJS();
          return true;
        } else {
          if (!isSelectorShowing()) {
            // Uses the down point, not the up point.
            int offset = getCursorOffsetForPosition(startX, startY);
            Selection.setSelection(getText(), offset, offset);
            cursorHandle.show();
            return true;
          }
        }
      }
      if(isSelectorShowing()) {
        // Uses the selection snapshot taken at DOWN, not the current one.
        Positions positions = new Positions(startSelectionStart, startSelectionEnd);
        textMenu.show(positions.getEndRight());
      }
    }
    return true;
  }

  /**
   * True while any of the three handles is showing.
   */
  boolean isPopupShow() {
    return cursorHandle.isShowing() || isSelectorShowing();
  }

  boolean isSelectorShowing() {
    return leftHandle.isShowing() || rightHandle.isShowing();
  }

  // 拖动事件
  final float CHANGE_MIN = 5.0f;
  /**
   * Selection at the last ACTION_DOWN, used to anchor the menu on release.
   */
  int startSelectionStart = 0;
  int startSelectionEnd = 0;
  /**
   * Last consumed touch point for incremental drag scrolling.
   */
  float scrollStartX = 0;
  float scrollStartY = 0;

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    // The superclass constructor can trigger text changes before this class's constructor body
    // creates the popups, hence the null checks.
    if (cursorHandle != null)
      cursorHandle.dismiss();
    if (leftHandle != null)
      leftHandle.dismiss();
    if (rightHandle != null)
      rightHandle.dismiss();
    if (textMenu != null)
      textMenu.dismiss();
    // Any edit restarts the blink loop, which stops itself for range selections.
    makeBlink();
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
  }

  /**
   * Does nothing when both offsets are unchanged. Otherwise it stores them, invalidates the view
   * and its parent's caches, and moves every handle to the new text position.
   */
  void setScroll(float scrX, float scrY) {
    if (scrollY != scrY || scrollX != scrX) {
      inScroll = true;
      scrollX = scrX;
      scrollY = scrY;
      invalidateParentCaches();
      invalidate();
      int startSelection = Selection.getSelectionStart(getText());
      int endSelection = Selection.getSelectionEnd(getText());
      if (cursorHandle != null)
        cursorHandle.updatePoint(startSelection, endSelection);
      if (leftHandle != null)
        leftHandle.updatePoint(startSelection, endSelection);
      if (rightHandle != null)
        rightHandle.updatePoint(startSelection, endSelection);
    }
  }

  /**
   * Moves the caret only when focused and non-empty, and only to an offset within 0..length.
   */
  private void setSelectionForPos(float x, float y) {
    if (isFocused() && getText().length() > 0) {
      int offset = getCursorOffsetForPosition(x, y);
      if (offset > -1 && offset <= getEditableText().length()) {
        Selection.setSelection(getText(), offset);
      }
    }
  }

  /**
   * Two steps because lines stack along view x: x picks the line, then y picks the offset within
   * it.
   */
  private int getCursorOffsetForPosition(float x, float y) {
    Layout layout = assumeLayout(getMeasuredHeight());
    int line = getLineAtCoordinate(x, layout);
    return getOffsetAtCoordinate(line, y, layout);
  }

  /**
   * x is clamped to the visible width before scrollX is added, so taps beyond the edges resolve to
   * the edge line.
   */
  int getLineAtCoordinate(float x, Layout layout) {
    x = Math.max(0, x);
    x = Math.min(getMeasuredWidth(), x) + scrollX;
    return layout.getLineForVertical(Math.round(x));
  }


  /**
   * scrollY is zero or negative for single-line text, so subtracting it adds the scrolled
   * distance: y 50 with scrollY -100 gives 150.
   */
  float convertToLocalHorizontalCoordinate(float x) {
    x = Math.max(0, x);
    return x - scrollY;
  }

  int getOffsetAtCoordinate(int line, float x, Layout layout) {
    x = convertToLocalHorizontalCoordinate(x);
    return layout.getOffsetForHorizontal(line, x);
  }

  /**
   * Creates the Blink lazily and clears any queued tick. postAtTime takes an absolute uptime, and
   * 500 ms of uptime has long passed, so the first tick runs on the next loop pass.
   */
  private void makeBlink() {
    if (mBlink == null) {
      mBlink = new Blink(this);
    }
    mBlink.removeCallbacks(mBlink);
    mBlink.postAtTime(mBlink, BLINK_TIME);
  }
}
