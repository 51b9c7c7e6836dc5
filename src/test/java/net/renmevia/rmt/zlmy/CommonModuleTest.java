package net.renmevia.rmt.zlmy;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;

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
    CommonModule module() {
        return js.module("CommonModule");
    }

    static Promise promise(List<String> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (p, m, a) -> settled.add(m.getName() + Arrays.toString(a)));
    }

    @Test
    public void pushAliasAndMessagesReachJs() {
        module().setAlias("u1");
        assertEquals("u1", MobPush.getAlias());
        module().deleteAlias();
        assertNull(MobPush.getAlias());
        HashMap<String, String> x = new HashMap<>();
        x.put("k", "v");
        MobPush.receive(activity, new MobPushCustomMessage("c", "1", x));
        MobPush.opened(activity, new MobPushNotifyMessage("t", "c2", "2", x));
        assertEquals(JavaOnlyMap.of("content", "c", "messageId", "1", "extras", JavaOnlyMap.of("k", "v")),
                js.events("onCustomMessageReceive").get(0)[3]);
        assertEquals(JavaOnlyMap.of("content", "c2", "title", "t", "messageId", "2", "extras", JavaOnlyMap.of("k", "v")),
                js.events("onNotifyMessageOpenedReceive").get(0)[3]);
    }

    @Test
    public void phoneCodeIsSentAndCheckedAndAWrongOneRejects() {
        List<String> got = new ArrayList<>(), ok = new ArrayList<>(), wrong = new ArrayList<>();
        module().getPhoneVerificationCode("138", promise(got));
        assertEquals("resolve[null]", got.get(0));
        String log = ShadowLog.getLogsForTag("SMSSDK").get(0).msg;
        module().submitPhoneVerificationCode("138", "x", promise(wrong));
        assertEquals("reject[java.lang.Throwable: {\"status\":400,\"detail\":\"wrong verification code\"}]", wrong.get(0));
        assertEquals("reject[400, wrong verification code]", got.get(1));
        module().submitPhoneVerificationCode("138", log.substring(log.length() - 4), promise(ok));
        assertEquals("resolve[null]", ok.get(0));
    }

    @Test
    public void shareRejectsWithoutWechatAndConstantsAreExported() {
        List<String> settled = new ArrayList<>();
        module().shareToWechat(JavaOnlyMap.of("url", "u", "title", "t", "scene", 0), promise(settled));
        assertEquals("reject[, ]", settled.get(0));
        assertEquals(1, module().getConstants().get("WXSceneTimeline"));
        assertEquals(module().getConstants().get("UNIQUE_ID"), module().getConstants().get("UNIQUE_ID"));
    }

    byte[] thumb;

    String share(JavaOnlyMap page) throws Exception {
        List<String> settled = new ArrayList<>();
        module().shareToWechat(page, promise(settled));
        assertEquals("resolve[null]", settled.get(0));
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        Intent i = sent[0];
        thumb = i.getByteArrayExtra("_wxobject_thumbdata");
        Bitmap b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        return i.getComponent().getPackageName() + " " + i.getStringExtra("_wxwebpageobject_webpageUrl") + " "
                + i.getStringExtra("_wxobject_title") + " " + i.getIntExtra("_wxapi_sendmessagetowx_req_scene", 9)
                + " " + b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void shareSendsThePageWithAThumbnailFromTheImageOrTheLogo() throws Exception {
        // WeChat installed with the certificate the SDK checks (a constant in its class)
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(getClass()
                .getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1"));
        cert.find();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature(cert.group())};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        byte[] png = activity.getResources().openRawResource(R.drawable.activity).readAllBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, png.length);
            x.getResponseBody().write(png);
            x.close();
        });
        server.start();
        assertEquals("com.tencent.mm http://p T 1 100x100", share(JavaOnlyMap.of("url", "http://p", "title", "T",
                "scene", 1, "image", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png")));
        server.stop(0);
        byte[] fromImage = thumb;
        assertEquals("com.tencent.mm http://q Q 0 100x100", share(JavaOnlyMap.of("url", "http://q", "title", "Q", "scene", 0)));
        assertFalse(Arrays.equals(fromImage, thumb));
    }

    @Test
    public void hideSplashRestoresTheWindowAndReloadStartsMainActivity() {
        activity.getWindow().addFlags(FLAG_FULLSCREEN);
        module().hideSplash();
        idle();
        assertEquals(R.style.MainActivityTheme, activity.getThemeResId());
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, activity.getWindow().getAttributes().flags & (FLAG_FORCE_NOT_FULLSCREEN | FLAG_FULLSCREEN));
        assertEquals(R.drawable.activity, shadowOf(shadowOf(activity.getWindow()).getBackgroundDrawable()).getCreatedFromResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        module().realoadApp();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
