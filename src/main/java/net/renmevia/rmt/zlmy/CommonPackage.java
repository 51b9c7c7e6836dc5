/*
 * Registers CommonModule with React Native. Each call to createNativeModules builds a new module
 * for the given context, and the package adds no view managers.
 */
package net.renmevia.rmt.zlmy;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class CommonPackage implements ReactPackage {

    public CommonPackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        List<NativeModule> nativeModules = new ArrayList<>();
        // Constructing the module also registers it as a push receiver and starts the push client.
        nativeModules.add(new CommonModule(context));
        return nativeModules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
