package cn.zensaro.biz.download;

import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The downloads under way: the holders waiting for each message's file.
public final class ResourceManager {
    private static ResourceManager instance;
    private final Map<String, List<MediaDownloader>> requests = new HashMap<>();

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    private static String requestKey(ConversationMessage message, String key, boolean thumbnail) {
        return CryptoUtil.buildMessageKey(message) + key + thumbnail;
    }

    // true for the first holder of a file: that one downloads it, the others wait for it
    public synchronized boolean addRequest(ConversationMessage message, String key, boolean thumbnail, MediaDownloader holder) {
        String requestKey = requestKey(message, key, thumbnail);
        List<MediaDownloader> holders = requests.get(requestKey);
        if (holders == null) {
            holders = new ArrayList<>();
            requests.put(requestKey, holders);
        }
        holders.add(holder);
        return holders.size() == 1;
    }

    public synchronized List<MediaDownloader> takeRequests(ConversationMessage message, String key, boolean thumbnail) {
        return requests.remove(requestKey(message, key, thumbnail));
    }

    public synchronized void clear() {
        requests.clear();
    }
}
