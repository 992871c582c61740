/*
 * Exposes the JMessage IM SDK to uni-app JavaScript as a Weex module: each @JSMethod reads a
 * fastjson JSONObject, resolves the target user, group, conversation or message, calls
 * JMessageClient, ContactManager or a model object, and answers its UniJSCallback, mostly through
 * JMessageUtils.handleResult. setup has to come first, since it is the only place that calls
 * JMessageClient.init, registers this instance for SDK events and stores the long-lived event
 * callbacks. The onEvent handlers turn SDK events into JSON and push them to those stored
 * callbacks with invokeAndKeepAlive, so each one can fire many times. Shared state is small:
 * mContext set in setup, and the static groupApprovalEvents map that onEvent(GroupApprovalEvent)
 * fills and processApplyJoinGroup reads back by event id.
 */
package uni.dcloud.io.uniplugin_jpushim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetBlacklistCallback;
import cn.jpush.im.android.api.callback.GetGroupIDListCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoListCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VideoContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageReceiptStatusChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupBasicInfo;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.log.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JPushIMWXModule extends WXModule {
    /**
     * Log tag shared by the Android Log call in sendVoiceMessage and the Logger call in
     * processApplyJoinGroup.
     */
    public static final String TAG = "JMessage";
    /**
     * Holds every GroupApprovalEvent received in onEvent(GroupApprovalEvent), keyed by the decimal
     * string of its event id. processApplyJoinGroup looks events up here by the ids JS sends back.
     * Entries are only ever added, so they stay here for the life of the process. The map is
     * static, so it is shared by every module instance, and concurrent, since events arrive on an
     * SDK thread.
     */
    public static Map<String, GroupApprovalEvent> groupApprovalEvents = new ConcurrentHashMap<>();
    /**
     * Codes for failures found by the plugin before or around an SDK call. They go through the
     * same handleResult path as SDK response codes, and 0 means success in both, matching the
     * responseCode == 0 checks in the SDK callbacks below.
     */
    final static int ERR_CODE_PARAMETER = 1;
    final static int ERR_CODE_CONVERSATION = 2;
    final static int ERR_CODE_MESSAGE = 3;
    final static int ERR_CODE_FILE = 4;
    final static int ERR_CODE_PERMISSION = 5;
    final static int ERR_CODE_SUCCESS = 0;

    /**
     * Default messages paired with the ERR_CODE_* values. Some methods write their own literal
     * text instead, so JS should rely on the code rather than the wording.
     */
    final static String ERR_MSG_PARAMETER = "Parameters error";
    final static String ERR_MSG_CONVERSATION = "Can't get the conversation";
    final static String ERR_MSG_MESSAGE = "No such message";
    final static String ERR_MSG_FILE = "Not find the file";
    final static String ERR_MSG_PERMISSION_WRITE_EXTERNAL_STORAGE = "Do not have 'WRITE_EXTERNAL_STORAGE' permission";

    /**
     * Event callbacks, all assigned in setup and null until then. The onEvent handlers at the end
     * of the class fire the ones they need with invokeAndKeepAlive, which keeps the JS function
     * registered so it can receive every later event of its kind. The send methods also use
     * sendMessageResponseCallback for completion reports.
     */
    public UniJSCallback friendInvitationChangeCallback;
    public UniJSCallback loginStateChangedCallback;
    public UniJSCallback sendMessageResponseCallback;
    public UniJSCallback receiveMessageCallback;
    public UniJSCallback receiptMessageCallback;
    public UniJSCallback clickMessageNotificationCallback;
    public UniJSCallback receiveApplyJoinGroupApprovalCallback;
    public UniJSCallback retractMessageCallback;
    public UniJSCallback receiveGroupAdminApprovalCallback;
    public UniJSCallback receiveGroupAdminRejectCallback;
    public UniJSCallback chatRoomMessageCallback;
    public UniJSCallback receiveMessageTransparentCallback;
    public UniJSCallback receiveMessageRefreshCallback;
    /**
     * Host context captured in setup. onEvent(NotificationClickEvent) uses it to look up and start
     * the app's launch activity.
     */
    private Context mContext;


    // 设置事件回调
    @JSMethod(uiThread = false)
    public void setup(JSONObject json, UniJSCallback receiveMessageCallback, UniJSCallback receiptMessageCallback, UniJSCallback clickMessageNotificationCallback, UniJSCallback loginStateChangedCallback, UniJSCallback sendMessageResponseCallback, UniJSCallback friendInvitationChangeCallback,
                      UniJSCallback receiveApplyJoinGroupApprovalCallback, UniJSCallback retractMessageCallback, UniJSCallback receiveGroupAdminRejectCallback, UniJSCallback receiveGroupAdminApprovalCallback,
                      UniJSCallback chatRoomMessageCallback, UniJSCallback receiveMessageTransparentCallback, UniJSCallback receiveMessageRefreshCallback) {
        // Message roaming stays off unless JS passes the key. The flag goes to
        // JMessageClient.init. No other method here calls init, so every other method relies on
        // setup having run first.
        boolean isOpenMessageRoaming = false;
        if(json.containsKey("isOpenMessageRoaming")){
            isOpenMessageRoaming = json.getBoolean("isOpenMessageRoaming");
        }
        JMessageClient.init(mWXSDKInstance.getContext(), isOpenMessageRoaming);
        // Registers this module instance as an SDK event receiver. From then on, incoming events
        // are delivered to the onEvent and onEventMainThread methods below, chosen by their
        // parameter type.
        JMessageClient.registerEventReceiver(this);//监听jpush分发消息
        // Each callback is kept so later events reach the same JS functions. Calling setup again
        // replaces all of them with the new set.
        this.receiveMessageCallback = receiveMessageCallback;
        this.receiptMessageCallback = receiptMessageCallback;
        this.clickMessageNotificationCallback = clickMessageNotificationCallback;
        this.loginStateChangedCallback = loginStateChangedCallback;
        this.sendMessageResponseCallback = sendMessageResponseCallback;
        this.friendInvitationChangeCallback = friendInvitationChangeCallback;
        this.receiveApplyJoinGroupApprovalCallback = receiveApplyJoinGroupApprovalCallback;
        this.retractMessageCallback = retractMessageCallback;
        this.receiveGroupAdminRejectCallback = receiveGroupAdminRejectCallback;
        this.receiveGroupAdminApprovalCallback = receiveGroupAdminApprovalCallback;
        this.chatRoomMessageCallback = chatRoomMessageCallback;
        this.receiveMessageTransparentCallback = receiveMessageTransparentCallback;
        this.receiveMessageRefreshCallback = receiveMessageRefreshCallback;
        // Kept for the notification-click handler. That handler runs outside any JS call, so it
        // has no instance context of its own.
        mContext = mWXSDKInstance.getContext();
        JMessageClient.registerEventReceiver(this);
    }

    //API接口
    @JSMethod(uiThread = false)
    public UniJSCallback getVersion(final UniJSCallback callback) {
        // The version string is passed to the callback unwrapped, not in the code and message form
        // handleResult builds. The callback is also returned to the caller.
        String result = JMessageClient.getSdkVersionString();
        callback.invoke(result);
        return callback;
    }


    /**
     * Only username and password are needed. Each optional profile field is copied into
     * RegisterOptionalUserInfo only when its key is present, so absent keys are left unset rather
     * than cleared. The SDK's response code and message go to JS unchanged.
     */
    @JSMethod(uiThread = true)
    public void userRegister(JSONObject json, final UniJSCallback callback) {
        final RegisterOptionalUserInfo userinfo = new RegisterOptionalUserInfo();
        final String username;
        final String password;
        try {
            username = json.getString("username");
            password = json.getString("password");
            if (json.containsKey("address")) {
                userinfo.setAddress(json.getString("address"));
            }
            if (json.containsKey("avatar")) {
                userinfo.setAvatar(json.getString("avatar"));
            }
            if (json.containsKey("birthday")) {
                // birthday is taken as a long number from JS and stored as given, with no unit
                // conversion.
                userinfo.setBirthday(json.getLong("birthday"));
            }
            if (json.containsKey("gender")) {
                String gender = json.getString("gender");
                // Gender strings map exactly: "male" and "female" to their enum values, and any
                // other string, for example "Male" or "", to unknown.
                if (gender.equals("male")) {
                    userinfo.setGender(UserInfo.Gender.male);
                } else if (gender.equals("female")) {
                    userinfo.setGender(UserInfo.Gender.female);
                } else {
                    userinfo.setGender(UserInfo.Gender.unknown);
                }
            }
            if (json.containsKey("nickname")) {
                userinfo.setNickname(json.getString("nickname"));
            }
            if (json.containsKey("region")) {
                userinfo.setRegion(json.getString("region"));
            }
            if (json.containsKey("signature")) {
                userinfo.setSignature(json.getString("signature"));
            }
        } catch (JSONException e) {
            // A JSON type error stops the method before the SDK is called and reports the generic
            // parameter error.
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
            return;
        }
        JMessageClient.register(username, password, userinfo, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                JMessageUtils.handleResult(responseCode, responseMessage, null, callback);
            }
        });
    }

    /**
     * Forwards the SDK login result unchanged. getMyInfo, updateMyInfo and the other calls that
     * need a current user depend on a successful login.
     */
    @JSMethod(uiThread = true)
    public void userLogin(JSONObject json, final UniJSCallback callback) {
        String username;
        String password;
        try {
            // fastjson's getString returns null for a missing key instead of throwing. The
            // JSONException branches here and in the other methods therefore catch values of the
            // wrong type, while a missing username reaches the SDK as null.
            username = json.getString("username");
            password = json.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
            return;
        }
        JMessageClient.login(username, password, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                JMessageUtils.handleResult(responseCode, responseMessage, null, callback);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void logout(final UniJSCallback callback) {

        // logout returns no status, so the reply is sent right after the call with code 0 and a
        // fixed message.
        JMessageClient.logout();
        JMessageUtils.handleResult(0, "用户已退出登录", null, callback);
    }

    @JSMethod(uiThread = false)
    public void getMyInfo(final UniJSCallback callback) {
        // getMyInfo returns the locally held user, or null when nobody is logged in. Only a
        // non-null user is serialized with JsonUtils.toJson; otherwise JS gets code 1 and no data.
        UserInfo myInfo = JMessageClient.getMyInfo();
        if (myInfo != null) {
            JMessageUtils.handleResult(0, "获取信息成功", JsonUtils.toJson(myInfo), callback);
        } else {
            JMessageUtils.handleResult(1, "未登陆IM用户", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void getUserInfo(JSONObject json, final UniJSCallback callback) {
        final String username; // 用户名
        // appKey defaults to the empty string when JS leaves it out. The SDK call then uses that
        // string as the user's appKey.
        String appKey = ""; // 用户所属应用的 appKey
        try {
            username = json.getString("username");
            if(json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
            return;
        }
        JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                // User data is serialized only on success. On failure JS receives just the SDK
                // code and message, with no data.
                if (responseCode == 0) {
                    JMessageUtils.handleResult(responseCode, responseMessage, JsonUtils.toJson(userInfo), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseMessage, null, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void updateMyPassword(JSONObject json, final UniJSCallback callback) {
        final String oldPwd;
        final String newPwd;
        try {
            // Both passwords are handed to the SDK as read. Checking that the old one is right is
            // left to the server's response code.
            oldPwd = json.getString("oldPwd");
            newPwd = json.getString("newPwd");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.updateUserPassword(oldPwd, newPwd, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {

                JMessageUtils.handleResult(responseCode, responseMessage, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void updateMyAvatar(JSONObject json, final UniJSCallback callback) {
        // The avatar path is required. Without the key the method answers the parameter error and
        // uploads nothing.
        if (!json.containsKey("imgPath")) {
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        try {
            String imgPath = json.getString("imgPath");
            File imgFile = new File(imgPath);
            // The image format is everything after the last dot, so "/sdcard/me.png" gives "png".
            // A path with no dot gives -1 from lastIndexOf, and the whole path becomes the format.
            // The file's existence is not checked here, so the SDK call reports any problem with
            // it.
            String imgFormat = imgPath.substring(imgPath.lastIndexOf(".")+1);
            JMessageClient.updateUserAvatar(imgFile, imgFormat, new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage) {
                    JMessageUtils.handleResult(responseCode, responseMessage, callback);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
        }
    }


    /**
     * Edits the cached UserInfo from getMyInfo() in place, then uploads every field (Field.all).
     * Keys absent from the input keep their cached values. If nobody is logged in, myInfo is null,
     * which is reported as code 1, as getMyInfo does.
     */
    @JSMethod(uiThread = true)
    public void updateMyInfo(JSONObject json, final UniJSCallback callback) {
        UserInfo myInfo = JMessageClient.getMyInfo();
        if (myInfo == null) {
            JMessageUtils.handleResult(1, "未登陆IM用户", callback);
            return;
        }
        try {
            if (json.containsKey("birthday")) {
                myInfo.setBirthday(json.getLong("birthday"));
            }
            if (json.containsKey("nickname")) {
                myInfo.setNickname(json.getString("nickname"));
            }
            if (json.containsKey("signature")) {
                myInfo.setSignature(json.getString("signature"));
            }
            if (json.containsKey("gender")) {
                if (json.getString("gender").equals("male")) {
                    myInfo.setGender(UserInfo.Gender.male);
                } else if (json.getString("gender").equals("female")) {
                    myInfo.setGender(UserInfo.Gender.female);
                } else {
                    myInfo.setGender(UserInfo.Gender.unknown);
                }
            }
            if (json.containsKey("region")) {
                myInfo.setRegion(json.getString("region"));
            }
            if (json.containsKey("address")) {
                myInfo.setAddress(json.getString("address"));
            }
            if (json.containsKey("extras")) {
                // extras must be a JSON object. JsonUtils.fromJson turns it into the map
                // setUserExtras expects, and the new map replaces the cached extras.
                myInfo.setUserExtras(JsonUtils.fromJson(json.getJSONObject("extras")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        if (myInfo.getBirthday() == 0) {
            myInfo.setBirthday(0);
        }
        JMessageClient.updateMyInfo(UserInfo.Field.all, myInfo, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                JMessageUtils.handleResult(responseCode, responseMessage, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void setMessageHaveRead(JSONObject json, final UniJSCallback callback) {
        // A JSONException from getConversation is only printed. con stays null, so that case is
        // reported as the conversation error, not as a parameter error.
        Conversation con = null;
        String messageId = null;
        try {
            messageId = json.getString("id");
            con = JMessageUtils.getConversation(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (con == null) {
            JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
            return;
        }
        if (TextUtils.isEmpty(messageId)) {
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // The id is the local integer message id sent as a string, for example "12". A non-numeric
        // value makes Integer.parseInt throw NumberFormatException, which nothing here catches.
        Message msg = con.getMessage(Integer.parseInt(messageId));
        if (msg == null) {
            JMessageUtils.handleResult(ERR_CODE_MESSAGE, ERR_MSG_MESSAGE, callback);
            return;
        }
        // An already-read message answers success without asking the server again.
        if (msg.haveRead()) {
            JMessageUtils.handleResult(ERR_CODE_SUCCESS, "", callback);
            return;
        }
        // The SDK call both marks the message and reports the result asynchronously. JS is
        // answered only from its callback.
        msg.setHaveRead(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                JMessageUtils.handleResult(responseCode, responseMessage, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void sendTextMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String text;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        try {
            // JMessageUtils.createConversation reads the target from the same json as the text. A
            // null result means the target could not be resolved, and nothing is sent.
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, null, callback);
                return;
            }
            // A missing text key gives null, which TextContent receives as is.
            text = json.getString("text");
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (json.containsKey("messageSendingOptions")) {
                // Sending options are used only when JS provides the object. Otherwise the plain
                // sendMessage overload below is chosen.
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
            return;
        }
        TextContent textContent = new TextContent(text);
        if (extras != null) {
            textContent.setExtras(extras);
        }
        // JS gets two replies. The method's own callback answers right after sendMessage with the
        // message serialized before sending has finished. The shared sendMessageResponseCallback
        // receives the same message object again once the SDK reports completion, for success and
        // failure alike.
        final Message msg = conversation.createSendMessage(textContent);
        // msg is final so the completion callback serializes the same Message instance. By then
        // the SDK has updated it with the send outcome, which is why responseCode is not forwarded
        // separately.
        msg.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JSONObject object = JMessageUtils.messageToJson(msg);
                sendMessageResponseCallback.invokeAndKeepAlive(object);
            }
        });
        // The two overloads differ only in the options argument. A null options object is never
        // passed to the SDK.
        if (messageSendingOptions == null) {
            JMessageClient.sendMessage(msg);
        } else {
            JMessageClient.sendMessage(msg, messageSendingOptions);
        }
        JSONObject jsonObject = JMessageUtils.messageToJson(msg);
        JMessageUtils.handleResult(0, "发送成功", jsonObject, callback);
    }

    @JSMethod(uiThread = true)
    public void sendImageMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String path;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        try {
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            path = json.getString("path");
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        ImageContent imageContent;
        try {
            // JMessageUtils.getFile throws FileNotFoundException for a path it cannot use. That is
            // reported as the file error before any message is created.
            File file = JMessageUtils.getFile(path);
            // Image format comes from the path's extension, as in updateMyAvatar. For example
            // "pic.jpg" gives "jpg".
            String format = path.substring(path.lastIndexOf(".") + 1);
            imageContent = new ImageContent(file, format);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_FILE, ERR_MSG_FILE, callback);
            return;
        }
        if (extras != null) {
            imageContent.setExtras(extras);
        }
        // Same two-reply pattern as sendTextMessage: an immediate answer on callback, and a later
        // completion report on sendMessageResponseCallback.
        final Message msg = conversation.createSendMessage(imageContent);
        msg.setOnSendCompleteCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JSONObject object = JMessageUtils.messageToJson(msg);
                sendMessageResponseCallback.invokeAndKeepAlive(object);
            }
        });
        if (messageSendingOptions == null) {
            JMessageClient.sendMessage(msg);
        } else {
            JMessageClient.sendMessage(msg, messageSendingOptions);
        }
        JSONObject jsonObject = JMessageUtils.messageToJson(msg);
        JMessageUtils.handleResult(0, "发送成功", jsonObject, callback);
    }

    @JSMethod(uiThread = true)
    public void sendVoiceMessage(JSONObject json, final UniJSCallback callback) {
        Log.e(TAG, "sendVoiceMessage ==========");
        Conversation conversation;
        String path;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        Integer duration;
        try {
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            path = json.getString("path");
            // The duration is read from extras.duration, not from a top-level key, so extras is
            // needed for a voice message. The whole extras object, duration included, is also
            // attached to the voice content as its extras.
            JSONObject extrasJson = json.getJSONObject("extras");
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (!extrasJson.containsKey("duration")) {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, "缺少音频时长", callback);
                return;
            }
            // duration is a whole number of seconds. With integers the range checks accept 1 to 60
            // inclusive: 0 or a negative value reports the too-short message, and 61 reports the
            // too-long one. Both return before the file is opened.
            duration = extrasJson.getInteger("duration");
            if (duration < 0.5 || duration > 60) {
                if (duration < 0.5) {
                    JMessageUtils.handleResult(ERR_CODE_PARAMETER, "录音时长小于 0.5s", callback);
                } else {
                    JMessageUtils.handleResult(ERR_CODE_PARAMETER, "录音时长大于 60s", callback);
                }
                return;
            }
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        try {
            File file = JMessageUtils.getFile(path);
            // The validated duration goes into VoiceContent together with the file. The SDK does
            // not measure the audio length itself here.
            VoiceContent voice = new VoiceContent(file, duration);
            if (extras != null) {
                voice.setExtras(extras);
            }
            final Message msg = conversation.createSendMessage(voice);
            msg.setOnSendCompleteCallback(new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc) {
                    JSONObject object = JMessageUtils.messageToJson(msg);
                    sendMessageResponseCallback.invokeAndKeepAlive(object);
                }
            });
            if (messageSendingOptions == null) {
                JMessageClient.sendMessage(msg);
            } else {
                JMessageClient.sendMessage(msg, messageSendingOptions);
            }
            // The immediate reply is built only after sendMessage has been called. If getFile
            // throws earlier, JS instead gets the file error and no message is created.
            JSONObject jsonObject = JMessageUtils.messageToJson(msg);
            JMessageUtils.handleResult(0, "发送成功", jsonObject, callback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_FILE, ERR_MSG_FILE, callback);
        }
    }

    @JSMethod(uiThread = true)
    public void sendVideoMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String videoFilePath;
        String videoFileName;
        String videoImagePath;
        String videoImageFormat;
        int videoDuration;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        try {
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            // All five video fields are read before any file work. A missing videoDuration gives a
            // null Integer, which is unboxed into the int.
            videoFilePath = json.getString("videoFilePath");
            videoFileName = json.getString("videoFileName");
            videoImagePath = json.getString("videoImagePath");
            videoImageFormat = json.getString("videoImageFormat");
            videoDuration = json.getInteger("videoDuration");
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        try {
            // BitmapFactory.decodeFile returns null when the thumbnail path cannot be read or
            // decoded. That null is passed into VideoContent as it is.
            Bitmap thumbBitmap = BitmapFactory.decodeFile(videoImagePath);
            File videoFile = new File(videoFilePath);
            // The video content takes the thumbnail bitmap, its format string, the video file, the
            // display name and the duration. The IOException it may throw is reported as the file
            // error.
            VideoContent videoContent = new VideoContent(thumbBitmap, videoImageFormat, videoFile, videoFileName, videoDuration);
            if (extras != null) {
                videoContent.setExtras(extras);
            }
            final Message msg = conversation.createSendMessage(videoContent);
            msg.setOnSendCompleteCallback(new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc) {
                    JSONObject object = JMessageUtils.messageToJson(msg);
                    sendMessageResponseCallback.invokeAndKeepAlive(object);
                }
            });
            if (messageSendingOptions == null) {
                JMessageClient.sendMessage(msg);
            } else {
                JMessageClient.sendMessage(msg, messageSendingOptions);
            }
            JSONObject jsonObject = JMessageUtils.messageToJson(msg);
            JMessageUtils.handleResult(0, "发送成功", jsonObject, callback);
        } catch (IOException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_FILE, ERR_MSG_FILE, callback);
        }
    }

    @JSMethod(uiThread = true)
    public void sendCustomMessage(JSONObject json, final UniJSCallback callback) {
        try {
            // Unlike text, image, voice and video, this method leaves sending and replying to
            // JMessageUtils.sendMessage, which receives the conversation, the content, the
            // optional options and the JS callback.
            Conversation conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            JSONObject customObject = json.getJSONObject("customObject");
            MessageSendingOptions messageSendingOptions = null;
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
            CustomContent customContent = new CustomContent();
            // Every key of customObject becomes a custom value through JsonUtils.fromJson. There
            // is no separate extras handling for custom messages.
            customContent.setAllValues(JsonUtils.fromJson(customObject));
            JMessageUtils.sendMessage(conversation, customContent, messageSendingOptions, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
    }

    @JSMethod(uiThread = true)
    public void sendLocationMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        double latitude;
        double longitude;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        int scale;
        String address;
        try {
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            // Coordinates are doubles and scale is an int. A missing scale gives a null Integer,
            // which is unboxed into the int.
            latitude = json.getDouble("latitude");
            longitude = json.getDouble("longitude");
            scale = json.getInteger("scale");
            address = json.getString("address");
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        LocationContent locationContent = new LocationContent(latitude, longitude, scale, address);
        if (extras != null) {
            locationContent.setExtras(extras);
        }
        // Location messages also delegate sending and replying to JMessageUtils.sendMessage, so
        // their replies follow its format rather than the two-reply pattern of sendTextMessage.
        JMessageUtils.sendMessage(conversation, locationContent, messageSendingOptions, callback);
    }

    @JSMethod(uiThread = true)
    public void sendFileMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String path;
        String fileName;
        Map<String, String> extras = null;
        MessageSendingOptions messageSendingOptions = null;
        try {
            conversation = JMessageUtils.createConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            path = json.getString("path");
            // The display name defaults to "" when JS omits fileName. FileContent receives it as
            // given.
            fileName = "";
            if (json.containsKey("fileName")) {
                fileName = json.getString("fileName");
            }
            if (json.containsKey("extras")) {
                extras = JsonUtils.fromJson(json.getJSONObject("extras"));
            }
            if (json.containsKey("messageSendingOptions")) {
                messageSendingOptions = JMessageUtils.toMessageSendingOptions(json.getJSONObject("messageSendingOptions"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        try {
            File file = JMessageUtils.getFile(path);
            FileContent fileContent = new FileContent(file, fileName);
            if (extras != null) {
                fileContent.setExtras(extras);
            }
            JMessageUtils.sendMessage(conversation, fileContent, messageSendingOptions, callback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_FILE, ERR_MSG_FILE, callback);
        } catch (JMFileSizeExceedException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_FILE, "File size is too large", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void sendSingleTransCommand(JSONObject json, final UniJSCallback callback) {
        String username;
        // Unlike most methods here, appKey stays null rather than "" when absent. The content
        // string is passed through as the command text.
        String appKey = null;
        String command;
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            command = json.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.sendSingleTransCommand(username, appKey, command, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void sendGroupTransCommand(JSONObject json, final UniJSCallback callback) {
        long groupId;
        String command;
        try {
            // groupId is read with getLong, so JS may send it as a number. Most other group
            // methods parse a string with Long.parseLong.
            groupId = json.getLong("groupId");
            command = json.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.sendGroupTransCommand(groupId, command, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void retractMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String messageId;
        try {
            // The source message is looked up in an existing conversation. getConversation is
            // used, not createConversation, because only a stored message can be retracted.
            conversation = JMessageUtils.getConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            messageId = json.getString("messageId");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // The message id is parsed like in setMessageHaveRead. The retract result comes only
        // through the SDK callback.
        Message message = conversation.getMessage(Integer.parseInt(messageId));
        conversation.retractMessage(message, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void forwardMessage(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String messageId;
        try {
            conversation = JMessageUtils.getConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            messageId = json.getString("messageId");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }

        Message message = conversation.getMessage(Integer.parseInt(messageId));
        // These reads run outside the try. When both targets are given, toUsername wins. The
        // target JSON is built in the type plus username or groupId form that createConversation
        // reads, so a group target is used only when no username was sent.
        String toUsername = json.getString("toUsername");
        String toGroupId = json.getString("toGroupId");
        if (toUsername == null && toGroupId == null) {
            JSONObject errObj = new JSONObject();
            errObj.put("errorCode", ERR_CODE_PARAMETER);
            errObj.put("errorMsg", "接收人用户名或群组ID不能为空");
            // This error reply is built by hand with errorCode and errorMsg keys instead of going
            // through handleResult.
            callback.invoke(errObj);
            return;
        }
        JSONObject conJson = new JSONObject();
        if (toUsername != null) {
            conJson.put("type", "single");
            conJson.put("username", toUsername);
        } else {
            conJson.put("type", "group");
            conJson.put("groupId", toGroupId);
        }
        try {
            Conversation con = JMessageUtils.createConversation(conJson);
            if (con == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            // The third argument, left null, is the sending options. The SDK callback's code and
            // description are forwarded unchanged.
            JMessageClient.forwardMessage(message, con, null, new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
        }
    }


    /**
     * This method uses literal messages in place of the ERR_MSG_* constants. A missing
     * message is reported as code 1 here, not ERR_CODE_MESSAGE.
     */
    @JSMethod(uiThread = true)
    public void getMessageById(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String messageId;
        try {
            conversation = JMessageUtils.getConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, "Can't get conversation", callback);
                return;
            }
            messageId = json.getString("messageId");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
            return;
        }
        // Message ids are parsed with Integer.parseInt, so a non-numeric messageId throws out of
        // the method.
        Message msg = conversation.getMessage(Integer.parseInt(messageId));
        if (msg == null) {
            JMessageUtils.handleResult(1, "消息不存在", callback);
            return;
        }
        // The message is serialized with JsonUtils.toJson, not with the messageToJson form used by
        // getHistoryMessages and the message events.
        JMessageUtils.handleResult(0, "ok", JsonUtils.toJson(msg), callback);
    }

    @JSMethod(uiThread = true)
    public void deleteMessageById(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;
        String messageId;
        try {
            conversation = JMessageUtils.getConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, "Can't get conversation", callback);
                return;
            }
            messageId = json.getString("messageId");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // deleteMessage answers synchronously with a boolean. On true JS gets code 0; on false it
        // gets ERR_CODE_PARAMETER with "message fail".
        boolean isSuccess = conversation.deleteMessage(Integer.parseInt(messageId));
        if (isSuccess) {
            JMessageUtils.handleResult(0, "删除成功", callback);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("code", ERR_CODE_MESSAGE);
                object.put("description", "No such message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "message fail", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void getHistoryMessages(JSONObject json, final UniJSCallback callback) {
        Conversation conversation;

        int from;
        int limit;
        try {
            conversation = JMessageUtils.getConversation(json);
            if (conversation == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            // from counts back from the newest message and limit is the page size. -1 for limit
            // means everything from from back to the oldest. Negative from and limits below -1 are
            // rejected. A missing from or limit gives a null Integer, which is unboxed into the
            // int.
            from = json.getInteger("from");
            limit = json.getInteger("limit");
            if (from < 0 || limit < -1) {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, null, callback);
            return;
        }
        List<Message> msgs;
        // Example with 50 stored messages: from 0 and limit -1 returns getAllMessage(); from 10
        // and limit -1 asks getMessagesFromNewest(10, 40), the 40 older ones after skipping the
        // newest 10; from 10 and limit 5 asks getMessagesFromNewest(10, 5).
        if (limit == -1) {
            if (from == 0) {
                msgs = conversation.getAllMessage();
            } else {
                int total = conversation.getAllMessage().size();
                msgs = conversation.getMessagesFromNewest(from, total - from);
            }
        } else {
            msgs = conversation.getMessagesFromNewest(from, limit);
        }

        // Each message goes through messageToJson, the same shape used by the send and
        // receive events.
        JSONArray jsonArray = new JSONArray();
        for (Message msg : msgs) {
            jsonArray.add(JMessageUtils.messageToJson(msg));
        }
        JMessageUtils.handleResult(0, "拉取消息成功", jsonArray, callback);

    }

    @JSMethod(uiThread = false)
    public void getChatRoomInfoListOfApp(JSONObject json, final UniJSCallback callback) {
        // The chat room methods only delegate. ChatRoomHandler receives the json and the JS
        // callback unchanged and answers that callback itself.
        ChatRoomHandler.getChatRoomInfoListOfApp(json, callback);
    }

    @JSMethod(uiThread = false)
    public void getChatRoomInfoListOfUser(UniJSCallback callback) {
        ChatRoomHandler.getChatRoomInfoListOfUser(callback);
    }

    @JSMethod(uiThread = false)
    public void getChatRoomInfoListById(JSONObject json, UniJSCallback callback) {
        ChatRoomHandler.getChatRoomInfoListById(json, callback);
    }

    @JSMethod(uiThread = false)
    public void getChatRoomOwner(JSONObject json, UniJSCallback callback) {
        ChatRoomHandler.getChatRoomOwner(json, callback);
    }

    @JSMethod(uiThread = false)
    public void enterChatRoom(JSONObject json, UniJSCallback callback) {
        ChatRoomHandler.enterChatRoom(json, callback);
    }

    @JSMethod(uiThread = false)
    public void exitChatRoom(JSONObject json, UniJSCallback callback) {
        ChatRoomHandler.exitChatRoom(json, callback);
    }

    @JSMethod(uiThread = false)
    public void getChatRoomConversationList(UniJSCallback callback) {
        ChatRoomHandler.getChatRoomConversationList(callback);
    }

    @JSMethod(uiThread = true)
    public void getAllUnreadCount(UniJSCallback callback) {
        // The total unread count across conversations is sent as a bare number, without the
        // handleResult envelope. If invoke throws a JSONException, JS is sent 0 instead.
        int unreadMsgCount = JMessageClient.getAllUnReadMsgCount();

        try {
            callback.invoke(unreadMsgCount);
        } catch (JSONException e) {
            callback.invoke(0);
            e.printStackTrace();
        }
    }

    //会话
    @JSMethod(uiThread = true)
    public void createConversation(JSONObject json, final UniJSCallback callback) {
        try {
            // Whether the conversation was just created or already existed is not told apart. Both
            // answer code 0 with the conversation JSON, and only a null result is an error.
            Conversation conv = JMessageUtils.createConversation(json);
            if (conv != null) {
                JMessageUtils.handleResult(0, "创建成功", JsonUtils.toJson(conv), callback);
            } else {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, "Can't create the conversation, please check your parameters", callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void deleteConversation(JSONObject json, final UniJSCallback callback) {
        try {
            // type selects the deletion call: "single" by username, "group" by groupId, and
            // "chatRoom" by roomId, with the two ids parsed from strings. Any other type answers a
            // parameter error whose message names the three expected keys.
            String type = json.getString("type");
            boolean deleted;
            if (type.equals("single")) {
                String username = json.getString("username");
                // The appKey overload is used only for a non-empty appKey. A missing or "" appKey
                // falls back to the username-only call.
                if (json.containsKey("appKey") && !TextUtils.isEmpty(json.getString("appKey"))) {
                    deleted = JMessageClient.deleteSingleConversation(username, json.getString("appKey"));
                } else {
                    deleted = JMessageClient.deleteSingleConversation(username);
                }
            } else if (type.equals("group")) {
                deleted = JMessageClient.deleteGroupConversation(Long.parseLong(json.getString("groupId")));
            } else if (type.equals("chatRoom")) {
                deleted = JMessageClient.deleteChatRoomConversation(Long.parseLong(json.getString("roomId")));
            } else {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, "缺少username/groupId/roomId其中一项参数", callback);
                return;
            }
            // The SDK deletion calls answer with a boolean. false is reported as the conversation
            // error, since there was no matching conversation to delete.
            if (!deleted) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            JMessageUtils.handleResult(0, "删除成功", callback);
        } catch (JSONException e) {
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void enterConversation(JSONObject json, final UniJSCallback callback) {
        try {
            String type = json.getString("type");
            if (type.equals("single")) {
                // Only "single" and "group" are accepted here, and chat rooms fall to the error
                // branch. A single conversation with no appKey key is entered with "".
                JMessageClient.enterSingleConversation(json.getString("username"), json.containsKey("appKey") ? json.getString("appKey") : "");
            } else if (type.equals("group")) {
                JMessageClient.enterGroupConversation(Long.parseLong(json.getString("groupId")));
            } else {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
                return;
            }
            JMessageUtils.handleResult(0, "已进入聊天会话", callback);
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
        }
    }

    @JSMethod(uiThread = false)
    public void exitConversation(final UniJSCallback callback) {

        // exitConversation takes no target, so it undoes the last enterConversation. The callback
        // gets a bare string, not the envelope.
        JMessageClient.exitConversation();
        callback.invoke("已退出会话");
    }

    //获取聊天页面的会话对象
    @JSMethod(uiThread = true)
    public void skipToSingleChat(String username, UniJSCallback resultCallback, UniJSCallback errCallback) {
        // This method takes the username directly and answers through two callbacks. errCallback
        // gets {errorCode, errorMsg}; resultCallback gets the same keys plus data with the title
        // and fromUser.
        JSONObject ret = new JSONObject();
        // Only null is rejected here. An empty username goes on to createSingleConversation.
        if (username == null) {
            ret.put("errorCode", ERR_CODE_PARAMETER);
            ret.put("errorMsg", "用户名不能为空");
            errCallback.invoke(ret);
            return;
        }
        Conversation conv = Conversation.createSingleConversation(username);
        if (conv == null) {
            ret.put("errorCode", 1);
            ret.put("errorMsg", "创建会话失败");
            errCallback.invoke(ret);
            return;
        }
        JSONObject fromUser = new JSONObject();
        // The single conversation's target is cast to UserInfo. If it is null, fromUser stays an
        // empty object and only the title describes the chat.
        UserInfo userInfo = (UserInfo) conv.getTargetInfo();
        if (userInfo != null) {
            fromUser.put("nickname", userInfo.getNickname());
            fromUser.put("signature", userInfo.getSignature());
            fromUser.put("username", userInfo.getUserName());
            fromUser.put("avatar", userInfo.getAvatar());
            // gender is put as the SDK enum value, not mapped back to the "male"/"female" strings
            // that userRegister and updateMyInfo accept.
            fromUser.put("gender", userInfo.getGender());
        }
        JSONObject data = new JSONObject();
        data.put("title", conv.getTitle());
        data.put("fromUser", fromUser);
        ret.put("data", data);
        ret.put("errorCode", 0);
        ret.put("errorMsg", "创建会话成功");
        resultCallback.invoke(ret);
    }

    @JSMethod(uiThread = true)
    public void getConversation(JSONObject json, final UniJSCallback callback) {
        try {
            // Unlike createConversation, this only looks up a conversation and never creates one,
            // so an unknown target answers the conversation error.
            Conversation conv = JMessageUtils.getConversation(json);
            if (conv != null) {
                JMessageUtils.handleResult(0, "获取聊天会话对象成功", JsonUtils.toJson(conv), callback);
            } else {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, "Can't get the conversation", callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
        }
    }

    @JSMethod(uiThread = true)
    public void getConversations(UniJSCallback callback) {
        // Each conversation goes through JsonUtils.toJson, and the array is sent bare without the
        // code and message envelope.
        List<Conversation> conversationList = JMessageClient.getConversationList();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < conversationList.size(); i++) {
            Conversation conversation = conversationList.get(i);
            jsonArray.add(JsonUtils.toJson(conversation));
        }

        callback.invoke(jsonArray);
    }

    @JSMethod(uiThread = true)
    public void getSingleConversation(String username, UniJSCallback resultCallback, UniJSCallback errCallback) {
        JSONObject result = new JSONObject();
        // Only the empty string is rejected here. A null username goes on to
        // getSingleConversation.
        if ("".equals(username)) {
            result.put("errorCode", ERR_CODE_PARAMETER);
            result.put("errorMsg", "用户名不能为空");
            errCallback.invoke(result);
            return;
        }

        Conversation conversation = JMessageClient.getSingleConversation(username);

        if (conversation != null) {
            // data holds the latest Message object as is, not the messageToJson shape used
            // elsewhere. A conversation with no messages puts a null here.
            result.put("data", conversation.getLatestMessage());
        } else {
            result.put("data", null);
        }

        // Success and failure take different callbacks. A found conversation goes to
        // resultCallback with code 0. A missing one goes to errCallback with code 1 and data set
        // to null.
        if (conversation != null) {
            result.put("errorCode", 0);
            result.put("errorMsg", "获取会话成功");
            resultCallback.invoke(result);
        } else {
            result.put("errorCode", 1);
            result.put("errorMsg", "暂无记录");
            errCallback.invoke(result);
        }
    }


    /**
     * An unknown conversation is reported as the conversation error.
     */
    @JSMethod(uiThread = true)
    public void resetUnreadMessageCount(JSONObject json, final UniJSCallback callback) {
        try {
            Conversation conv = JMessageUtils.getConversation(json);
            if (conv == null) {
                JMessageUtils.handleResult(ERR_CODE_CONVERSATION, ERR_MSG_CONVERSATION, callback);
                return;
            }
            conv.resetUnreadCount();
            JMessageUtils.handleResult(0, "会话未读消息已重置", null, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", null, callback);
        }
    }

    //好友相关
    @JSMethod(uiThread = true)
    public void getFriends(final UniJSCallback callback) {
        // The friend list is fetched from the server. On success the whole list becomes one JSON
        // array through JsonUtils.toJson; on failure no data is sent.
        ContactManager.getFriendList(new GetUserInfoListCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, List<UserInfo> friendsList) {
                if (responseCode == 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, JsonUtils.toJson(friendsList), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void sendInvitationRequest(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey = "";
        String reason;
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            // reason is read like username. A missing key gives null, which the SDK receives as
            // the reason.
            reason = json.getString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        ContactManager.sendInvitationRequest(username, appKey, reason, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void acceptInvitation(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey = "";
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Accepting needs only username and appKey. The result is the SDK's response, forwarded
        // unchanged.
        ContactManager.acceptInvitation(username, appKey, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void declineInvitation(JSONObject json, final UniJSCallback callback) {

        String username;
        String appKey = "";
        String reason;
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            reason = json.getString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Declining forwards the optional reason text to the SDK along with the user.
        ContactManager.declineInvitation(username, appKey, reason, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void removeFromFriendList(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey = "";
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // The friend is first resolved to a UserInfo by username and appKey. removeFromFriendList
        // is an instance method on that object, so a failed lookup ends with the lookup's own
        // error and nothing is removed.
        JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                if (responseCode == 0) {
                    userInfo.removeFromFriendList(new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void updateFriendNoteName(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey = "";
        String noteName;
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            noteName = json.getString("noteName");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Same two-step chain as removeFromFriendList: look up the user, then call updateNoteName
        // on the result. noteName is captured by the inner callback, which is allowed because it
        // is assigned only once.
        JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                if (responseCode == 0) {
                    userInfo.updateNoteName(noteName, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });

    }

    @JSMethod(uiThread = true)
    public void updateFriendNoteText(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey;
        String noteText;
        try {
            username = json.getString("username");
            // Here appKey is read with no "" default, so it is null when JS leaves it out.
            appKey = json.getString("appKey");
            noteText = json.getString("noteText");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                if (responseCode == 0) {
                    userInfo.updateNoteText(noteText, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void downloadThumbUserAvatar(JSONObject json, final UniJSCallback callback) {
        String username;
        String appKey = "";
        try {
            username = json.getString("username");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                if (responseCode == 0) {
                    // Nothing is downloaded here. The code reports the path of the avatar file the
                    // SDK already holds for this user, and filePath is "" when getAvatarFile
                    // returns null.
                    File file = userInfo.getAvatarFile();
                    JSONObject retObj = new JSONObject();
                    try {
                        retObj.put("username", userInfo.getUserName());
                        retObj.put("appKey", userInfo.getAppKey());
                        retObj.put("filePath", file == null ? "" : file.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JMessageUtils.handleResult(responseCode, "下载成功", retObj, callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void downloadOriginalUserAvatar(JSONObject json, final UniJSCallback callback) {
        try {
            final String username = json.getString("username");
            final String appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
            // JMessageUtils.getUserInfo takes the whole json. username and appKey are also read
            // here only so they can be echoed back in the result.
            JMessageUtils.getUserInfo(json, new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                    if (responseCode != 0) {
                        JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        return;
                    }
                    // When the large avatar is not yet on disk, getBigAvatarBitmap fetches it. The
                    // file path is read from getBigAvatarFile afterwards, and a null bitmap gives
                    // "".
                    if (userInfo.getBigAvatarFile() == null) {
                        //sdk内部实现大图下载
                        userInfo.getBigAvatarBitmap(new GetAvatarBitmapCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseDesc, Bitmap avatarBitmap) {
                                if (responseCode != 0) {
                                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                                    return;
                                }
                                String filePath = avatarBitmap != null ? userInfo.getBigAvatarFile().getAbsolutePath() : "";
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("username", username);
                                    object.put("appKey", appKey);
                                    object.put("filePath", filePath);
                                    JMessageUtils.handleResult(0, ERR_MSG_PARAMETER, object, callback);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
                                }
                            }
                        });
                    } else {
                        // Here the large avatar file already exists, so its path is returned right
                        // away without any download.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("username", username);
                            object.put("appKey", appKey);
                            object.put("filePath", userInfo.getBigAvatarFile().getAbsolutePath());
                            JMessageUtils.handleResult(0, ERR_MSG_PARAMETER, object, callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
        }
    }

    @JSMethod(uiThread = true)
    public void downloadVoiceFile(JSONObject json, final UniJSCallback callback) {
        final Message msg;
        try {
            // JMessageUtils.getMessage resolves the message from json. Null means no such message,
            // which is reported before any type check.
            msg = JMessageUtils.getMessage(json);
            if (msg == null) {
                JMessageUtils.handleResult(ERR_CODE_MESSAGE, "No such message", callback);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
            return;
        }
        // The content type is checked first so that the cast to VoiceContent cannot fail. Any
        // other message type answers the message error.
        if (msg.getContentType() != ContentType.voice) {
            JMessageUtils.handleResult(ERR_CODE_MESSAGE, "Message type isn't voice", callback);
            return;
        }
        VoiceContent voiceContent = (VoiceContent) msg.getContent();
        voiceContent.downloadVoiceFile(msg, new DownloadCompletionCallback() {
            @Override
            public void onComplete(int responseCode, String responseDesc, File file) {
                if (responseCode == 0) {
                    JSONObject object = new JSONObject();
                    try {
                        // The reply echoes the message id with the local path of the downloaded
                        // file. Both come back only on responseCode 0.
                        object.put("messageId", msg.getId());
                        object.put("filePath", file.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JMessageUtils.handleResult(responseCode, responseDesc, object, callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }

            }
        });
    }

    @JSMethod(uiThread = true)
    public void downloadFile(JSONObject json, final UniJSCallback callback) {
        final Message msg;
        try {
            msg = JMessageUtils.getMessage(json);
            if (msg == null) {
                JMessageUtils.handleResult(ERR_CODE_MESSAGE, "No such message", callback);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error", callback);
            return;
        }
        // Same flow as downloadVoiceFile, but for file messages. The type guard protects the
        // FileContent cast.
        if (msg.getContentType() != ContentType.file) {
            JMessageUtils.handleResult(ERR_CODE_MESSAGE, "Message type isn't file", callback);
            return;
        }
        FileContent fileContent = (FileContent) msg.getContent();
        fileContent.downloadFile(msg, new DownloadCompletionCallback() {
            @Override
            public void onComplete(int responseCode, String responseDesc, File file) {
                if (responseCode == 0) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("messageId", msg.getId());
                        object.put("filePath", file.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JMessageUtils.handleResult(responseCode, responseDesc, object, callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    //群组相关
    @JSMethod(uiThread = true)
    public void blockGroupMessage(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final int isBlock;
        try {
            // Group ids come in as strings under "id" and are parsed with Long.parseLong. The
            // boolean isBlock becomes the 1/0 int that setBlockGroupMessage takes.
            groupId = Long.parseLong(json.getString("id"));
            isBlock = json.getBoolean("isBlock") ? 1 : 0;
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // setBlockGroupMessage is an instance method on GroupInfo, so the group is fetched first.
        // A failed fetch returns its own code and the block setting is left unchanged.
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode != 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                    return;
                }
                groupInfo.setBlockGroupMessage(isBlock, new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseDesc) {
                        JMessageUtils.handleResult(responseCode, responseDesc, callback);
                    }
                });
            }
        });
    }

    @JSMethod(uiThread = true)
    public void isGroupBlocked(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        try {
            groupId = Long.parseLong(json.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // The SDK reports blocking as an int, and only 1 counts as blocked. The
                    // boolean is passed as the data of handleResult.
                    boolean isBlocked = groupInfo.isGroupBlocked() == 1;
                    try {
                        JMessageUtils.handleResult(responseCode, responseDesc, isBlocked, callback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void dissolveGroup(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Dissolving needs only the group id and calls the SDK directly, with no GroupInfo lookup.
        // The method runs off the UI thread.
        JMessageClient.adminDissolveGroup(groupId, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void addGroupAdmins(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String appKey;
        final JSONArray usernames;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
            usernames = json.getJSONArray("usernames");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, final GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // Each username is resolved to a member UserInfo from the fetched group with
                    // getGroupMemberInfo(name, appKey). A JSON error on any element returns before
                    // addGroupKeeper, so no admins are added.
                    final List<UserInfo> members = new ArrayList<>();
                    for (int i = 0; i < usernames.size(); i++) {
                        try {
                            String name = usernames.getString(i);
                            UserInfo member = groupInfo.getGroupMemberInfo(name, appKey);
                            members.add(member);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Can't find usernames.", callback);
                            return;
                        }
                    }
                    // The whole list is added in one SDK call, so JS gets one result for the
                    // batch.
                    groupInfo.addGroupKeeper(members, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    /**
     * 移除管理员
     */
    @JSMethod(uiThread = true)
    public void removeGroupAdmins(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String appKey;
        final JSONArray usernames;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
            usernames = json.getJSONArray("usernames");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, final GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // Same resolution as addGroupAdmins. One appKey applies to every username, and
                    // the batch is removed with a single removeGroupKeeper call.
                    final List<UserInfo> members = new ArrayList<>();
                    for (int i = 0; i < usernames.size(); i++) {
                        try {
                            String name = usernames.getString(i);
                            UserInfo member = groupInfo.getGroupMemberInfo(name, appKey);
                            members.add(member);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Can't find usernames.", callback);
                            return;
                        }
                    }
                    groupInfo.removeGroupKeeper(members, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void changeGroupType(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String type;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            type = json.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // type is checked only after the group has been fetched. An unknown value,
                    // such as "open", answers "Parameters error:open" after the lookup has already
                    // been made.
                    if (type.equals("private")) {
                        groupInfo.changeGroupType(GroupBasicInfo.Type.private_group, new BasicCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseDesc) {
                                JMessageUtils.handleResult(responseCode, responseDesc, callback);
                            }
                        });
                    } else if (type.equals("public")) {
                        groupInfo.changeGroupType(GroupBasicInfo.Type.public_group, new BasicCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseDesc) {
                                JMessageUtils.handleResult(responseCode, responseDesc, callback);
                            }
                        });
                    } else {
                        JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER + ":" + type, callback);
                    }
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void getPublicGroupInfos(JSONObject json, final UniJSCallback callback) {
        int start;
        int count;
        String appKey = "";
        try {
            // start and count are read as strings and parsed, so JS may send either "20" or 20. A
            // non-numeric value throws NumberFormatException, which is not caught here.
            start = Integer.parseInt(json.getString("start"));
            count = Integer.parseInt(json.getString("count"));
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getPublicGroupListByApp(appKey, start, count, new RequestCallback<List<GroupBasicInfo>>() {

            @Override
            public void gotResult(int responseCode, String responseMessage, List<GroupBasicInfo> groupBasicInfos) {
                // The SDK's code, message and list are forwarded in every case, without the
                // success check that most other list methods make.
                JMessageUtils.handleResult(responseCode, responseMessage, JsonUtils.toJson(groupBasicInfos), callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void applyJoinGroup(JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String reason;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            reason = json.getString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Applying needs the group id and a reason. The answer to the application arrives later as
        // a GroupApprovalEvent on the admin's side, not through this callback.
        JMessageClient.applyJoinGroup(groupId, reason, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    /**
     * events holds eventId strings previously handed to JS by onEvent(GroupApprovalEvent). They
     * are resolved through groupApprovalEvents. One unknown id aborts the whole batch.
     */
    @JSMethod(uiThread = true)
    public void processApplyJoinGroup(JSONObject json, final UniJSCallback callback) {
        String reason;
        Boolean isAgree;
        Boolean isRespondInviter;
        JSONArray events;
        String appKey = "";
        try {
            reason = json.getString("reason");
            isAgree = json.getBoolean("isAgree");
            isRespondInviter = json.getBoolean("isRespondInviter");
            events = json.getJSONArray("events");
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        List<GroupApprovalEvent> eventList = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            // Each id is the decimal string key that onEvent(GroupApprovalEvent) stored, so JS
            // must send back exactly the eventId value it was given.
            GroupApprovalEvent event = groupApprovalEvents.get(events.getString(i));
            Logger.d(TAG, "eventId: " + events.getString(i));
            if (event == null) {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Parameters error: can't get events.", callback);
                return;
            } else {
                eventList.add(event);
            }
        }
        // An unknown id has already returned above, so this check fires only when the events array
        // itself is empty.
        if (eventList.size() == 0) {
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, "Can not find GroupApprovalEvent by events", callback);
            return;
        }

        // Agreeing is a single batch call with one result. Refusing, in the branch below, sends
        // one request per event.
        if (isAgree) {
            GroupApprovalEvent.acceptGroupApprovalInBatch(eventList, isRespondInviter, new BasicCallback() {
                @Override
                public void gotResult(int responseCode, String responseDesc) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            });
        } else {
            for (int i = 0; i < eventList.size(); i++) {
                GroupApprovalEvent event = eventList.get(i);
                // finalIndex copies i because the anonymous callback can capture only effectively
                // final locals. The callback for the last index answers JS, whichever order the
                // server responses arrive in.
                final int finalIndex = i;
                // Each refusal targets the event's own applicant and appKey, and all of them share
                // the one reason from JS.
                event.refuseGroupApproval(event.getFromUsername(), event.getfromUserAppKey(), reason,
                        new BasicCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseDesc) {

                                // only the last refusal reports back
                                if (finalIndex == eventList.size() - 1) {
                                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                                }
                            }
                        });
            }
        }
    }

    @JSMethod(uiThread = true)
    public void createGroup(JSONObject json, final UniJSCallback callback) {
        try {
            String groupName = json.getString("name");
            String groupDescription = json.getString("desc");
            String groupType;
            if (json.containsKey("groupType")) {
                groupType = json.getString("groupType");
            } else {
                // The group is private when groupType is absent. Only "private" and "public" are
                // accepted; anything else answers a parameter error with the value appended.
                groupType = "private";
            }
            if (groupType.equals("private")) {
                JMessageClient.createGroup(groupName, groupDescription, new CreateGroupCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseDesc, long groupId) {
                        if (responseCode == 0) {
                            // The new group id is sent as a string, for example 12345 becomes
                            // "12345". That is the same form getGroupIds returns and that the
                            // group methods parse back with Long.parseLong.
                            JMessageUtils.handleResult(0, "创建群组成功", String.valueOf(groupId), callback);
                        } else {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    }
                });
            } else if (groupType.equals("public")) {
                JMessageClient.createPublicGroup(groupName, groupDescription, new CreateGroupCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseDesc, long groupId) {
                        if (responseCode == 0) {
                            JMessageUtils.handleResult(0, "创建群组成功", String.valueOf(groupId), callback);
                        } else {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    }
                });
            } else {
                JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER + " : " + groupType, callback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
        }
    }


    @JSMethod(uiThread = false)
    public void getGroupIds(final UniJSCallback callback) {
        JMessageClient.getGroupIDList(new GetGroupIDListCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<Long> groupIDList) {
                if (responseCode == 0) {
                    JSONArray jsonArray = new JSONArray();
                    // Each id is turned into a string, so JS receives an array such as ["123",
                    // "456"] and can pass the values straight back as groupId or id.
                    for (Long id : groupIDList) {
                        jsonArray.add(String.valueOf(id));
                    }
                    JMessageUtils.handleResult(responseCode, responseMessage, jsonArray, callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseMessage, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void getGroupInfo(JSONObject json, final UniJSCallback callback) {
        long groupId;
        try {
            // This method and several others read the group under "id", while others read
            // "groupId". JS has to use the key each method expects.
            groupId = Long.parseLong(json.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, JsonUtils.toJson(groupInfo), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    /**
     * getString("id") and Long.parseLong run outside any try, so bad input throws out of the
     * method. The avatar format comes from the extension after the last dot. A failed group lookup
     * answers its own error.
     */
    @JSMethod(uiThread = true)
    public void updateGroupAvatar(JSONObject json, final UniJSCallback callback) {
        if (!json.containsKey("imgPath")) {
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // These parse calls are outside any try block, unlike the other group methods, so bad
        // input throws out of the method instead of being reported to JS.
        long groupId = Long.parseLong(json.getString("id"));
        String imgPath = json.getString("imgPath");
        final File img = new File(imgPath);
        final String format = imgPath.substring(imgPath.lastIndexOf(".") + 1);
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode != 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                    return;
                }
                groupInfo.updateAvatar(img, format, new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseDesc) {
                        JMessageUtils.handleResult(responseCode, responseDesc, callback);
                    }
                });
            }
        });
    }

    /**
     * Which fields update depends on emptiness. Name only, desc only, or both in sequence, where
     * the description is sent only after the name succeeds. When both are empty, the last branch
     * still calls updateName with the empty or null name. A failed getGroupInfo answers its own
     * error.
     */
    @JSMethod(uiThread = true)
    public void updateGroupInfo(JSONObject json, final UniJSCallback callback) {
        long groupId;
        String newName;
        String newDesc;
        try {
            groupId = Long.parseLong(json.getString("id"));
            // Absent keys become null. TextUtils.isEmpty treats null and "" the same, and the
            // branch chosen below depends on that.
            newName = json.containsKey("newName") ? json.getString("newName") : null;
            newDesc = json.containsKey("newDesc") ? json.getString("newDesc") : null;
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode != 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                } else if (!TextUtils.isEmpty(newName) && TextUtils.isEmpty(newDesc)) {
                    groupInfo.updateName(newName, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else if (TextUtils.isEmpty(newName) && !TextUtils.isEmpty(newDesc)) {
                    groupInfo.updateDescription(newDesc, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    groupInfo.updateName(newName, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            if (responseCode == 0) {
                                groupInfo.updateDescription(newDesc, new BasicCallback() {
                                    @Override
                                    public void gotResult(int responseCode, String responseDesc) {
                                        JMessageUtils.handleResult(responseCode, responseDesc, callback);
                                    }
                                });
                            } else {
                                JMessageUtils.handleResult(responseCode, responseDesc, callback);
                            }
                        }
                    });
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void exitGroup(JSONObject json, final UniJSCallback callback) {
        long groupId;
        try {
            groupId = Long.parseLong(json.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Leaving needs only the group id, and the SDK result goes to JS unchanged.
        JMessageClient.exitGroup(groupId, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void addGroupMembers(JSONObject json, final UniJSCallback callback) {
        // usernameArray is copied into a List<String> because the SDK takes a list. An empty array
        // reaches the SDK as an empty list.
        List<String> usernames = new ArrayList<>();
        String appKey = "";
        long groupId;
        try {
            groupId = Long.parseLong(json.getString("id"));
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            JSONArray accounts = json.getJSONArray("usernameArray");
            for (int i = 0; i < accounts.size(); i++) {
                usernames.add(accounts.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.addGroupMembers(groupId, appKey, usernames, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });

    }

    //以下是移除群组成员
    @JSMethod(uiThread = true)
    public void removeGroupMembers(JSONObject json, final UniJSCallback callback) {
        // Same input shape as addGroupMembers: "id", an optional appKey that defaults to "", and
        // usernameArray.
        List<String> usernames = new ArrayList<String>();
        String appKey = "";
        long groupId;
        try {
            groupId = Long.parseLong(json.getString("id"));
            if (json.containsKey("appKey")) {
                appKey = json.getString("appKey");
            }
            JSONArray accounts = json.getJSONArray("usernameArray");
            for (int i = 0; i < accounts.size(); i++) {
                usernames.add(accounts.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.removeGroupMembers(groupId, appKey, usernames, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });

    }


    @JSMethod(uiThread = true)
    public void getGroupMembers(JSONObject json, final UniJSCallback callback) {
        long groupId;
        try {
            groupId = Long.parseLong(json.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Members are fetched from the server as GroupMemberInfo, which is a different type from
        // the UserInfo lists returned by getFriends.
        JMessageClient.getGroupMembers(groupId, new RequestCallback<List<GroupMemberInfo>>() {
            @Override
            public void gotResult(int responseCode, String responseDesc, List<GroupMemberInfo> list) {
                if (responseCode == 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, JsonUtils.toJson(list), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }


    // 以下是 用户/群组免打扰 设置
    @JSMethod(uiThread = true)
    public void setNoDisturb(final JSONObject json, final UniJSCallback result) {
        final int isNoDisturb;
        try {
            String type = json.getString("type");
            // The boolean isNoDisturb becomes the 1/0 int the SDK setters take. A missing or null
            // isNoDisturb throws when the Boolean is unboxed.
            if (json.getBoolean("isNoDisturb")) {
                isNoDisturb = 1;
            } else {
                isNoDisturb = 0;
            }

            // The type picks the target: "single" looks up the user and "group" looks up the
            // group, and each then calls setNoDisturb on the result. Any other type matches
            // neither branch, and no reply is sent.
            if (type.equals("single")) {
                String username = json.getString("username");
                String appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
                JMessageClient.getUserInfo(username, appKey, new GetUserInfoCallback() {

                    @Override
                    public void gotResult(int responseCode, String responseDesc, UserInfo userinfo) {
                        if (responseCode == 0) {
                            userinfo.setNoDisturb(isNoDisturb, new BasicCallback() {
                                @Override
                                public void gotResult(int responseCode, String responseDesc) {
                                    JMessageUtils.handleResult(responseCode, responseDesc, result);
                                }
                            });
                        } else {
                            JMessageUtils.handleResult(responseCode, responseDesc, result);
                        }
                    }
                });
            } else if (type.equals("group")) {
                JMessageClient.getGroupInfo(Long.parseLong(json.getString("groupId")), new GetGroupInfoCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                        if (responseCode == 0) {
                            groupInfo.setNoDisturb(isNoDisturb, new BasicCallback() {
                                @Override
                                public void gotResult(int responseCode, String responseDesc) {
                                    JMessageUtils.handleResult(responseCode, responseDesc, result);
                                }
                            });
                        } else {
                            JMessageUtils.handleResult(responseCode, responseDesc, result);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, result);
            return;
        }
    }


    @JSMethod(uiThread = true)
    public void transferGroupOwner(final JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String username;
        final String appKey;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            username = json.getString("username");
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }

        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, final String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // Ownership moves to the given username and appKey through changeGroupAdmin on
                    // the fetched group. The outer responseDesc is declared final but is not used
                    // inside the inner callback.
                    groupInfo.changeGroupAdmin(username, appKey, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void setGroupMemberSilence(JSONObject json, final UniJSCallback callback) {
        long groupId;
        String username;
        String appKey;
        Boolean isSilence;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            username = json.getString("username");
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
            // isSilence is kept as a Boolean and passed straight to setGroupMemSilence, so true
            // mutes the member and false lifts the mute.
            isSilence = json.getBoolean("isSilence");
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, final String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    groupInfo.setGroupMemSilence(username, appKey, isSilence, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void isSilenceMember(JSONObject json, final UniJSCallback callback) {

        long groupId = 0;
        String username;
        String appKey;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            username = json.getString("username");
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // isKeepSilence is answered from the fetched group data. The reply is an
                    // object with a single isSilence boolean.
                    boolean isInSilence = groupInfo.isKeepSilence(username, appKey);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("isSilence", isInSilence);
                        JMessageUtils.handleResult(responseCode, responseDesc, object, callback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }

    @JSMethod(uiThread = true)
    public void groupSilenceMembers(JSONObject json, final UniJSCallback callback) {
        long groupId;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    // The muted members come from the fetched GroupInfo and are serialized as one
                    // array.
                    List<GroupMemberInfo> silenceMemberList = groupInfo.getGroupSilenceMemberInfos();
                    JMessageUtils.handleResult(responseCode, responseDesc, JsonUtils.toJson(silenceMemberList), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }


    @JSMethod(uiThread = true)
    public void setGroupNickname(final JSONObject json, final UniJSCallback callback) {
        final long groupId;
        final String username;
        final String nickname;
        final String appKey;
        try {
            groupId = Long.parseLong(json.getString("groupId"));
            username = json.getString("username");
            // The key is "nickName" with a capital N, which differs from the "nickname" key used
            // by userRegister and updateMyInfo.
            nickname = json.getString("nickName");//注意新旧 nickname变更
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, final String responseDesc, GroupInfo groupInfo) {
                if (responseCode == 0) {
                    groupInfo.setMemNickname(username, appKey, nickname, new BasicCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseDesc) {
                            JMessageUtils.handleResult(responseCode, responseDesc, callback);
                        }
                    });
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }


// 以下是群组/用户 黑名单
    @JSMethod(uiThread = true)
    public void getBlockedGroupList(final UniJSCallback callback) {
        JMessageClient.getBlockedGroupsList(new GetGroupInfoListCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc, List<GroupInfo> list) {
                if (responseCode != 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                // A null list on success gives an empty array, so JS receives [] rather than no
                // data.
                if (list != null) {
                    for (GroupInfo groupInfo : list) {
                        jsonArray.add(JsonUtils.toJson(groupInfo));
                    }
                }
                JMessageUtils.handleResult(responseCode, responseDesc, jsonArray, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void addUsersToBlacklist(JSONObject json, final UniJSCallback callback) {
        List<String> list;
        String appKey;
        try {
            // Every username shares one appKey, which defaults to "". The list is built before the
            // SDK call, so a bad element stops the whole batch.
            JSONArray array = json.getJSONArray("usernameArray");
            list = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        JMessageClient.addUsersToBlacklist(list, appKey, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void removeUsersFromBlacklist(JSONObject json, final UniJSCallback callback) {
        List<String> list;
        String appKey;
        try {
            JSONArray array = json.getJSONArray("usernameArray");
            list = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
            appKey = json.containsKey("appKey") ? json.getString("appKey") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            JMessageUtils.handleResult(ERR_CODE_PARAMETER, ERR_MSG_PARAMETER, callback);
            return;
        }
        // Removal mirrors addUsersToBlacklist: the same input keys, with delUsersFromBlacklist as
        // the SDK call.
        JMessageClient.delUsersFromBlacklist(list, appKey, new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseDesc) {
                JMessageUtils.handleResult(responseCode, responseDesc, callback);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void getBlacklist(final UniJSCallback callback) {
        // The SDK callback declares a raw List. It goes to JsonUtils.toJson as is when the
        // response code is 0.
        JMessageClient.getBlacklist(new GetBlacklistCallback() {

            @Override
            public void gotResult(int responseCode, String responseDesc, List list) {
                if (responseCode == 0) {
                    JMessageUtils.handleResult(responseCode, responseDesc, JsonUtils.toJson(list), callback);
                } else {
                    JMessageUtils.handleResult(responseCode, responseDesc, callback);
                }
            }
        });
    }


    //监听器相关
    public void onEvent(MessageEvent event) {
        //获取事件
        Message msg = event.getMessage();
        //处理消息
        JSONObject object = JMessageUtils.messageToJson(msg);
        // Every incoming message is converted with messageToJson, the same form used by the send
        // replies and by getHistoryMessages. The kept-alive callback lets one JS function receive
        // them all.
        receiveMessageCallback.invokeAndKeepAlive(object);
    }


    /**
     * Only three logout reasons are passed on, with the fixed status values 1, 40 and 10001. Any
     * other reason falls through the switch, and nothing is sent to JS.
     */
    public void onEvent(LoginStateChangeEvent event) {
        JSONObject object = new JSONObject();
        LoginStateChangeEvent.Reason reason = event.getReason();
        switch (reason) {
            //登录状态变更 当前用户退出
            case user_logout:
                object.put("status", 1);
                object.put("errorMsg", "登录被踢");
                loginStateChangedCallback.invokeAndKeepAlive(object);
                break;
            case user_password_change:
                object.put("status", 40);
                object.put("errorMsg", "当前登录用户信息变更通知事件(非客户端修改)");
                loginStateChangedCallback.invokeAndKeepAlive(object);
                break;
            case user_deleted:
                object.put("status", 10001);
                object.put("errorMsg", "当前登录用户被删除事件（本地用户信息会被清空）");
                loginStateChangedCallback.invokeAndKeepAlive(object);
                break;
        }
    }

    public void onEvent(NotificationClickEvent event) {
        // A notification click first brings the app forward by starting its own launch activity.
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and SINGLE_TOP
        // reuses the top instance. getLaunchIntentForPackage returns null when the package has no
        // launcher activity.
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(launchIntent);
        // After the app is brought up, the clicked message is sent to JS in the messageToJson
        // form.
        Message msg = event.getMessage();
        JSONObject object = JMessageUtils.messageToJson(msg);
        clickMessageNotificationCallback.invokeAndKeepAlive(object);
    }


    public void onEvent(final ContactNotifyEvent event) {
        final JSONObject json = new JSONObject();
        final String fromUsername = event.getFromUsername();
        final String fromUserAppKey = event.getfromUserAppKey();
        // The event's reason, sender and sender appKey are copied first. The switch then adds a
        // type string with the same name as the enum constant, and any other type adds none.
        json.put("reason", event.getReason());
        json.put("fromUsername", fromUsername);
        json.put("fromUserAppKey", fromUserAppKey);
        ContactNotifyEvent.Type type = event.getType();
        switch (type) {
            //收到对方的好友请求
            case invite_received:
                json.put("type", "invite_received");
                break;
            case invite_accepted:
                json.put("type", "invite_accepted");
                break;
            case invite_declined:
                json.put("type", "invite_declined");
                break;
            case contact_deleted:
                json.put("type", "contact_deleted");
                break;
            case contact_updated_by_dev_api:
                json.put("type", "contact_updated_by_dev_api");
                break;
        }
        // JS is notified only after the sender lookup finishes. fromUser is the user JSON on
        // success and an empty object on failure, so the event reaches JS either way.
        JMessageClient.getUserInfo(fromUsername, fromUserAppKey, new GetUserInfoCallback() {

            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userInfo) {
                if (responseCode == 0) {
                    json.put("fromUser",JsonUtils.toJson(userInfo));
                } else {
                    json.put("fromUser",new JSONObject());
                }
                friendInvitationChangeCallback.invokeAndKeepAlive(json);
            }
        });
    }

    public void onEvent(MessageRetractEvent event) throws JSONException {
        JSONObject object = new JSONObject();
        Conversation conversation = event.getConversation();
        // The conversation uses JsonUtils.toJson while the retracted message uses messageToJson,
        // so both match what getConversation and the message events return.
        object.put("conversation", JsonUtils.toJson(conversation));
        Message retractedMessage = event.getRetractedMessage();
        object.put("retractedMessage", JMessageUtils.messageToJson(retractedMessage));
        retractMessageCallback.invokeAndKeepAlive(object);
    }

    public void onEvent(final GroupApprovalEvent event) {
        // The id is stored as a decimal string, for example 987 becomes "987".
        // processApplyJoinGroup looks up events by that string, and JS receives the same value as
        // eventId.
        String eventId = "" + event.getEventId();
        groupApprovalEvents.put(eventId, event);
        GroupApprovalEvent.Type type = event.getType();
        final HashMap json = new HashMap();
        json.put("eventId", eventId);
        json.put("reason", event.getReason());
        json.put("groupId", event.getGid() + "");
        // isInitiativeApply is true only for apply_join_group events. Other approval types, such
        // as a member inviting someone, give false.
        json.put("isInitiativeApply", type.equals(GroupApprovalEvent.Type.apply_join_group));
        // Two lookups run one after the other: the applicant first, then the users to be approved.
        // JS is called only after the second, with empty placeholders for any lookup that failed.
        event.getFromUserInfo(new GetUserInfoCallback() {

            @Override
            public void gotResult(int responseCode, String responseDesc, UserInfo userinfo) {
                if (responseCode == 0) {
                    json.put("sendApplyUser", JsonUtils.toJson(userinfo));
                } else {
                    json.put("sendApplyUser", new HashMap<>());
                }
                event.getApprovalUserInfoList(new GetUserInfoListCallback() {

                    @Override
                    public void gotResult(int responseCode, String responseDesc, List<UserInfo> users) {
                        if (responseCode == 0) {
                            json.put("joinGroupUsers", JsonUtils.toJson(users));
                        } else {
                            json.put("joinGroupUsers", new HashMap<>());
                        }
                        receiveApplyJoinGroupApprovalCallback.invokeAndKeepAlive(json);
                    }
                });
            }
        });
    }

    /**
     * This handler uses onEventMainThread rather than onEvent, which asks the SDK to deliver
     * receipt changes on the main thread.
     */
    public void onEventMainThread(MessageReceiptStatusChangeEvent event) {
        JSONObject object = new JSONObject();
        List<MessageReceiptStatusChangeEvent.MessageReceiptMeta> metas = event.getMessageReceiptMetas();
        JSONArray array = new JSONArray();
        for (MessageReceiptStatusChangeEvent.MessageReceiptMeta meta : metas) {
            try {
                JSONObject metaObject = new JSONObject();
                // The server message id and the time are long values sent as strings. A meta that
                // fails to serialize is replaced by an empty object, so the array keeps one entry
                // per meta.
                metaObject.put("serverMessageId", String.valueOf(meta.getServerMsgId()));
                metaObject.put("unReceiptCount", meta.getUnReceiptCnt());
                metaObject.put("unReceiptMTime", String.valueOf(meta.getUnReceiptMtime()));
                array.add(metaObject);
            } catch (JSONException e) {
                e.printStackTrace();
                array.add(new JSONObject());
            }
        }
        // JsonUtils.toJson(key, value) wraps the array under "receiptMessage". The empty object
        // created at the top is replaced here.
        object = JsonUtils.toJson("receiptMessage", array);

        receiptMessageCallback.invokeAndKeepAlive(object);
    }

    public void onEvent(ChatRoomMessageEvent event) {
        JSONObject object = new JSONObject();
        // 获取事件所关联的 Messages
        List<Message> msgs = event.getMessages();
        JSONArray jsonArray = new JSONArray();
        // Chat room events can carry several messages at once. Each is converted with
        // messageToJson and they are sent together in one array.
        for (Message msg : msgs) {
            // 处理消息
            jsonArray.add(JMessageUtils.messageToJson(msg));
        }
        try {
            object.put("messageArray", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array is nested twice: first under "messageArray", then wrapped under
        // "receiveChatRoomMessage" before it goes to JS.
        object = JsonUtils.toJson("receiveChatRoomMessage", object);
        // 返回JS
        chatRoomMessageCallback.invokeAndKeepAlive(object);
    }


    public void onEvent(ConversationRefreshEvent event) {
        JSONObject object = new JSONObject();
        Conversation conversation = event.getConversation();
        // Only the refreshed conversation is sent, wrapped under "onSyncRoamingMessage". JS has to
        // fetch the messages itself, for example with getHistoryMessages.
        object = JsonUtils.toJson("onSyncRoamingMessage", JsonUtils.toJson(conversation));
        receiveMessageRefreshCallback.invokeAndKeepAlive(object);
    }
}
