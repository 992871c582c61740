package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class BlacklistAddRequest extends JsonRequest {
    @Expose
    long userId;

    public BlacklistAddRequest(long userId, long requestId, long uid) {
        super(Commands.BLACKLIST_ADD, uid, requestId);
        this.userId = userId;
    }
}
