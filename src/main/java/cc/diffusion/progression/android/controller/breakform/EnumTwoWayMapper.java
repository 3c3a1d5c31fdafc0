/*
 * Keeps an enum-to-value map and its inverse in step, so each put can be queried from either side;
 * looking up an absent key returns null.
 */
package cc.diffusion.progression.android.controller.breakform;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class EnumTwoWayMapper<K extends Enum<K>, V> {
    private final Map<K, V> forwardMap;
    private final Map<V, K> reverseMap;

    public EnumTwoWayMapper(Class<K> enumClass) {
        forwardMap = new EnumMap<>(enumClass);
        reverseMap = new HashMap<>();
    }

    public void put(K key, V value) {
        forwardMap.put(key, value);
        // If the value was already mapped to another key, the reverse entry now points to the new
        // key.
        reverseMap.put(value, key);
    }

    public V fromEnum(K key) {
        return forwardMap.get(key);
    }

    public K fromValue(V value) {
        return reverseMap.get(value);
    }
}
