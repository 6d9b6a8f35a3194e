// Stand-in for the IDE platform's combo box model over a list.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.DefaultComboBoxModel;

public class CollectionComboBoxModel<T> extends DefaultComboBoxModel<T> {
  public CollectionComboBoxModel() {}

  public CollectionComboBoxModel(List<T> items) {
    for (T item : items) addElement(item);
  }

  @SuppressWarnings("unchecked")
  public T getSelected() { return (T)getSelectedItem(); }

  public List<T> getItems() {
    List<T> result = new ArrayList<>();
    for (int i = 0; i < getSize(); i++) result.add(getElementAt(i));
    return result;
  }

  public void replaceAll(Collection<? extends T> items) {
    Object selected = getSelectedItem();
    removeAllElements();
    for (T item : items) addElement(item);
    if (selected != null && getIndexOf(selected) >= 0) setSelectedItem(selected);
  }

  public void add(T item) { addElement(item); }
  public void add(java.util.List<? extends T> items) { for (T item : items) addElement(item); }
  public void removeAll() { removeAllElements(); }
}
