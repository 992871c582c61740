/*
 * Holds the schema statements; each uses IF NOT EXISTS, so running them against a database that
 * already has the tables changes nothing.
 */
package cn.zensaro.biz.storage.tables;

public final class TableCreator {
    public static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS group_info (group_id INTEGER PRIMARY KEY, name TEXT, description TEXT, level INTEGER,"
                    + " status INTEGER, avatar TEXT, max_member_count INTEGER, type INTEGER, no_disturb INTEGER, blocked INTEGER)",
            "CREATE TABLE IF NOT EXISTS group_announcement (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, ref INTEGER, flag INTEGER, data TEXT)",
            "CREATE TABLE IF NOT EXISTS id_store (key TEXT, id INTEGER, value INTEGER)"};

    // A group's member table.
    public static String createTableSql(String tableName) {
        // tableName is pasted into the SQL unquoted, so it must be a valid SQLite identifier; each
        // member is one row keyed by uid.
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (uid INTEGER PRIMARY KEY, type INTEGER, keep_silence INTEGER, nickname TEXT, join_time INTEGER)";
    }
}
