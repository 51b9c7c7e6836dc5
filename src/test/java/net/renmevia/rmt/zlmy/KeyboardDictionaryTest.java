/*
 * Tests the keyboard module against a real focused EditText, and the SQLite dictionary module
 * through its callbacks. kb() attaches and focuses a field with the given text, puts the caret at
 * its end and returns the module. text() runs pending main-looper work before reading the field,
 * so edits that key events post are seen. The Sounds shadow records which sound effects are
 * played. Dictionary results arrive as callback arguments {flag or error, rows}, and words()
 * flattens one column of them.
 */
package net.renmevia.rmt.zlmy;

import static com.facebook.react.uimanager.ErenKeyboardModule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.widget.EditText;

import com.facebook.react.*;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ErenKeyboardModule;
import com.reactlibrary.ErenSQLModule;

import java.util.*;

import org.junit.Test;
import org.robolectric.annotation.*;

@Config(shadows = KeyboardDictionaryTest.Sounds.class)
public class KeyboardDictionaryTest extends AppTestBase {
    /**
     * Robolectric shadow for AudioManager: playSoundEffect(int, float) appends the effect id to
     * played and plays nothing.
     */
    @Implements(AudioManager.class)
    public static class Sounds {
        /**
         * Static and never cleared here, so it holds every effect played since the class was
         * loaded.
         */
        static List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effect, float volume) {
            played.add(effect);
        }
    }

    EditText edit;

    ErenKeyboardModule kb(String text) {
        edit = new EditText(activity);
        js.attach(edit, 400, 100);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit); // Robolectric's getCurrentFocus()
        edit.setText(text);
        // With the caret at the end, inserts append and backspace removes from the end.
        edit.setSelection(text.length());
        return js.module("ErenKeyboardModule");
    }

    String text() {
        idle();
        return edit.getText().toString();
    }

    @Test
    public void keyboardEditsTheFocusedField() throws Exception {
        ErenKeyboardModule k = kb("ab");
        k.insertText("ᠮᠣᠷᠢ");
        // The expected text shows that the module puts a space before the inserted
        // Mongolian-script word.
        assertEquals("ab ᠮᠣᠷᠢ", text());
        k.emitKeyEvent(BACK_SPACE, null);
        // One backspace removes the word together with the space in front of it.
        assertEquals("ab", text());
        k.emitKeyEvent(INSERT_TEXT, "c");
        k.emitKeyEvent(ENTER, null);
        assertEquals("abc\n", text());
        k.emitKeyEvent(START_DELETE_WORD, null);
        // Word deletion repeats over time until stopped, so await polls until the field is empty.
        await(() -> text().isEmpty());
        k.emitKeyEvent(STOP_DELETE_WORD, null);
        idle();
        k.insertText("d");
        assertEquals("d", text());
        // 300 ms after STOP_DELETE_WORD the "d" must still be there: no repeat may delete it after
        // the stop.
        Thread.sleep(300); // for a repeat left
        assertEquals("d", text());
        k.clear();
        assertEquals("", text());
        k.playClickSound();
        k.playSymbolClickSound();
        // Each call plays one effect, in call order: standard keypress, then delete.
        assertEquals(List.of(AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_DELETE), Sounds.played);
        assertEquals(5, k.getConstants().get("ENTER"));
        // Focus moves to a plain View, which is not a text field.
        shadowOf(activity).setCurrentFocus(new android.view.View(activity));
        k.backSpace();
        assertEquals("", text()); // a key with a view that is no field focused does nothing
    }

    @Test
    public void backSpaceRemovesMongolWordsWithTheirSpaceElseOneCharacter() {
        // Two spaces, x, an emoji stored as a surrogate pair, a space, then a Mongolian-script
        // word with a narrow no-break space (U+202F) inside.
        ErenKeyboardModule k = kb("  x🤔 ᠰᠠᠷ\u202Fᠠ");
        // Expected text after each backspace: the whole word goes with its space, U+202F included.
        // Then the emoji goes as one character, and then x and each space go singly.
        for (String left : new String[] {"  x🤔", "  x", "  ", " ", ""}) {
            k.backSpace();
            assertEquals(left, text());
        }
    }

    /**
     * Builds "flag:v1 v2 ": result[0] first, then the given column of each row map in result[1],
     * each value followed by a space.
     */
    static String words(Object[] result, String column) {
        String s = result[0] + ":";
        ReadableArray rows = (ReadableArray) result[1];
        for (int i = 0; i < rows.size(); i++) {
            s += rows.getMap(i).getString(column) + " ";
        }
        return s;
    }

    @Test
    public void dictionaryGivesRankedCandidatesAndFollowers() {
        ErenSQLModule sql = js.module("SQLite");
        Object[][] r = new Object[1][];
        // The callbacks run before each call returns, as r[0] is read straight after. On success
        // the first argument is false.
        sql.query("mo", a -> r[0] = a);
        assertEquals("false:ᠮᠣᠩᠭᠣᠯ ᠮᠣᠷᠢ ᠮᠣᠳᠣ ", words(r[0], "a"));
        // findNext gives the words that follow a given word, read from column e rather than a.
        sql.findNext("next", "ᠮᠣᠩᠭᠣᠯ", a -> r[0] = a);
        assertEquals("false:ᠪᠢᠴᠢᠭ ᠬᠡᠯᠡ ", words(r[0], "e"));
        // An empty prefix fails, and the first argument is then the error message instead of
        // false.
        sql.query("", a -> r[0] = a);
        assertTrue(r[0][0] instanceof String); // an empty prefix: its error message
        sql.query("q", a -> r[0] = a);
        // No table exists for "q", so SQLite's "no such table" message comes back. The next test
        // shows that prefix "z" reads its own table z.
        assertTrue(r[0][0].toString().startsWith("no such table"));
    }

    @Test
    public void secondStartOpensTheExistingFileAndQueryGivesAtMostTen() {
        // Written into ime.db in the app's data directory before the module below opens it, so
        // that file already exists.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getApplicationInfo().dataDir + "/ime.db", null, 0);
        // Eleven rows, w0 to w10, each with d equal to its number.
        db.execSQL("CREATE TABLE z(a, b, d)");
        for (int i = 0; i < 11; i++) {
            db.execSQL("INSERT INTO z VALUES(?, 'zz', ?)", new Object[] {"w" + i, i});
        }
        db.close();
        Object[][] r = new Object[1][];
        // A fresh JsHost creates a new SQLite module, which opens the file written above.
        new JsHost((ReactApplication) activity.getApplication(), activity).<ErenSQLModule>module("SQLite").query("z", a -> r[0] = a);
        // Rows come ranked by d from highest, cut at ten: w10 down to w1, with w0 left out.
        assertEquals("false:w10 w9 w8 w7 w6 w5 w4 w3 w2 w1 ", words(r[0], "a"));
    }
}
