/*
 * Checks that the app's packages, started by JsHost, yield exactly these native modules (UIManager
 * included) and at least these view managers.
 */
package net.renmevia.rmt.zlmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class MainApplicationTest extends AppTestBase {

    @Test
    public void packagesCreateEveryModuleAndViewManager() {
        // TreeSets compare the module names without regard to their order.
        assertEquals(new TreeSet<>(Arrays.asList("CommonModule", "ErenImageViewer", "ErenKeyboardModule",
                "ErenMtsModule", "ErenScreen", "SQLite", "UIManager")), new TreeSet<>(js.modules.keySet()));
        assertTrue(js.managers.keySet().containsAll(Arrays.asList("ERENText", "ERENVirtualText", "ErenAsrView",
                "ErenFullscreenView", "ErenPdfView", "ErenTextInput", "HorizontalSwipeRefreshLayout", "WaveView")));
    }
}
