/*
 * Builds a group of mutually exclusive tag buttons, where only the selected tag stays on the
 * panel. Each tag call wraps a boolean option around a non-removable tag button. That button's
 * toggle callback records the selection and rebuilds the panel. build passes on the panel, tags
 * and focus lookup. Popup texts are read at build time.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogDsl
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogOptionsGroup
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogRemovableOption
import com.intellij.execution.ui.TagButton
import com.intellij.openapi.wm.IdeFocusManager
import org.jetbrains.annotations.Nls
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

@FragmentedDialogDsl
open class FragmentedDialogTagsGroupBuilder<S>(
  private val settings: S,
  @Nls private val name: String,
  private val userActivityListener: FragmentedDialog.UserActivityListener
) : FragmentedDialogOptionBuilder<JPanel, S>() {

  /**
   * Options in the order tag was called; build receives this same list.
   */
  internal val myTags = mutableListOf<FragmentedDialogRemovableOption<TagButton, S>>()
  /**
   * Stays unset until a tag is selected, so check isInitialized before reading it.
   */
  internal lateinit var mySelectedTag: FragmentedDialogRemovableOption<TagButton, S>
  private val myPanel = JPanel(FlowLayout(FlowLayout.CENTER, 0, 0))

  @Nls
  var popupHint: String? = null

  @Nls
  var popupDescription: String? = null

  fun tag(@Nls text: String, setup: FragmentedDialogBooleanOptionBuilder<TagButton, S>.() -> Unit = {}) {
    // The button label joins the capitalized group name and the tag text; for example, name
    // "network" and text "host" give "Network: host".
    myTags.add(
      FragmentedDialogBooleanOptionBuilder<TagButton, S>(
        text,
        NonRemovableTagButton(name.capitalize() + ": " + text),
        settings,
        userActivityListener,
        onToggle = { tag, selected ->
          if (selected) {
            mySelectedTag = tag
            // The order matters: deselectAllButSelected reads mySelectedTag, so the field must be
            // assigned first.
            deselectAllButSelected()
          }
          if (!selected) {
            if (::mySelectedTag.isInitialized && mySelectedTag === tag) {
              // Deselecting the current tag moves focus to that tag's validator component, because
              // mySelectedTag still holds it.
              IdeFocusManager.getGlobalInstance().requestFocus(getFocusableComponent(myPanel), true)
            }
          }
        }
      ).apply(setup).build()
    )
  }

  override fun build(): FragmentedDialogOptionsGroup<S> = FragmentedDialogTagsGroupBuilderBuildClosure(
    this,
    myPanel,
    FragmentedDialogOptionsGroup.OptionsGroupPopupInfo(name, popupHint, popupDescription),
    settings,
    myTags,
    this::getFocusableComponent
  )

  /**
   * Falls back to the panel until some tag has been selected.
   */
  internal fun getFocusableComponent(panel: JPanel): JComponent =
    if (::mySelectedTag.isInitialized) {
      TagButton.COMPONENT_VALIDATOR_TAG_PROVIDER.apply(mySelectedTag.component)
    }
    else panel

  internal fun deselectAllButSelected() {
    // After this, the panel holds only the selected tag, and every other tag's component is
    // hidden.
    myPanel.removeAll()
    mySelectedTag.component.isVisible = true
    myPanel.add(mySelectedTag.component)
    myTags.forEach {
      if (it !== mySelectedTag) {
        it.component.isVisible = false
      }
    }
  }

  /**
   * Gets an empty removal action; its close button is hidden and sized to zero, and its key
   * listeners are stripped from the main button.
   */
  private class NonRemovableTagButton(@Nls text: String) : TagButton(text, { }) {
    init {
      val listeners = myButton.keyListeners
      myCloseButton.isVisible = false
      myCloseButton.size = Dimension(0, 0)
      myCloseButton.preferredSize = Dimension(0, 0)
      listeners.forEach { myButton.removeKeyListener(it) }
      layoutButtons()
    }
  }
}

private fun String.capitalize(): String =
  replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
