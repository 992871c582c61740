package cn.zensaro.biz.conversation2;

// Command 60: what was missed while offline (offline messages become one OfflineMessageEvent per
// conversation, changed contact lists are fetched again).
public final class PollManager extends RecordSyncTask {
    private static PollManager instance;

    /**
     * Lazily creates the one shared instance; synchronized, so two first calls cannot build two.
     */
    public static synchronized PollManager getInstance() {
        if (null == instance) {
            instance = new PollManager();
        }
        return instance;
    }

    private PollManager() {
        super(true);
    }
}
