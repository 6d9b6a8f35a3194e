/*
 * Edits a Docker deployment configuration that builds an image from a Dockerfile and can then run
 * a container from it. The fragment list has build fragments, a nested RunContainerGroup and a
 * preview fragment, and each apply refreshes the preview with the command lines built from the
 * current state. The build settings push the context folder to the container settings. Whether the
 * run step happens is tied to the visibility of the group's component, which mirrors isBuildOnly.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.withDynamicAnchorRecompute
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.execution.ui.FragmentedSettingsEditor
import com.intellij.execution.ui.NestedGroupFragment
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.utils.fragments
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField
import java.util.LinkedList
import kotlin.properties.Delegates

class DockerFileDeploymentEditor(project: Project) : FragmentedSettingsEditor<DockerDeploymentConfiguration>(null) {

  private val myBuildSettings = DockerBuildSettingsFragments(project)
  private val myContainerSettings = DockerContainerSettingsFragments(project)
  private val myPreview = DockerPreviewFragments { settings -> computePreview(settings) }

  /**
   * Assigned inside createFragments, so the reset, apply and preview code must not run before
   * fragments are created.
   */
  private lateinit var myRunFragmentsGroup: RunContainerGroup

  init {
    withDynamicAnchorRecompute(this)
    // Keeps the container settings' context folder in step with the build fragment's folder
    // whenever it changes.
    myBuildSettings.attachContextFolderListener { myContainerSettings.setContextFolder(it) }
  }

  override fun createFragments(): Collection<SettingsEditorFragment<DockerDeploymentConfiguration, *>> {
    return fragments<DockerDeploymentConfiguration>(DockerBundle.message("DockerFileDeploymentEditor.group.build.title"),
                                                    "docker.dockerfile") {
      myBuildSettings.createFragments(this)
      myRunFragmentsGroup = RunContainerGroup(myContainerSettings)
      withDynamicAnchorRecompute(customFragment(myRunFragmentsGroup))
      myPreview.createFragments(this)
    }
  }

  override fun resetEditorFrom(settings: DockerDeploymentConfiguration) {
    super.resetEditorFrom(settings)
    // Once the base reset is done, every child that is still selected takes the group's state, so
    // a hidden run group leaves no child selected.
    myRunFragmentsGroup.children.filter { it.isSelected() }.forEach {
      it.isSelected = myRunFragmentsGroup.isSelected
    }
  }

  override fun applyEditorTo(settings: DockerDeploymentConfiguration) {
    super.applyEditorTo(settings)
    // The preview is recomputed only here, after the fragments have written into settings, so it
    // shows the values just applied.
    myPreview.updatePreview(settings)
  }

  /**
   * Build lines come first; run lines follow only when the run step is enabled, with "<image_tag>"
   * standing in when no image tag is configured.
   */
  private fun computePreview(settings: DockerDeploymentConfiguration): List<String> {
    val allLines = LinkedList<String>()
    // build image via 'docker build'
    allLines.addAll(runBlockingCancellable { myBuildSettings.preparePreviewLines() })

    if (!settings.isBuildOnly) {
      // Run container on top of built image via 'docker run'
      val imageTag = myBuildSettings.configuredImageTags ?: "<image_tag>"
      val runBuilder = myContainerSettings.prepareRunCliBuilder(imageTag, myRunFragmentsGroup.getContainerName())
      // Passes whether build lines are already present, so the run lines can be formatted as
      // following them.
      val runCliLines = runBuilder.buildPreviewLines(allLines.isNotEmpty())
      allLines.addAll(runCliLines)
    }

    return allLines
  }

  internal class RunContainerGroup(private val containerSettings: DockerContainerSettingsFragments)
    : NestedGroupFragment<DockerDeploymentConfiguration>("docker.container.run.group",
                                                         DockerBundle.message("DockerDeploymentEditor.run.built.image.text"),
                                                         DockerBundle.message("DockerFileDeploymentEditor.group.run.title"),
                                                         { !it.isBuildOnly }) {

    // Set by each toggle and cleared by the first apply that sees the name field visible, so the
    // children's default selection is restored once per toggle.
    private var myNeedRefreshChildrenVisibility = true
    // A notNull delegate throws on read before the first assignment, so resetEditorFrom must run
    // before onToggle or applyEditorTo reads it.
    private var myInitiallyVisibleChildren: Set<SettingsEditorFragment<DockerDeploymentConfiguration, *>> by Delegates.notNull()
    private val myContainerName = wrapToLabeledComponent(JBTextField(), DockerBundle.message("DockerDeploymentEditor.container.name.text"))

    // Falls back to an empty string when ifVisibleOrNull yields null.
    internal fun getContainerName(): String = ifVisibleOrNull(myContainerName) { component.text } ?: ""

    override fun createChildren(): List<SettingsEditorFragment<DockerDeploymentConfiguration, *>> {
      return fragments<DockerDeploymentConfiguration>(id = "docker.dockerfile.${id}") {
        fragment("docker.container.name", myContainerName) {
          name = DockerBundle.message("DockerDeploymentEditor.run.built.image.text")
          visible = { options ->
            !options.isBuildOnly
          }
          reset = { options, ui ->
            ui.component.text = options.containerName
          }
          // The group stays visible if the field is visible or any child is selected, and
          // isBuildOnly is the inverse of that visibility.
          apply = { options, ui ->
            options.containerName = ui.component.text
            component().isVisible = ui.isVisible || children.any { it.isSelected() }
            options.isBuildOnly = !component().isVisible
            ui.isVisible = component().isVisible
          }
          // Turning the run step off deselects all children. Turning it on reselects only the
          // children that were initially visible at the last reset.
          onToggle = { selected ->
            myNeedRefreshChildrenVisibility = true
            if (!selected) {
              children.forEach { it.isSelected = false }
            }
            else {
              children.forEach {
                it.isSelected = myInitiallyVisibleChildren.contains(it)
              }
            }
          }
          actionHint = DockerBundle.message("DockerDeploymentEditor.run.built.image.text")
        }
        containerSettings.createFragments(this)
      }
    }

    override fun resetEditorFrom(s: DockerDeploymentConfiguration) {
      // Captured before the base reset so that onToggle can later restore exactly this default
      // set.
      myInitiallyVisibleChildren = children.filter { it.isInitiallyVisible(s) }.toSet()
      super.resetEditorFrom(s)
    }

    override fun getChildrenGroupName(): String = DockerBundle.message("DockerFileDeploymentEditor.group.run.option.name")

    override fun applyEditorTo(s: DockerDeploymentConfiguration) {
      s.isBuildOnly = !component().isVisible
      // For example, after the run step is switched on, the first apply selects every unselected
      // child whose isInitiallyVisible holds for the current settings.
      if (myContainerName.isVisible && myNeedRefreshChildrenVisibility) {
        myNeedRefreshChildrenVisibility = false
        children.forEach {
          if (!it.isSelected() && it.isInitiallyVisible(s)) {
            it.isSelected = true
          }
        }
      }
      // In build-only mode the children are not applied, so their fields in the settings stay
      // unchanged.
      if (!s.isBuildOnly) {
        super.applyEditorTo(s)
      }
    }

    override fun isInitiallyVisible(s: DockerDeploymentConfiguration): Boolean = !s.isBuildOnly

    // Selection is defined by the component's visibility, not by a separate flag.
    override fun isSelected(): Boolean = component().isVisible

    override fun getActionHint(): String = DockerBundle.message("DockerFileDeploymentEditor.group.run.actionHint")

  }

}
