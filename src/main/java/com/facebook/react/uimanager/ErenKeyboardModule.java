/*
 * Drives whatever text field has focus in the current activity from JavaScript, as the engine of
 * an on-screen keyboard. Each editing call posts its work to the UI thread, looks the field up
 * again through getEdit, and changes its Editable and selection directly. emitKeyEvent routes the
 * numeric codes that getConstants exports to those same methods. Holding delete starts a Timer
 * that calls backSpace every 100 ms until stopDeleteWord or teardown cancels it, and the timer
 * field is only touched inside UI-thread runnables. Click sounds go through the system
 * AudioManager, fetched once in the constructor.
 */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.annotations.VisibleForTesting;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

@ReactModule(name = ErenKeyboardModule.REACT_CLASS)
public class ErenKeyboardModule extends ReactContextBaseJavaModule {

    /**
     * Key codes shared with JavaScript through getConstants; emitKeyEvent switches on these exact
     * values, so a change here must keep the two in step.
     */
    public static final int BACK_SPACE = 1;
    public static final int START_DELETE_WORD = 2;
    public static final int STOP_DELETE_WORD = 3;
    public static final int INSERT_TEXT = 4;
    public static final int ENTER = 5;

    @VisibleForTesting
    public static final String REACT_CLASS = "ErenKeyboardModule";
    @Nullable
    private AudioManager audioManager;
    /**
     * Repeating-delete timer, non-null only while a delete key is held, which lets startDeleteWord
     * ignore repeated starts.
     */
    private Timer timer;

