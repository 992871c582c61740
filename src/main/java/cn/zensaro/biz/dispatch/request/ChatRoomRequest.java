/*
 * Request to leave a chat room: the packet carries only the room id under CHAT_ROOM_EXIT. On a
 * reply with status 0, the room's conversation is deleted from ConversationCache in the
 * background, and the caller's callback then gets the reply's status code and message. execute and
 * fail report fixed codes and leave the cache alone.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.dispatch.proto.ChatRoomProto;
import cn.zensaro.log.Logger;
import bolts.Task;
import com.google.gson.annotations.Expose;
import cn.jpush.im.android.api.enums.ConversationType;

import java.util.concurrent.Callable;

public class ChatRoomRequest extends BaseRequest {

    private final static String[] strings;
    private final static String className;

    @Expose
    private long roomId;


    final Packet buildPacket(long targetUid, String appKey) {
        // A room id of 0 yields no packet: the warning is logged and null is returned to the
        // caller of buildPacket.
        if (0L == roomId) {
            Logger.warn(ChatRoomRequest.className, strings[0]);
            return null;
        }

        ChatRoomProto.ChatRoomCommand command = ChatRoomProto.ChatRoomCommand.newBuilder()
                .setRoomId(roomId)
                .build();
        return new Packet(Commands.CHAT_ROOM_EXIT, 1, targetUid, appKey, command);
    }

    public ChatRoomRequest(long roomId, long targetId, long requestId) {
        super(Commands.CHAT_ROOM_EXIT, targetId, requestId);
        this.roomId = roomId;
    }

    /**
     * Reports code 871201 with strings[1]; no packet status is involved.
     */
    public final void execute() {
        this.notifyCallback(871201, strings[1]);
    }

    public final void onResponse(final Packet packet) {
        // The code and message for CallbackAction are read when continueWith is called, on the
        // calling thread. The callback receives them however the deletion step ends.
        Task.callInBackground(new Callable() {
            public final Object call() throws Exception {
                if (packet.status.getCode() == 0) {
                    // The conversation key is the room id in decimal, e.g. room 1024 becomes
                    // "1024".
                    ConversationCache.getInstance().deleteConversation(ConversationType.chatroom, String.valueOf(roomId), "");
                }
                return null;
            }
        }).continueWith(new CallbackAction(this, packet.status.getCode(), packet.status.getMessage().toStringUtf8()), this.getExecutor());
    }

    public final void fail(String desc) {
        this.notifyCallback(871300, desc);
    }


    static {
        // Fills strings[0] and then strings[1], XOR-ing each char with a mask chosen by its
        // position mod 5, and then sets className to the simple class name.
        String[] decoded = new String[2];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean decoding = length == 1;
            while (true) {
                if (decoding) {
                    int keyIndex = position;
                    while (true) {
                        char c = chars[position];
                        int key = keyIndex % 5;
                        chars[position] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 65 : 34 : 15 : 22 : 120));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (state != 0) {
                        decoded[index] = value;
                        state = 0;
                        index = 1;
                        encoded = "";
                        break;
                    }
                    decoded[index] = value;
                    strings = decoded;
                    className = ChatRoomRequest.class.getSimpleName();
                    break outer;
                }
                decoding = true;
            }
        }
    }
}
