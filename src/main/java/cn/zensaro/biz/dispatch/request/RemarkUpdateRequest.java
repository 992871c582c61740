/*
 * Sets a note on a user: the body carries userId, noteType and the note text, while uid is the
 * target.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;

public final class RemarkUpdateRequest extends JsonRequest {
    @Expose
    long userId;
    @Expose
    long noteType;
    @Expose
    String note;

    public RemarkUpdateRequest(long userId, long noteType, String note, long requestId, long uid) {
        super(Commands.REMARK_UPDATE, uid, requestId);
        this.userId = userId;
        this.noteType = noteType;
        this.note = note;
    }
}
