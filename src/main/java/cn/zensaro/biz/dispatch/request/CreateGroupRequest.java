/*
 * Creates a group from its name, description, type, member cap, flag and avatar; on code 0 the
 * reply body is the new group's id.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class CreateGroupRequest extends JsonRequest {
    @Expose
    String name;
    @Expose
    String desc;
    /**
     * Boxed, so a null groupType is left out of the JSON, because Gson skips null fields by
     * default.
     */
    @Expose
    Integer groupType;
    @Expose
    int maxMemberCount;
    @Expose
    int flag;
    @Expose
    String avatar;

    public CreateGroupRequest(String name, String desc, Integer groupType, int maxMemberCount, int flag, String avatar, long requestId, long userId) {
        super(Commands.CREATE_GROUP, userId, requestId);
        this.name = name;
        this.desc = desc;
        this.groupType = groupType;
        this.maxMemberCount = maxMemberCount;
        this.flag = flag;
        this.avatar = avatar;
    }

    /**
     * Example: body "123" yields 123L.
     */
    Object result(int code, ByteString body) {
        return code == 0 ? Long.valueOf(body.toStringUtf8()) : null;
    }
}
