/*
 * Sends a FileInfo to the server under FORWARD_MESSAGE; Gson applies the same @Expose filter to
 * FileInfo's own fields.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.login.model.FileInfo;
import com.google.gson.annotations.Expose;

public final class ForwardMessageRequest extends JsonRequest {
    @Expose
    FileInfo fileInfo;

    public ForwardMessageRequest(long userId, FileInfo fileInfo, long requestId) {
        super(Commands.FORWARD_MESSAGE, userId, requestId);
        this.fileInfo = fileInfo;
    }
}
