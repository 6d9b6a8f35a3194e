/*
 * Builds the run-configuration editor fragments for a Docker image build (Dockerfile path, context
 * folder, image tag, build args and extra CLI options), each wrapped in a labeled component.
 * createFragments registers every component with a FragmentsBuilder and supplies reset lambdas
 * that copy the model into the UI and apply lambdas that copy the UI back. Optional fragments also
 * get visibility rules, and when hidden they write an empty or null value on apply.
 * preparePreviewLines reads the same components directly, skipping hidden ones, to build a "docker
 * build" command preview without touching the model.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.cli.model.asDockerBuildCommandlineArgs
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.deploymentSource.checkDockerFile
import com.intellij.docker.deploymentSource.toValidationInfo
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.splitTags
import com.intellij.docker.ui.utils.applyValueOrClearIfHidden
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.nlsSafe
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.execution.ui.utils.FragmentsBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import java.io.File
import java.util.function.Consumer
import javax.swing.JTextField

class DockerBuildSettingsFragments(private val project: Project) {
  private val myBuildArgs = wrapToLabeledComponent(DockerBuildArgsField(), DockerBundle.message("DockerBuildSettingsUI.build.args.text"))

  /**
   * The Dockerfile combo and the context folder field below both come from this one object, so the
   * two fragments work on linked parts of the same UI.
   */
  private val myFileAndFolder = DockerFileAndContextFolderUI(project)

  private val mySourcePathCombo: LabeledComponent<DockerDeploymentSourcePathCombo> =
    wrapToLabeledComponent(myFileAndFolder.sourcePathCombo, DockerBundle.message("DockerBuildSettingsUI.dockerfile.text"))

  private val myContextFolderField: LabeledComponent<DockerFileAndContextFolderUI.ContextFolderField> =
    wrapToLabeledComponent(myFileAndFolder.contextFolderField, DockerBundle.message("DockerBuildSettingsUI.context.folder.text"))

  private val myBuiltImageTag = wrapToLabeledComponent(JTextField(), DockerBundle.message("DockerBuildSettingsUI.image.tag.text"))

  private val myBuildCliOptions = wrapToLabeledComponent(DockerBuildOptionsField(project), DockerBundle.message("DockerBuildSettingsUI.build.options.text"))

  internal fun attachContextFolderListener(listener: Consumer<File>) {
    // Assigning replaces any listener set earlier, so only the latest consumer is notified.
    myFileAndFolder.contextFolderListener = { listener.accept(it) }
  }

  fun createFragments(builder: FragmentsBuilder<DockerDeploymentConfiguration>) {
    builder.fragment("docker.build.path", mySourcePathCombo) {
      removable = false
      reset = { model, ui ->
        ui.component.resetUiFrom(model)
      }
      apply = { model, ui ->
        ui.component.applyUiTo(model)
      }
      validation = { model, ui ->
        val error = try {
          checkDockerFile(project, model)
          null
        }
        catch (e: Throwable) {
          e
        }
        error.toValidationInfo()?.forComponent(ui.component)
      }
    }

    builder.fragment("docker.build.context", myContextFolderField) {
      name = DockerBundle.message("DockerBuildSettingsFragments.context.folder.fragment")
      reset = { model, ui ->
        ui.component.resetUiFrom(model)
      }
      // A hidden fragment clears contextFolderPath to null, so a value edited before hiding is not
      // saved.
      apply = { model, ui ->
        if (ui.isVisible) {
          ui.component.applyUiTo(model)
        }
        else {
          model.contextFolderPath = null
        }
      }
      // The fragment starts shown only when the model's context folder differs from the default
      // for this project.
      visible = { model ->
        !DockerFileAndContextFolderUI.ContextFolderField.hasDefaultValue(project, model)
      }
      actionHint = DockerBundle.message("DockerBuildSettingsFragments.context.folder.actionHint")
    }

    builder.fragment("docker.build.imageTag", myBuiltImageTag) {
      removable = false
      reset = { model, ui -> ui.component.text = model.allImageTagsJoined }
      // When the fragment is hidden, ifVisibleOrNull yields null and the tags are stored as an
      // empty string.
      apply = { model, ui -> model.allImageTagsJoined = ifVisibleOrNull(ui) { component.text } ?: "" }
      actionDescription = "-t".nlsSafe()
    }
    builder.fragment("docker.build.args", myBuildArgs) {
      name = DockerBundle.message("DockerBuildSettingsFragments.build.args.fragment")
      reset = { model, ui ->
        ui.component.envVars = model.buildArgs
      }
      apply = { model, ui ->
        model.buildArgs = ifVisibleOrNull(ui) { component.envVars } ?: mutableListOf()
      }
      visible = { model ->
        model.buildArgs.isNotEmpty()
      }
      actionDescription = "--build-arg".nlsSafe()
    }
    builder.fragment("docker.build.cliOptions", myBuildCliOptions) {
      name = DockerBundle.message("DockerBuildSettingsFragments.build.options.fragment")
      reset = { model, ui ->
        ui.component.resetEditorFrom(model)
      }
      apply = { model, ui ->
        ui.applyValueOrClearIfHidden(model)
      }
      visible = { model ->
        model.buildCliOptions.isNotBlank()
      }
      actionHint = DockerBundle.message("DockerBuildSettingsFragments.build.options.actionHint")
      // Focus goes to the editor's content component when an editor exists, otherwise to the field
      // itself.
      editorGetter = { it.component.editor?.contentComponent ?: it.component }
    }
  }

  /**
   * Returns null both when the tag fragment is hidden and when its text is blank, which lets the
   * preview substitute a placeholder.
   */
  internal val configuredImageTags: String?
    get() = ifVisibleOrNull(myBuiltImageTag) { component.text }?.takeIf { it.isNotBlank() }

  suspend fun preparePreviewLines(): List<String> {
    // This anonymous config reads live UI state on each property access rather than a saved model.
    val config = object : DockerAgentDeploymentConfig {
      override val file: File?
        get() = ifVisibleOrNull(mySourcePathCombo) { component.valueToApply }?.let(::File)

      // Placeholder tag is shown in the preview when no tag is configured
      override val imageTags: Array<String>
        get() = splitTags(configuredImageTags ?: "<image_tag>")

      override val customBuildOptions: Array<String>?
        get() = ifVisibleOrNull(myBuildCliOptions) { component.parsedOptions }?.groupByOptions()?.toTypedArray()

      // The entries of pairs are destructured into key and value and converted one by one into
      // DockerEnvVarImpl, and a hidden fragment gives null.
      override val buildArgs: Array<DockerEnvVar>?
        get() = ifVisibleOrNull(myBuildArgs) { component.pairs }?.map<String, String, DockerEnvVar> { (key, value) ->
          DockerEnvVarImpl(key, value)
        }?.toTypedArray()
    }
    val args = config.asDockerBuildCommandlineArgs(DockerBuildSettingsFragmentsPreparePreviewLinesClosure2)

    // The fixed command comes first, followed by each generated argument as its own preview line.
    return listOf("docker build", *args.toTypedArray())
  }
}
