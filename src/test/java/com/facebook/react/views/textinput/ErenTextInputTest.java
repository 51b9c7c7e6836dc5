/*
 * Exercises ErenEditText as created through the ErenTextInput manager. Touches go in as dispatched
 * MotionEvents; text is committed and deleted through an InputConnection; and menu items are
 * clicked or pressed by key. field() builds a 100x400 field, attaches it, runs a frame and types
 * the starting text. The tests then check the selection, the handles, the menu contents, the
 * clipboard and the events sent to JS.
 */
package com.facebook.react.views.textinput;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.facebook.react.bridge.ReadableMap;

import net.renmevia.rmt.zlmy.AppTestBase;

import org.junit.Test;

// Robolectric's text metrics put offset 0 at y = 0 and the text's end beyond y = 2.
public class ErenTextInputTest extends AppTestBase {

  /**
   * autoFocus decides whether the field has focus before any tap. The starting text goes in
   * through the IME path, as a user's typing would.
   */
  private ErenEditText field(boolean autoFocus, String text) {
    ErenEditText e = js.createView("ErenTextInput", "autoFocus", autoFocus);
    js.attach(e, 100, 400);
    idle(); // the frame that attaches it
    ic(e).commitText(text, 1);
    return e;
  }

  /**
   * Builds a new InputConnection on each call, from an empty EditorInfo.
   */
  private static InputConnection ic(ErenEditText e) {
    return e.onCreateInputConnection(new EditorInfo());
  }

