package com.intellij.docker.registry

import com.intellij.ui.MutableCollectionComboBoxModel

/** A combo box model that holds each item once: adding one already there does nothing. */
internal class UniqueElementsComboBoxModel<T> : MutableCollectionComboBoxModel<T>() {
  fun addItem(item: T) {
    // contains compares with equals, so an equal item counts as present even when it is another
    // instance.
    if (!contains(item)) add(item)
  }
}
