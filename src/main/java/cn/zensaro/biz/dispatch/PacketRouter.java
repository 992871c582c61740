/*
 * Static helpers: one reads a received packet's status to decide whether to reconnect, the other
 * sends an acknowledgement on the shared connection.
 */
package cn.zensaro.biz.dispatch;

import cn.zensaro.biz.connection.ConnectionState;
import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.log.Logger;

import java.io.IOException;

public final class PacketRouter {

    // 800013 / 800016: the server no longer holds this login (see BaseRequest.handleResponse)
    public static boolean shouldReconnect(ReceivedPacket received) {
        Packet packet = received.getPacket();
        // A frame that did not deserialize, or a packet of version 2, never asks for a reconnect,
        // whatever its status code.
        if (packet == null || packet.getVersion() == 2) {
            return false;
        }
        int code = packet.status.getCode();
        return code == 800013 || code == 800016;
    }

    public static void acknowledge(long serial, Packet packet) {
        try {
            ConnectionState.send(new PendingRequest(serial, packet));
        } catch (IOException e) {
            // A failed ack is only logged and is never retried.
            Logger.warn("PacketRouter", "ack failed", e);
        }
    }
}
