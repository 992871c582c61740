/*
 * Hands out a pool with a fixed three worker threads, typed as ThreadPoolExecutor.
 */
package cn.zensaro.media.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class ExecutorFactory {

    public static ThreadPoolExecutor create() {
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    }
}
