package cn.zensaro.biz.sync.util;

import java.util.Collections;
import java.util.List;

// SQL of a conversation's secondary table: the ids and times of its synced online messages.
public final class MessageSyncUtil {
    public static List<String> buildStatements(String tableName) {
        // msg_id is the primary key, so each message id is stored once per table.
        return Collections.singletonList("CREATE TABLE IF NOT EXISTS " + tableName
                + " (msg_id INTEGER PRIMARY KEY, create_time INTEGER)");
    }
}
