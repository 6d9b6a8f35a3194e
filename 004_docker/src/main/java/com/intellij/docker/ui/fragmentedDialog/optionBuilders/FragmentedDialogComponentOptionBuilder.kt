package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogRemovableOption
import com.intellij.ui.components.JBTextField
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

/**
 * Builds an option that edits a value in its component: [init] reads the settings into the component, [apply] writes
 * it back while the option is shown. A removable option starts shown when [visible] says so; [emptyText] is the
 * placeholder of its text field.
 */
class FragmentedDialogComponentOptionBuilder<C : JComponent, S>(
  @Nls name: String,
  component: C,
  settings: S,
  userActivityListener: FragmentedDialog.UserActivityListener,
  private val isRemovable: Boolean,
) : FragmentedAbstractDialogRemovableOptionBuilder<C, S>(name, component, settings, userActivityListener, { _, _ -> }) {
  // The defaults read and write nothing.
  var init: (C, S) -> Unit = { _, _ -> }
  var apply: (C, S) -> Unit = { _, _ -> }
  // Only decides for removable options, because non-removable ones are always shown.
  var visible: (S) -> Boolean = { true }

  @Nls
  var emptyText: String? = null

  override fun build(): FragmentedDialogRemovableOption<C, S> {
    tooltip?.let { component.toolTipText = it }
    emptyText?.let { text ->
      val field = component as? JBTextField ?: (component as? FragmentedDialogCommandlineBuilder.ComponentWithLabel)?.component as? JBTextField
      field?.emptyText?.text = text
    }
    // The current lambdas are copied so that assigning the properties after build doesn't change a
    // built option.
    val init = init
    val apply = apply
    val visible = visible
    // Reset runs init, then visible decides whether the option is shown. apply writes only while
    // the option is selected.
    return FragmentedDialogRemovableOption(name, component, settings, popupHint, popupDescription, isRemovable, focusableComponent,
                                           canBeSelected, { c, s -> init(c, s); visible(s) },
                                           { c, s, selected -> if (selected) apply(c, s) }, validation, onToggle, userActivityListener)
  }
}
