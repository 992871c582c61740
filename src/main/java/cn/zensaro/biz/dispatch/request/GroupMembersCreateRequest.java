/*
 * Creates a group of groupType with a flag and an initial collection of users; a zero code turns
 * the reply body into a Long.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import java.util.Collection;

public final class GroupMembersCreateRequest extends JsonRequest {
    @Expose
    long groupType;
    @Expose
    long flag;
    @Expose
    Collection<Long> userIds;

    public GroupMembersCreateRequest(long groupType, long flag, Collection<Long> userIds, long userId, long requestId) {
        super(Commands.GROUP_MEMBERS_CREATE, userId, requestId);
        this.groupType = groupType;
        this.flag = flag;
        this.userIds = userIds;
    }

    /**
     * Example: code 0 with body "77" gives 77L; any other code gives null.
     */
    Object result(int code, ByteString body) {
        return code == 0 ? Long.valueOf(body.toStringUtf8()) : null;
    }
}
