// Stand-in for the IDE platform's CollectionComboBoxModel: a combo box model over a list, with its selected item.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  protected final List<T> myItems;
  protected Object mySelection;

  public CollectionComboBoxModel() { this(new ArrayList<>()); }
  public CollectionComboBoxModel(List<T> items) { this(items, items.isEmpty() ? null : items.get(0)); }
  public CollectionComboBoxModel(List<T> items, T selection) {
    myItems = new ArrayList<>(items);
    mySelection = selection;
  }

  @Override public int getSize() { return myItems.size(); }
  @Override public T getElementAt(int index) { return myItems.get(index); }
  @Override public void setSelectedItem(Object item) {
    mySelection = item;
    fireContentsChanged(this, -1, -1);
  }
  @Override public Object getSelectedItem() { return mySelection; }

  @SuppressWarnings("unchecked")
  public T getSelected() { return (T)mySelection; }

  public List<T> getItems() { return new ArrayList<>(myItems); }

  public void add(T item) {
    myItems.add(item);
    fireIntervalAdded(this, myItems.size() - 1, myItems.size() - 1);
    if (mySelection == null) setSelectedItem(item);
  }

  public void add(Collection<? extends T> items) { items.forEach(this::add); }

  public void addAll(int index, java.util.List<? extends T> items) {
    myItems.addAll(index, items);
    fireIntervalAdded(this, index, index + items.size() - 1);
  }

  public void remove(T item) {
    int index = myItems.indexOf(item);
    if (index < 0) return;
    myItems.remove(index);
    fireIntervalRemoved(this, index, index);
    if (item.equals(mySelection)) setSelectedItem(myItems.isEmpty() ? null : myItems.get(0));
  }

  public void removeAll() {
    int size = myItems.size();
    myItems.clear();
    mySelection = null;
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }

  public void replaceAll(Collection<? extends T> items) {
    removeAll();
    add(items);
  }

  public void update() { fireContentsChanged(this, -1, -1); }

  public boolean contains(T item) { return myItems.contains(item); }
}
