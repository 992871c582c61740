/*
 * Uploads file bytes inside the JSON body as Base64, with a flag saying whether they are an image.
 */
package cn.zensaro.biz.dispatch.request;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

import java.util.Base64;

public final class UploadFileRequest extends JsonRequest {
    @Expose
    boolean image;
    @Expose
    String data;

    public UploadFileRequest(long userId, long requestId, boolean asImage, ByteString data) {
        super(Commands.UPLOAD_FILE, userId, requestId);
        this.image = asImage;
        // Example: the bytes 01 02 03 become "AQID".
        this.data = Base64.getEncoder().encodeToString(data.toByteArray());
    }

    // the stored file's key
    Object result(int code, ByteString body) {
        // Returns the raw body whatever the code, even when it is empty.
        return body;
    }
}
