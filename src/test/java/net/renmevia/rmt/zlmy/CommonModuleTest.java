package net.renmevia.rmt.zlmy;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.view.Window;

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
    CommonModule m() {
        return js.module("CommonModule");
    }

    Promise p(List<String> s) {
        return (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Promise.class},
                (p, m, a) -> s.add(m.getName() + Arrays.toString(a)));
    }

    @Test
    public void pushAliasAndMessagesReachJs() {
        m().setAlias("u1");
        assertEquals("u1", MobPush.getAlias());
        m().deleteAlias();
        assertNull(MobPush.getAlias());
        var x = new HashMap<>(Map.of("k", "v"));
        JavaOnlyMap e = JavaOnlyMap.of("k", "v");
        MobPush.receive(activity, new MobPushCustomMessage("c", "1", x));
        MobPush.opened(activity, new MobPushNotifyMessage("t", "c2", "2", x));
        assertEquals(JavaOnlyMap.of("content", "c", "messageId", "1", "extras", e),
                js.events("onCustomMessageReceive").get(0)[3]);
        assertEquals(JavaOnlyMap.of("content", "c2", "title", "t", "messageId", "2", "extras", e),
                js.events("onNotifyMessageOpenedReceive").get(0)[3]);
    }

    @Test
    public void phoneCodeIsSentAndCheckedAndAWrongOneRejects() {
        List<String> got = new ArrayList<>(), ok = new ArrayList<>(), no = new ArrayList<>();
        m().getPhoneVerificationCode("138", p(got));
        assertEquals("resolve[null]", got.get(0));
        String log = ShadowLog.getLogsForTag("SMSSDK").get(0).msg;
        m().submitPhoneVerificationCode("138", "x", p(no));
        assertEquals("reject[java.lang.Throwable: {\"status\":400,\"detail\":\"wrong verification code\"}]", no.get(0));
        assertEquals("reject[400, wrong verification code]", got.get(1));
        m().submitPhoneVerificationCode("138", log.substring(log.length() - 4), p(ok));
        assertEquals("resolve[null]", ok.get(0));
    }

    @Test
    public void shareRejectsWithoutWechatAndConstantsAreExported() {
        List<String> s = new ArrayList<>();
        m().shareToWechat(new JavaOnlyMap(), p(s));
        assertEquals("reject[, ]", s.get(0));
        assertEquals(1, m().getConstants().get("WXSceneTimeline"));
        assertEquals(m().getConstants().get("UNIQUE_ID"), m().getConstants().get("UNIQUE_ID"));
    }

    byte[] tb;
    Intent i;

    String share(JavaOnlyMap page) throws Exception {
        List<String> s = new ArrayList<>();
        m().shareToWechat(page, p(s));
        assertEquals("resolve[null]", s.get(0));
        await(() -> (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        tb = i.getByteArrayExtra("_wxobject_thumbdata");
        Bitmap b = BitmapFactory.decodeByteArray(tb, 0, tb.length);
        return i.getComponent().getPackageName() + " " + i.getStringExtra("_wxwebpageobject_webpageUrl") + " "
                + i.getStringExtra("_wxobject_title") + " " + i.getIntExtra("_wxapi_sendmessagetowx_req_scene", 9)
                + " " + b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void shareSendsThePageWithAThumbnailFromTheImageOrTheLogo() throws Exception {
        // WeChat, signed as its SDK checks
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(getClass()
                .getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1"));
        cert.find();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature(cert.group())};
        shadowOf(activity.getPackageManager()).installPackage(wx);
        byte[] png = activity.getResources().openRawResource(R.drawable.activity).readAllBytes();
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        web.start();
        assertEquals("com.tencent.mm http://p T 1 100x100", share(JavaOnlyMap.of("url", "http://p", "title", "T",
                "scene", 1, "image", "http://127.0.0.1:" + web.getAddress().getPort() + "/")));
        web.stop(0);
        byte[] t1 = tb;
        assertEquals("com.tencent.mm http://q Q 0 100x100", share(JavaOnlyMap.of("url", "http://q", "title", "Q", "scene", 0)));
        assertFalse(Arrays.equals(t1, tb));
    }

    @Test
    public void hideSplashRestoresTheWindowAndReloadStartsMainActivity() {
        Window w = activity.getWindow();
        w.addFlags(FLAG_FULLSCREEN);
        m().hideSplash();
        idle();
        assertEquals(R.style.MainActivityTheme, activity.getThemeResId());
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, w.getAttributes().flags & (FLAG_FORCE_NOT_FULLSCREEN | FLAG_FULLSCREEN));
        assertEquals(R.drawable.activity, shadowOf(shadowOf(w).getBackgroundDrawable()).getCreatedFromResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        m().realoadApp();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
