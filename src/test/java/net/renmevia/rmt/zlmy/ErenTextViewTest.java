/*
 * Tests how the ERENText view lays out, draws and hit-tests text, driven through JsHost. text()
 * builds the spannable a shadow node would send: the view's own tag over all of the text and tag 9
 * over its head. It then passes that spannable to the manager's updateExtraData. The first test
 * draws into a recording Canvas and maps touch points to tags. The second re-measures the view so
 * that autoEllipsize has to cut its maximum lines.
 */
package net.renmevia.rmt.zlmy;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

import com.facebook.react.views.text.ReactTagSpan;
import com.facebook.react.views.text.ReactTextUpdate;

import android.text.ErenTextView;
import android.text.Layout;
import android.text.SpannableStringBuilder;

import org.junit.Test;

public class ErenTextViewTest extends AppTestBase {

    /** The update the ERENText shadow node sends for text starting with a nested ERENVirtualText (tag 9). */
    private ErenTextView text(String nested, String rest, int align, Object... props) {
        ErenTextView view = js.createView("ERENText", props);
        SpannableStringBuilder sb = new SpannableStringBuilder(nested + rest);
        // The outer span gives the view's own tag to every character, so a touch outside the
        // nested run resolves to the view itself.
        sb.setSpan(new ReactTagSpan(view.getId()), 0, sb.length(), 0);
        // Set after the outer span, over the first nested.length() characters: for "ab" + "cd"
        // that is characters 0 to 2, with tag 9.
        sb.setSpan(new ReactTagSpan(9), 0, nested.length(), 0);
        // The align argument carries the horizontal gravity, which the view later combines with
        // the vertical gravity taken from textAlignVertical.
        js.managers.get("ERENText").updateExtraData(view, new ReactTextUpdate(sb, -1, false, align, 0, 0));
        return view;
    }

    @Test
    public void drawsNestedTextRotatedWithAlignmentAndTouchedTag() {
        // textAlignVertical "bottom" adds Gravity.BOTTOM to the CENTER_HORIZONTAL passed in, so
        // the view's gravity is their bitwise OR.
        ErenTextView view = text("ab", "cd", Gravity.CENTER_HORIZONTAL, "textAlignVertical", "bottom");
        js.attach(view, 100, 400);
        assertEquals("abcd", view.getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, view.getGravity());
        float[] rotation = {0};
        int[] runs = {0};
        // The Canvas only records: it sums rotations and counts drawTextRun calls.
        view.draw(new Canvas() {
            @Override public void rotate(float degrees) { rotation[0] += degrees; }
            @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) { runs[0]++; }
        });
        // The rotations add up to 90 degrees, so the text is drawn turned a quarter turn.
        assertEquals(90f, rotation[0], 0);
        // Math.min caps the count at one, so the check needs at least one text run, however many
        // runs the draw uses.
        assertEquals(1, Math.min(runs[0], 1));
        // the touch's y runs along the line
        Layout layout = view.getLayout();
        // The y argument is measured along the line: one pixel past the first character's start
        // falls inside "ab", so the result is tag 9.
        assertEquals(9, view.reactTagForTouch(1, layout.getPrimaryHorizontal(0) + 1));
        // Two pixels past the line's right end there is no nested span, so the view's own tag
        // comes back.
        assertEquals(view.getId(), view.reactTagForTouch(1, layout.getLineRight(0) + 2));
    }

    @Test
    public void autoEllipsizeKeepsTheLinesThatFit() {
        // Four lines, a to d, split across the nested part and the rest.
        ErenTextView view = text("a\nb\n", "c\nd", 0, "autoEllipsize", true);
        js.attach(view, 1000, 400);
        // While the view is 1000 pixels wide, every line fits and max lines stay unbounded.
        assertEquals(Integer.MAX_VALUE, view.getMaxLines());
        // Lines stack along the width. If a line ends at 20, the width becomes 20 * 5 / 2 = 50,
        // room for two lines and half of a third, so autoEllipsize keeps 2.
        int line = view.getLayout().getLineBottom(0);
        view.measure(View.MeasureSpec.makeMeasureSpec(line * 5 / 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(2, view.getMaxLines());
    }
}
