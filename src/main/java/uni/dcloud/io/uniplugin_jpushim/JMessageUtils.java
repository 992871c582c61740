/*
 * Every reply to JS has the shape {errorCode, errorMsg, data?}. Page parameters become SDK
 * objects: getConversation looks up an existing single, group or chat room conversation,
 * createConversation falls back to creating a single one or always creates a group one, and
 * getMessage searches the looked-up conversation. sendMessage attaches a completion callback
 * before sending, so the reply carries the message's state after the send through messageToJson.
 */
package uni.dcloud.io.uniplugin_jpushim;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The module's helpers: the reply envelope, conversations and messages from a page's parameters,
 * and a message's JSON shape.
 */
public class JMessageUtils {

    public static void handleResult(int code, String msg, UniJSCallback callback) {
        handleResult(code, msg, null, callback);
    }

    public static void handleResult(int code, String msg, Object data, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("errorCode", code);
        result.put("errorMsg", msg);
        // data is left out instead of being set to null, so JS sees no data key on failures or
        // empty results.
        if (data != null) {
            result.put("data", data);
        }
        callback.invoke(result);
    }

    // {"type": "single", "username", "appKey"?} or {"type": "group", "groupId"}; created when missing
    public static Conversation createConversation(JSONObject params) {
        String type = params.getString("type");
        if ("single".equals(type)) {
            Conversation conversation = getConversation(params);
            // Creation uses the username alone; appKey only takes part in the lookup.
            return conversation != null ? conversation : Conversation.createSingleConversation(params.getString("username"));
        } else if ("group".equals(type)) {
            // Groups are created without a lookup first; "chatRoom" and any other type return null
            // here, and a non-numeric groupId throws NumberFormatException to the caller.
            return Conversation.createGroupConversation(Long.parseLong(params.getString("groupId")));
        }
        return null;
    }

    // the existing conversation that the parameters name, or null
    public static Conversation getConversation(JSONObject params) {
        String type = params.getString("type");
        if ("single".equals(type)) {
            // With no appKey key an empty string is passed, while a key present with a null value
            // passes null.
            return JMessageClient.getSingleConversation(params.getString("username"),
                    params.containsKey("appKey") ? params.getString("appKey") : "");
        } else if ("group".equals(type)) {
            return JMessageClient.getGroupConversation(Long.parseLong(params.getString("groupId")));
        } else if ("chatRoom".equals(type)) {
            return JMessageClient.getChatRoomConversation(Long.parseLong(params.getString("roomId")));
        }
        // A missing or unknown type gives null, which getMessage turns into a null message.
        return null;
    }

    public static Message getMessage(JSONObject params) {
        Conversation conversation = getConversation(params);
        // messageId is parsed as an int; a missing one throws NumberFormatException to the caller.
        return conversation == null ? null : conversation.getMessage(Integer.parseInt(params.getString("messageId")));
    }

    public static File getFile(String path) throws FileNotFoundException {
        File file = new File(path);
        // Directories and missing paths both fail here, with the path as the exception message.
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    public static void getUserInfo(JSONObject params, GetUserInfoCallback callback) {
        // appKey is filled in the same way as in getConversation.
        JMessageClient.getUserInfo(params.getString("username"),
                params.containsKey("appKey") ? params.getString("appKey") : "", callback);
    }

    // sends and answers once the send completes, with the message as it then stands
    public static void sendMessage(Conversation conversation, MessageContent content, MessageSendingOptions options,
                                   final UniJSCallback callback) {
        final Message msg = conversation.createSendMessage(content);
        // Set before the send starts, so the completion finds it; msg is serialized when the send
        // completes, so its status reflects the outcome.
        msg.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                // Unlike ChatRoomHandler's replies, the message data is included even when the
                // send fails.
                handleResult(responseCode, responseDesc, messageToJson(msg), callback);
            }
        });
        if (options == null) {
            JMessageClient.sendMessage(msg);
        } else {
            JMessageClient.sendMessage(msg, options);
        }
    }

    // keys are the options' property names: showNotification, customNotificationEnabled, notificationTitle...
    public static MessageSendingOptions toMessageSendingOptions(JSONObject params) {
        // fastjson maps keys onto the options' bean properties; keys that match none are left out.
        return params.toJavaObject(MessageSendingOptions.class);
    }

    // the content's own fields, with the message's id, type, state, sender and target
    public static JSONObject messageToJson(Message msg) {
        // The content's JSON is parsed back into an object so the message fields can go on top; a
        // content key with the same name as one below, such as type, is overwritten.
        JSONObject result = msg.getContent() == null ? new JSONObject() : JSON.parseObject(msg.getContent().toJson());
        // Ids go out as strings, so values above 2^53 keep every digit in JS.
        result.put("id", String.valueOf(msg.getId()));
        result.put("serverMessageId", String.valueOf(msg.getServerMessageId()));
        result.put("type", String.valueOf(msg.getContentType()));
        result.put("status", String.valueOf(msg.getStatus()));
        result.put("isSend", msg.getDirect() == MessageDirect.send);
        result.put("haveRead", msg.haveRead());
        result.put("createTime", msg.getCreateTime());
        result.put("from", JsonUtils.toJson(msg.getFromUser()));
        result.put("target", JsonUtils.toJson(msg.getTargetInfo()));
        return result;
    }
}
