/*
 * Base builder for options the user can toggle: it adds a display name, a toggle callback and
 * popup texts to the simple option builder it extends.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogDsl
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogRemovableOption
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

@FragmentedDialogDsl
abstract class FragmentedAbstractDialogRemovableOptionBuilder<C : JComponent, S>(
  @Nls val name: String,
  component: C,
  settings: S,
  userActivityListener: FragmentedDialog.UserActivityListener,
  protected val onToggle: (FragmentedDialogRemovableOption<C, S>, Boolean) -> Unit
) : FragmentedDialogSimpleOptionBuilder<C, S>(component, settings, userActivityListener) {

  /**
   * By default any component and settings pair can be selected.
   */
  var canBeSelected: (C, S) -> Boolean = { _, _ -> true }

  @Nls
  var popupHint: String? = null

  @Nls
  var popupDescription: String? = null
}
