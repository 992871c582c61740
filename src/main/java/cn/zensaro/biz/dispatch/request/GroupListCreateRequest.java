/*
 * Creates a group of a given type with an initial user list and a name; on code 0 the reply body
 * is parsed as a long id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;
import java.util.List;

public final class GroupListCreateRequest extends JsonRequest {
    @Expose
    long groupType;
    @Expose
    List<Long> userIds;
    @Expose
    String name;

    public GroupListCreateRequest(long groupType, List<Long> userIds, String name, long requestId, long userId) {
        super(Commands.GROUP_LIST_CREATE, userId, requestId);
        this.groupType = groupType;
        this.userIds = userIds;
        this.name = name;
    }

    /**
     * A non-numeric body makes Long.valueOf throw inside the background task that runs this
     * method.
     */
    Object result(int code, ByteString body) {
        return code == 0 ? Long.valueOf(body.toStringUtf8()) : null;
    }
}
