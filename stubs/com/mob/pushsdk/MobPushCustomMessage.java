/*
 * Keeps a custom message's content, id and extras as constructed.
 */
package com.mob.pushsdk;

/* Stand-in for MobPush's custom (silent) message (com.mob.pushsdk, not served). */

import java.util.HashMap;

public class MobPushCustomMessage {
    private final String content;
    private final String messageId;
    private final HashMap<String, String> extras;

    public MobPushCustomMessage(String content, String messageId, HashMap<String, String> extras) {
        this.content = content;
        this.messageId = messageId;
        this.extras = extras;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public HashMap<String, String> getExtrasMap() {
        return extras;
    }
}
