/*
 * Adds the java.util.Map view methods to the array-backed SimpleArrayMap storage. entrySet, keySet
 * and values all come from one MapCollections helper, built on first use. Its callbacks read
 * mArray and mSize directly and send writes back through this map's put, removeAt, setValueAt and
 * clear, so the views follow the map's current contents.
 */
package collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class IndexedArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    /**
     * Null until a view method first calls getCollections; every later view reuses it.
     */
    MapCollections<K, V> collections;

    public IndexedArrayMap() {
        super();
    }

    public IndexedArrayMap(int capacity) {
        super(capacity);
    }

    public IndexedArrayMap(SimpleArrayMap map) {
        super(map);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return getCollections().getEntrySet();
    }

    @Override public Set<K> keySet() {
        return getCollections().getKeySet();
    }

    public boolean removeAll(Collection<?> collection) {
        // Calls a static MapCollections helper, so it does not build the lazy views.
        return MapCollections.removeAllHelper(this, collection);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows the array once to fit every incoming entry before the puts. Keys already present
        // are overwritten, so some reserved room may go unused; for example, 3 entries plus 2
        // incoming reserves 5 even if one key repeats.
        ensureCapacity(mSize + map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override public Collection<V> values() {
        return getCollections().getValues();
    }

    // Lazily creates the helper that backs the entry, key and value views.
    private MapCollections<K, V> getCollections() {
        if (collections == null) {
            collections = new MapCollections<K, V>() {
                @Override protected void colClear() {
                    IndexedArrayMap.this.clear();
                }

                // Keys and values are stored interleaved: key at 2*index, value at 2*index+1.
                @Override protected Object colGetEntry(int index, int offset) {
                    // For index 2 and offset 1, this reads mArray[5], the value of the third
                    // entry.
                    return IndexedArrayMap.this.mArray[(index << 1) + offset];
                }

                @Override protected Map<K, V> colGetMap() {
                    return IndexedArrayMap.this;
                }

                @Override protected int colGetSize() {
                    return IndexedArrayMap.this.mSize;
                }

                @Override protected int colIndexOfKey(Object key) {
                    return IndexedArrayMap.this.indexOfKey(key);
                }

                @Override protected int colIndexOfValue(Object value) {
                    return IndexedArrayMap.this.indexOfValue(value);
                }

                @Override protected void colPut(K key, V value) {
                    IndexedArrayMap.this.put(key, value);
                }

                @Override protected void colRemoveAt(int index) {
                    IndexedArrayMap.this.removeAt(index);
                }

                @Override protected V colSetValue(int index, V value) {
                    return IndexedArrayMap.this.setValueAt(index, value);
                }
            };
        }
        return collections;
    }
}
