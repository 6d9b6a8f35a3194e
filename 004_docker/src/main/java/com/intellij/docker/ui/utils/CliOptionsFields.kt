package com.intellij.docker.ui.utils

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deployment.ui.DockerCliOptionsField
import com.intellij.openapi.ui.LabeledComponent

/** Stores the options field's value while its fragment is shown, and clears the stored options once it is removed. */
fun LabeledComponent<out DockerCliOptionsField>.applyValueOrClearIfHidden(model: DockerDeploymentConfiguration) {
  // A hidden field stores nothing; clearing keeps options of a removed fragment out of the
  // configuration.
  if (isVisible) component.applyEditorTo(model) else component.clear(model)
}
