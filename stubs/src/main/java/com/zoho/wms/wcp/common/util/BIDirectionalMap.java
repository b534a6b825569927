// Stand-in for the outside WCP library's two-way map (no registry serves it).
package com.zoho.wms.wcp.common.util;

import java.util.HashMap;

public class BIDirectionalMap<K, V> {

    private final HashMap<K, V> values = new HashMap<>();
    private final HashMap<V, K> keys = new HashMap<>();

    public synchronized void put(K key, V value) {
        V oldValue = values.put(key, value);
        if (oldValue != null && !oldValue.equals(value)) {
            keys.remove(oldValue);
        }
        K oldKey = keys.put(value, key);
        if (oldKey != null && !oldKey.equals(key)) {
            values.remove(oldKey);
        }
    }

    public synchronized V get(K key) {
        return values.get(key);
    }
}
