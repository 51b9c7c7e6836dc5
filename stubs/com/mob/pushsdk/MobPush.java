package com.mob.pushsdk;
// SKELETON: to be written for real (issue 9)
public class MobPush {
    public static void addPushReceiver(MobPushReceiver receiver) {}
    public static void initMobPush() {}
    public static void setAlias(String alias) {}
    public static void deleteAlias() {}
}