    public ErenKeyboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
        audioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Replaces the current selection in the focused field, or inserts at the cursor when the
     * selection is collapsed; nothing happens when no field has focus.
     */
    @ReactMethod
    public void insertText(final String text) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edit = getEdit();
                if (edit != null && edit.isFocused()) {
                    int start = Selection.getSelectionStart(edit.getText());
                    int end = Selection.getSelectionEnd(edit.getText());
                    Editable editable = edit.getEditableText();
                    String in = text;
                    // A space goes in front when Mongolian text follows a non-Mongolian character,
                    // judged by the last character of the whole field rather than the one before
                    // the cursor; e.g. field "abc" plus a Mongolian word becomes "abc " followed
                    // by the word.
                    if (editable.length() > 0 && isMongol(text) && !isMongol(String.valueOf(editable.charAt(editable.length() - 1)))) {
                        in = " " + text;
                    }
                    editable.replace(start, end, in);
                    // Only a replaced range gets an explicit cursor position, e.g. selection 2..5
                    // replaced by a two-character string leaves the cursor at 4.
                    if (start != end) {
                        Selection.setSelection(edit.getText(), start + in.length());
                    }
                }
            }
        });
    }

    @ReactMethod
    public void emitKeyEvent(int event, @Nullable String text) {
        // Codes that match no case are ignored, and text is only used by INSERT_TEXT.
        switch (event) {
            case BACK_SPACE:
                this.backSpace();
                break;
            case START_DELETE_WORD:
                this.startDeleteWord();
                break;
            case STOP_DELETE_WORD:
                this.stopDeleteWord();
                break;
            case INSERT_TEXT:
                this.insertText(text);
                break;
            case ENTER:
                this.enter();
                break;
        }
    }

    @ReactMethod
    public void enter() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edit = getEdit();
                if (edit != null && edit.isFocused()) {
                    // Only a key-down event is dispatched, and the field handles it as it would a
                    // hardware Enter key-down.
                    edit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
                }
            }
        });
    }


    @ReactMethod
    public void playSymbolClickSound() {
        // Plays the delete-key system effect at half volume, while playClickSound below uses the
        // standard key effect.
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, 0.5f);
    }

    @ReactMethod
    public void playClickSound() {
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.5f);
    }

    /**
     * Not exposed to JavaScript; it plays the delete sound before removing anything.
     */
    public void deleteWord() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edit = getEdit();
                if (edit != null) {
                    int start = Selection.getSelectionStart(edit.getText());
                    Editable editable = edit.getEditableText();
                    String value = editable.toString();
                    if (editable.length() > 0) {
                        playSymbolClickSound();
                        // When the field holds only whitespace, everything from the start of the
                        // field up to the cursor is removed.
                        if (value.trim().isEmpty()) {
                            editable.delete(0, start);
                        } else {
                            String[] texts = value.split("");
                            String word = texts[texts.length - 1];
                            int pos = start - word.length() - 1;
                            editable.delete(pos < 0 ? 0 : pos, start);
                        }
                    }
                }
            }
        });
    }

    public static boolean isMongol(String text) {
        // True only when every character lies in U+1800 to U+18AF or is U+202F; the empty string
        // fails the + and so gives false.
        return text.matches("[\u1800-\u18AF\u202F]+");
    }

    private boolean hasNext(String text, int start) {
        int length = text.length();
        if (length > start + 1) {
            return text.substring(start, start + 1).matches("");
        }
        return false;
    }

    @ReactMethod
    public void backSpace() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edit = getEdit();
                if (edit != null) {
                    int start = Selection.getSelectionStart(edit.getText());
                    int end = Selection.getSelectionEnd(edit.getText());

                    Editable editable = edit.getEditableText();
                    // A non-empty selection is removed whole, whatever its script.
                    if (start != end) {
                        editable.delete(start, end);
                    } else if (editable.length() > 0 && start > 0) {
                        // Splitting with limit -1 keeps a trailing empty string, so the last piece
                        // is exactly the run between the last space and the cursor: "ab " gives
                        // ["ab", ""] and an empty word.
                        String beforeCursor = editable.toString().substring(0, start);
                        String[] texts = beforeCursor.split(" ", -1);
                        String word = texts[texts.length - 1];

                        // Start of that word including the space before it, clamped at 0 for the
                        // first word: cursor 6 after "ab " plus a three-letter Mongolian word
                        // gives pos 6-3-1=2, which deletes the space and the word.
                        int pos = Math.max(start - word.length() - 1, 0);
                        // A Mongolian word goes in one press; any other text, including an empty
                        // word right after a space, loses a single character.
                        if (isMongol(word)) {
                            editable.delete(pos, start);
                        } else {
                            // a high surrogate before the cursor means both halves of the pair are removed
                            if (editable.length() > 1 && start > 1 && Character.isHighSurrogate(editable.charAt(start - 2))) {
                                editable.delete(start - 2, start);
                            } else {
                                editable.delete(start - 1, start);
                            }
                        }
                    }
                }
            }
        });
    }

    @ReactMethod
    public void startDeleteWord() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second start while the timer runs is ignored, so holding the key never doubles
                // the delete rate.
                if (timer == null) {
                    timer = new Timer();
                    // The first backspace fires at once, then every 100 ms; the timer thread only
                    // calls backSpace, which posts the real edit back to the UI thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                backSpace();
                            } catch (Exception e) {
                                // An uncaught exception would end the Timer's thread and silently
                                // stop the repeat.
                                e.printStackTrace();
                            }
                        }
                    }, 0, 100);
                }
            }
        });
    }

    @ReactMethod
    public void stopDeleteWord() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    // A cancelled Timer cannot schedule again, so the field is cleared and the
                    // next start builds a new one.
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        });
    }

    @ReactMethod
    public void clear() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edit = getEdit();
                if (edit != null) {
                    // Removes the whole content, not just the selection.
                    edit.getEditableText().clear();
                }
            }
        });
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposed to JavaScript under the same names so callers can pass the codes emitKeyEvent
        // expects.
        Map<String, Object> constants = new HashMap<>();
        constants.put("BACK_SPACE", BACK_SPACE);
        constants.put("START_DELETE_WORD", START_DELETE_WORD);
        constants.put("STOP_DELETE_WORD", STOP_DELETE_WORD);
        constants.put("INSERT_TEXT", INSERT_TEXT);
        constants.put("ENTER", ENTER);

        return constants;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Stops a held delete so the timer does not keep posting edits after the bridge is torn
        // down.
        stopDeleteWord();
    }

    // the focused field, or null when no activity is attached or the focus is not a field
    private EditText getEdit() {
        Activity activity = getCurrentActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        return focus instanceof EditText ? (EditText) focus : null;
    }
}
