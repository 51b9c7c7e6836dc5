package net.renmevia.rmt.zlmy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.JsHost;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts the app's packages through MainApplication, with the JS-host stand-in, in an activity. */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {
    /**
     * Robolectric rewrites every class in android.*, the app's own there too: each method gets a
     * private copy that keeps its annotations, and RN's @ReactProp lookup could pick that copy.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .setDoNotInstrumentClassRegex("android\\.(text\\.Eren|widget\\.OnMenuItemPress).*")
                    .build();
        }
    }

    protected ReactActivity activity;
    protected JsHost js;

    /** A ReactActivity that loads no JS bundle: the stand-in plays the JS app. */
    public static class HostActivity extends ReactActivity {
    }

    @Before
    public void startApp() {
        // RN's UI manager runs a frame callback on every frame: frames come with the clock, as on
        // a device (idleFor runs them), instead of at once
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        js = new JsHost((ReactApplication) activity.getApplication(), activity);
        idle();
    }

    /** Runs the main looper through the next frame. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
