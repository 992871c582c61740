package cn.zensaro.biz.conversation2;

// Command 63: contact and group list changes pushed while online.
public final class ContactSyncManager extends RecordSyncTask {
    /**
     * Lazily created once per process; getInstance is synchronized so two threads cannot build two
     * instances.
     */
    private static ContactSyncManager instance;

    public static synchronized ContactSyncManager getInstance() {
        if (null == instance) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    private ContactSyncManager() {
        super(false);
    }
}
