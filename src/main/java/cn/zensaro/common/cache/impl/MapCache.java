/*
 * Cache backed by a HashMap, with every method synchronized on the instance so calls from several
 * threads do not interleave.
 */
package cn.zensaro.common.cache.impl;

import cn.zensaro.common.cache.Cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MapCache<K, V> implements Cache<K, V> {
    private final Map<K, V> map = new HashMap<>();

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public synchronized Collection<V> values() {
        // Returns a snapshot copy, so callers can iterate after the lock is released.
        return new ArrayList<>(map.values());
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }
}
