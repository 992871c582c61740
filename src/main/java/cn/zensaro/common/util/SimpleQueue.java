/*
 * First-in, first-out queue guarded by the instance lock; size mirrors the item count after each
 * change so it can be read without locking.
 */
package cn.zensaro.common.util;

import java.util.LinkedList;

public final class SimpleQueue {
    public volatile int size;
    private final LinkedList<Object> items = new LinkedList<>();

    public synchronized void add(Object item) {
        items.add(item);
        size = items.size();
    }

    public synchronized Object poll() {
        // null when empty.
        Object item = items.poll();
        size = items.size();
        return item;
    }

    public synchronized boolean isNotEmpty() {
        return !items.isEmpty();
    }

    public synchronized void clear() {
        items.clear();
        size = 0;
    }
}
