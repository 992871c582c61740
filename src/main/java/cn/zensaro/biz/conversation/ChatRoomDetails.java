/*
 * Extends ChatRoomInfo with a version that can be built from a room id alone and then filled in
 * from a fetched instance through copyFrom. getOwnerInfo resolves the owner's UserInfo in one of
 * two ways. If the owner id is still 0, it first fetches the room, stores the owner id on this
 * object, and then requests that user. Otherwise it looks the user up directly. Both paths end by
 * calling the caller's callback.
 */
package cn.zensaro.biz.conversation;

import cn.zensaro.biz.httptask.task.GetChatRoomInfoTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.Collections;
import java.util.List;

public class ChatRoomDetails extends ChatRoomInfo {
    /**
     * Single string passed to the availability check in getOwnerInfo.
     */
    private static final String strings = decode("");

    // Reverses the XOR masking applied to the stored string constant, cycling through five key values.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++){
            int position = i % 5;
            int key = position == 0 ? 10 : position == 1 ? 17 : position == 2 ? 93 : position == 3 ? 105 : 45;
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ChatRoomDetails(long chatRoomId){
        // Only the room id is set; the other fields keep their defaults until copyFrom fills them.
        this.roomID = chatRoomId;
    }

    /**
     * Copies the seven listed fields but leaves roomID alone, so the receiver keeps the id it was
     * built with.
     */
    final void copyFrom(ChatRoomDetails detail){
        this.name = detail.name;
        this.appkey = detail.appkey;
        this.ownerUID = detail.ownerUID;
        this.maxMemberCount = detail.maxMemberCount;
        this.desc = detail.desc;
        this.totalMemberCount = detail.totalMemberCount;
        this.createTime = detail.createTime;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public void getOwnerInfo(final GetUserInfoCallback callback) {
        if(!CallbackDispatcher.checkAvailable(strings, callback)){
            return;
        }

        // An owner id of 0 is treated as not yet known, which calls for a fresh room lookup.
        if(0 == ownerUID){
            new GetChatRoomInfoTask(Collections.<Long>singleton(this.roomID), new RequestCallback() {
                @Override
                public void gotResult(int result, String desc, Object o) {
                    List<ChatRoomInfo> chatRoomInfos = (List<ChatRoomInfo>)o;
                    if(chatRoomInfos != null && chatRoomInfos.size() > 0){
                        ChatRoomDetails info = (ChatRoomDetails) chatRoomInfos.get(0);
                        // Storing the owner id here lets later calls skip the room fetch and take
                        // the direct lookup branch.
                        ownerUID = info.ownerUID;
                        new GetUserInfoTask(info.ownerUID, callback, true, false, false).execute();
                    } else {
                        // With no room data, the request's result and description are passed on
                        // along with a null user.
                        CallbackDispatcher.invokeCallback(callback, result, desc, (UserInfo) null);
                    }
                }
            }, false).execute();
        } else {
            UserLookup.getUserInfo(ownerUID, new GetUserInfoListCallback() {
                @Override
                public final void gotResult(int result, String desc, List<UserInfo> userInfos) {
                    UserInfo info;
                    if(userInfos != null && !userInfos.isEmpty()) {
                        // Only the first user in the lookup result is reported; an empty or null
                        // list gives a null user with the same result and description.
                        info = userInfos.get(0);
                    } else {
                        info = null;
                    }

                    CallbackDispatcher.invokeCallback(callback, result, desc, info);
                }
            });
        }
    }
}
