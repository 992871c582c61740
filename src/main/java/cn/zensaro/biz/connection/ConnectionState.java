package cn.zensaro.biz.connection;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.dispatch.PendingRequest;
import cn.zensaro.biz.dispatch2.PendingCache;
import cn.zensaro.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

// The one TCP connection to the IM server: frames are serial, length, bytes both ways.
public final class ConnectionState {
    private static final String TAG = "ConnectionState";
    /**
     * Guarded by the class lock together with out; both are null while there is no connection.
     */
    private static Socket socket;
    private static DataOutputStream out;

    public interface Listener {
        void onPrepared();
    }

    // Writes one frame, opening the connection (and its reader) first if there is none.
    public static synchronized void send(PendingRequest request) throws IOException {
        // The first send opens the connection; because this runs under the class lock, concurrent
        // sends share one socket.
        if (socket == null) {
            final Socket s = new Socket(AppContext.host, AppContext.port);
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // The reader is given this socket itself, so when an old reader ends it closes only
            // its own socket and leaves a newer one in place.
            Thread reader = new Thread(() -> read(s), "im-reader");
            // A daemon thread, so a blocked read does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        }
        byte[] bytes = request.toBytes();
        try {
            // Frame layout: an 8-byte request id, a 4-byte length, then the bytes; a 10-byte
            // payload takes 22 bytes on the wire.
            out.writeLong(request.getRequestId());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // A failed write drops the connection so that the next send opens a new one.
            close(socket);
            throw e;
        }
    }

    private static void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                long serial = in.readLong();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                try {
                    PendingCache.dispatchPacket(100, serial, bytes);
                } catch (RuntimeException e) {
                    // a frame whose handling fails must not end the reader: the later replies still come on it
                    Logger.error(TAG, "frame " + serial + " not handled", e);
                }
            }
        } catch (IOException e) {
            Logger.debug(TAG, "connection closed: " + e);
        }
        close(s);
    }

    private static synchronized void close(Socket s) {
        // Fields are cleared only if s is still the current socket, so closing a replaced socket
        // leaves the newer connection alone.
        if (socket == s) {
            socket = null;
            out = null;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // The server bound this connection to uid when it accepted the login, so it is ready as the reply is read.
    public static void prepare(long uid, Listener listener) {
        Logger.debug(TAG, "prepared for " + uid);
        listener.onPrepared();
    }

    public static synchronized void reset() {
        if (socket != null) {
            close(socket);
        }
    }
}
