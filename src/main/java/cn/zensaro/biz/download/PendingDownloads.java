/*
 * Groups downloaders by message, key and thumbnail flag, so one file is fetched only once.
 * addRequest queues a downloader and tells only the first one to start, and takeRequests removes
 * and returns the whole queue when that download ends. One lazily created instance holds the map,
 * and every method that touches it is synchronized.
 */
package cn.zensaro.biz.download;

import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The downloads under way: the downloaders waiting for each message's file.
public final class PendingDownloads {
    private static PendingDownloads instance;
    private final Map<String, List<MediaDownloader>> requests = new HashMap<>();

    public static synchronized PendingDownloads getInstance() {
        if (instance == null) {
            instance = new PendingDownloads();
        }
        return instance;
    }

    /**
     * Joins the message key, the key and "true" or "false", so one message asked for with and
     * without a thumbnail gets two separate entries.
     */
    private static String requestKey(ConversationMessage message, String key, boolean thumbnail) {
        return CryptoUtil.buildMessageKey(message) + key + thumbnail;
    }

    // true for the first downloader of a file: that one downloads it, the others wait for it
    public synchronized boolean addRequest(ConversationMessage message, String key, boolean thumbnail, MediaDownloader downloader) {
        String requestKey = requestKey(message, key, thumbnail);
        List<MediaDownloader> downloaders = requests.get(requestKey);
        if (downloaders == null) {
            downloaders = new ArrayList<>();
            requests.put(requestKey, downloaders);
        }
        downloaders.add(downloader);
        // Example: a second downloader for the same file makes the size 2, so it gets false and
        // waits.
        return downloaders.size() == 1;
    }

    public synchronized List<MediaDownloader> takeRequests(ConversationMessage message, String key, boolean thumbnail) {
        // Returns null when nothing is queued for that key; after removal, the next addRequest for
        // it starts a fresh download.
        return requests.remove(requestKey(message, key, thumbnail));
    }

    public synchronized void clear() {
        requests.clear();
    }
}
