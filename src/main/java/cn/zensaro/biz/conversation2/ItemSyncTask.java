package cn.zensaro.biz.conversation2;

import cn.zensaro.core.config.AppConfig;

import java.util.concurrent.atomic.AtomicReference;

// One item (conversation) of a sync; reports its end to the sync's listener.
public abstract class ItemSyncTask {
    protected final String targetId;
    protected final SyncListener listener;
    /**
     * Starts as the app key configured when the task is built; later config changes do not reach
     * it.
     */
    protected final AtomicReference<String> appKey = new AtomicReference<String>(AppConfig.getAppKey());

    protected ItemSyncTask(String targetId, SyncListener listener) {
        this.targetId = targetId;
        this.listener = listener;
    }

    protected abstract void execute();
}
