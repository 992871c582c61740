package cn.zensaro.biz.conversation2;

// Told by each item task of a sync when it has finished, with its result code.
public interface SyncListener {
    /**
     * Called once per item task; codes 0 and -100 are not counted as failures.
     */
    void onComplete(int code);
}
