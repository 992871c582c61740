package imserver;

import cn.zensaro.biz.dispatch.proto.ChatRoomProto;
import cn.zensaro.biz.dispatch.proto.ChatRoomProtos;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.dispatch.proto.LoginProto;
import cn.zensaro.biz.dispatch.proto.UserProtos;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.core.config.AppConfig;
import cn.jpush.im.android.api.model.UserInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import imserver.Store.ChatRoom;
import imserver.Store.Group;
import imserver.Store.Msg;
import imserver.Store.User;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import static cn.zensaro.biz.dispatch.request.Commands.*;
import static imserver.Store.*;

// Stands in for the IM server's handling of requests, which cannot be had: for each command the client sends, the
// checks a real server makes, the change to the Store, the pushes to the users it concerns, and the reply (code 0
// or a refusal; a body of JSON or text where it has data).
final class Handlers {
    private static final AtomicLong CTIME = new AtomicLong();

    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            super("refused " + code, null, false, false);
            this.code = code;
        }
    }

    static Packet handle(ImServer.Conn c, Packet p) {
        int cmd = p.getCommand();
        int code = 0;
        Object body = ByteString.EMPTY;
        long uid = c.uid;
        try {
            Store st = ImServer.store;
            synchronized (st) {
                if (cmd == LOGIN) {
                    LoginProto.Login login = (LoginProto.Login) p.getBody();
                    User u = need(st.user(login.getUsername().toStringUtf8()), NO_USER);
                    need(Store.matches(u, login.getPassword().toStringUtf8()), BAD_PASSWORD);
                    c.loginTime = System.currentTimeMillis() / 1000;
                    c.uid = uid = u.uid;
                    List<LoginProto.Device> devices = new ArrayList<>(); // the user's connections, each an Android client
                    for (ImServer.Conn d : ImServer.conns) {
                        if (d.uid == uid) {
                            devices.add(LoginProto.Device.newBuilder().setDeviceId(d.hashCode()).setPlatform(1)
                                    .setLoginTime(d.loginTime).setLoginState(1).setOnlineState(1).build());
                        }
                    }
                    body = LoginProto.Login.newBuilder().setVersion(1).setUsername(login.getUsername()).addAllDevices(devices).build();
                } else {
                    need(uid != 0, NOT_LOGGED_IN);
                    Object out = cmd == CHAT_ROOM_EXIT ? exitRoom(st, uid, (ChatRoomProto.ChatRoomCommand) p.getBody())
                            : command(st, c, uid, cmd, JsonParser.parseString(((ByteString) p.getBody()).toStringUtf8()).getAsJsonObject());
                    if (out != null) {
                        body = ByteString.copyFromUtf8(out instanceof String ? (String) out : HttpApi.GSON.toJson(out));
                    }
                }
            }
        } catch (Refused r) {
            code = r.code;
        } catch (RuntimeException e) {
            code = BAD_REQUEST;
        }
        Packet reply = new Packet(cmd, 1, uid, p.getAppKey(), code == 0 ? body : ByteString.EMPTY);
        reply.status = new Packet.Status(code, ByteString.copyFromUtf8(code == 0 ? "success" : "refused: " + code));
        return reply;
    }

    private static Object command(Store st, ImServer.Conn c, long uid, int cmd, JsonObject b) {
        User me = st.users.get(uid);
        switch (cmd) {
            case LOGOUT:
                c.uid = 0;
                return null;
            case SINGLE_MESSAGE: {
                User to = need(st.users.get(l(b, "target")), NO_USER);
                need(!to.blacklist.containsKey(uid), BLOCKED);
                Msg m = st.addMessage(uid, SINGLE, to.uid, s(b, "json"), s(b, "options"));
                m.unreceipt.add(to.uid);
                deliver(m, to.uid);
                return sent(m);
            }
            case GROUP_MESSAGE: {
                Group g = member(st, l(b, "target"), uid);
                need(!g.silenced.contains(uid), BLOCKED);
                Msg m = st.addMessage(uid, GROUP, g.gid, s(b, "json"), s(b, "options"));
                for (long member : g.members) {
                    if (member != uid) {
                        m.unreceipt.add(member);
                        if (!st.users.get(member).blockedGroups.contains(g.gid)) {
                            deliver(m, member);
                        }
                    }
                }
                return sent(m);
            }
            case CHAT_ROOM_MESSAGE: {
                ChatRoom r = need(st.rooms.get(l(b, "target")), NO_ROOM);
                need(r.members.contains(uid), NOT_MEMBER);
                Msg m = st.addMessage(uid, CHATROOM, r.roomId, s(b, "json"), null);
                ChatRoomProtos.CachedPacket push = ChatRoomProtos.CachedPacket.newBuilder().setRoomId(r.roomId).setSenderId(uid)
                        .setJson(ByteString.copyFromUtf8(m.json)).setCreateTime(m.createTime).setMsgId(m.msgId)
                        .setTargetAppKey(ByteString.copyFromUtf8(AppConfig.getAppKey())).build();
                for (long member : r.members) {
                    if (member != uid) {
                        ImServer.push(member, PUSH_CHAT_ROOM_MESSAGE, push);
                    }
                }
                return sent(m);
            }
            case UPLOAD_FILE: {
                String key = (b.get("image").getAsBoolean() ? "image/" : "file/") + st.nextId();
                st.files.put(key, Base64.getDecoder().decode(s(b, "data")));
                return key;
            }
            case CHAT_ROOM_ENTER: {
                ChatRoom r = need(st.rooms.get(l(b, "roomId")), NO_ROOM);
                r.members.add(uid);
                return HttpApi.room(r);
            }
            case CHAT_ROOM_MEMBERS: { // no ids: the rooms I am in; [start, count]: the app's rooms (ChatRoomInfo's fields)
                List<Object> a = new ArrayList<>();
                List<Long> q = ids(b, "roomIds");
                List<ChatRoom> all = new ArrayList<>(st.rooms.values());
                for (ChatRoom r : q.isEmpty() ? all : all.subList((int) Math.min(q.get(0), all.size()), (int) Math.min(q.get(0) + q.get(1), all.size()))) {
                    if (!q.isEmpty() || r.members.contains(uid)) {
                        a.add(HttpApi.room(r));
                    }
                }
                return a;
            }
            case FRIEND_REMOVE: {
                User other = need(st.users.get(l(b, "userId")), NO_USER);
                if (me.friends.remove(other.uid)) {
                    contactEvent(other.uid, 7, uid, 2, "");
                }
                other.friends.remove(uid);
                me.invitations.remove(other.uid);
                other.invitations.remove(uid);
                return null;
            }
            case PASSWORD_CHANGE: {
                need(l(b, "userId") == 0 || l(b, "userId") == uid, BAD_REQUEST);
                need(Store.matches(me, s(b, "oldPassword")), BAD_PASSWORD);
                me.password = s(b, "newPassword");
                return null;
            }
            case REMARK_UPDATE: {
                long id = need(st.users.get(l(b, "userId")), NO_USER).uid;
                (l(b, "noteType") == 0 ? me.noteNames : me.noteTexts).put(id, s(b, "note"));
                return null;
            }
            case USER_REGISTER: {
                JsonObject info = JsonParser.parseString(s(b, "info")).getAsJsonObject();
                User u = need(st.register(s(b, "username"), s(b, "password")), USER_EXISTS);
                profile(u, info);
                return HttpApi.user(me, u);
            }
            case USER_AVATAR:
                return need(st.users.get(l(b, "userId")), NO_USER).avatar;
            case USER_BATCH: {
                List<Object> a = new ArrayList<>();
                for (long id : ids(b, "userIds")) {
                    if (st.users.containsKey(id)) {
                        a.add(HttpApi.user(me, st.users.get(id)));
                    }
                }
                return a;
            }
            case USER_INFO:
                return HttpApi.user(me, need(st.users.get(l(b, "userId")), NO_USER));
            case USER_OPERATION: {
                long target = l(b, "target");
                int type = b.get("operationType").getAsInt();
                if (type < 3) {
                    return invitation(st, me, target, type, s(b, "extra", ""));
                }
                // 3 a command to one user, 4 to a group: the receiver's CommandNotificationEvent.Type 0 / 1
                GroupProtos.CommandNotificationProto.Builder push = GroupProtos.CommandNotificationProto.newBuilder()
                        .setTargetId(uid).setType(type - 3).setExtra(ByteString.copyFromUtf8(s(b, "extra")));
                if (type == 4) {
                    Group g = member(st, target, uid);
                    for (long member : g.members) {
                        if (member != uid) {
                            ImServer.push(member, PUSH_COMMAND, push.setGroupId(g.gid).build());
                        }
                    }
                } else {
                    ImServer.push(need(st.users.get(target), NO_USER).uid, PUSH_COMMAND, push.build());
                }
                return null;
            }
            case MESSAGE_RETRACT: {
                Msg m = need(st.messages.get(l(b, "messageId")), NO_MESSAGE);
                need(m.senderId == uid, NOT_OWNER);
                Collection<Long> to = m.targetType == SINGLE ? Collections.singleton(m.targetId) : m.targetType == GROUP
                        ? need(st.groups.get(m.targetId), NO_GROUP).members : need(st.rooms.get(m.targetId), NO_ROOM).members;
                st.messages.remove(m.msgId);
                GroupProtos.EventNotificationProto push = GroupProtos.EventNotificationProto.newBuilder().setEventType(55)
                        .setEvent(ContactRecord.newBuilder().setEventType(55).setFromUid(uid).setMsgId(m.msgId)
                                .setGroupId(m.targetType == GROUP ? m.targetId : 0).build()).build();
                for (long id : to) {
                    if (id != uid) {
                        ImServer.push(id, PUSH_GROUP_EVENT, push);
                    }
                }
                return null;
            }
            case USER_UPDATE: {
                need(l(b, "userId") == 0 || l(b, "userId") == uid, BAD_REQUEST);
                profile(me, JsonParser.parseString(s(b, "info")).getAsJsonObject());
                me.mtime = System.currentTimeMillis() / 1000;
                for (long friend : me.friends) {
                    ImServer.push(friend, PUSH_USER_UPDATE, UserProtos.UserUpdateNotification.newBuilder().setUid(uid).setEventType(4)
                            .setInfo(ByteString.copyFromUtf8(HttpApi.GSON.toJson(HttpApi.user(st.users.get(friend), me)))).build());
                }
                return HttpApi.user(me, me);
            }
            case USER_FLAG_UPDATE: {
                flag(me.noDisturbUsers, need(st.users.get(l(b, "userId")), NO_USER).uid, b.get("flag").getAsBoolean());
                return null;
            }
            case BLACKLIST_ADD:
                me.blacklist.putIfAbsent(need(st.users.get(l(b, "userId")), NO_USER).uid, System.currentTimeMillis() / 1000);
                return null;
            case BLACKLIST_REMOVE:
                me.blacklist.remove(need(st.users.get(l(b, "userId")), NO_USER).uid);
                return null;
            case GROUP_ADD: {
                Group g = need(st.groups.get(l(b, "groupId")), NO_GROUP);
                need(g.type == 1, BAD_REQUEST);
                long eventId = st.nextId();
                List<Long> uids = ids(b, "userIds").isEmpty() ? Collections.singletonList(uid) : ids(b, "userIds");
                g.applications.put(eventId, uids);
                event(st, keepers(g), 87, g, uid, eventId, uids, 0, "");
                JsonObject o = new JsonObject();
                o.addProperty("eventId", eventId);
                return o;
            }
            case GROUP_MEMBER_ADD: {
                Group g = member(st, l(b, "groupId"), uid);
                for (long id : ids(b, "userIds")) {
                    need(st.users.get(id), NO_USER);
                }
                g.join(ids(b, "userIds"));
                event(st, g.members, 86, g, uid, 0, ids(b, "userIds"), 0, "");
                return null;
            }
            case GROUP_MEMBER_CHANGE: { // the members' new type: 1 owner (the first of them), 2 keeper, 0 member
                Group g = owner(st, l(b, "groupId"), uid);
                List<Long> to = ids(b, "userIds");
                for (long id : to) {
                    need(g.members.contains(id), NOT_MEMBER);
                }
                int type = b.get("memberType").getAsInt();
                if (type == 1) {
                    g.ownerId = to.get(0);
                    g.admins.remove(to.get(0));
                } else {
                    to.forEach(id -> flag(g.admins, id, type == 2));
                }
                event(st, g.members, type == 1 ? 82 : 80, g, uid, 0, to, type == 2 ? 1 : 2, "");
                return null;
            }
            case GROUP_NAME_UPDATE: {
                Group g = member(st, l(b, "groupId"), uid);
                String v = s(b, "value");
                switch (b.get("field").getAsInt()) {
                    case 1: g.name = v; break;
                    case 2: g.desc = v; break;
                    case 3: g.avatar = v; break;
                    default: throw new Refused(BAD_REQUEST);
                }
                event(st, g.members, 12, g, uid, 0, Collections.emptyList(), 0, "");
                return null;
            }
            case GROUP_DISSOLVE: {
                Group g = st.groups.remove(owner(st, l(b, "groupId"), uid).gid);
                event(st, g.members, 9, g, 0, 0, g.members, 0, "");
                return null;
            }
            case GROUP_INFO: {
                List<Object> a = new ArrayList<>();
                List<Group> all = new ArrayList<>(st.groups.values());
                int count = b.get("queryType").getAsInt(); // 0: my group ids; n > 0: up to n public groups from start
                for (Group g : all.subList((int) Math.min(l(b, "start"), all.size()), all.size())) {
                    if (count > 0 ? g.type == 1 && a.size() < count : g.members.contains(uid)) {
                        a.add(count > 0 ? HttpApi.group(me, g) : g.gid);
                    }
                }
                return a;
            }
            case GROUP_QUIT: {
                Group g = member(st, l(b, "groupId"), uid);
                List<Long> concerned = new ArrayList<>(g.members);
                String extra = "";
                g.members.remove(uid);
                g.admins.remove(uid);
                g.silenced.remove(uid);
                if (g.ownerId == uid) {
                    if (g.members.isEmpty()) {
                        st.groups.remove(g.gid);
                    } else {
                        g.ownerId = g.members.iterator().next();
                        extra = "{\"new_owner\":" + g.ownerId + "}";
                    }
                }
                event(st, concerned, 9, g, uid, 0, Collections.singletonList(uid), 0, extra);
                return null;
            }
            case GROUP_MEMBER_REMOVE: {
                Group g = keeper(st, l(b, "groupId"), uid);
                List<Long> concerned = new ArrayList<>(g.members);
                need(!ids(b, "userIds").contains(g.ownerId), NOT_OWNER);
                for (long id : ids(b, "userIds")) {
                    g.members.remove(id);
                    g.admins.remove(id);
                    g.silenced.remove(id);
                }
                event(st, concerned, 11, g, uid, 0, ids(b, "userIds"), 0, "");
                return null;
            }
            case MEMBER_FLAG_UPDATE: {
                Group g = keeper(st, l(b, "groupId"), uid);
                need(g.members.containsAll(ids(b, "userIds")), NOT_MEMBER);
                for (long id : ids(b, "userIds")) {
                    flag(g.silenced, id, b.get("flag").getAsBoolean());
                }
                event(st, g.members, 85, g, uid, 0, ids(b, "userIds"), b.get("flag").getAsBoolean() ? 1 : 0, "");
                return null;
            }
            case CREATE_GROUP: {
                Group g = st.createGroup(uid, s(b, "name"));
                g.desc = s(b, "desc", "");
                g.avatar = s(b, "avatar", "");
                g.type = b.has("groupType") ? b.get("groupType").getAsInt() : 0;
                g.maxMemberCount = b.has("maxMemberCount") && b.get("maxMemberCount").getAsInt() > 0 ? b.get("maxMemberCount").getAsInt() : g.maxMemberCount;
                return g.gid;
            }
            case GROUP_APPROVAL: {
                List<Long> events = ids(b, "eventIds"), gids = ids(b, "groupIds");
                for (int i = 0; i < events.size(); i++) {
                    need(keeper(st, gids.get(i), uid).applications.get(events.get(i)), BAD_REQUEST);
                }
                for (int i = 0; i < events.size(); i++) {
                    Group g = st.groups.get(gids.get(i));
                    List<Long> added = g.applications.remove(events.get(i));
                    g.join(added);
                    event(st, g.members, 10, g, uid, events.get(i), added, 0, "");
                }
                return null;
            }
            case GROUP_MEMBER_UPDATE: { // field 0: a refused application (memberId = its event id), else the member's nickname
                Group g = member(st, l(b, "groupId"), uid);
                if (l(b, "field") == 0) {
                    need(keeper(st, g.gid, uid).applications.remove(l(b, "memberId")), BAD_REQUEST);
                    return null;
                }
                long id = l(b, "memberId");
                if (id != uid) {
                    keeper(st, g.gid, uid);
                }
                need(g.members.contains(id), NOT_MEMBER);
                g.nicknames.put(id, s(b, "value"));
                event(st, g.members, 65, g, id, 0, Collections.singletonList(id), 0, s(b, "value"));
                return null;
            }
            case GROUP_FLAG_UPDATE: {
                Group g = member(st, l(b, "groupId"), uid);
                int flagType = b.get("flagType").getAsInt(); // 1 no-disturb, 2 block, 3 the group's type (public or not)
                if (flagType == 3) {
                    owner(st, g.gid, uid).type = b.get("flag").getAsBoolean() ? 1 : 0;
                    event(st, g.members, 12, g, uid, 0, Collections.emptyList(), 0,
                            "{\"type\":\"group_type_changed\",\"result\":\"" + g.type + "\"}");
                } else {
                    flag(flagType == 1 ? me.noDisturbGroups : me.blockedGroups, g.gid, b.get("flag").getAsBoolean());
                }
                return null;
            }
            case READ_RECEIPT: {
                Msg m = need(st.messages.get(l(b, "messageId")), NO_MESSAGE);
                m.unreceipt.remove(uid);
                JsonObject o = new JsonObject();
                o.addProperty("msgId", m.msgId);
                o.addProperty("unreceiptCnt", m.unreceipt.size());
                return o;
            }
            case CONVERSATION_DELETE: // the client drops its own copy; the messages stay the other side's
            case MEMBER_SETTING_UPDATE: // the heartbeat with the session's sync settings: acknowledged
                return null;
            default:
                throw new Refused(BAD_REQUEST);
        }
    }

    // a group event (command 13) to each member it concerns: its record as the EventType handlers read it
    private static void event(Store st, Collection<Long> to, int type, Group g, long from, long msgId, Collection<Long> uids, int flag, String extra) {
        long now = CTIME.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis()));
        ContactRecord r = ContactRecord.newBuilder().setEventType(type).setFromUid(from).setGroupId(g.gid)
                .addAllMemberUids(new ArrayList<>(uids)).setCtimeMs(now).setTimestamp(now).setSeqId(st.nextId())
                .setMsgId(msgId != 0 ? msgId : st.nextId()).setFlag(flag).setExtra(ByteString.copyFromUtf8(extra))
                .setContentBytes(ByteString.copyFromUtf8(extra)).build();
        GroupProtos.EventNotificationProto push = GroupProtos.EventNotificationProto.newBuilder().setEventType(type).setEvent(r).build();
        for (long id : new ArrayList<>(to)) {
            ImServer.push(id, PUSH_GROUP_EVENT, push);
        }
    }

    private static List<Long> keepers(Group g) {
        List<Long> ids = new ArrayList<>(g.admins);
        ids.add(g.ownerId);
        return ids;
    }

    private static Object exitRoom(Store st, long uid, ChatRoomProto.ChatRoomCommand command) {
        ChatRoom r = need(st.rooms.get(command.getRoomId()), NO_ROOM);
        need(r.members.remove(uid), NOT_MEMBER);
        return null;
    }

    // a message to one receiver: command 14, one item carrying the sender's JSON and options
    private static void deliver(Msg m, long to) {
        JsonObject o = m.options == null ? new JsonObject() : JsonParser.parseString(m.options).getAsJsonObject();
        GroupProtos.GroupMemberProto item = GroupProtos.GroupMemberProto.newBuilder().setGroupId(m.msgId).setSenderId(m.senderId)
                .setMsgId(m.msgId).setCreateTime(m.createTime)
                .setPayload(GroupProtos.Payload.newBuilder().setJson(ByteString.copyFromUtf8(m.json))
                        .setNotification(GroupProtos.Notification.newBuilder()
                                .setCustomNotificationEnabled(o.has("customNotificationEnabled") && o.get("customNotificationEnabled").getAsBoolean())
                                .setTitle(ByteString.copyFromUtf8(s(o, "notificationTitle", "")))
                                .setText(ByteString.copyFromUtf8(s(o, "notificationText", "")))
                                .setAtPrefix(ByteString.copyFromUtf8(s(o, "notificationAtPrefix", ""))).build()).build())
                .setSendOptions(GroupProtos.SendOptions.newBuilder()
                        .setNoShowNotification(o.has("showNotification") && !o.get("showNotification").getAsBoolean())
                        .setMsgCount(o.has("msgCount") && o.get("msgCount").getAsInt() > 0 ? o.get("msgCount").getAsInt() : 1).build())
                .setMessagePackage(GroupProtos.MessagePackage.newBuilder()
                        .setChatId(ByteString.copyFromUtf8(Store.conversationKey(m.targetType, m.senderId, m.targetId))).build())
                .setHeader(GroupProtos.Header.newBuilder().setMessageId(m.msgId).setSenderId(m.senderId).setTargetId(m.targetId).build())
                .build();
        ImServer.push(to, PUSH_MESSAGES, GroupProtos.GroupMembersProto.newBuilder().addAllMembers(Collections.singletonList(item)).build());
    }

    private static JsonObject sent(Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", m.msgId);
        o.addProperty("createTime", m.createTime);
        return o;
    }

    // the profile fields a register or an update sends: gender by its name, extras as a JSON object
    private static void profile(User u, JsonObject info) {
        u.nickname = s(info, "nickname", u.nickname);
        u.signature = s(info, "signature", u.signature);
        u.avatar = s(info, "avatar", u.avatar);
        u.region = s(info, "region", u.region);
        u.address = s(info, "address", u.address);
        u.extras = info.has("extras") ? info.get("extras").toString() : u.extras;
        u.gender = info.has("gender") ? UserInfo.Gender.valueOf(s(info, "gender")).ordinal() : u.gender;
        u.birthday = info.has("birthday") ? info.get("birthday").getAsLong() : u.birthday;
    }

    // ContactManager's operation on another user: 0 invite, 1 accept, 2 decline their invitation; they get event 5, flag 1, 2, 3
    private static Object invitation(Store st, User me, long target, int type, String reason) {
        User other = need(st.users.get(target), NO_USER);
        if (type == 0) {
            need(!other.blacklist.containsKey(me.uid), BLOCKED);
            other.invitations.add(me.uid);
        } else {
            need(me.invitations.remove(other.uid), BAD_REQUEST);
            if (type == 1) {
                befriend(me, other);
            }
        }
        contactEvent(other.uid, 5, me.uid, type + 1, reason);
        return null;
    }

    // an event from another user (command 13) as EventHandlerFactory reads it: 5 invitation, 7 friendship (flag 2: removed)
    private static void contactEvent(long to, int type, long from, int flag, String extra) {
        ImServer.push(to, PUSH_GROUP_EVENT, GroupProtos.EventNotificationProto.newBuilder().setEventType(type)
                .setEvent(ContactRecord.newBuilder().setEventType(type).setFromUid(from).setFlag(flag)
                        .setExtra(ByteString.copyFromUtf8(extra)).setCtimeMs(System.currentTimeMillis()).build()).build());
    }

    private static void befriend(User a, User b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
    }

    private static void flag(Set<Long> set, long id, boolean on) {
        if (on) {
            set.add(id);
        } else {
            set.remove(id);
        }
    }

    private static Group member(Store st, long gid, long uid) {
        Group g = need(st.groups.get(gid), NO_GROUP);
        need(g.members.contains(uid), NOT_MEMBER);
        return g;
    }

    private static Group owner(Store st, long gid, long uid) {
        Group g = need(st.groups.get(gid), NO_GROUP);
        need(g.ownerId == uid, NOT_OWNER);
        return g;
    }

    // the owner or an admin
    private static Group keeper(Store st, long gid, long uid) {
        Group g = need(st.groups.get(gid), NO_GROUP);
        need(g.ownerId == uid || g.admins.contains(uid), NOT_OWNER);
        return g;
    }

    static <T> T need(T value, int code) {
        if (value == null) {
            throw new Refused(code);
        }
        return value;
    }

    static void need(boolean ok, int code) {
        if (!ok) {
            throw new Refused(code);
        }
    }

    private static long l(JsonObject b, String k) {
        return b.has(k) && !b.get(k).isJsonNull() ? b.get(k).getAsLong() : 0L;
    }

    private static String s(JsonObject b, String k) {
        return s(b, k, null);
    }

    private static String s(JsonObject b, String k, String dflt) {
        return b.has(k) && !b.get(k).isJsonNull() ? b.get(k).getAsString() : dflt;
    }

    private static List<Long> ids(JsonObject b, String k) {
        List<Long> ids = new ArrayList<>();
        if (b.has(k) && b.get(k).isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray(k)) {
                ids.add(e.getAsLong());
            }
        }
        return ids;
    }
}
