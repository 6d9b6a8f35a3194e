// Stand-in for the IDE platform's UI DSL: combo boxes and integer spinners in a row, bound to values (written back
// when the panel is applied).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBIntSpinner
import kotlin.reflect.KMutableProperty0

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
  component.selectedItem = getter()
  @Suppress("UNCHECKED_CAST")
  return bind({ component.selectedItem = getter() }, { setter(component.selectedItem as T?) }, { component.selectedItem != getter() })
}

fun <C : JBIntSpinner> Cell<C>.bindIntValue(property: KMutableProperty0<Int>): Cell<C> {
  component.value = property.get()
  return bind({ component.value = property.get() }, { property.set(component.number) }, { component.number != property.get() })
}
