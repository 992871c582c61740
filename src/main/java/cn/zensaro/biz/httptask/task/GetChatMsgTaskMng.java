/*
 * Loads the bodies of the messages a conversation sync names, skipping ids already fetched since
 * the last clearCache. prepareToRequest answers at once when the uid is not the session user's or
 * no id is left to fetch. Otherwise it runs an anonymous AbstractTask. Its apply turns each
 * returned item into a GroupMemberProto, collects receipt counts for the user's own messages and
 * hands both to MessageCache. The fetched ids go into the shared cache only after that load, and
 * done reports the outcome with a ConvEntity built from the caller's lists.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.dispatch.proto.PushProtos;
import cn.zensaro.biz.notification.MessageCache;

import com.google.gson.reflect.TypeToken;
import com.google.protobuf.ByteString;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Fetches the messages a conversation sync names: GET /messages?ids=1,2&conv=targetId&appkey=
// → [{msgId, senderId, targetId, createTime, json, unreceiptCnt}], and hands them to MessageCache as synced messages.
public final class GetChatMsgTaskMng {
    private static final GetChatMsgTaskMng instance = new GetChatMsgTaskMng();
    // ids of the messages fetched since the last clearCache()
    private final Set<Long> cache = Collections.synchronizedSet(new HashSet<Long>());

    public static GetChatMsgTaskMng getInstance() {
        return instance;
    }

    public void clearCache() {
        cache.clear();
    }

    public void prepareToRequest(final long uid, final String appKey, final String targetId,
                                 final GetMessageContentCallback callback, final List<Long> msgIds,
                                 final List<Long> excludeMsgIds, final Collection<Long> needCleanIds) {
        final ConvEntity entity = new ConvEntity(targetId, msgIds, excludeMsgIds);
        // A uid other than the logged-in user's gets the non-zero code 871300, and no request is
        // made.
        if (uid != UserSession.getUserId()) {
            callback.gotResult(871300, "", entity);
            return;
        }
        // Both lists are requested together, minus ids already fetched; e.g. msgIds [1,2],
        // excludeMsgIds [3] and a cache holding 2 leave [1,3].
        final List<Long> ids = new ArrayList<Long>(msgIds);
        ids.addAll(excludeMsgIds);
        ids.removeAll(cache);
        // Nothing left to fetch counts as success with code 0.
        if (ids.isEmpty()) {
            callback.gotResult(0, "", entity);
            return;
        }
        new AbstractTask(null, false) {
            @Override
            String path() {
                return "/messages?ids=" + join(ids) + "&conv=" + URLEncoder.encode(targetId, StandardCharsets.UTF_8)
                        + "&appkey=" + URLEncoder.encode(String.valueOf(appKey), StandardCharsets.UTF_8);
            }

            @Override
            Object[] apply(String body) throws Exception {
                List<Item> items = gson.fromJson(body, new TypeToken<List<Item>>() {
                }.getType());
                List<GroupProtos.GroupMemberProto> messages = new ArrayList<GroupProtos.GroupMemberProto>();
                Map<Long, PushProtos.ReceiptInfo> receipts = new HashMap<Long, PushProtos.ReceiptInfo>();
                for (Item item : items) {
                    messages.add(GroupProtos.GroupMemberProto.newBuilder().setMsgId(item.msgId).setSenderId(item.senderId)
                            .setGroupId(item.targetId).setCreateTime(item.createTime)
                            .setPayload(GroupProtos.Payload.newBuilder().setJson(ByteString.copyFromUtf8(item.json)).build())
                            .build());
                    // Receipts are kept only for messages the user sent, keyed by message id.
                    if (item.senderId == uid) {
                        receipts.put(item.msgId, PushProtos.ReceiptInfo.newBuilder().setMsgId(item.msgId)
                                .setUnreceiptCnt(item.unreceiptCnt).build());
                    }
                }
                // An empty reply skips MessageCache but still marks the ids as fetched below.
                if (!messages.isEmpty()) {
                    MessageCache.getInstance().loadMessages(uid, messages, receipts, msgIds, needCleanIds).waitForCompletion();
                }
                // Reached only after the load returns, so an exception from parsing or loading
                // leaves the ids uncached and a later call asks for them again.
                cache.addAll(ids);
                return new Object[0];
            }

            @Override
            void done(int code, String message, Object[] result) {
                // The result array is not passed on; the callback gets the entity holding the
                // original, unfiltered id lists.
                callback.gotResult(code, message, entity);
            }
        }.execute();
    }

    /**
     * Gson fills these fields from the reply items by name.
     */
    private static final class Item {
        long msgId;
        long senderId;
        long targetId;
        long createTime;
        String json;
        int unreceiptCnt;
    }

    public abstract static class GetMessageContentCallback {
        public abstract void gotResult(int code, String message, ConvEntity convEntity);
    }

    public static final class ConvEntity {
        final String targetId;
        final List<Long> msgIds;
        final List<Long> excludeMsgIds;

        /**
         * Keeps the caller's list references as given, so later changes to those lists show in the
         * entity.
         */
        ConvEntity(String targetId, List<Long> msgIds, List<Long> excludeMsgIds) {
            this.targetId = targetId;
            this.msgIds = msgIds;
            this.excludeMsgIds = excludeMsgIds;
        }

        @Override
        public String toString() {
            return targetId + " " + msgIds + " " + excludeMsgIds;
        }
    }
}
