package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogDsl
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogOptionsGroup
import javax.swing.JComponent

/** Base of the builders of a fragmented dialog's parts on a component of type C, editing settings of type S. */
@FragmentedDialogDsl
abstract class FragmentedDialogOptionBuilder<C : JComponent, S> {
  /**
   * Turns what the builder collected into the group of options the dialog shows for settings of
   * type S.
   */
  abstract fun build(): FragmentedDialogOptionsGroup<S>
}
