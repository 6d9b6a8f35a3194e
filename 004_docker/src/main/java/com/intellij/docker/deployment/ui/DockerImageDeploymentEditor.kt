/*
 * Builds a fragmented run-configuration editor for deploying a Docker image: the image tag or id,
 * the container name, the shared container settings fragments, a command-line preview and a
 * pull-image tag with three variants. Each fragment's reset copies model values into its
 * component, and each apply copies them back. After every apply, the preview is recomputed from
 * the image and container-name fields and from the configuration's pull policy.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.image.DockerSearchImageTextField
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.docker.ui.utils.withDynamicAnchorRecompute
import com.intellij.execution.ui.FragmentedSettingsEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.utils.fragmentsBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.ui.components.JBTextField

class DockerImageDeploymentEditor(project: Project) : FragmentedSettingsEditor<DockerDeploymentConfiguration>(null) {
  private val myImageTagOrId: LabeledComponent<DockerSearchImageTextField>
  private val myContainerName: LabeledComponent<JBTextField>
  private val myContainerSettings: DockerContainerSettingsFragments
  private val myPreview: DockerPreviewFragments

  init {
    myImageTagOrId = DockerSearchImageTextField(project)
      .wrapToLabeledComponent(DockerBundle.message("DockerDeploymentEditor.image.id.text"))

    myContainerName = JBTextField()
      .wrapToLabeledComponent(DockerBundle.message("DockerDeploymentEditor.container.name.text"))

    myContainerSettings = DockerContainerSettingsFragments(project)
    // The preview gets its lines by calling back into computePreview with the configuration.
    myPreview = DockerPreviewFragments(this::computePreview)

    withDynamicAnchorRecompute(this)
  }

  /**
   * Fragments write into settings first, so the preview that follows sees the just-applied values,
   * including pullImage.
   */
  public override fun applyEditorTo(settings: DockerDeploymentConfiguration) {
    super.applyEditorTo(settings)

    myPreview.updatePreview(settings)
  }

  override fun createFragments(): Collection<SettingsEditorFragment<DockerDeploymentConfiguration, *>> =
    fragmentsBuilder("docker.image") {

      fragment("docker.image.tagOrId", myImageTagOrId) {
        removable = false
        reset = { model, ui ->
          ui.component.text = model.allImageTagsJoined
        }
        // Each apply also replaces buildArgs with an empty list.
        apply = { model, ui ->
          model.allImageTagsJoined = ui.component.text
          model.buildArgs = mutableListOf()
        }
      }

      fragment("docker.container.name", myContainerName) {
        removable = false
        reset = { model, ui ->
          ui.component.text = model.containerName
        }
        apply = { model, ui ->
          model.containerName = ui.component.text
        }
      }

      // The shared container settings add their fragments into this same builder.
      myContainerSettings.createFragments(this)

      myPreview.createFragments(this)

      // The tag is shown only for ALWAYS or NEVER; when the policy is MISSING, the tag stays
      // hidden.
      variantableTag("docker.container.pull.image", DockerBundle.message("DockerImageDeploymentEditor.pull.image")) {
        visible = {
          it.pullImage == DockerAgentDeploymentConfig.PullImage.ALWAYS
          || it.pullImage == DockerAgentDeploymentConfig.PullImage.NEVER
        }
        // Each variant writes its policy only when v is true; a false call leaves pullImage as it
        // was, so choosing one variant never clears another.
        variant("docker.container.pull.image.missing", DockerBundle.message("DockerImageDeploymentEditor.pull.image.missing"),
                null, null,
                { model ->
                  model.pullImage == DockerAgentDeploymentConfig.PullImage.MISSING
                }
        ) { model, v ->
          if (v) model.pullImage = DockerAgentDeploymentConfig.PullImage.MISSING
        }
        variant("docker.container.pull.image.always", DockerBundle.message("DockerImageDeploymentEditor.pull.image.always"),
                null, null,
                { model ->
                  model.pullImage == DockerAgentDeploymentConfig.PullImage.ALWAYS
                }
        ) { model, v ->
          if (v) model.pullImage = DockerAgentDeploymentConfig.PullImage.ALWAYS
        }
        variant("docker.container.pull.image.never", DockerBundle.message("DockerImageDeploymentEditor.pull.image.never"),
                null, null,
                { model ->
                  model.pullImage == DockerAgentDeploymentConfig.PullImage.NEVER
                }
        ) { model, v ->
          if (v) model.pullImage = DockerAgentDeploymentConfig.PullImage.NEVER
        }
      }
    }


  private fun computePreview(configuration: DockerDeploymentConfiguration): List<String> {
    // When the helper gives null or empty text, the preview uses the placeholder <image_tag>. For
    // example, a blank field yields a command ending in <image_tag>.
    val imageName = ifVisibleOrNull(myImageTagOrId) { component.text }.takeIf { !it.isNullOrEmpty() } ?: "<image_tag>"
    // A hidden name field yields an empty container name.
    val containerName = ifVisibleOrNull(myContainerName) { component.text }.orEmpty()
    val cliBuilder = myContainerSettings.prepareRunCliBuilder(imageName, containerName)
    // The pull policy comes from the configuration rather than from a component, so it reflects
    // the last apply.
    cliBuilder.setPullImage(configuration.pullImage)
    // The false argument is passed through to buildPreviewLines unchanged.
    return cliBuilder.buildPreviewLines(false)
  }
}
