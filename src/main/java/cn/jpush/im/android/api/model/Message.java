/*
 * Abstract message model: it holds the local id, content, content type, conversation type,
 * creation time and read flag in protected fields that subclasses fill. Read marking,
 * send-completion callbacks, server id, status, direction, sender and target are left to
 * subclasses such as ConversationMessage.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

public abstract class Message {
    protected int id;
    protected MessageContent content;
    protected ContentType contentType;
    protected ConversationType targetType;
    protected long createTime;
    protected boolean haveRead;

    public int getId() {
        return id;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public ConversationType getTargetType() {
        return targetType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean haveRead() {
        return haveRead;
    }

    /**
     * The outcome arrives through the callback, not a return value.
     */
    public abstract void setHaveRead(BasicCallback callback);

    public abstract void setOnSendCompleteCallback(BasicCallback callback);

    public abstract Long getServerMessageId();

    public abstract MessageStatus getStatus();

    public abstract MessageDirect getDirect();

    public abstract UserInfo getFromUser();

    /**
     * Typed Object, so callers test its class, as ConversationMessage.setHaveRead does for
     * UserInfo.
     */
    public abstract Object getTargetInfo();
}
