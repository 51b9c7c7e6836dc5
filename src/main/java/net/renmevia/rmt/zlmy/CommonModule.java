/*
 * Bridges several device services to JavaScript: push messages, SMS verification codes, WeChat
 * link sharing, and a few activity and window controls. The constructor registers the module as
 * the push receiver and starts the push and WeChat clients. From then on, custom messages and
 * opened notifications are turned into maps and emitted as app events. Verification calls register
 * a one-shot handler that settles the caller's promise from the SDK callback, and sharing builds
 * its message on a background thread before sending it. getConstants exposes the share scene
 * values and an id derived from device fields.
 */
package net.renmevia.rmt.zlmy;

import static android.view.View.SYSTEM_UI_FLAG_VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CommonModule extends ReactContextBaseJavaModule implements MobPushReceiver {

    /**
     * Kept so that push callbacks, which arrive with their own Context, can still reach the
     * JavaScript event emitter.
     */
    private ReactContext reactContext;
    private IWXAPI wxapi;

    public CommonModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        MobPush.addPushReceiver(this);
        MobPush.initMobPush();
        wxapi = WXAPIFactory.createWXAPI(getReactApplicationContext(), "");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Copies each entry as a string value into a new bridge map, and an empty map gives an empty
     * WritableMap; used for the extras of push messages.
     */
    public static WritableMap hashMapToMap(HashMap<String, String> hashMap) {
        WritableMap writableMap = Arguments.createMap();
        for (HashMap.Entry<String, String> entry : hashMap.entrySet()) {
            writableMap.putString(entry.getKey(), entry.getValue());
        }
        return writableMap;
    }

    @Override
    public void onTagsCallback(Context context, String[] tags, int i, int i1) {

    }

    @Override
    public void onAliasCallback(Context context, String s, int i, int i1) {

    }

    @Override
    public void onCustomMessageReceive(Context context, MobPushCustomMessage customMessage) {
        // Emitted as onCustomMessageReceive with content, messageId and extras; unlike the
        // opened-notification event, it carries no title.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("content", customMessage.getContent());
        writableMap.putString("messageId", customMessage.getMessageId());
        writableMap.putMap("extras", hashMapToMap(customMessage.getExtrasMap()));
        reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit("onCustomMessageReceive", writableMap);
    }

    @Override
    public void onNotifyMessageReceive(Context context, MobPushNotifyMessage notifyMessage) {

    }

    @ReactMethod
    public void setAlias(String alias) {
        MobPush.setAlias(alias);
    }

    @ReactMethod
    public void deleteAlias() {
        MobPush.deleteAlias();
    }


    @Override
    public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage notifyMessage) {
        // Same payload as the custom message event plus the title, emitted when the user opens a
        // notification; the mere arrival of a notification emits nothing.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("content", notifyMessage.getContent());
        writableMap.putString("title", notifyMessage.getTitle());
        writableMap.putString("messageId", notifyMessage.getMessageId());
        writableMap.putMap("extras", hashMapToMap(notifyMessage.getExtrasMap()));

        reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit("onNotifyMessageOpenedReceive", writableMap);
    }

    @ReactMethod
    public void getPhoneVerificationCode(String phone, Promise promise) {
        // The handler is registered globally, so it can be called for unrelated SDK events; only
        // the request-code event ends it.
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // every handler hears every event: this one settles its own, once
                if (event != SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    return;
                }
                // Unregistering before settling means a later event of the same type cannot settle
                // the promise a second time.
                SMSSDK.unregisterEventHandler(this);
                if (result == SMSSDK.RESULT_COMPLETE && event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    promise.resolve(null);
                } else {
                    // On failure the SDK data is cast to a Throwable whose message is parsed as
                    // JSON, and its status and detail fields become the rejection code and
                    // message. If data is not a Throwable, the message is not JSON, or a field is
                    // missing, the resulting exception rejects the promise instead.
                    try {
                        Throwable throwable = (Throwable) data;
                        JSONObject object = new JSONObject(throwable.getMessage());
                        promise.reject(object.getString("status"),object.getString("detail"));
                    } catch (Exception ex) {
                        promise.reject(ex);
                    }
                }
            }
        };
        // The handler is registered before the request is sent, so a listener is in place when the
        // result callback arrives.
        SMSSDK.registerEventHandler(eventHandler);
        SMSSDK.getVerificationCode("86", phone);
    }

    @ReactMethod
    public void submitPhoneVerificationCode(String phone, String code, Promise promise) {
        // Same one-shot pattern as getPhoneVerificationCode, except that a failure rejects with
        // the SDK's Throwable as it is, without parsing its message.
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                if (event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    return;
                }
                SMSSDK.unregisterEventHandler(this);
                if (result == SMSSDK.RESULT_COMPLETE && event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    promise.resolve(null);
                } else {
                    promise.reject((Throwable) data);
                }
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
        SMSSDK.submitVerificationCode("86", phone, code);
    }

    @ReactMethod
    public void shareToWechat(ReadableMap data, Promise promise) {
        // If the app is not installed, the promise is rejected at once and no thread starts.
        if (wxapi.isWXAppInstalled()) {
            // Downloading the thumbnail is network I/O, so the whole message is built off the
            // calling thread, and the promise is settled from that thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = data.getString("url");
                    String title = data.getString("title");
                    // scene is expected to be one of the WXScene values that getConstants exposes.
                    int scene = data.getInt("scene");

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = "";

                    Bitmap thumb;
                    // An image key that is absent, empty or only whitespace skips the download.
                    if (data.hasKey("image") && !data.getString("image").trim().isEmpty()) {
                        thumb = getBitmapFromURL(data.getString("image"));
                    } else {
                        thumb = null;
                    }
                    // fall back to the app logo when no image was given or it could not be loaded
                    if (thumb == null) {
                        thumb = BitmapFactory.decodeResource(getCurrentActivity().getResources(), R.drawable.logo_ico);
                    }
                    // The thumbnail is always scaled to 100 by 100 with filtering before it is
                    // compressed.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
                    // a thumbnail of 100 x 100 already is returned as it is
                    if (thumbBmp != thumb) {
                        // Recycling the source frees its pixels once only the scaled copy is
                        // needed.
                        thumb.recycle();
                    }
                    msg.thumbData = bitmapToByteArray(thumbBmp);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the request's transaction string.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = scene;
                    // Resolves as soon as sendReq returns true; the outcome of the share itself is
                    // not awaited here.
                    if (wxapi.sendReq(req)) {
                        promise.resolve(null);
                    } else {
                        promise.reject("", "");
                    }
                }
            });
            // a failure while the message is made (the image, no activity for the logo) rejects too
            thread.setUncaughtExceptionHandler((t, e) -> promise.reject(e));
            thread.start();
        } else {
            promise.reject("", "");
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into a byte array, which becomes the share
     * thumbnail data.
     */
    public static byte[] bitmapToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }

    /**
     * Fetches and decodes an image with a plain connection. An IOException gives null, which
     * shareToWechat treats as no image and replaces with the logo; a body that decodeStream cannot
     * read also gives null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @ReactMethod
    public void realoadApp() {
        // Starts a fresh MainActivity and finishes the current one, which rebuilds the app's UI.
        Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
        getCurrentActivity().startActivity(intent);
        getCurrentActivity().finish();
    }

    @ReactMethod
    public void hideSplash() {
        // Theme and window changes must run on the UI thread, while bridge methods are called on
        // another thread.
        UiThreadUtil.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Switches the activity from its splash look to the normal theme: it shows
                        // system UI, leaves fullscreen, sets the activity background and locks
                        // portrait.
                        getCurrentActivity().setTheme(R.style.MainActivityTheme);
                        getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
                        getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getCurrentActivity().getWindow().setBackgroundDrawableResource(R.drawable.activity);
                        getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

        );
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // JavaScript reads these as module constants, so the scene values here are the ones to
        // pass as scene to shareToWechat.
        HashMap<String, Object> constants = new HashMap<String, Object>();
        constants.put("WXSceneSession", SendMessageToWX.Req.WXSceneSession);
        constants.put("WXSceneTimeline", SendMessageToWX.Req.WXSceneTimeline);
        constants.put("WXSceneFavorite", SendMessageToWX.Req.WXSceneFavorite);
        constants.put("UNIQUE_ID", getUniquePseudoID());
        return constants;
    }

    public static String getUniquePseudoID() {
        // Builds a nine-character string: the fixed prefix, then the last digit of the length of
        // each of seven Build fields. For example, a BRAND of 7 letters adds 7, and a BOARD of 12
        // letters adds 2.
        String devIdShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = null;
        try {
            // SERIAL is read by reflection. If that fails, the literal serial is used, so an id is
            // still produced from the device fields alone. Both UUID halves are string hash codes,
            // so the same inputs always give the same id.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "serial";
        }
        return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
    }

    @NonNull
    @Override
    public String getName() {
        // Name JavaScript uses to reach this module among the native modules.
        return "CommonModule";
    }
}
