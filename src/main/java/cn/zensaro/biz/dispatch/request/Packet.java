/*
 * Holds one command frame: command number, version, uid, app key and body, plus a reply status and
 * protobuf metadata.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.dispatch.proto.PacketHeader;
import com.google.protobuf.ByteString;

import java.io.Serializable;

// One frame of the IM wire; it goes over the socket by java.io serialization (PendingRequest / ReceivedPacket).
public final class Packet implements Serializable {
    public final long uid;
    /**
     * Defaults to code 0 with an empty message; it is public and non-final, so a received reply's
     * status can replace it.
     */
    public Status status = new Status(0, ByteString.EMPTY);
    private final int command;
    private final int version;
    private final String appKey;
    /**
     * JsonRequest writes a UTF-8 ByteString here; JsonRequest.onResponse checks the type before
     * use, and SendMessageRequest casts it.
     */
    private final Object body;
    /**
     * Starts as an empty PacketMeta and has no setter.
     */
    private PacketHeader.PacketMeta meta = PacketHeader.PacketMeta.newBuilder().build();

    public Packet(int command, int version, long uid, String appKey, Object body) {
        this.command = command;
        this.version = version;
        this.uid = uid;
        this.appKey = appKey;
        this.body = body;
    }

    public int getCommand() {
        return command;
    }

    public int getVersion() {
        return version;
    }

    public String getAppKey() {
        return appKey;
    }

    public Object getBody() {
        return body;
    }

    public PacketHeader.PacketMeta getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        // Leaves out appKey and meta; body prints through its own toString.
        return "Packet{command=" + command + ", version=" + version + ", uid=" + uid + ", code=" + status.getCode() + ", body=" + body + "}";
    }

    public static final class Status implements Serializable {
        private final int code;
        private final ByteString message;

        public Status(int code, ByteString message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public ByteString getMessage() {
            return message;
        }
    }
}
