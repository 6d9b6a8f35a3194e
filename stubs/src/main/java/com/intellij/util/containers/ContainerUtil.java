// Stand-in for the IDE platform's collection helpers.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class ContainerUtil {
  public static <T> ConcurrentList<T> createConcurrentList() { return new LockFreeCopyOnWriteArrayList<>(); }

  /**
   * This filter takes a java.util.function.Predicate, while the platform's filter takes its own
   * Condition interface.
   */
  public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T item : items) if (condition.test(item)) result.add(item);
    return result;
  }

  public static <T, V> List<V> map(T[] items, java.util.function.Function<? super T, ? extends V> mapping) {
    List<V> result = new java.util.ArrayList<>(items.length);
    for (T item : items) result.add(mapping.apply(item));
    return result;
  }

  public static <T> T getLastItem(List<? extends T> list) { return list == null || list.isEmpty() ? null : list.get(list.size() - 1); }

  /** Whether both lists hold the same objects (by identity) in the same order. */
  public static <T> boolean equalsIdentity(List<? extends T> a, List<? extends T> b) {
    if (a.size() != b.size()) return false;
    Iterator<? extends T> ia = a.iterator(), ib = b.iterator();
    while (ia.hasNext()) if (ia.next() != ib.next()) return false;
    return true;
  }

  public static <T> T find(Iterable<? extends T> items, Predicate<? super T> condition) {
    for (T item : items) if (condition.test(item)) return item;
    return null;
  }
}
