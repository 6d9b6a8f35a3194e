/*
 * Builds a removable on/off option whose selected state is the component's visibility. At reset,
 * getter reads that state from the settings. On apply, setter writes it back.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogRemovableOption
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

/** Builds an on/off option: [getter] says whether it starts selected, [setter] writes the selected state back. */
class FragmentedDialogBooleanOptionBuilder<C : JComponent, S>(
  @Nls name: String,
  component: C,
  settings: S,
  userActivityListener: FragmentedDialog.UserActivityListener,
  onToggle: (FragmentedDialogRemovableOption<C, S>, Boolean) -> Unit,
) : FragmentedAbstractDialogRemovableOptionBuilder<C, S>(name, component, settings, userActivityListener, onToggle) {
  /**
   * The default getter returns false, so the option starts hidden.
   */
  var getter: (S) -> Boolean = { false }
  var setter: (S, Boolean) -> Unit = { _, _ -> }

  override fun build(): FragmentedDialogRemovableOption<C, S> {
    tooltip?.let { component.toolTipText = it }
    // The option is always removable, so it always appears in the Modify options list. Setter also
    // receives false, so deselecting writes false back; component options, by contrast, apply only
    // while shown.
    return FragmentedDialogRemovableOption(name, component, settings, popupHint, popupDescription, true, focusableComponent,
                                           canBeSelected, { _, s -> getter(s) }, { _, s, selected -> setter(s, selected) },
                                           validation, onToggle, userActivityListener)
  }
}
