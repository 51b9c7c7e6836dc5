/*
 * Tests CommonModule, reached through the JS host, across five areas: push aliases and messages,
 * phone verification codes, shareToWechat with its exported constants, the splash window, and
 * reload. Promises are dynamic proxies that append each call to a list as the method name plus its
 * arguments, so each check compares strings. share() runs one successful share and keeps the
 * started intent and its thumbnail bytes in fields for the checks that follow it.
 */
package net.renmevia.rmt.zlmy;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.view.Window;

import com.facebook.react.JsHost;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.*;
import com.mob.pushsdk.*;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CommonModuleTest extends AppTestBase {
    CommonModule common() {
        return js.module("CommonModule");
    }

    /** A promise that records how it was settled, as "resolve[...]" or "reject[...]". */
    Promise promise(List<String> settled) {
        // Every Promise method records itself. For example, resolve(null) reads "resolve[null]",
        // and reject with 400 and "invalid phone number" reads "reject[400, invalid phone
        // number]".
        return (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> settled.add(method.getName() + Arrays.toString(args)));
    }

    @Test
    public void pushAliasAndMessagesReachJs() {
        // setAlias and deleteAlias go through to MobPush and are read back with getAlias.
        common().setAlias("u1");
        assertEquals("u1", MobPush.getAlias());
        common().deleteAlias();
        assertNull(MobPush.getAlias());
        // Extras go in as a Java HashMap and must reach JS as a map with the same entries.
        HashMap<String, String> extras = new HashMap<>(Map.of("k", "v"));
        JavaOnlyMap jsExtras = JavaOnlyMap.of("k", "v");
        // A custom message and an opened notification each become one JS event carrying content,
        // messageId and extras. The notification's event also carries its title.
        MobPush.receive(activity, new MobPushCustomMessage("c", "1", extras));
        MobPush.opened(activity, new MobPushNotifyMessage("t", "c2", "2", extras));
        assertEquals(JavaOnlyMap.of("content", "c", "messageId", "1", "extras", jsExtras),
                js.events("onCustomMessageReceive").get(0)[3]);
        assertEquals(JavaOnlyMap.of("content", "c2", "title", "t", "messageId", "2", "extras", jsExtras),
                js.events("onNotifyMessageOpenedReceive").get(0)[3]);
    }

    @Test
    public void phoneCodeIsSentAndCheckedAndABadPhoneOrAWrongCodeRejects() {
        List<String> got = new ArrayList<>(), bad = new ArrayList<>(), ok = new ArrayList<>(), no = new ArrayList<>();
        common().getPhoneVerificationCode("138", promise(got));
        assertEquals("resolve[null]", got.get(0));
        // The code sent for 138 is taken from the SMSSDK log. Its last four characters are the
        // code submitted further down.
        String log = ShadowLog.getLogsForTag("SMSSDK").get(0).msg;
        // An empty phone number rejects at once with 400.
        common().getPhoneVerificationCode("", promise(bad));
        assertEquals("reject[400, invalid phone number]", bad.get(0));
        common().submitPhoneVerificationCode("138", "x", promise(no));
        assertEquals("reject[java.lang.Throwable: {\"status\":400,\"detail\":\"wrong verification code\"}]", no.get(0));
        common().submitPhoneVerificationCode("138", log.substring(log.length() - 4), promise(ok));
        assertEquals("resolve[null]", ok.get(0));
        List<String> again = new ArrayList<>(); // the submits' handlers hear this one too
        common().getPhoneVerificationCode("138", promise(again));
        assertEquals("resolve[null]", again.get(0));
    }

    @Test
    public void shareRejectsWithoutWechatAndConstantsAreExported() {
        List<String> settled = new ArrayList<>();
        common().shareToWechat(new JavaOnlyMap(), promise(settled));
        // With no app installed under the share target's package, shareToWechat rejects with an
        // empty code and an empty message.
        assertEquals("reject[, ]", settled.get(0));
        assertEquals(1, common().getConstants().get("WXSceneTimeline"));
        // UNIQUE_ID must be a UUID in canonical form: parsing it and printing it back gives the
        // same string.
        String id = (String) common().getConstants().get("UNIQUE_ID");
        assertEquals(id, UUID.fromString(id).toString());
        // A second host over the same application must export the same id.
        CommonModule secondStart = new JsHost((ReactApplication) activity.getApplication(), activity).module("CommonModule");
        assertEquals(id, secondStart.getConstants().get("UNIQUE_ID"));
    }

    /**
     * Set by share() for the assertions that follow each call.
     */
    byte[] thumb;
    Intent wechat;

    String share(JavaOnlyMap page) throws Exception {
        List<String> settled = new ArrayList<>();
        common().shareToWechat(page, promise(settled));
        await(() -> !settled.isEmpty());
        assertEquals("resolve[null]", settled.get(0));
        wechat = shadowOf(activity.getApplication()).getNextStartedActivity();
        thumb = wechat.getByteArrayExtra("_wxobject_thumbdata");
        Bitmap b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        return wechat.getComponent().getPackageName() + " " + wechat.getStringExtra("_wxwebpageobject_webpageUrl") + " "
                + wechat.getStringExtra("_wxobject_title") + " " + wechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", 9)
                + " " + b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void shareSendsThePageWithAThumbnailFromTheImageOrTheLogo() throws Exception {
        // WeChat, signed as its SDK checks
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(getClass()
                .getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1"));
        // The matched hex string becomes the installed package's signature, so the SDK's check
        // finds the app.
        cert.find();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature(cert.group())};
        shadowOf(activity.getPackageManager()).installPackage(wx);
        // The app's own drawable is served by a local HTTP server as the page image.
        byte[] png = activity.getResources().openRawResource(R.drawable.activity).readAllBytes();
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        web.start();
        // With an image URL, the thumbnail is made from the downloaded image, at 100x100.
        assertEquals("com.tencent.mm http://p T 1 100x100", share(JavaOnlyMap.of("url", "http://p", "title", "T",
                "scene", 1, "image", "http://127.0.0.1:" + web.getAddress().getPort() + "/")));
        web.stop(0);
        byte[] imageThumb = thumb;
        // Without an image, the thumbnail comes from the logo, so its bytes must differ from the
        // downloaded one.
        assertEquals("com.tencent.mm http://q Q 0 100x100", share(JavaOnlyMap.of("url", "http://q", "title", "Q", "scene", 0)));
        assertFalse(Arrays.equals(imageThumb, thumb));
        js.context.onHostDestroy(); // no activity to read the logo from
        List<String> settled = new ArrayList<>();
        common().shareToWechat(JavaOnlyMap.of("url", "http://r", "title", "R", "scene", 0), promise(settled));
        await(() -> !settled.isEmpty());
        assertTrue(settled.get(0).startsWith("reject"));
    }

    @Test
    public void hideSplashRestoresTheWindowAndReloadStartsMainActivity() {
        Window window = activity.getWindow();
        // Sets fullscreen first, so hideSplash has something to undo.
        window.addFlags(FLAG_FULLSCREEN);
        common().hideSplash();
        idle();
        assertEquals(R.style.MainActivityTheme, activity.getThemeResId());
        // Of the two flags, only FORCE_NOT_FULLSCREEN may remain set.
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, window.getAttributes().flags & (FLAG_FORCE_NOT_FULLSCREEN | FLAG_FULLSCREEN));
        assertEquals(R.drawable.activity, shadowOf(shadowOf(window).getBackgroundDrawable()).getCreatedFromResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // realoadApp must start MainActivity and finish the current activity.
        common().realoadApp();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
