/*
 * Builds the Docker console settings page: a single checkbox bound to the folding flag of the
 * shared application-level console settings service.
 */
package com.intellij.docker.settings

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

internal class DockerConsoleConfigurable : BoundSearchableConfigurable(
  DockerBundle.message("configurable.DockerConsoleConfigurable.display.name"), "reference.settingsDialog.application.dockerConsole") {

  /**
   * Looked up once per page instance; the binding reads this service's property on reset and
   * writes it on apply, so each applied change reaches the stored state and its listeners.
   */
  private val mySettingsInstance: DockerConsoleSettings = DockerConsoleSettings.getInstance()

  override fun createPanel(): DialogPanel = panel {
    row {
      checkBox(DockerBundle.message("configurable.DockerConsoleConfigurable.enable.folding.checkbox.text"))
        .bindSelected(mySettingsInstance::enableFoldingForLogConsole)
    }
  }
}
