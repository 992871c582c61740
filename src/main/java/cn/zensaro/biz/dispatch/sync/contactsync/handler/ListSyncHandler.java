/*
 * For this sync type, fetches the named groups' infos in one GetGroupInfoListTask and completes
 * the sync callback with the task's code and message.
 */
package cn.zensaro.biz.dispatch.sync.contactsync.handler;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.biz.httptask.task.GetGroupInfoListTask;
import cn.zensaro.biz.httptask.task.GetGroupInfoListTaskMng;
import cn.zensaro.core.config.AppConfig;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Sync type 201: the named groups' infos.
public class ListSyncHandler extends SyncHandler {
    public ListSyncHandler(List<ContactRecord> records) {
        super(records);
    }

    @Override
    protected final void fetch(List<Long> ids, final BasicCallback callback) {
        // The LinkedHashMap keeps the ids in the order SyncHandler collected them, and each
        // GroupEntity is built with only its id and null.
        Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
        for (long groupId : ids) {
            groups.put(groupId, new GetGroupInfoListTaskMng.GroupEntity(groupId, null));
        }
        new GetGroupInfoListTask(AppConfig.getAppKey(), groups, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
            @Override
            public final void gotResult(int code, String message, Map<Long, GetGroupInfoListTaskMng.GroupEntity> result) {
                // The returned group map is not used; only code and message go on to the caller.
                CallbackDispatcher.invokeCallback(callback, code, message);
            }
        }, false).execute();
    }
}
