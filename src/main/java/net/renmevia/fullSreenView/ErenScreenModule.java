/*
 * Exposes a React Native module named "ErenScreen" whose constants give the current activity's
 * stable window insets, in pixels, under four fixed keys. The map is built each time getConstants
 * runs, so a map that was already returned does not follow later inset changes.
 */
package net.renmevia.fullSreenView;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class ErenScreenModule extends ReactContextBaseJavaModule {
    public ErenScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return "ErenScreen";
    }


    @Override
    @Nullable
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // getRootWindowInsets exists only from API 23. Older devices, and a start with no activity
        // or no attached window yet, report all four stable insets as 0.
        Activity activity = getCurrentActivity();
        WindowInsets windowInsets = null;
        // The API check comes before the activity check, so the API 23 method is never reached on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        }
        if (windowInsets != null) {
            // Stable insets give the space the system bars would take when shown, even while they
            // are hidden.
            constants.put("stableInsetLeft", windowInsets.getStableInsetLeft());
            constants.put("stableInsetTop", windowInsets.getStableInsetTop());
            constants.put("stableInsetRight", windowInsets.getStableInsetRight());
            constants.put("stableInsetBottom", windowInsets.getStableInsetBottom());
        } else {
            // Both branches write the same four keys, so JavaScript can read each one without
            // checking whether it exists.
            constants.put("stableInsetLeft", 0);
            constants.put("stableInsetTop",  0);
            constants.put("stableInsetRight",  0);
            constants.put("stableInsetBottom",  0);
        }
        return constants;
    }
}
