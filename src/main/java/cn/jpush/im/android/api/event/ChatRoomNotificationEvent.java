/*
 * Record of a chatroom administration change, holding the room, the Type of change, the operator
 * id, the target ids, and the event id and creation time.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

public class ChatRoomNotificationEvent {
    public enum Type {
        add_chatroom_admin, del_chatroom_admin, add_chatroom_blacklist, del_chatroom_blacklist,
        add_chatroom_silence, del_chatroom_silence
    }

    private final long roomId;
    private final Type type;
    private final long operatorId;
    private final List<Long> targetIds;
    private final long eventId;
    private final long createTime;

    public ChatRoomNotificationEvent(long roomId, Type type, long operatorId, List<Long> targetIds, long eventId, long createTime) {
        this.roomId = roomId;
        this.type = type;
        this.operatorId = operatorId;
        // The list is kept as passed, not copied, and no getters are defined.
        this.targetIds = targetIds;
        this.eventId = eventId;
        this.createTime = createTime;
    }
}
