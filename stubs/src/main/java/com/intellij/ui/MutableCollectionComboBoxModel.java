// Stand-in for the IDE platform's MutableCollectionComboBoxModel: a CollectionComboBoxModel that is changed in place.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

public class MutableCollectionComboBoxModel<T> extends CollectionComboBoxModel<T> {
  public MutableCollectionComboBoxModel() { super(new ArrayList<>()); }
  public MutableCollectionComboBoxModel(List<T> items) { super(items); }
}
