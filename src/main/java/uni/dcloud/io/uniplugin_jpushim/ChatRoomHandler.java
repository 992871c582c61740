/*
 * Each public method validates its parameters first; a bad one is answered with ERR_CODE_PARAMETER
 * and the SDK is never called. Otherwise the SDK's callback replies, adding JSON data from
 * JsonUtils only when its code is 0, so failures carry just code and message. getChatRoomOwner
 * chains two SDK calls and replies only after the second, while getChatRoomConversationList
 * answers synchronously from local state.
 */
package uni.dcloud.io.uniplugin_jpushim;

import cn.jpush.im.android.api.ChatRoomManager;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The module's chat room calls: each reads the page's parameters, calls ChatRoomManager and
 * answers through JMessageUtils.handleResult.
 */
public class ChatRoomHandler {

    public static void getChatRoomInfoListOfApp(JSONObject params, UniJSCallback callback) {
        int start;
        int count;
        try {
            // A missing key reads as 0 instead of failing, so {} asks for the list from 0 with
            // count 0.
            start = params.getIntValue("start");
            count = params.getIntValue("count");
        } catch (JSONException e) {
            JMessageUtils.handleResult(JPushIMWXModule.ERR_CODE_PARAMETER, JPushIMWXModule.ERR_MSG_PARAMETER, callback);
            return;
        }
        ChatRoomManager.getChatRoomListByApp(start, count, roomsReply(callback));
    }

    public static void getChatRoomInfoListOfUser(UniJSCallback callback) {
        ChatRoomManager.getChatRoomListByUser(roomsReply(callback));
    }

    // {"roomIds": ["1", "2"]}
    public static void getChatRoomInfoListById(JSONObject params, UniJSCallback callback) {
        // A set, so repeated ids collapse: ["1", "1"] requests one room.
        Set<Long> roomIds = new HashSet<>();
        try {
            JSONArray ids = params.getJSONArray("roomIds");
            for (int i = 0; i < ids.size(); i++) {
                // getString also accepts JSON numbers, so ["1", 2] works; a non-numeric id fails
                // the whole call before the SDK is asked.
                roomIds.add(Long.parseLong(ids.getString(i)));
            }
        } catch (JSONException | NullPointerException | NumberFormatException e) {
            JMessageUtils.handleResult(JPushIMWXModule.ERR_CODE_PARAMETER, JPushIMWXModule.ERR_MSG_PARAMETER, callback);
            return;
        }
        ChatRoomManager.getChatRoomInfos(roomIds, roomsReply(callback));
    }

    public static void getChatRoomOwner(JSONObject params, final UniJSCallback callback) {
        Long roomId = roomId(params, callback);
        if (roomId == null) {
            return;
        }
        ChatRoomManager.getChatRoomInfos(Collections.singleton(roomId), new RequestCallback<List<ChatRoomInfo>>() {
            @Override
            public void gotResult(int code, String msg, List<ChatRoomInfo> rooms) {
                // A code-0 reply with no rooms is answered as success with no data, since the
                // three-argument handleResult omits data.
                if (code != 0 || rooms == null || rooms.isEmpty()) {
                    JMessageUtils.handleResult(code, msg, callback);
                    return;
                }
                // Only the first room's owner is fetched; the reply waits for this nested call.
                rooms.get(0).getOwnerInfo(new GetUserInfoCallback() {
                    @Override
                    public void gotResult(int code, String msg, UserInfo owner) {
                        JMessageUtils.handleResult(code, msg, code == 0 ? JsonUtils.toJson(owner) : null, callback);
                    }
                });
            }
        });
    }

    public static void enterChatRoom(JSONObject params, final UniJSCallback callback) {
        Long roomId = roomId(params, callback);
        if (roomId == null) {
            return;
        }
        ChatRoomManager.enterChatRoom(roomId, new RequestCallback<Conversation>() {
            @Override
            public void gotResult(int code, String msg, Conversation conversation) {
                JMessageUtils.handleResult(code, msg, code == 0 ? JsonUtils.toJson(conversation) : null, callback);
            }
        });
    }

    public static void exitChatRoom(JSONObject params, final UniJSCallback callback) {
        Long roomId = roomId(params, callback);
        if (roomId == null) {
            return;
        }
        ChatRoomManager.leaveChatRoom(roomId, new BasicCallback() {
            @Override
            public void gotResult(int code, String msg) {
                JMessageUtils.handleResult(code, msg, callback);
            }
        });
    }

    public static void getChatRoomConversationList(UniJSCallback callback) {
        // Answered synchronously, with code 0 and an empty message.
        JMessageUtils.handleResult(0, "", JsonUtils.toJson(ChatRoomManager.getChatRoomConversationList()), callback);
    }

    // {"roomId": "1"}; null once the parameter error is answered
    private static Long roomId(JSONObject params, UniJSCallback callback) {
        try {
            // A missing roomId gives null here and Long.parseLong then throws
            // NumberFormatException, so it lands in the same parameter error as "abc".
            return Long.parseLong(params.getString("roomId"));
        } catch (JSONException | NumberFormatException e) {
            JMessageUtils.handleResult(JPushIMWXModule.ERR_CODE_PARAMETER, JPushIMWXModule.ERR_MSG_PARAMETER, callback);
            // Callers must return on null because the error reply has already been sent.
            return null;
        }
    }

    /**
     * Shared by the three list calls: success carries a JSON array of room objects.
     */
    private static RequestCallback<List<ChatRoomInfo>> roomsReply(final UniJSCallback callback) {
        return new RequestCallback<List<ChatRoomInfo>>() {
            @Override
            public void gotResult(int code, String msg, List<ChatRoomInfo> rooms) {
                JMessageUtils.handleResult(code, msg, code == 0 ? JsonUtils.toJson(rooms) : null, callback);
            }
        };
    }
}
