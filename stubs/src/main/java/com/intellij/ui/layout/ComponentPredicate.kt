// Stand-in for the IDE platform's ComponentPredicate: a condition on a component's state that tells its listeners when it changes.
package com.intellij.ui.layout

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

/** True while the combo's selected item satisfies the predicate. */
fun <T> javax.swing.JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean): ComponentPredicate = object : ComponentPredicate() {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Boolean = predicate(selectedItem as T?)
  override fun addListener(listener: (Boolean) -> Unit) = addActionListener { listener(invoke()) }
}
