// Stand-in for the IDE platform's multi-map: a key to a collection of values.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> map;
  private final Supplier<Collection<V>> collectionFactory;

  private MultiMap(Map<K, Collection<V>> map, Supplier<Collection<V>> collectionFactory) {
    this.map = map;
    this.collectionFactory = collectionFactory;
  }

  /**
   * Keys keep insertion order here through a LinkedHashMap, while the platform's plain MultiMap
   * uses a HashMap and has createLinked for ordered keys.
   */
  public MultiMap() { this(new java.util.LinkedHashMap<>(), ArrayList::new); }

  /** Thread-safe, with each key's values a set. */
  public static <K, V> MultiMap<K, V> createConcurrentSet() {
    return new MultiMap<>(new ConcurrentHashMap<>(), ConcurrentHashMap::newKeySet);
  }

  public void putValue(K key, V value) { map.computeIfAbsent(key, k -> collectionFactory.get()).add(value); }
  public Collection<V> get(K key) { Collection<V> values = map.get(key); return values == null ? java.util.List.of() : values; }
  public Collection<V> remove(K key) { return map.remove(key); }
  public java.util.Set<K> keySet() { return map.keySet(); }
  /**
   * This checks only for keys, so a key whose values were all removed still counts; the platform's
   * isEmpty counts such keys as empty.
   */
  public boolean isEmpty() { return map.isEmpty(); }
  public void clear() { map.clear(); }

  /** All values; removing from it removes them from the map. */
  public Collection<V> values() {
    return new java.util.AbstractCollection<>() {
      @Override public java.util.Iterator<V> iterator() {
        java.util.Iterator<Collection<V>> collections = map.values().iterator();
        return new java.util.Iterator<>() {
          private java.util.Iterator<V> current = java.util.Collections.emptyIterator();
          private java.util.Iterator<V> last;
          @Override public boolean hasNext() {
            while (!current.hasNext() && collections.hasNext()) current = collections.next().iterator();
            return current.hasNext();
          }
          @Override public V next() {
            if (!hasNext()) throw new java.util.NoSuchElementException();
            last = current;
            return current.next();
          }
          @Override public void remove() { last.remove(); }
        };
      }
      @Override public int size() {
        int size = 0;
        for (Collection<V> values : map.values()) size += values.size();
        return size;
      }
    };
  }
}
