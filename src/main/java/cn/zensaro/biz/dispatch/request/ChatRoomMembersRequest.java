/*
 * Asks for the members of one or more chat rooms; the body lists the room ids as roomIds.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import java.util.List;

public final class ChatRoomMembersRequest extends JsonRequest {
    @Expose
    List<Long> roomIds;

    public ChatRoomMembersRequest(List<Long> chatroomIds, long requestId, long userId) {
        super(Commands.CHAT_ROOM_MEMBERS, userId, requestId);
        this.roomIds = chatroomIds;
    }
}
