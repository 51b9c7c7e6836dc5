package net.renmevia.rmt.zlmy;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * The name of the component registered by the JavaScript app.
     */
    @Override
    protected String getMainComponentName() {
        return "zlmy";
    }
}
