/*
 * Holds the state every simple option builder shares: the option's component and settings object,
 * the activity listener, a validation hook, the component to focus and a tooltip.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogDsl
import com.intellij.execution.ui.TagButton
import com.intellij.openapi.ui.ValidationInfo
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

@FragmentedDialogDsl
abstract class FragmentedDialogSimpleOptionBuilder<C : JComponent, S>(
  protected val component: C,
  protected val settings: S,
  internal val userActivityListener: FragmentedDialog.UserActivityListener
) : FragmentedDialogOptionBuilder<C, S>() {

  var validation: (C, S) -> ValidationInfo? = { _, _ -> null }

  /**
   * Picks where focus goes: the validator component a TagButton provides, the inner component of a
   * labeled wrapper, or the component itself.
   */
  var focusableComponent: (C) -> JComponent = {
    when (it) {
      is TagButton -> {
        TagButton.COMPONENT_VALIDATOR_TAG_PROVIDER.apply(it)
      }
      is FragmentedDialogCommandlineBuilder.ComponentWithLabel -> it.component
      else -> it
    }
  }

  @Nls
  var tooltip: String? = null
}
