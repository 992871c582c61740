package cn.zensaro.biz.event.offline.group;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.conversation.InternalGroupApprovalEvent;
import cn.zensaro.biz.event.proto.message.ContactRecord;
import cn.zensaro.reflect.EventBus;

// Event 87: an application to join the group (msgId its event id, the sender the applicant, the members
// the users to add, the extra the reason) reaches the owner and keepers as a GroupApprovalEvent.
public class GroupJoinApplicationHandler extends EventHandler {

    public GroupJoinApplicationHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void perform() {
        // Captured as final so the lookup callback, which may run later, can read the record.
        final ContactRecord record = event;
        UserLookup.getUserInfo(record.getFromUid(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int code, String message, UserInfo info) {
                // Posted even when the lookup fails; the applicant's user name and app key are
                // then null.
                EventBus.getInstance().post(new InternalGroupApprovalEvent(record.getMsgId(), record.getGroupId(),
                        GroupApprovalEvent.Type.apply_join_group, record.getExtra().toStringUtf8(), record.getFromUid(),
                        info == null ? null : info.getUserName(), info == null ? null : info.getAppKey(), record.getMemberUids()));
            }
        });
    }
}
