/*
 * Fetches group info from the start value onward, with queryType passed through; neither value is
 * checked here.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class GroupInfoRequest extends JsonRequest {
    @Expose
    long start;
    @Expose
    int queryType;

    public GroupInfoRequest(long start, int queryType, long requestId, long userId) {
        super(Commands.GROUP_INFO, userId, requestId);
        this.start = start;
        this.queryType = queryType;
    }
}
