/*
 * Opens, in the IDE, a project whose directory is inside a running Docker container; the
 * subclasses differ only in how they get that path. doPerformAction asks the subclass for a path,
 * logs a usage event, and then passes the path to the agent container's openProject together with
 * the runtime's server. SelectDirectory lets the user browse the container's file system in a
 * dialog. FromLabelPath reads the path from a container label. Recent builds one child action for
 * each recently opened project that belongs to the same container.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.isDockerOnSameMachine
import com.intellij.docker.DockerCloudConfiguration.Companion.supportsNativeDevcontainerMode
import com.intellij.docker.DockerIcons
import com.intellij.docker.agent.devcontainers.isDevcontainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.openProject
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.eelDescriptor
import com.intellij.docker.ui.utils.withoutBorder
import com.intellij.docker.vfs.DockerFileSystem
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.actions.NonTrivialActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.ex.FileSystemTreeImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.PlatformUtils
import java.awt.Dimension
import java.nio.file.Paths
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

abstract class OpenProjectAction : ContainerActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    // When the path is null (dialog cancelled or label absent), the method returns before logging,
    // so no usage event is recorded for an action that did nothing.
    val path = getProjectPath(runtime) ?: return
    logFusEvent(e)
    runtime.agentContainer.openProject(path, runtime.server)
  }

  /**
   * Returns a path in the container's own namespace, or null to abort; it may suspend, for example
   * while a dialog is shown.
   */
  protected abstract suspend fun getProjectPath(runtime: DockerApplicationRuntime): String?

  protected open fun logFusEvent(e: AnActionEvent) {}

  override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
    if (!runtime.isRunning) return false
    // The cast throws ClassCastException if the server's configuration is of any other type.
    val configuration = runtime.server.configuration as DockerCloudConfiguration
    if (!configuration.isDockerOnSameMachine()) return false
    // Devcontainers are shown only when the server configuration supports native devcontainer
    // mode; other containers are shown only in IntelliJ IDEA or RustRover.
    if (runtime.agentContainer.isDevcontainer()) {
      return runtime.context.serverConfiguration.supportsNativeDevcontainerMode()
    }
    else {
      return PlatformUtils.isIntelliJ() || PlatformUtils.isRustRover()
    }
  }

  internal class SelectDirectory : OpenProjectAction() {
    override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String? {
      val fs = DockerFileSystem(runtime)
      // Limiting the roots to the container file system root keeps the chooser off local disks,
      // and singleDir allows exactly one directory.
      val descriptor = FileChooserDescriptorFactory.singleDir().withRoots(fs.root)
      // The dialog is modal Swing UI and must run on the EDT; this coroutine switches there and
      // resumes with the choice.
      val file = withContext(Dispatchers.EDT) {
        ChooseFileDialog(runtime.project, descriptor).showAndGetPath()
      } ?: return null
      // Maps the chosen virtual file back to the path string the container itself uses, which is
      // what openProject expects.
      return fs.getPathInsideContainer(file)
    }

    override fun logFusEvent(e: AnActionEvent) {
      EelOpenProjectUsagesCollector.logOpenProjectEvent(EelOpenProjectUsagesCollector.EventPlace.SelectDirectory, e)
    }

    private class ChooseFileDialog(project: Project, descriptor: FileChooserDescriptor) : DialogWrapper(project) {
      private val tree = Tree()
      private val fsTree = FileSystemTreeImpl(project, descriptor, tree, null, null, null)

      init {
        title = descriptor.title
        // Hiding the root while showing handles makes the container's top-level entries appear as
        // the first visible level.
        tree.isRootVisible = false
        tree.showsRootHandles = true

        // init() builds the dialog and calls createCenterPanel, so it has to run after the title
        // and tree settings above.
        init()
      }

      override fun createCenterPanel(): JComponent? {
        return panel {
          row {
            val pane = ScrollPaneFactory.createScrollPane(fsTree.tree)
            pane.preferredSize = Dimension(400, 400)
            cell(pane).align(Align.FILL)
          }
        }.withoutBorder()
      }

      fun showAndGetPath(): VirtualFile? {
        // Returns null both on Cancel and when nothing is selected in the tree.
        return if (showAndGet()) fsTree.selectedFile else null
      }
    }
  }

  internal class FromLabelPath : OpenProjectAction() {
    private fun getPathFromLabel(runtime: DockerApplicationRuntime): String? {
      return runtime.agentContainer.containerLabels[PROJECT_PATH_LABEL]
    }

    /**
     * With no label the text is null; a label such as /work/app is shown inside the localized
     * message.
     */
    override fun actionText(e: AnActionEvent, runtime: DockerApplicationRuntime): @Nls(capitalization = Nls.Capitalization.Sentence) String? {
      return getPathFromLabel(runtime)?.let {
        DockerBundle.message("OpenProjectAction.FromLabelPath.action.project.path.text", it)
      }
    }

    override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
      // Devcontainers are excluded even when they carry the label, and the base checks still
      // apply.
      return !runtime.agentContainer.isDevcontainer() && getPathFromLabel(runtime) != null && super.isVisible(runtime)
    }

    override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String? {
      return getPathFromLabel(runtime)
    }
  }

  internal class Recent : NonTrivialActionGroup() {
    override fun update(e: AnActionEvent) {
      e.presentation.putClientProperty(ActionUtil.SHOW_ICON_IN_MAIN_MENU, true)
      super.update(e)
    }

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      // With no event, or a target that is not a Docker runtime, the group has no children.
      val runtime = e?.let { ServiceViewActionUtils.getTarget(it, DockerApplicationRuntime::class.java) } as? DockerApplicationRuntime
                    ?: return emptyArray()

      return RecentProjectsManagerBase.getInstanceEx().getRecentPaths()
        .map { Paths.get(it) }
        .mapNotNull { recentEelPath ->
          val descriptor = recentEelPath.getEelDescriptor()
          // Keeps only recent paths whose eel descriptor is a Docker one with the same root path
          // as this runtime, so projects from other containers are dropped.
          if (descriptor !is DockerEelDescriptor || descriptor.rootPath != runtime.eelDescriptor.rootPath) return@mapNotNull null
          // asEelPath turns the host-side path into its path inside the container, which becomes
          // both the menu text and the path to open.
          OpenRecentProjectAction(recentEelPath.asEelPath().toString())
        }
        .toTypedArray()
    }

    private class OpenRecentProjectAction(
      @param:NlsActions.ActionText private val recentProjectPath: String,
    ) : OpenProjectAction() {
      override fun update(e: AnActionEvent) {
        e.presentation.setText(recentProjectPath)
        e.presentation.setIcon(DockerIcons.Docker)
        super.update(e)
      }

      override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String {
        return recentProjectPath
      }
    }
  }

  companion object {
    /**
     * Container label key that holds a project directory path for FromLabelPath.
     */
    const val PROJECT_PATH_LABEL: String = "com.intellij.project.path"
  }
}
