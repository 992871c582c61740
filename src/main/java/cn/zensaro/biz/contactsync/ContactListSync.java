/*
 * Applies a batch of contact and group list sync records. When isOffline is set,
 * processSyncPayload only captures a sync type from the payload, and finishSync starts a full list
 * fetch for that type and reports code 0. Otherwise processSyncPayload sorts the records by seqId
 * and folds each action into four disjoint-by-pair ID sets and a contact info map. finishSync then
 * requests user details and group info for those IDs and, once the replies settle, writes flags
 * chosen by the last seen type and invokes the callback. processSyncPayload must run first, since
 * finishSync reads the state it fills.
 */
package cn.zensaro.biz.contactsync;

import android.content.ContentValues;

import cn.zensaro.biz.httptask.task.GetBlackListTask;
import cn.zensaro.biz.httptask.task.GetBlockedGroupsTask;
import cn.zensaro.biz.httptask.task.GetFriendListTask;
import cn.zensaro.biz.httptask.task.GetGroupInfoListTask;
import cn.zensaro.biz.httptask.task.GetGroupInfoListTaskMng;
import cn.zensaro.biz.httptask.task.GetNoDisturbListTask;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.cache.HandledIdCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.db.GroupInfoTable;
import cn.zensaro.biz.UserSession;
import cn.zensaro.core.config.AppConfig;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.JsonUtils;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 联系人/群组列表同步事件处理（type 100 - 103）。
 **/
public class ContactListSync extends BaseOfflineHandler {
    /**
     * Set from the payload when offline; otherwise overwritten by each record, so the last record
     * in seqId order decides which flags finishSync writes.
     */
    private int syncType;
    //contact id
    private final Set<Long> addedUserIds = new LinkedHashSet<Long>();
    /**
     * User IDs whose latest action removed them; updateIdSets keeps each ID in at most one of this
     * set and addedUserIds.
     */
    private final Set<Long> removedUserIds = new LinkedHashSet<Long>();
    //contact info
    private final Map<Long, JsonModels.ContactInfoEntity> contactInfoMap = new HashMap<Long, JsonModels.ContactInfoEntity>();
    //group id
    private final Set<Long> disabledIds = new LinkedHashSet<Long>();
    /**
     * Group IDs whose latest action enabled them, kept apart from disabledIds in the same way.
     */
    private final Set<Long> enabledIds = new LinkedHashSet<Long>();

    /**
     * Offline mode returns after capturing the type, so no set or map is filled; online mode
     * builds the sets and map that finishSync applies.
     */
    @Override
    protected final void processSyncPayload(String payload, List<ContactRecord> records, int maxSequence) {
        if (isOffline) {
            Logger.debug(logTag, lookupStrings[7]);
            // A null payload leaves syncType at its earlier value, and a parse failure is logged
            // and leaves it unchanged too.
            if (payload != null) {
                try {
                    String[] split = payload.split("");
                    syncType = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    Logger.error(logTag, lookupStrings[2]);
                }
            }
            return;
        }

        // 按事件序号seqId稳定排序，同一用户的多条事件都保留并按发生顺序处理
        List<ContactRecord> sortedRecords = new ArrayList<ContactRecord>(records);
        // Sorting a copy leaves the caller's list order untouched.
        sortedRecords.sort(Comparator.comparingLong(ContactRecord::getSeqId));

        for (ContactRecord contactRecord : sortedRecords) {
            long ownerId = contactRecord.getOwnerId();

            // 跳过属于当前登录用户的记录
            if (UserSession.getUserId() == ownerId) {
                Logger.info(logTag, lookupStrings[6]);
                continue;
            }

            Logger.debug(logTag, lookupStrings[4] + contactRecord.getUsername() + lookupStrings[5] + contactRecord.getUserId() + lookupStrings[17] + contactRecord.getType() + lookupStrings[8] + contactRecord.getAction() + lookupStrings[11] + contactRecord.getPayload().toStringUtf8() + lookupStrings[9] + contactRecord.getUserIds());

            List<Long> userIds = contactRecord.getUserIds();
            // Records of type 100 then 102, for example, leave 102 for finishSync to act on.
            syncType = contactRecord.getType();
            // Actions not listed below change nothing beyond the syncType update above.
            switch (contactRecord.getAction()) {
                case 1:
                    // For type 103, actions 1 and 2 act on the group sets; for every other type
                    // they act on the user sets.
                    updateIdSets(isNotBlockedGroupType(syncType), true, userIds);
                    break;
                case 2:
                    updateIdSets(isNotBlockedGroupType(syncType), false, userIds);
                    break;
                case 5:
                case 31:
                    updateIdSets(true, true, userIds);
                    break;
                // Removing a user also drops any contact info collected earlier in this batch, so
                // finishSync does not write it.
                case 6:
                    updateIdSets(true, false, userIds);
                    for (Long uId : userIds) {
                        contactInfoMap.remove(uId);
                    }
                    break;
                case 7:
                    // Needs at least one user ID, because get(0) throws on an empty list.
                    updateIdSets(true, true, userIds);
                    // 只取第一个userId
                    long user_id = userIds.get(0);
                    final String payloadJson = contactRecord.getPayload().toStringUtf8();
                    JsonModels.ContactInfoEntity contactInfo = JsonUtils.fromExposedJsonClass(payloadJson, JsonModels.ContactInfoEntity.class);
                    // An entry already collected for this user is merged: only non-null memo_name
                    // and memo_others from the newer payload replace its fields, so a later record
                    // that omits a memo keeps the earlier one.
                    JsonModels.ContactInfoEntity parsedContactInfo = contactInfoMap.get(user_id);
                    if (parsedContactInfo != null) {
                        if (contactInfo.memo_name != null) {
                            parsedContactInfo.memo_name = contactInfo.memo_name;
                        }
                        if (contactInfo.memo_others != null) {
                            parsedContactInfo.memo_others = contactInfo.memo_others;
                        }
                    } else {
                        contactInfoMap.put(user_id, contactInfo);
                    }
                    break;
                case 32:
                    updateIdSets(true, false, userIds);
                    break;
                case 35:
                    // Actions 35 and 36 only set the session sync state to 1 or 0 and touch no ID
                    // set.
                    UserSession.setSyncState(1);
                    break;
                case 36:
                    UserSession.setSyncState(0);
                    break;

                // Actions 33 and 34 target the group sets whatever the type.
                case 33:
                    updateIdSets(false, true, userIds);
                    break;

                case 34:
                    updateIdSets(false, false, userIds);
                    break;
            }
        }
        Logger.debug(logTag, lookupStrings[15] + maxSequence + lookupStrings[10] + syncType + lookupStrings[13] + addedUserIds + lookupStrings[12] + removedUserIds + lookupStrings[14] + enabledIds + lookupStrings[3] + disabledIds + lookupStrings[16]);
    }

