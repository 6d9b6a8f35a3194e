// Stand-in for the IDE platform's sorted combo box model.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class SortedComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final Comparator<? super T> comparator;
  private final List<T> items = new ArrayList<>();
  private Object selected;

  public SortedComboBoxModel(Comparator<? super T> comparator) { this.comparator = comparator; }

  public void add(T item) {
    items.add(item);
    items.sort(comparator);
    fireContentsChanged(this, 0, items.size());
  }

  public void addAll(Collection<? extends T> all) { all.forEach(this::add); }
  public void clear() { items.clear(); fireContentsChanged(this, 0, 0); }
  public List<T> getItems() { return new ArrayList<>(items); }

  @Override public int getSize() { return items.size(); }
  @Override public T getElementAt(int index) { return items.get(index); }
  @Override public void setSelectedItem(Object item) { selected = item; fireContentsChanged(this, -1, -1); }
  @Override public Object getSelectedItem() { return selected; }
}
