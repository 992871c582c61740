/*
 * Fetches chat room details for a set of room ids and returns them as one list of ChatRoomInfo.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.conversation.ChatRoomDetails;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

// GET /chatrooms?ids=1,2 → [{roomID, name, appkey, ownerUID, maxMemberCount, desc, totalMemberCount, createTime}]
public class GetChatRoomInfoTask extends AbstractTask {
    private final Set<Long> roomIds;

    public GetChatRoomInfoTask(Set<Long> roomIds, RequestCallback<List<ChatRoomInfo>> callback, boolean sync) {
        super(callback, sync);
        this.roomIds = roomIds;
    }

    @Override
    String path() {
        return "/chatrooms?ids=" + join(roomIds);
    }

    @Override
    Object[] apply(String body) {
        // Gson builds ChatRoomDetails objects, a ChatRoomInfo subtype, so the array copies
        // straight into the result list; nothing is written to local storage here.
        return new Object[]{new ArrayList<ChatRoomInfo>(Arrays.asList(gson.fromJson(body, ChatRoomDetails[].class)))};
    }
}
