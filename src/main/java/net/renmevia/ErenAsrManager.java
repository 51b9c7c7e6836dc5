/*
 * Registers SiriWaveView with React Native as the native component "ErenAsrView", creating one
 * view per instance.
 */
package net.renmevia;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ErenAsrManager extends SimpleViewManager<SiriWaveView> {
    @Override
    @NonNull
    protected SiriWaveView createViewInstance(@NonNull ThemedReactContext themedReactContext) {
        return new SiriWaveView(themedReactContext);
    }

    /**
     * Each change of listen, defaulting to false, goes straight to SiriWaveView.setListen, which
     * starts or stops recording.
     */
    @ReactProp(name = "listen", defaultBoolean = false)
    public void setListen(SiriWaveView view, boolean listen) {
        view.setListen(listen);
    }

    @Override
    @NonNull
    public String getName() {
        return "ErenAsrView";
    }
}
