package net.renmevia.rmt.zlmy;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ErenKeyboardModule;
import com.reactlibrary.ErenSQLModule;

import java.util.Arrays;

import org.junit.Test;

/**
 * Starts the app's packages through MainApplication's ReactNativeHost, with the JS-host stand-in
 * in JavaScript's place (see AppTestBase), and drives a few jobs as the JS app would, printing
 * what comes back. Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Example extends AppTestBase {

    @Test
    public void run() {
        System.out.println("modules: " + js.modules.keySet());
        System.out.println("view managers: " + js.managers.keySet());
        for (NativeModule module : js.modules.values()) {
            if (module.getName().startsWith("Eren") || module.getName().equals("CommonModule")) {
                System.out.println(module.getName() + " constants: " + ((BaseJavaModule) module).getConstants());
            }
        }

        ErenSQLModule sql = js.module("SQLite");
        sql.query("mo", args -> System.out.println("SQLite.query(\"mo\") -> " + Arrays.toString(args)));
        sql.findNext("next", "ᠮᠣᠩᠭᠣᠯ", args -> System.out.println("SQLite.findNext(\"next\", \"ᠮᠣᠩᠭᠣᠯ\") -> " + Arrays.toString(args)));

        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // what Robolectric's getCurrentFocus() reports
        ErenKeyboardModule keyboard = js.module("ErenKeyboardModule");
        keyboard.insertText("ᠰᠠᠢᠨ ");
        keyboard.insertText("ᠪᠠᠶᠠᠷ");
        idle();
        System.out.println("keyboard typed -> \"" + field.getText() + "\"");
        keyboard.backSpace();
        idle();
        System.out.println("after backSpace -> \"" + field.getText() + "\"");
    }
}
