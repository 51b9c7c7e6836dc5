package com.mob.pushsdk;
// SKELETON: to be written for real (issue 9)
import java.util.HashMap;
public class MobPushNotifyMessage {
    public String getContent() { return null; }
    public String getTitle() { return null; }
    public String getMessageId() { return null; }
    public HashMap<String, String> getExtrasMap() { return new HashMap<>(); }
}
