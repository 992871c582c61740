package cn.zensaro.biz.dispatch;

import cn.zensaro.biz.dispatch.request.Packet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

// A frame read from the socket; the Packet is rebuilt from its bytes, or null when they do not hold one.
public final class ReceivedPacket {
    private final long serial;
    private Packet packet;

    public ReceivedPacket(long serial, ByteBuffer buffer) {
        this.serial = serial;
        // Takes every remaining byte, leaving the buffer's position at its limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            packet = (Packet) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            packet = null;
        }
    }

    public Packet getPacket() {
        return packet;
    }

    @Override
    public String toString() {
        // Shows packet=null when the frame held no readable Packet.
        return "ReceivedPacket{serial=" + serial + ", packet=" + packet + "}";
    }
}
