// Stand-in for the IDE platform's SortedListModel: a list model kept sorted by a comparator.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedListModel<T> extends AbstractListModel<T> {
  private final List<T> items = new ArrayList<>();
  private final Comparator<? super T> comparator;

  public SortedListModel(Comparator<? super T> comparator) { this.comparator = comparator; }

  @Override public int getSize() { return items.size(); }
  @Override public T getElementAt(int index) { return items.get(index); }

  public T get(int index) { return items.get(index); }

  public List<T> getItems() { return new ArrayList<>(items); }

  public int add(T item) {
    int index = 0;
    while (index < items.size() && comparator.compare(items.get(index), item) <= 0) index++;
    items.add(index, item);
    fireIntervalAdded(this, index, index);
    return index;
  }

  public void addAll(Collection<? extends T> items) { items.forEach(this::add); }

  public void setAll(Collection<? extends T> items) {
    clear();
    addAll(items);
  }

  public void remove(T item) {
    int index = items.indexOf(item);
    if (index < 0) return;
    items.remove(index);
    fireIntervalRemoved(this, index, index);
  }

  public void clear() {
    int size = items.size();
    items.clear();
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }
}
