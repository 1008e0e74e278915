/*
 * Holds one chat list item as a type code, a millisecond timestamp and text, with factories that
 * stamp user messages and tips with the current time.
 */
package com.renvanex.cs.entity;

import com.renvanex.cs.utils.TimeUtils;

public class ChatEntity {
    /**
     * The factories set only the user and tip codes; the others must come through the
     * three-argument constructor or the public field.
     */
    public static final int CHATTYPE_FROM_CS = 0;
    public static final int CHATTYPE_FROM_USER = 1;
    public static final int CHATTYPE_SHOW_TIP = 2;
    public static final int CHATTYPE_FROM_USER_PHOTO = 3;
    public static final int CHATTYPE_NUM = 3;

    public int chatType;
    public long timestamp;
    public String content;

    public ChatEntity() {
    }

    public ChatEntity(int type, long time, String content) {
        this.chatType = type;
        this.timestamp = time;
        this.content = content;
    }

    public static ChatEntity newUserChat(String content) {
        ChatEntity chatEntity = new ChatEntity();
        chatEntity.chatType = CHATTYPE_FROM_USER;
        chatEntity.content = content;
        chatEntity.timestamp = TimeUtils.getCurrentTimeMillis();
        return chatEntity;
    }

    public static ChatEntity newTipChat(String tip) {
        ChatEntity chatEntity = new ChatEntity();
        chatEntity.chatType = CHATTYPE_SHOW_TIP;
        chatEntity.content = tip;
        chatEntity.timestamp = TimeUtils.getCurrentTimeMillis();

        return chatEntity;
    }

    public String toString() {
        return "ChatEntity \nchatType:" + chatType + "\ntimestamp:"
                + timestamp + "\ncontent:" + content;
    }

    /**
     * Multiplies the hashes of the type, the decimal timestamp string and the content, so content
     * must be non-null here; equals is not overridden, so equality stays by identity.
     */
    public int hashCode() {
        return Integer.valueOf(chatType).hashCode()
                * String.valueOf(timestamp).hashCode() * content.hashCode();
    }
}
