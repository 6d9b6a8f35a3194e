package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogOptionsGroup
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogRemovableOption
import com.intellij.execution.ui.TagButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The group built by [FragmentedDialogTagsGroupBuilder.build]: its panel shows only the selected tag. On reset the
 * first tag whose getter holds (or else the first tag) becomes the selected one.
 */
internal class FragmentedDialogTagsGroupBuilderBuildClosure<S>(
  private val builder: FragmentedDialogTagsGroupBuilder<S>,
  private val panel: JPanel,
  popupInfo: OptionsGroupPopupInfo,
  settings: S,
  private val tags: List<FragmentedDialogRemovableOption<TagButton, S>>,
  private val focusableComponent: (JPanel) -> JComponent,
) : FragmentedDialogOptionsGroup<S>(panel, popupInfo, settings, tags) {
  override fun reset() {
    // The base reset runs first, so the tags' selection reflects the settings before one is
    // chosen.
    super.reset()
    // With no tags it returns here, leaving the selected tag as it was and deselecting nothing.
    builder.mySelectedTag = tags.firstOrNull { it.isSelected } ?: tags.firstOrNull() ?: return
    // Only the chosen tag stays selected, so the panel shows just that one.
    builder.deselectAllButSelected()
  }

  /** Messages of the tags point at the selected tag. */
  override fun validate() = super.validate().map { it.forComponent(focusableComponent(panel)) }
}