    /**
     * Reads syncType and the sets built by processSyncPayload for the same batch.
     */
    @Override
    protected final void finishSync(List<ContactRecord> records, final BasicCallback callback) {
        if (isOffline) {
            Logger.debug(logTag, lookupStrings[0] + syncType);
            // Types outside 100 to 103 start no task, but the callback below still gets code 0.
            switch (syncType) {
                case 100:
                    new GetFriendListTask(null, false).execute();
                    break;
                case 101:
                    new GetBlackListTask(null, false).execute();
                    break;
                case 102:
                    new GetNoDisturbListTask(false)
                            .execute();
                    break;
                case 103:
                    new GetBlockedGroupsTask(null, false).execute();
                    break;
            }
            CallbackDispatcher.invokeCallback(callback, 0, lookupStrings[1]);
        } else {
            // Added IDs come before removed ones, and each list feeds a single request.
            List<Long> contactIds = new ArrayList<Long>(addedUserIds);
            contactIds.addAll(removedUserIds);

            List<Long> groupIds = new ArrayList<Long>(enabledIds);
            groupIds.addAll(disabledIds);

            // With nothing to fetch, the callback fires at once with code 0 and no flags are
            // written.
            if (contactIds.isEmpty() && groupIds.isEmpty()) {
                CallbackDispatcher.invokeCallback(callback, 0, lookupStrings[1]);
                return;
            }

            // 两个请求都发出时，等两者都答复后只应用一次、回调一次；先失败的那个立即回调
            final AtomicInteger pending = new AtomicInteger(contactIds.isEmpty() || groupIds.isEmpty() ? 1 : 2);
            // pending counts the successful replies still awaited: 2 when both requests go out, 1
            // when only one does.
            if (!contactIds.isEmpty()) {
                // 获取联系人详细信息
                UserLookup.updateContacts(contactIds, new UserLookup.ContactUpdateCallback() {
                    @Override
                    public final void gotResult(int resultCode, String resultMessage, List<String> uIdList) {
                        // Trace with both requests: the first success takes pending from 2 to 1
                        // and returns; the second takes it to 0 and applies. If one fails first,
                        // getAndSet(0) returns 2, so it reports the failure, and the later reply
                        // sees 0 or -1 and returns. If one succeeded first and the other then
                        // fails, getAndSet returns 1, so the failure is still reported once.
                        if (resultCode != 0 ? pending.getAndSet(0) <= 0 : pending.decrementAndGet() != 0) {
                            return;
                        }
                        if (resultCode == 0) {
                            ContentValues values = new ContentValues();
                            // Flags follow the final syncType rather than each record's type; a
                            // type outside 100 to 103 writes nothing but still reports the result.
                            switch (syncType) {
                                case 103:
                                    // The same ContentValues is reused, so the second put replaces
                                    // the value under the same key: enabled groups get 1 and
                                    // disabled groups get 0.
                                    values.put(lookupStrings[18], 1);
                                    GroupInfoTable.updateFlags(enabledIds, values);
                                    values.put(lookupStrings[18], 0);
                                    GroupInfoTable.updateFlags(disabledIds, values);
                                    break;
                                case 102:
                                    // Type 102 marks users and groups together: added users
                                    // starred, removed users unstarred, then a second group column
                                    // set to 1 or 0.
                                    UserInfoManager.getInstance().setStarredForAll(addedUserIds, true);
                                    UserInfoManager.getInstance().setStarredForAll(removedUserIds, false);
                                    values.put(lookupStrings[19], 1);
                                    GroupInfoTable.updateFlags(enabledIds, values);
                                    values.put(lookupStrings[19], 0);
                                    GroupInfoTable.updateFlags(disabledIds, values);
                                    break;
                                case 101:
                                    UserInfoManager.getInstance().setBlockedForAll(addedUserIds, true);
                                    UserInfoManager.getInstance().setBlockedForAll(removedUserIds, false);
                                    break;
                                case 100:
                                    // Merged contact infos are written first, then notes are
                                    // cleared for users removed in this batch.
                                    UserInfoManager.getInstance().updateContactInfos(contactInfoMap);
                                    UserInfoManager.getInstance().clearNotes(removedUserIds);
                                    break;
                            }
                        }
                        // Reached only by the reply that brought the count to zero or by the first
                        // failure, so the callback runs once.
                        CallbackDispatcher.invokeCallback(callback, resultCode, resultMessage);
                    }
                });

            }
            if (!groupIds.isEmpty()) {
                // 获取群信息
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> groupInfoMap = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
                for (long groupId : groupIds) {
                    // Each entry carries just the group ID, with null for the rest.
                    groupInfoMap.put(groupId, new GetGroupInfoListTaskMng.GroupEntity(groupId, null));
                }
                new GetGroupInfoListTask(AppConfig.getAppKey(), groupInfoMap, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
                    @Override
                    public final void gotResult(int resultCode, String resultMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result) {
                        // Same gate as the contact reply and the same pending counter, so
                        // whichever reply arrives last applies the flags for both.
                        if (resultCode != 0 ? pending.getAndSet(0) <= 0 : pending.decrementAndGet() != 0) {
                            return;
                        }
                        if (resultCode == 0) {
                            ContentValues values = new ContentValues();
                            switch (syncType) {
                                case 103:
                                    values.put(lookupStrings[18], 1);
                                    GroupInfoTable.updateFlags(enabledIds, values);
                                    values.put(lookupStrings[18], 0);
                                    GroupInfoTable.updateFlags(disabledIds, values);
                                    break;
                                case 102:
                                    UserInfoManager.getInstance().setStarredForAll(addedUserIds, true);
                                    UserInfoManager.getInstance().setStarredForAll(removedUserIds, false);
                                    values.put(lookupStrings[19], 1);
                                    GroupInfoTable.updateFlags(enabledIds, values);
                                    values.put(lookupStrings[19], 0);
                                    GroupInfoTable.updateFlags(disabledIds, values);
                                    break;
                                case 101:
                                    UserInfoManager.getInstance().setBlockedForAll(addedUserIds, true);
                                    UserInfoManager.getInstance().setBlockedForAll(removedUserIds, false);
                                    break;
                                case 100:
                                    UserInfoManager.getInstance().updateContactInfos(contactInfoMap);
                                    UserInfoManager.getInstance().clearNotes(removedUserIds);
                                    break;
                            }
                        }
                        CallbackDispatcher.invokeCallback(callback, resultCode, resultMessage);
                    }
                }, false).execute();
            }
        }
        // Runs in both modes right after the tasks are started, before any reply arrives.
        HandledIdCache.getInstance().addRecords(0L, records);
    }

    /**
     * Moves each ID to the set for its latest action by removing it from the opposite set and then
     * adding it here. For example, an add and then a remove of user 5 leaves 5 only in
     * removedUserIds. Re-adding an ID already present keeps its first position in the
     * LinkedHashSet.
     */
    private void updateIdSets(boolean forUsers, boolean added, List<Long> idList) {
        if (forUsers && added) {
            removedUserIds.removeAll(idList);
            addedUserIds.addAll(idList);
        } else if (forUsers) {
            removedUserIds.addAll(idList);
            addedUserIds.removeAll(idList);
        } else if (added) {
            disabledIds.removeAll(idList);
            enabledIds.addAll(idList);
        } else {
            disabledIds.addAll(idList);
            enabledIds.removeAll(idList);
        }
    }

    /**
     * Inclusive range that accepts exactly 100, 101, 102 and 103.
     */
    static boolean isContactType(int type) {
        return 100 <= type && type <= 103;
    }

    /**
     * Sends actions 1 and 2 to the user sets for types 100 to 102 and to the group sets for 103.
     */
    private static boolean isNotBlockedGroupType(int type) {
        return 103 != type;
    }

    // 字符串在运行时解码
    private static final String[] lookupStrings = decodeAll(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

    private static final String logTag = ContactListSync.class.getSimpleName();

    /**
     * XORs each character with a key that repeats every five positions and interns the result; a
     * zero-length input skips the loop.
     */
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            if (chars.length > 0) do {
                chars[pos] ^= xorKey(pos);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Position 7, for example, gives 7 % 5 = 2, so that character is XORed with 68.
     */
    private static int xorKey(int pos) {
        switch (pos % 5) {
            case 0:
                return 75;
            case 1:
                return 110;
            case 2:
                return 68;
            case 3:
                return 3;
            default:
                return 100;
        }
    }
}
