/*
 * Builds the container part of a Docker deployment run-configuration editor. Each field wraps one
 * input in a labeled component, and createFragments registers each one with a FragmentsBuilder
 * along with reset, apply and visibility rules against DockerDeploymentConfiguration. The two tag
 * fragments keep their TagButton components in fields. createFragments must therefore run before
 * prepareRunCliBuilder, which reads the live UI state rather than the saved model to fill a
 * DockerRunCliBuilder. setContextFolder only forwards the folder to the run-options field.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.cli.model.DockerRunCliBuilder
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.applyValueOrClearIfHidden
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.nlsSafe
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.TagButton
import com.intellij.execution.ui.utils.FragmentsBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.ui.components.fields.ExpandableTextField
import java.io.File

/**
 * Holds the editor components and turns their current contents into either model values (apply) or
 * docker run arguments (prepareRunCliBuilder).
 */
internal class DockerContainerSettingsFragments(
  project: Project,
) {

  /**
   * Read in two places: by the ports fragment on apply, and by prepareRunCliBuilder when the
   * publish-all tag is hidden.
   */
  private val myPortBindings: LabeledComponent<DockerPortBindingsField> =
    wrapToLabeledComponent(
      DockerPortBindingsField(),
      DockerBundle.message("DockerContainerSettingsUI.bind.ports.text")
    )

  /**
   * The project base path is passed as the sample host path, so it may be null for a project
   * without one.
   */
  private val myVolumeBindings: LabeledComponent<DockerVolumeBindingsField> =
    wrapToLabeledComponent(
      DockerVolumeBindingsField(project)
        .withSampleHostPath(project.basePath),
      DockerBundle.message("DockerContainerSettingsUI.bind.mounts.text")
    )

  private val myEntrypoint: LabeledComponent<ExpandableTextField> =
    wrapToLabeledComponent(
      ExpandableTextField(),
      DockerBundle.message("DockerContainerSettingsUI.entrypoint.text")
    )

  private val myCommand: LabeledComponent<ExpandableTextField> =
    wrapToLabeledComponent(
      ExpandableTextField(),
      DockerBundle.message("DockerContainerSettingsUI.command.text")
    )

  private val myEnvVars: LabeledComponent<DockerEnvVarsField> =
    wrapToLabeledComponent(
      DockerEnvVarsField(),
      DockerBundle.message("DockerContainerSettingsUI.environment.variables.text")
    )

  /**
   * The context folder set through setContextFolder reaches this field, and getParsedOptions here
   * may throw.
   */
  private val myCliOptions: LabeledComponent<DockerRunOptionsField> =
    wrapToLabeledComponent(
      DockerRunOptionsField(project),
      DockerBundle.message("DockerContainerSettingsUI.run.options.text")
    )

  /**
   * Stays null until createFragments runs, and prepareRunCliBuilder treats null as hidden, so
   * calling it earlier never adds -P or attach.
   */
  private var myAllPortsTagButton: TagButton? = null
  private var myAttachToContainerTagButton: TagButton? = null

  fun setContextFolder(contextFolder: File?) {
    myCliOptions.component.setContextFolder(contextFolder)
  }

  /**
   * The results of the plain fragment calls are discarded and only the attach tag fragment is
   * returned, so the caller gets just that one. The builder is expected to keep all of the
   * fragments.
   */
  fun createFragments(builder: FragmentsBuilder<DockerDeploymentConfiguration>): SettingsEditorFragment<DockerDeploymentConfiguration, TagButton> {
    val allPortsFragment: SettingsEditorFragment<DockerDeploymentConfiguration, TagButton> =
      builder.tag("docker.container.publish.all.ports", DockerBundle.message("DockerContainerSettingsFragments.all.ports.fragment")) {
        setter = { model, value -> model.isPublishAllPorts = value }
        getter = { model -> model.isPublishAllPorts }
        actionHint = DockerBundle.message("DockerContainerSettingsFragments.all.ports.actionHint")
        actionDescription = "-P".nlsSafe()
      }
    // Stored so prepareRunCliBuilder can check whether the -P tag is currently shown.
    myAllPortsTagButton = allPortsFragment.component() as TagButton

    builder.fragment(
      "docker.container.ports",
      myPortBindings,
      {
        name = DockerBundle.message("DockerContainerSettingsFragments.bind.ports.fragment")
        reset = { model, ui ->
          ui.component.setBindings(model.portBindings, false)
        }
        apply = { model, ui ->
          model.portBindings = ifVisibleOrNull(ui) { component.bindings } ?: ArrayList()
        }
        // Explicit port bindings are shown whenever at least one binding exists, so a saved list
        // is kept on apply even when -P is on.
        visible = { model -> !model.portBindings.isEmpty() }
        actionHint = DockerBundle.message("DockerContainerSettingsFragments.bind.ports.actionHint")
        actionDescription = "-p".nlsSafe()
      }
    )

    builder.fragment(
      "docker.container.entrypoint",
      myEntrypoint,
      {
        name = DockerBundle.message("DockerContainerSettingsFragments.entrypoint.fragment")
        reset = { model, ui ->
          ui.component.text = model.entrypoint
        }
        apply = { model, ui ->
          model.entrypoint = ifVisibleOrNull(ui) { component.text }
        }
        visible = { model -> !model.entrypoint.isNullOrBlank() }
        actionHint = DockerBundle.message("DockerContainerSettingsFragments.entrypoint.actionHint")
      }
    )

    builder.fragment(
      "docker.container.command",
      myCommand,
      {
        name = DockerBundle.message("DockerContainerSettingsFragments.command.fragment")
        reset = { model, ui ->
          ui.component.text = model.command
        }
        apply = { model, ui ->
          model.command = ifVisibleOrNull(ui) { component.text }
        }
        visible = { model -> !model.command.isNullOrBlank() }
        actionHint = DockerBundle.message("DockerContainerSettingsFragments.command.actionHint")
      }
    )

    builder.fragment("docker.container.volumes", myVolumeBindings, {
      name = DockerBundle.message("DockerContainerSettingsFragments.bind.mounts.fragment")
      reset = { model, ui -> ui.component.setBindings(model.volumeBindings, false) }
      apply = { model, ui ->
        model.volumeBindings = ifVisibleOrNull(ui) { component.bindings } ?: ArrayList()
      }
      visible = { it.volumeBindings.isNotEmpty() }
      actionDescription = "-v".nlsSafe()
      actionHint = DockerBundle.message("DockerContainerSettingsFragments.bind.mounts.actionHint")
    })

    builder.fragment("docker.container.envVars", myEnvVars, {
      name = DockerBundle.message("DockerContainerSettingsFragments.environment.variables.fragment")
      reset = { model, ui -> ui.component.setEnvVars(model.envVars) }
      apply = { model, ui ->
        model.envVars = ifVisibleOrNull(ui) { component.envVars } ?: ArrayList()
      }
      visible = { it.envVars.isNotEmpty() }
      actionDescription = "-e".nlsSafe()
      actionHint = DockerBundle.message("DockerContainerSettingsFragments.environment.variables.actionHint")
    })

    builder.fragment(
      "docker.container.runCliOptions",
      myCliOptions,
      {
      name = DockerBundle.message("DockerContainerSettingsFragments.run.options.fragment")
      reset = { model, panel ->
        panel.component.resetEditorFrom(model)
      }
      apply = { model, panel ->
        panel.applyValueOrClearIfHidden(model)
      }
      visible = { model ->
        !model.runCliOptions.isNullOrBlank()
      }
      actionHint = DockerBundle.message("DockerContainerSettingsFragments.run.options.actionHint")
      // Focus and highlight go to the editor's content component when an editor exists, otherwise
      // to the field itself.
      editorGetter = { lc ->
        lc.component.editor?.contentComponent ?: lc.component
      }
    })

    val attachFragment: SettingsEditorFragment<DockerDeploymentConfiguration, TagButton> =
      builder.tag("docker.container.attachToContainer",
                  DockerBundle.message("DockerContainerSettingsFragments.attach.to.container.name")) {
        getter = { it.isAttachToContainerNeeded }
        setter = { model, value -> model.isAttachToContainerNeeded = value }
        actionHint = DockerBundle.message("DockerContainerSettingsFragments.attach.to.container.tooltip")
      }
    myAttachToContainerTagButton = attachFragment.component() as TagButton

    return attachFragment
  }

  /**
   * Uses the current UI state rather than the saved model, so edits not yet applied are included.
   */
  fun prepareRunCliBuilder(imageTag: String, containerName: String): DockerRunCliBuilder {
    val runBuilder = DockerRunCliBuilder(imageTag)

    // A hidden field becomes an empty string rather than null.
    runBuilder.setEntryPoint(ifVisibleOrNull(myEntrypoint) { component.text } ?: "")
    runBuilder.setCommand(ifVisibleOrNull(myCommand) { component.text } ?: "")

    // The -P tag wins: with -P shown and ports listing 8080:80, only publish-all is set and the
    // explicit binding is skipped.
    if (myAllPortsTagButton?.isVisible == true) {
      runBuilder.setPublishAllPorts()
    }
    else {
      runBuilder.addPublishedPorts(ifVisibleOrNull(myPortBindings) { component.bindings } ?: emptyList())
    }

    // Attach is set only while its tag button is visible.
    if (myAttachToContainerTagButton?.isVisible == true) {
      runBuilder.setAttachToContainer()
    }

    // Hidden mounts add nothing, and each visible binding becomes one volume entry.
    ifVisibleOrNull(myVolumeBindings) { component.bindings }?.forEach {
      runBuilder.addVolume(it)
    }

    // Pairs with a null key are skipped, and the value is passed through unchanged.
    ifVisibleOrNull(myEnvVars) { component.pairs }?.forEach { (k, v) -> if (k != null) runBuilder.addEnvVar(k, v) }

    // The container name is always set, whichever fragments are visible.
    runBuilder.setContainerTag(containerName)

    // Unparsable custom run options are ignored
    try {
      // Parsing happens inside the try, so a parse failure drops every custom option while keeping
      // everything set above.
      val userOptions = ifVisibleOrNull(myCliOptions) { component.getParsedOptions() }
      if (userOptions != null) {
        runBuilder.setCustomRunOptions(userOptions)
      }
    }
    catch (_: Exception) {
    }

    // The caller receives a builder that is filled but not yet run.
    return runBuilder
  }
}
