/*
 * Shows a Configurable in its own settings dialog and reports whether the user confirmed it.
 */
@file:JvmName("DockerContainerDashboardTabKt")

package com.intellij.docker.view.details.container

import com.intellij.docker.i18n.DockerBundle
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.newEditor.SettingsDialog

private const val DEFAULT_HOST: String = "0.0.0.0"

/**
 * Edit and apply the configurable in a separate dialog
 */
internal fun Configurable.edit(): Boolean {
  val dimensionKey = ShowSettingsUtilImpl.createDimensionKey(this)
  // The OK button is relabeled with the recreate-container message, and showAndGet yields true
  // only when the dialog closes with OK.
  return object : SettingsDialog(null, dimensionKey, this, false, false) {
    init {
      okButtonText = DockerBundle.message("DockerContainerDashboardTab.recreate.container")
    }
  }.showAndGet()
}
