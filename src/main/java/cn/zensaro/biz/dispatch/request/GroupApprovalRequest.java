/*
 * Answers a batch of group approval events in one request, sending each event's id and group id.
 */
package cn.zensaro.biz.dispatch.request;

import cn.jpush.im.android.api.event.GroupApprovalEvent;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class GroupApprovalRequest extends JsonRequest {
    @Expose
    List<Long> eventIds = new ArrayList<>();
    @Expose
    List<Long> groupIds = new ArrayList<>();

    public GroupApprovalRequest(Collection<GroupApprovalEvent> groupApprovalEvents, long userId, long requestId) {
        super(Commands.GROUP_APPROVAL, userId, requestId);
        // Builds two parallel lists, so entry i of eventIds and entry i of groupIds come from the
        // same event; an empty collection sends two empty lists.
        for (GroupApprovalEvent event : groupApprovalEvents) {
            eventIds.add(event.getEventId());
            groupIds.add(event.getGid());
        }
    }
}
