/*
 * toJson(Object) dispatches on runtime type: lists recurse item by item, users, groups and
 * conversations go to their typed overloads, messages to JMessageUtils.messageToJson, basic group
 * info and chat rooms are built inline, and anything else falls back to fastjson's generic
 * conversion. The typed conversation and message shapes call back into this class for targets,
 * senders and the latest message, so the output nests. fromJson goes the other way, flattening a
 * JSON object into a map of strings.
 */
package uni.dcloud.io.uniplugin_jpushim;

import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupBasicInfo;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON that the module hands to JS for the SDK's models, and the string maps it takes from JS.
 */
public class JsonUtils {

    public static Object toJson(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            // Raw list, so nested lists recurse too and null items become null entries.
            for (Object item : (List) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof UserInfo) {
            return toJson((UserInfo) value);
        } else if (value instanceof GroupInfo) {
            return toJson((GroupInfo) value);
        } else if (value instanceof Message) {
            return JMessageUtils.messageToJson((Message) value);
        } else if (value instanceof Conversation) {
            return toJson((Conversation) value);
        } else if (value instanceof GroupBasicInfo) {
            // Basic group info has no isNoDisturb or isBlocked keys, unlike toJson(GroupInfo).
            GroupBasicInfo group = (GroupBasicInfo) value;
            JSONObject json = new JSONObject();
            json.put("type", "group");
            json.put("id", String.valueOf(group.getGroupID()));
            json.put("name", group.getGroupName());
            json.put("desc", group.getGroupDescription());
            return json;
        } else if (value instanceof ChatRoomInfo) {
            ChatRoomInfo room = (ChatRoomInfo) value;
            JSONObject json = new JSONObject();
            // The type marker, "user", "group" or "chatRoom", lets JS tell targets apart.
            json.put("type", "chatRoom");
            json.put("roomId", String.valueOf(room.getRoomID()));
            json.put("name", room.getName());
            json.put("description", room.getDescription());
            json.put("maxMemberCount", room.getMaxMemberCount());
            json.put("memberCount", room.getTotalMemberCount());
            return json;
        }
        // Anything else goes through fastjson's generic conversion; a bean becomes a JSONObject of
        // its getters.
        return JSON.toJSON(value);
    }

    public static JSONObject toJson(UserInfo user) {
        JSONObject json = new JSONObject();
        json.put("type", "user");
        json.put("username", user.getUserName());
        json.put("appKey", user.getAppKey());
        json.put("nickname", user.getNickname());
        json.put("noteName", user.getNotename());
        json.put("avatar", user.getAvatar());
        json.put("signature", user.getSignature());
        json.put("gender", String.valueOf(user.getGender()));
        json.put("birthday", user.getBirthday());
        // Only the value 1 maps to true; any other number gives false.
        json.put("isNoDisturb", user.getNoDisturb() == 1);
        return json;
    }

    public static JSONObject toJson(GroupInfo group) {
        JSONObject json = new JSONObject();
        json.put("type", "group");
        json.put("id", String.valueOf(group.getGroupID()));
        json.put("name", group.getGroupName());
        json.put("desc", group.getGroupDescription());
        json.put("isNoDisturb", group.getNoDisturb() == 1);
        // Same rule: only 1 reads as blocked.
        json.put("isBlocked", group.isGroupBlocked() == 1);
        return json;
    }

    public static JSONObject toJson(Conversation conversation) {
        JSONObject json = new JSONObject();
        json.put("conversationType", String.valueOf(conversation.getType()));
        json.put("title", conversation.getTitle());
        json.put("target", toJson(conversation.getTargetInfo()));
        Message latest = conversation.getLatestMessage();
        // A conversation with no messages gets latestMessage set to null.
        json.put("latestMessage", latest == null ? null : JMessageUtils.messageToJson(latest));
        return json;
    }

    // {key: value}: how the module names an event's payload
    public static JSONObject toJson(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static Map<String, String> fromJson(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            // Values become strings: {"a": 1, "b": true} gives "1" and "true", a nested object
            // gives its JSON text, and null stays null.
            map.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return map;
    }
}
