package cn.zensaro.biz.dispatch;

import cn.zensaro.biz.connection.ConnectionState;
import cn.zensaro.biz.dispatch.request.BaseRequest;
import cn.zensaro.core.config.AppConfig;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.ResultCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Sends the requests' packets on the connection one after another, off the caller's thread.
public final class RequestQueue {
    /**
     * A single daemon thread sends packets in enqueue order and does not keep the process alive.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-writer");
        t.setDaemon(true);
        return t;
    });

    public static void enqueue(final BaseRequest request, final ResultCallback cancelChecker) {
        writer.execute(() -> {
            // The packet is built on the writer thread, with the app key read at send time rather
            // than at enqueue time.
            PendingRequest pending = request.toPacket(AppConfig.getAppKey());
            // a cancelled send ends unanswered, as one that cannot be written does, so its send task finishes
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                request.execute();
                return;
            }
            // A request that builds no packet is dropped without onStart or execute.
            if (pending.getPacket() == null) {
                return;
            }
            // Called before the write, so a failed write reaches execute only after onStart.
            request.onStart();
            try {
                ConnectionState.send(pending);
            } catch (IOException e) {
                Logger.warn("RequestQueue", "send failed", e);
                request.execute();
            }
        });
    }
}
