// Stand-in for the IDE platform's Kotlin UI DSL: rows of cells added in order to a DialogPanel, with bindings.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import javax.swing.JComponent
import kotlin.reflect.KMutableProperty0

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, 0).init() }

class Panel(val dialogPanel: DialogPanel, private val indent: Int) {
  fun row(init: Row.() -> Unit): Row = Row(this, indent).also(init)
  fun indent(init: Panel.() -> Unit) = Panel(dialogPanel, indent + 1).init()
}

class Row(val panel: Panel, private val indent: Int) {
  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun <T : JComponent> cell(component: T): Cell<T> {
    component.putClientProperty("dsl.indent", indent)
    panel.dialogPanel.add(component)
    return Cell(component, panel.dialogPanel)
  }
}

class Cell<out T : JComponent>(val component: T, val dialogPanel: DialogPanel) {
  fun enabledIf(predicate: ComponentPredicate): Cell<T> = also {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }
}

abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}

fun <T : JBCheckBox> Cell<T>.bindSelected(property: KMutableProperty0<Boolean>): Cell<T> = also {
  dialogPanel.bindings += DialogPanel.Binding(
    isModified = { component.isSelected != property.get() },
    apply = { property.set(component.isSelected) },
    reset = { component.isSelected = property.get() },
  )
}

val Cell<JBCheckBox>.selected: ComponentPredicate
  get() = object : ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(component.isSelected) }
  }
