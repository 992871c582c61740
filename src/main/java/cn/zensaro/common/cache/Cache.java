/*
 * Minimal key-value cache contract: lookup, insert, all values and clearing.
 */
package cn.zensaro.common.cache;

import java.util.Collection;

public interface Cache<K, V> {

    V get(K key);

    void put(K key, V value);

    Collection<V> values();

    void clear();
}