  /**
   * Every touch is at x = 50, mid-width. Since the text runs down the view, only y picks the text
   * offset.
   */
  private static void touch(ErenEditText e, int action, float y) {
    e.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, y, 0));
  }

  /**
   * Keeps the finger down until the left selection handle shows, which marks the long press as
   * taken, and only then lifts.
   */
  private static void longPress(ErenEditText e, float y) throws InterruptedException {
    touch(e, ACTION_DOWN, y);
    await(e.leftHandle::isShowing);
    touch(e, ACTION_UP, y);
  }

  /**
   * Reads the first item of the primary clip as text. This fails if nothing has been copied.
   */
  private String clip() {
    return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
        .getItemAt(0).getText().toString();
  }

  @Test
  public void imeTextLandsWhereATapPutsTheCursor() {
    ErenEditText e = field(true, "abcd");
    // A tap at y = 0 puts the cursor at offset 0. The committed x therefore lands before abcd, and
    // the cursor follows it to 1.
    touch(e, ACTION_DOWN, 0);
    touch(e, ACTION_UP, 0);
    ic(e).commitText("x", 1);
    assertEquals("xabcd", e.getText().toString());
    assertEquals(1, e.getSelectionStart());
    assertEquals(1, js.events("onInputTextTouchStart").size());
    touch(e, ACTION_DOWN, 0); // the edit hid the cursor handle: a tap shows it, and the cursor
    touch(e, ACTION_UP, 0);
    // Drawing makes the field report the cursor's position. The event's payload, its fourth
    // argument, must carry a right key.
    e.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
    assertTrue(((ReadableMap) js.events("onCursorPositionChange").get(0)[3]).hasKey("right"));
  }

  @Test
  public void afterADragTheCursorHandleStandsAtTheCursor() {
    // 600 letters, which run past the 400-pixel height, so the text has room to scroll.
    ErenEditText e = field(true, new String(new char[600]).replace('\0', 'a'));
    e.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
    touch(e, ACTION_DOWN, 300);
    touch(e, ACTION_MOVE, 100); // the text moves up by 200: its end, at 600, is drawn at 400
    touch(e, ACTION_UP, 100);
    // After the drag, offset 600 is drawn at y = 400, so a tap at 390 lands on the end of the
    // text.
    touch(e, ACTION_DOWN, 390);
    touch(e, ACTION_UP, 390);
    assertEquals(600, e.getSelectionStart());
    // the handle's top: the cursor's place, less half the handle's height, plus 2
    assertEquals(382, ((WindowManager.LayoutParams) e.cursorHandle.getContentView().getRootView().getLayoutParams()).y);
  }

  @Test
  public void menuCutsTheLongPressedLetter() throws InterruptedException {
    ErenEditText e = field(true, "abcd");
    // A long press at y = 400, the view's bottom edge, picks the last letter. d spans offsets 3 to
    // 4, so the selection starts at 3.
    longPress(e, 400);
    assertEquals(3, e.getSelectionStart());
    assertTrue(e.rightHandle.isShowing() && e.textMenu.isShowing());
    // cut, copy and select all; cut's key "" comes first in the menu's HashMap
    assertEquals(3, e.textMenu.contentView.getChildCount());
    // The first item cuts: d leaves the text and goes to the clipboard.
    e.textMenu.contentView.getChildAt(0).performClick();
    assertEquals("abc", e.getText().toString());
    assertEquals("d", clip());
  }

  @Test
  public void imeDeletesAndKeysEditAtTheSelection() {
    ErenEditText e = field(true, "abcd");
    // Trace: x replaces bc, giving axd with the cursor at 2. Deleting two characters before the
    // cursor leaves d. The z key inserts at 0, giving zd. Delete removes z, leaving d with the
    // cursor at 0.
    Selection.setSelection(e.getText(), 1, 3);
    InputConnection ic = ic(e);
    ic.commitText("x", 1);
    ic.deleteSurroundingText(2, 0);
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
    assertEquals("zd", e.getText().toString());
    ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    assertEquals("d", e.getText().toString());
    assertEquals(0, e.getSelectionStart());
  }

  @Test
  public void firstTapFocusesDragIsNoLongPressAndLongPressAtTheStartSelectsTheFirstLetter()
      throws InterruptedException {
    ErenEditText e = field(false, "abcd");
    touch(e, ACTION_DOWN, 0);
    touch(e, ACTION_UP, 0);
    assertTrue(e.isFocused());
    assertEquals(4, e.getSelectionStart());
    assertFalse(e.cursorHandle.isShowing());
    touch(e, ACTION_DOWN, 0);
    // A 20-pixel move cancels the long-press timer, so this drag can never turn into a long press.
    touch(e, ACTION_MOVE, 20);
    assertNull(e.touchTimer);
    touch(e, ACTION_UP, 20);
    // A long press at the very start selects the first letter, offsets 0 to 1.
    longPress(e, 0);
    assertEquals(0, e.getSelectionStart());
    assertEquals(1, e.getSelectionEnd());
  }

  @Test
  public void menuOffersWhatTheStateAllowsAndCopyPasteSelectAllWork() {
    ErenEditText e = field(true, "");
    // With empty text the menu has nothing to offer and stays hidden.
    e.textMenu.show(0);
    assertFalse(e.textMenu.isShowing());
    ic(e).commitText("abcd", 1);
    e.textMenu.show(0);
    assertEquals(1, e.textMenu.contentView.getChildCount()); // select all
    e.onMenuItemPress("select_all");
    assertEquals(4, e.getSelectionEnd() - e.getSelectionStart());
    assertTrue(e.leftHandle.isShowing() && e.rightHandle.isShowing());
    assertEquals(2, e.textMenu.contentView.getChildCount()); // copy, cut
    e.onMenuItemPress("copy");
    assertEquals("abcd", clip());
    // Paste replaces bc with abcd: a + abcd + d gives aabcdd. The cursor ends after the paste, at
    // 1 + 4 = 5.
    Selection.setSelection(e.getText(), 1, 3);
    e.onMenuItemPress("paste");
    assertEquals("aabcdd", e.getText().toString());
    assertEquals(5, e.getSelectionStart());
    e.textMenu.show(0);
    assertEquals(2, e.textMenu.contentView.getChildCount()); // paste, select all: the cursor is after the paste
  }
}
