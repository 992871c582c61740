package imserver;

import cn.zensaro.biz.dispatch.request.Packet;
import cn.zensaro.core.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

// Stands in for the IM server, which cannot be had: one process-local server on AppConfig's host and port that
// speaks the SDK's wire (frames of serial, length, a serialized Packet), answers each request command (Handlers)
// from the in-memory Store, and pushes messages and events to the connected users they concern.
public final class ImServer {
    public static volatile Store store = new Store(); // read once per request; both sides lock it while they use it
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    private static final AtomicLong pushSerial = new AtomicLong();
    private static ServerSocket server;

    static final class Conn {
        final Socket socket;
        final DataOutputStream out;
        volatile long uid, loginTime;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void write(long serial, Packet packet) throws IOException {
            ImServer.write(out, serial, packet);
        }
    }

    // one frame of the wire: serial, length, the serialized Packet
    public static void write(DataOutputStream out, long serial, Packet packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
            o.writeObject(packet);
        }
        out.writeLong(serial);
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final ServerSocket s = new ServerSocket(port(), 50, InetAddress.getByName(AppConfig.get("host")));
        try {
            HttpApi.start();
        } catch (IOException e) {
            s.close();
            throw e;
        }
        server = s;
        daemon(() -> {
            try {
                while (true) {
                    Conn c = new Conn(s.accept());
                    conns.add(c);
                    daemon(() -> serve(c));
                }
            } catch (IOException closed) {
            }
        });
    }

    public static synchronized void stop() throws IOException {
        HttpApi.stop();
        if (server != null) {
            server.close();
            server = null;
        }
        for (Conn c : conns) {
            c.socket.close();
        }
        conns.clear();
    }

    public static int port() {
        return Integer.parseInt(AppConfig.get("port"));
    }

    // Sends a push (a fresh negative serial, never a request id) to every connection of uid; false if none.
    public static boolean push(long uid, int command, Object body) {
        boolean sent = false;
        for (Conn c : conns) {
            if (c.uid == uid && uid != 0) {
                try {
                    c.write(-pushSerial.incrementAndGet(), new Packet(command, 1, uid, AppConfig.getAppKey(), body));
                    sent = true;
                } catch (IOException e) {
                    conns.remove(c);
                }
            }
        }
        return sent;
    }

    private static void serve(Conn c) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()))) {
            while (true) {
                long serial = in.readLong();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                Packet request;
                try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    request = (Packet) o.readObject();
                }
                Packet reply = Handlers.handle(c, request);
                if (reply != null) {
                    c.write(serial, reply);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            conns.remove(c);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "imserver");
        t.setDaemon(true);
        t.start();
    }
}
