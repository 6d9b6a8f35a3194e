package com.intellij.docker.ui.fragmentedDialog

import com.intellij.openapi.ui.ValidationInfo
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

/**
 * A part of a [FragmentedDialog]: its [component] and the [options] in it. It reads the settings into the options,
 * writes them back and validates them; the removable options are offered in the dialog's "Modify options" list,
 * under [popupInfo] when the group has one.
 */
open class FragmentedDialogOptionsGroup<S>(
  open val component: JComponent,
  val popupInfo: OptionsGroupPopupInfo?,
  protected val settings: S,
  val options: List<FragmentedDialogOptionsGroup<S>>,
) {
  /**
   * name prefixes the labels of the group's options in the "Modify options" list.
   */
  data class OptionsGroupPopupInfo(@Nls val name: String, @Nls val hint: String?, @Nls val description: String?)

  /**
   * Passes each call to the child options. A leaf without options does nothing here.
   */
  open fun reset(): Unit = options.forEach { it.reset() }

  open fun apply(): Unit = options.forEach { it.apply() }

  open fun validate(): List<ValidationInfo> = options.flatMap { it.validate() }

  /**
   * Gathered recursively, so nested groups offer their options too.
   */
  open val removableOptions: List<FragmentedDialogRemovableOption<*, S>>
    get() = options.flatMap { it.removableOptions }
}
