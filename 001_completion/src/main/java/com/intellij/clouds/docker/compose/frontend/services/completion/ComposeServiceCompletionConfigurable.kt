/*
 * Builds a searchable settings page with three checkboxes bound to the shared completion settings.
 * The main checkbox turns service completion on or off. The two indented options can be edited
 * only while it is selected in the UI. Apply and reset go through the property bindings.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.docker.composeFile.i18n.DockerComposeBundle
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected

/**
 * The same ID is passed as both the help topic and the configurable id.
 */
internal class ComposeServiceCompletionConfigurable : BoundSearchableConfigurable(
  DockerComposeBundle.message("configurable.ComposeServiceCompletionConfigurable.display.name"),
  ID,
  ID,
) {
  /**
   * The singleton is captured once, and every binding reads and writes its properties.
   */
  private val settings = ComposeServiceCompletionSettings.getInstance()

  override fun createPanel(): DialogPanel = panel {
    // Declared lateinit because it is set in the first row and read by the enabledIf calls in the
    // later rows.
    lateinit var serviceCompletionEnabledCheckBox: Cell<JBCheckBox>

    row {
      serviceCompletionEnabledCheckBox = checkBox(DockerComposeBundle.message("ComposeServiceCompletionConfigurable.enable.checkbox.text"))
        .bindSelected(settings::serviceCompletionEnabled)
    }
    indent {
      row {
        checkBox(DockerComposeBundle.message("ComposeServiceCompletionConfigurable.show.popup.on.basic.completion.checkbox.text"))
          .bindSelected(settings::popupOnBasicCompletionEnabled)
          .enabledIf(serviceCompletionEnabledCheckBox.selected)
      }
      row {
        checkBox(DockerComposeBundle.message("ComposeServiceCompletionConfigurable.show.choose.from.list.checkbox.text"))
          .bindSelected(settings::chooseFromListHintEnabled)
          .enabledIf(serviceCompletionEnabledCheckBox.selected)
      }
    }
  }

  companion object {
    private const val ID: String = "docker.compose.service.completion"
  }
}
