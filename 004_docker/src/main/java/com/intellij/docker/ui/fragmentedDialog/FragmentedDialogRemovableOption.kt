package com.intellij.docker.ui.fragmentedDialog

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.wm.IdeFocusManager
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

/**
 * One option of a [FragmentedDialog] on its [component]. It is selected while its component is shown; a removable
 * option is added and removed by the user, the others are always shown. [onReset] reads the settings into the
 * component and says whether the option is shown, [onApply] writes it back (with the selected state); [validation]
 * runs only while the option is selected.
 */
class FragmentedDialogRemovableOption<C : JComponent, S>(
  @Nls val name: String,
  override val component: C,
  settings: S,
  @Nls val popupHint: String?,
  @Nls val popupDescription: String?,
  private val isRemovable: Boolean,
  private val focusableComponent: (C) -> JComponent,
  private val canBeSelected: (C, S) -> Boolean,
  private val onReset: (C, S) -> Boolean,
  private val onApply: (C, S, Boolean) -> Unit,
  private val validation: (C, S) -> ValidationInfo?,
  private val onToggle: (FragmentedDialogRemovableOption<C, S>, Boolean) -> Unit,
  private val userActivityListener: FragmentedDialog.UserActivityListener,
) : FragmentedDialogOptionsGroup<S>(component, null, settings, emptyList()) {

  /**
   * Being selected is exactly being visible; there is no separate flag.
   */
  val isSelected: Boolean
    get() = component.isVisible

  /** Shows or hides the option as the user asks; an option that can't be selected now stays hidden. */
  fun setSelected(selected: Boolean) {
    // A refused selection returns before onToggle, focus and the listener.
    if (selected && !canBeSelected(component, settings)) return
    component.isVisible = selected
    onToggle(this, selected)
    // Focus moves only when the option appears.
    if (selected) IdeFocusManager.getGlobalInstance().requestFocus(focusableComponent(component), true)
    userActivityListener.stateChanged()
  }

  override fun reset() {
    // A non-removable option is always shown, whatever onReset says.
    component.isVisible = onReset(component, settings) || !isRemovable
  }

  /**
   * Receives the selected state, so the writer can record a removed option too.
   */
  override fun apply() = onApply(component, settings, isSelected)

  override fun validate(): List<ValidationInfo> {
    if (!isSelected) return emptyList()
    val info = validation(component, settings) ?: return emptyList()
    // A result without a component is attached to the focusable component so the error points at a
    // field.
    return listOf(if (info.component == null) info.forComponent(focusableComponent(component)) else info)
  }

  override val removableOptions: List<FragmentedDialogRemovableOption<*, S>>
    get() = if (isRemovable) listOf(this) else emptyList()
}
