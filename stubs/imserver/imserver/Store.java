package imserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stands in for the IM server, which cannot be had: the in-memory state that its socket side (ImServer)
// and its HTTP side share. Callers lock the Store while they read or change it.
public final class Store {
    public static final int NO_USER = 899001, BAD_PASSWORD = 899002, USER_EXISTS = 899003, NO_GROUP = 899004,
            NOT_MEMBER = 899005, NOT_OWNER = 899006, NO_ROOM = 899007, NO_MESSAGE = 899008, BLOCKED = 899009,
            BAD_REQUEST = 899010, NOT_LOGGED_IN = 899011;
    public static final int SINGLE = 3, GROUP = 4, CHATROOM = 5;

    public static final class User {
        public final long uid;
        public final String username;
        public String password, nickname = "", signature = "", avatar = "", region = "", address = "", extras = "";
        public int gender;
        public long birthday, mtime = System.currentTimeMillis() / 1000;
        public final Set<Long> friends = new LinkedHashSet<>(), invitations = new LinkedHashSet<>(), noDisturbUsers = new LinkedHashSet<>(),
                noDisturbGroups = new LinkedHashSet<>(), blockedGroups = new LinkedHashSet<>();
        public final Map<Long, String> noteNames = new HashMap<>(), noteTexts = new HashMap<>();
        public final Map<Long, Long> blacklist = new LinkedHashMap<>(); // uid -> when it was blacklisted (s)

        User(long uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
        }
    }

    public static final class Group {
        public final long gid;
        public long ownerId;
        public String name = "", desc = "", avatar = "";
        public int type, maxMemberCount = 500;
        public final Set<Long> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>(),
                silenced = new LinkedHashSet<>();
        public final Map<Long, String> nicknames = new HashMap<>();
        public final Map<Long, Long> joined = new HashMap<>(); // member -> when it joined (s)
        public final Map<Long, List<Long>> applications = new LinkedHashMap<>(); // event id -> the users to add

        Group(long gid, long ownerId) {
            this.gid = gid;
            this.ownerId = ownerId;
            join(Collections.singletonList(ownerId));
        }

        public void join(Collection<Long> uids) {
            for (long id : uids) {
                if (members.add(id)) {
                    joined.put(id, System.currentTimeMillis() / 1000);
                }
            }
        }
    }

    public static final class ChatRoom {
        public final long roomId;
        public long ownerId, ctime = System.currentTimeMillis();
        public String name = "", desc = "";
        public int maxMemberCount = 1000;
        public final Set<Long> members = new LinkedHashSet<>();

        ChatRoom(long roomId) {
            this.roomId = roomId;
        }
    }

    public static final class Msg {
        public long msgId, senderId, targetId, createTime;
        public int targetType;
        public String json, options;
        public final Set<Long> unreceipt = new LinkedHashSet<>();
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    public final Map<Long, ChatRoom> rooms = new LinkedHashMap<>();
    public final Map<Long, Msg> messages = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 10000;

    public synchronized long nextId() {
        return ++nextId;
    }

    public synchronized User register(String username, String password) {
        if (username == null || username.isEmpty() || user(username) != null) {
            return null;
        }
        User u = new User(nextId(), username, password == null ? "" : password);
        users.put(u.uid, u);
        return u;
    }

    public synchronized User user(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    // What register sent is stored; a client logs in with CryptoUtil.encode (Base64) of what it was given, so either form matches.
    public static boolean matches(User u, String password) {
        return u.password.equals(password) || encode(u.password).equals(password);
    }

    public synchronized Group createGroup(long ownerId, String name) {
        Group g = new Group(nextId(), ownerId);
        g.name = name == null ? "" : name;
        groups.put(g.gid, g);
        return g;
    }

    // the app's admin makes the chat rooms; no client request does
    public synchronized ChatRoom createRoom(long ownerId, String name) {
        ChatRoom r = new ChatRoom(nextId());
        r.ownerId = ownerId;
        r.name = name == null ? "" : name;
        rooms.put(r.roomId, r);
        return r;
    }

    public static String conversationKey(int targetType, long a, long b) {
        return targetType == SINGLE ? SINGLE + ":" + Math.min(a, b) + ":" + Math.max(a, b) : targetType + ":" + b;
    }

    public synchronized Msg addMessage(long senderId, int targetType, long targetId, String json, String options) {
        Msg m = new Msg();
        m.msgId = nextId();
        m.senderId = senderId;
        m.targetType = targetType;
        m.targetId = targetId;
        m.json = json;
        m.options = options;
        m.createTime = System.currentTimeMillis();
        messages.put(m.msgId, m);
        return m;
    }

    public static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
