/*
 * Drives the ErenImageViewer module through JsHost and inspects the Robolectric dialog that it
 * shows. show() calls the module, runs queued main-looper work and returns the dialog's content.
 * That content's first child is the ViewPager and its second is the overlay holding the "page /
 * count" text. The test covers the start index, the counter as pages change, the progress ring on
 * the first image and the full-screen flag set by hideStatusBar. It also checks that hide, back
 * press, and hide right after show each leave no dialog showing.
 */
package net.renmevia.rmt.zlmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import net.renmevia.imageViewer.ImageViewerModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ImageViewerTest extends AppTestBase {

    /**
     * Walks a Drawable tree and returns true if this node, or any node reached through a
     * ForwardingDrawable's inner drawable or an ArrayDrawable's layers, has the simple class name
     * CircleProgressBarDrawable. A null drawable gives false.
     */
    static boolean hasRing(Drawable d) {
        boolean found = d != null && d.getClass().getSimpleName().equals("CircleProgressBarDrawable");
        if (d instanceof ForwardingDrawable) {
            found |= hasRing(((ForwardingDrawable) d).getDrawable());
        }
        // The instanceof test sits in the loop condition, so any other drawable runs no iterations
        // and never reaches the cast.
        for (int i = 0; d instanceof ArrayDrawable && i < ((ArrayDrawable) d).getNumberOfLayers(); i++) {
            found |= hasRing(((ArrayDrawable) d).getDrawable(i));
        }
        return found;
    }

    /** Shows the images; returns the viewer's content: the pager, then the overlay. */
    ViewGroup show(JavaOnlyMap config) {
        ((ImageViewerModule) js.module("ErenImageViewer")).show(config);
        // Runs the main looper's pending work first, so the latest dialog read next is the one
        // this show opened.
        idle();
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    static String pagerText(ViewGroup content) {
        // Child 1 is the overlay; its first child is the TextView that shows the current page over
        // the count.
        return ((TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void showOpensAtIndexWithCountOverlayAndRingAndHideCloses() {
        JavaOnlyArray urls = JavaOnlyArray.of("file:///a.png", "file:///b.png", "file:///c.png");
        // The index is zero-based: 1 opens the second of three images, so the counter reads "2 /
        // 3".
        ViewGroup content = show(JavaOnlyMap.of("images", urls, "index", 1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) content.getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", pagerText(content));
        // Without hideStatusBar, the window keeps FLAG_FULLSCREEN cleared.
        assertFalse((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Only the first pager child's image is checked for the ring.
        assertTrue(hasRing(((SimpleDraweeView) pager.getChildAt(0)).getHierarchy().getTopLevelDrawable()));
        // The overlay text follows the page change at once, with no idle() before the assertion.
        pager.setCurrentItem(2);
        assertEquals("3 / 3", pagerText(content));
        // Kept so that, after hide, the test can check the overlay was detached from the content.
        View overlay = content.getChildAt(1);
        ((ImageViewerModule) js.module("ErenImageViewer")).hide();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(overlay.getParent());

        // With no index given, the viewer opens on the first image, "1 / 3".
        content = show(JavaOnlyMap.of("images", urls, "hideStatusBar", true));
        assertEquals("1 / 3", pagerText(content));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back press closes the dialog too, and the content is left with one of its two children.
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, content.getChildCount());
        ((ImageViewerModule) js.module("ErenImageViewer")).show(JavaOnlyMap.of("images", urls));
        ((ImageViewerModule) js.module("ErenImageViewer")).hide(); // before the viewer is built
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
