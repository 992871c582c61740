package imserver;

import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.core.config.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Stands in for the IM server's HTTP side, which cannot be had: on AppConfig's host and httpPort it answers the
// paths the SDK's HTTP tasks GET, as the user named by the X-Uid header, from the in-memory Store, and serves
// uploaded files back for download (/files/{key}). A refusal is an error status with {code, message}.
public final class HttpApi {
    static final Gson GSON = new Gson();
    private static HttpServer server;

    private static final class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(AppConfig.get("host"), Integer.parseInt(AppConfig.get("httpPort"))), 0);
        server.createContext("/", HttpApi::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Store store = ImServer.store;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            byte[] reply;
            synchronized (store) {
                if (path.startsWith("/files/")) {
                    reply = need(store.files.get(path.substring(7)), 404, Store.BAD_REQUEST, "no such file");
                } else {
                    String uid = exchange.getRequestHeaders().getFirst("X-Uid");
                    Store.User me = need(store.users.get(uid == null ? 0L : Long.parseLong(uid)), 401, Store.NOT_LOGGED_IN, "not logged in");
                    reply = GSON.toJson(answer(store, me, path.split("/"), query)).getBytes(StandardCharsets.UTF_8);
                }
            }
            send(exchange, 200, reply);
        } catch (Refusal r) {
            send(exchange, r.status, GSON.toJson(obj("code", r.code, "message", r.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, GSON.toJson(obj("code", Store.BAD_REQUEST, "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object answer(Store st, Store.User me, String[] path, Map<String, String> query) throws Refusal {
        String what = path.length > 1 ? path[1] : "";
        List<Object> list = new ArrayList<>();
        switch (what) {
            case "users":
                Store.User u = path.length > 2 ? st.users.get(Long.parseLong(path[2]))
                        : sameApp(query) ? st.user(query.get("username")) : null;
                return user(me, need(u, 404, Store.NO_USER, "no such user"));
            case "friends":
                for (long id : me.friends) {
                    Map<String, Object> friend = user(me, st.users.get(id));
                    friend.put("memo_name", me.noteNames.get(id));
                    friend.put("memo_others", me.noteTexts.get(id));
                    list.add(friend);
                }
                return list;
            case "blacklist":
                for (Map.Entry<Long, Long> e : me.blacklist.entrySet()) {
                    list.add(obj("ctime", e.getValue(), "userInfo", user(me, st.users.get(e.getKey()))));
                }
                return list;
            case "nodisturb":
                for (long id : me.noDisturbUsers) {
                    list.add(user(me, st.users.get(id)));
                }
                return obj("users", list, "groups", me.noDisturbGroups);
            case "blockedgroups":
                return me.blockedGroups;
            case "groups":
                if (path.length == 2) {
                    for (String id : query.get("ids").split(",")) {
                        Store.Group g = st.groups.get(Long.parseLong(id));
                        if (g != null && sameApp(query)) {
                            list.add(group(me, g));
                        }
                    }
                    return list;
                }
                Store.Group g = st.groups.get(Long.parseLong(path[2]));
                need(g, 404, Store.NO_GROUP, "no such group");
                if (path.length == 3) {
                    return group(me, g);
                }
                need(g.members.contains(me.uid) ? g : null, 403, Store.NOT_MEMBER, "not a member");
                return group(me, g).get("members");
            case "chatrooms":
                for (String id : query.get("ids").split(",")) {
                    list.add(room(need(st.rooms.get(Long.parseLong(id)), 404, Store.NO_ROOM, "no such chat room")));
                }
                return list;
            case "messages":
                for (String id : query.get("ids").split(",")) {
                    Store.Msg m = st.messages.get(Long.parseLong(id));
                    if (m != null && visible(st, me.uid, m)) {
                        list.add(obj("msgId", m.msgId, "senderId", m.senderId, "targetId", m.targetId,
                                "createTime", m.createTime, "json", m.json, "unreceiptCnt", m.unreceipt.size()));
                    }
                }
                return list;
            case "token":
                return obj("token", UUID.randomUUID().toString());
            default:
                throw new Refusal(404, Store.BAD_REQUEST, "no such path");
        }
    }

    private static boolean sameApp(Map<String, String> query) {
        return AppConfig.getAppKey().equals(query.get("appkey"));
    }

    private static boolean visible(Store st, long uid, Store.Msg m) {
        if (m.senderId == uid || m.targetType == Store.SINGLE && m.targetId == uid) {
            return true;
        }
        if (m.targetType == Store.GROUP) {
            Store.Group g = st.groups.get(m.targetId);
            return g != null && g.members.contains(uid);
        }
        Store.ChatRoom r = st.rooms.get(m.targetId);
        return m.targetType == Store.CHATROOM && r != null && r.members.contains(uid);
    }

    // field names of the SDK's ChatRoomInfo
    static Map<String, Object> room(Store.ChatRoom r) {
        return obj("roomID", r.roomId, "name", r.name, "appkey", AppConfig.getAppKey(), "ownerUID", r.ownerId,
                "maxMemberCount", r.maxMemberCount, "desc", r.desc, "totalMemberCount", r.members.size(), "createTime", r.ctime / 1000);
    }

    // a user as me sees it (never the password), with the field names of the SDK's UserInfo
    static Map<String, Object> user(Store.User me, Store.User u) {
        Map<String, Object> json = obj("userID", u.uid, "userName", u.username, "appKey", AppConfig.getAppKey(),
                "nickname", u.nickname, "avatar", u.avatar, "signature", u.signature,
                "gender", UserInfo.Gender.get(u.gender).name(), "region", u.region, "address", u.address,
                "birthday", u.birthday, "mTime", (int) u.mtime, "noDisturb", me.noDisturbUsers.contains(u.uid) ? 1 : 0);
        if (u.extras != null && u.extras.startsWith("{")) {
            json.put("extras", JsonParser.parseString(u.extras));
        }
        return json;
    }

    static Map<String, Object> group(Store.User me, Store.Group g) {
        List<Object> members = new ArrayList<>();
        for (long id : g.members) {
            members.add(obj("uid", id, "type", id == g.ownerId ? 1 : g.admins.contains(id) ? 2 : 0,
                    "nickname", g.nicknames.get(id), "silence", g.silenced.contains(id), "joinTime", g.joined.get(id)));
        }
        return obj("groupID", g.gid, "noDisturb", me.noDisturbGroups.contains(g.gid) ? 1 : 0,
                "isGroupBlocked", me.blockedGroups.contains(g.gid) ? 1 : 0, "name", g.name, "desc", g.desc,
                "avatar", g.avatar, "type", g.type, "maxMemberCount", g.maxMemberCount, "members", members);
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static <T> T need(T value, int status, int code, String message) throws Refusal {
        if (value == null) {
            throw new Refusal(status, code, message);
        }
        return value;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
