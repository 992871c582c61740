package cn.zensaro.biz.dispatch;

import cn.zensaro.biz.dispatch.request.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

// A request's packet ready for the socket: the request id goes with the frame as its serial.
public final class PendingRequest {
    private final long requestId;
    private final Packet packet;

    public PendingRequest(long requestId, Packet packet) {
        this.requestId = requestId;
        this.packet = packet;
    }

    public long getRequestId() {
        return requestId;
    }

    public Packet getPacket() {
        return packet;
    }

    /**
     * Only the packet is written; requestId is not part of the bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffer into bytes, so toByteArray must come after the try
        // block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(packet);
        }
        return bytes.toByteArray();
    }
}
