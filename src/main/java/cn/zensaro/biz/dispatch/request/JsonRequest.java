package cn.zensaro.biz.dispatch.request;

import bolts.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.ByteString;

// A request whose body is its @Expose fields as JSON; its reply completes the callback with the reply's value.
abstract class JsonRequest extends BaseRequest {
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    JsonRequest(int type, long targetId, long requestId) {
        super(type, targetId, requestId);
    }

    Packet buildPacket(long targetUid, String appKey) {
        return jsonPacket(this, targetUid, appKey);
    }

    // the packet of any request whose body is its @Expose fields
    static Packet jsonPacket(BaseRequest request, long targetUid, String appKey) {
        // toJson uses the request's runtime class, so subclass fields are included; the body is
        // that JSON as UTF-8 bytes.
        return new Packet(request.type, 1, targetUid, appKey, ByteString.copyFromUtf8(GSON.toJson(request)));
    }

    public void execute() {
        notifyCallback(871201, "");
    }

    public void fail(String desc) {
        notifyCallback(871300, desc);
    }

    public void onResponse(Packet packet) {
        final int code = packet.status.getCode();
        final String message = packet.status.getMessage().toStringUtf8();
        // A body that is not a ByteString is treated as empty, so result sees no JSON.
        final ByteString body = packet.getBody() instanceof ByteString ? (ByteString) packet.getBody() : ByteString.EMPTY;
        // result runs in the background; the callback then runs on getExecutor() with the reply's
        // code and message, whatever result returns.
        Task.callInBackground(() -> result(code, body)).continueWith(task -> {
            notifyCallback(code, message, task.getResult());
            return null;
        }, getExecutor());
    }

    // What the caller's callback gets besides code and message: the reply's JSON, when there is one.
    Object result(int code, ByteString body) {
        return body.isEmpty() ? null : body.toStringUtf8();
    }
}
