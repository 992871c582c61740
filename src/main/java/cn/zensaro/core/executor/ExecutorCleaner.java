package cn.zensaro.core.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Holds the database executor; clean() drops the tasks still queued on it.
public class ExecutorCleaner {
    /**
     * One thread and an unbounded queue: tasks run one at a time, in submission order.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public static void clean() {
        // Drops only queued tasks. One already running goes on.
        executor.getQueue().clear();
    }
}
