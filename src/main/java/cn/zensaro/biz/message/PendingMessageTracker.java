package cn.zensaro.biz.message;

import cn.zensaro.biz.login.LoginManager;
import cn.jpush.im.android.api.enums.ConversationType;

public final class PendingMessageTracker {

    // undoes LoginManager.markMessageSending; called, like it, with the target id first
    public static void remove(String targetId, String appKey, ConversationType type, int rid) {
        // Passes rid as the message id. Whether the key was present is not reported.
        LoginManager.unmark(targetId, appKey, type, rid);
    }
}
