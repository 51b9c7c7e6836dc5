/*
 * Tests the full-screen container, the horizontal pull-to-refresh layout, the wave view and the
 * screen module's inset constants, each created through JsHost. drag() simulates a touch as a
 * down, ten moves and an up, and events sent to JS are read back from js.calls. systemBars()
 * changes Robolectric's system bars by reflection for activities started later. The inset test
 * resets them in finally so that later activities are not affected.
 */
package net.renmevia.rmt.zlmy;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.JsHost;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewGroupManager;

import net.renmevia.fullSreenView.ErenScreenModule;
import net.renmevia.util.ErenUtil;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ScreenViewsTest extends AppTestBase {

    @Test
    public void fullScreenMovesViewIntoShownModalAndBack() {
        // Plain views go before and after the full-screen view, so its index 1 can be checked when
        // it returns.
        ViewGroup parent = js.createView("RCTView");
        parent.addView(new View(activity));
        // The four event props are set true, and at the end these four names, in this order, are
        // expected as the only calls into JS.
        ViewGroup view = js.createView("ErenFullscreenView", "onVideoFullscreenPlayerWillPresent", true,
                "onVideoFullscreenPlayerDidPresent", true, "onVideoFullscreenPlayerWillDismiss", true,
                "onVideoFullscreenPlayerDidDismiss", true);
        parent.addView(view);
        parent.addView(new View(activity));
        // A second full-screen view with no event props, so it adds nothing to the recorded calls.
        ViewGroup other = js.createView("ErenFullscreenView");
        parent.addView(other);
        js.attach(parent, 400, 800);
        js.setProps(view, "ErenFullscreenView", "fullScreen", true);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's decor view is now the view's root: the view itself moved into the dialog's
        // window.
        assertSame(dialog.getWindow().getDecorView(), view.getRootView());
        // Going full screen also requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        js.setProps(other, "ErenFullscreenView", "fullScreen", true); // another view, on its own
        idle();
        assertSame(ShadowDialog.getLatestDialog().getWindow().getDecorView(), other.getRootView());
        assertTrue(dialog.isShowing() && dialog != ShadowDialog.getLatestDialog());
        js.setProps(other, "ErenFullscreenView", "fullScreen", false);
        // view is still in its dialog, so parent holds View, View, other, and other returns to
        // index 2 (it was 3 with view present).
        assertEquals(2, parent.indexOfChild(other));
        js.setProps(view, "ErenFullscreenView", "fullScreen", false);
        idle();
        assertFalse(dialog.isShowing());
        // view returns to index 1, between the two plain views.
        assertEquals(1, parent.indexOfChild(view));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        List<Object> events = new ArrayList<>();
        // call[3] is the second argument after the module and method names; in these calls it
        // holds the event name.
        for (Object[] call : js.calls) {
            events.add(call[3]);
        }
        assertEquals(Arrays.asList("onVideoFullscreenPlayerWillPresent", "onVideoFullscreenPlayerDidPresent",
                "onVideoFullscreenPlayerWillDismiss", "onVideoFullscreenPlayerDidDismiss"), events);
    }

    @Test
    public void horizontalPullFromStartEdgeRefreshes() {
        ViewGroup layout = js.createView("HorizontalSwipeRefreshLayout");
        // canScrollHorizontally ignores the direction and returns true only while the content is
        // scrolled.
        View content = new View(activity) {
            @Override public boolean canScrollHorizontally(int direction) { return getScrollX() > 0; }
        };
        layout.addView(content);
        js.attach(layout, 800, 400);
        // A vertical drag, then a horizontal drag while the content is scrolled by 5: neither may
        // start a refresh.
        drag(layout, 0, 300);
        content.setScrollX(5);
        drag(layout, 300, 0);
        assertFalse(((SwipeRefreshLayout) layout).isRefreshing());
        content.setScrollX(0);
        // Unscrolled content can't scroll, so a 300-pixel pull from the start edge starts a
        // refresh.
        drag(layout, 300, 0);
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // the spinner's move to its place ends in a draw pass, which doesn't run here
        View spinner = layout.getChildAt(0) == content ? layout.getChildAt(1) : layout.getChildAt(0);
        // Called by reflection with no arguments, on the spinner and its own class.
        ErenUtil.callParentPrivateMethod(spinner, spinner.getClass(), "onAnimationEnd", new Object[0]);
        idle();
        idle();
        // One pull started a refresh, so exactly one topRefresh event is expected.
        assertEquals(1, js.events("topRefresh").size());
    }

    /**
     * Sends twelve events 10 ms apart from (10, 10). For dx = 300 the moves reach x = 40, 70, and
     * so on up to 310, and the up lands at 310.
     */
    private static void drag(View view, int dx, int dy) {
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? ACTION_DOWN : i == 11 ? ACTION_UP : ACTION_MOVE;
            // step stops at 10, so the up event lands where the last move did.
            int step = Math.min(i, 10);
            // Integer division: for dx = 300 and step 3, 300 * 3 / 10 = 90, giving x = 100.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 10 + dx * step / 10, 10 + dy * step / 10, 0));
        }
    }

    @Test
    public void waveViewDrawsInItsColourAndTakesChildren() {
        // The colour arrives as a double, the number type of JS props, and is the ARGB value the
        // paint must carry.
        ViewGroup wave = js.createView("WaveView", "color", (double) 0xff00ff00);
        View child = new View(activity);
        ((ViewGroupManager) js.managers.get("WaveView")).addView(wave, child, 0);
        assertSame(child, wave.getChildAt(0));
        js.attach(wave, 200, 100);
        List<Integer> colours = new ArrayList<>();
        // Records the paint colour of each drawn path; exactly one path in the given colour is
        // expected.
        wave.draw(new Canvas() {
            @Override public void drawPath(Path path, Paint paint) { colours.add(paint.getColor()); }
        });
        assertEquals(Arrays.asList(0xff00ff00), colours);
    }

    /** Sets Robolectric's status and navigation bars (SystemUi's named behaviours) for activities started after. */
    static void systemBars(String statusBar, String navigationBar) throws ClassNotFoundException {
        // SystemUi is loaded by name and used only through reflection.
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        // systemUiForDefaultDisplay() gives the instance, and setBehavior takes the status-bar and
        // navigation-bar behaviours read from SystemUi's static fields with the given names.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"), "setBehavior",
                ClassParameter.from(Class.forName(ui.getName() + "$StatusBarBehavior"), ReflectionHelpers.getStaticField(ui, statusBar)),
                ClassParameter.from(Class.forName(ui.getName() + "$NavigationBarBehavior"),
                        ReflectionHelpers.getStaticField(ui, navigationBar)));
    }

    @Test
    public void screenConstantsHoldTheStableInsets() throws Exception {
        systemBars("STANDARD_STATUS_BAR", "THREE_BUTTON_NAVIGATION");
        try {
            // The activity is rebuilt after systemBars, because the setting only reaches
            // activities started after it.
            activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            idle();
            Map<String, Object> constants = ((BaseJavaModule) new JsHost((ReactApplication) activity.getApplication(), activity)
                    .module("ErenScreen")).getConstants();
            // Order is left, top, right, bottom: the status bar sets the top inset, the navigation
            // bar sets the bottom, and both sides stay 0.
            assertEquals(Arrays.asList(0, 24, 0, 48), Arrays.asList(constants.get("stableInsetLeft"),
                    constants.get("stableInsetTop"), constants.get("stableInsetRight"), constants.get("stableInsetBottom")));
            // read before an activity is resumed: zeros
            assertEquals(0, new ErenScreenModule(new ReactApplicationContext(activity)).getConstants().get("stableInsetTop"));
        } finally {
            // Runs even when an assertion fails, so later activities start with no bars.
            systemBars("NO_STATUS_BAR", "NO_NAVIGATION_BAR");
        }
    }
}
