/*
 * Registers a React Native view manager named "WaveView" that creates WaveView instances and
 * forwards the JavaScript "color" prop to them.
 */
package net.renmevia.WaveView;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class WaveViewManager extends ViewGroupManager {


    @NonNull
    @Override
    public String getName() {
        return "WaveView";
    }


    @Override
    @NonNull
    protected View createViewInstance(@NonNull ThemedReactContext reactContext) {
         return new WaveView(reactContext);
    }


    @ReactProp(name = "color", customType = "Color")
    public void setColor(WaveView view, @Nullable Integer color) {
        // A null color leaves the view's current color as it is instead of resetting it.
        if (color != null) {
            view.setColor(color);
        }
    }
}
