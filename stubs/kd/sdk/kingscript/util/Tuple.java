// Stand-in for the platform SDK's key/value pair (kd.sdk.kingscript.util): working replacement written from the project's callers.
package kd.sdk.kingscript.util;

public class Tuple<K, V> {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
