/*
 * Keeps a notification's title, content, id and extras as constructed.
 */
package com.mob.pushsdk;

/* Stand-in for MobPush's notification message (com.mob.pushsdk, not served). */

import java.util.HashMap;

public class MobPushNotifyMessage {
    private final String title;
    private final String content;
    private final String messageId;
    private final HashMap<String, String> extras;

    public MobPushNotifyMessage(String title, String content, String messageId, HashMap<String, String> extras) {
        this.title = title;
        this.content = content;
        this.messageId = messageId;
        this.extras = extras;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageId() {
        return messageId;
    }

    public HashMap<String, String> getExtrasMap() {
        return extras;
    }
}
