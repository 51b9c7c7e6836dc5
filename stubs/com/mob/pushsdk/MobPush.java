package com.mob.pushsdk;

/*
 * Stand-in for MobTech's push service SDK (com.mob.pushsdk), which is not served. It keeps the
 * app's receivers and the device's alias on the push service, and hands each message the service
 * delivers (receive, opened) to every receiver.
 */

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobPush {
    private static final List<MobPushReceiver> receivers = new CopyOnWriteArrayList<>();
    private static volatile String alias;

    public static void addPushReceiver(MobPushReceiver receiver) {
        receivers.add(receiver);
    }

    public static void initMobPush() {
        // the connection to the push service: there is no service to connect to here
    }

    public static void setAlias(String newAlias) {
        alias = newAlias;
    }

    public static void deleteAlias() {
        alias = null;
    }

    /** The alias the service knows this device by, or null. */
    public static String getAlias() {
        return alias;
    }

    /** What the service does when a custom message arrives: every receiver gets it. */
    public static void receive(Context context, MobPushCustomMessage message) {
        for (MobPushReceiver receiver : receivers) {
            receiver.onCustomMessageReceive(context, message);
        }
    }

    /** What the service does when the user opens a notification: every receiver gets it. */
    public static void opened(Context context, MobPushNotifyMessage message) {
        for (MobPushReceiver receiver : receivers) {
            receiver.onNotifyMessageOpenedReceive(context, message);
        }
    }
}
