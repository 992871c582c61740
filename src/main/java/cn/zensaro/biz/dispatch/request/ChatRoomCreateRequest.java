/*
 * Creates a chat room with the listed users; on code 0 the reply body is parsed as the new room's
 * id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import java.util.List;

public final class ChatRoomCreateRequest extends JsonRequest {
    @Expose
    List<Long> userIds;

    public ChatRoomCreateRequest(List<Long> userIds, long requestId, long userId) {
        super(Commands.CHAT_ROOM_CREATE, userId, requestId);
        this.userIds = userIds;
    }

    /**
     * Example: body "9001" gives 9001L; any nonzero code gives null without reading the body.
     */
    Object result(int code, ByteString body) {
        return code == 0 ? Long.valueOf(body.toStringUtf8()) : null;
    }
}
