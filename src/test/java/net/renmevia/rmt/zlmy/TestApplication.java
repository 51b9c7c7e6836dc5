package net.renmevia.rmt.zlmy;

import com.facebook.soloader.SoLoader;

/** The app's own start, with SoLoader told that no native library can load on this JVM. */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
