/*
 * Builds a settings-editor group holding a read-only, greyed-out command preview field and keeps
 * its text in step with the deployment configuration. The fragment's reset hook calls
 * updatePreview, which asks the supplied producer for lines. The fragment's apply and visible
 * hooks tie the field's visibility to the model's showCommandPreview flag.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.withDynamicAnchorRecompute
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.execution.ui.utils.FragmentsBuilder
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.util.RecursionManager
import com.intellij.util.ui.NamedColorUtil

class DockerPreviewFragments(private val previewProducer: (DockerDeploymentConfiguration) -> List<String>) {
  /**
   * Created once in init and shared by the fragment and updatePreview, so the component that is
   * shown is the same one that gets refreshed.
   */
  private val myPreviewField: LabeledComponent<DockerCommandPreviewField>

  init {
    myPreviewField = DockerCommandPreviewField().apply {
      this.isEditable = false
      this.foreground = NamedColorUtil.getInactiveTextColor()
    }.wrapToLabeledComponent(DockerBundle.message("DockerPreviewFragments.preview.label"))
    // The label is disabled too, so label and field both render as inactive.
    myPreviewField.label.isEnabled = false
  }

  fun createFragments(builder: FragmentsBuilder<DockerDeploymentConfiguration>): SettingsEditor<*> {
    return builder.group("docker.image.showPreview.group", DockerBundle.message("DockerPreviewFragments.group.preview")) {
        group = DockerBundle.message("DockerPreviewFragments.group.preview")
        children = {
          fragment("docker.image.showPreview", myPreviewField) {
            name = DockerBundle.message("DockerPreviewFragments.preview.action.text")
            reset = { settings, _ -> updatePreview(settings) }
            // Persists the toggle: the model flag records whether the user left the preview
            // fragment shown.
            apply = { model, ui -> model.showCommandPreview = ui.isVisible }
            visible = { model -> model.showCommandPreview }
            actionHint = DockerBundle.message("DockerPreviewFragments.preview.action.description")
          }
        }
      }
      .withDynamicAnchorRecompute()
  }

  internal fun updatePreview(settings: DockerDeploymentConfiguration) {
    // A hidden preview is not recomputed, so the producer runs only while its result can be seen.
    if (!myPreviewField.isVisible) return

    // Keyed on this instance: if producing the preview leads back into updatePreview, the nested
    // call skips its block instead of recursing.
    RecursionManager.doPreventingRecursion(this, false) {
      val allLines = previewProducer(settings)
      myPreviewField.component.setSplittedText(allLines)
    }
  }
}
