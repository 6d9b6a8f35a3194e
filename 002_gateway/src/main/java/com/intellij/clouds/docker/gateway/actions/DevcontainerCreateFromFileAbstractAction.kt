package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.deploy.DevcontainerInServiceViewBuilder
import com.intellij.clouds.docker.gateway.utils.isDevcontainerFile
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * Creates a dev container from a devcontainer.json (the file of the event, or one a subclass names): the subclass
 * makes the deploy context and fills it in, then the container is built in the Services tree.
 */
abstract class DevcontainerCreateFromFileAbstractAction : DumbAwareAction() {
  /**
   * This is called before the coroutine is launched, and the event is not used after that point.
   */
  protected abstract fun createContext(e: AnActionEvent): DevcontainerDeployContext

  /** Fills the context in for [modelFile] before the build (server, sources, IDE). */
  protected abstract suspend fun modifyContext(context: DevcontainerDeployContext, project: Project, modelFile: Path)

  /**
   * This runs synchronously, before the build coroutine is launched.
   */
  protected open fun beforeBuild(modelFile: Path) {}

  /** The devcontainer.json of the event: the current file when it is one. */
  protected open fun getModelFile(e: AnActionEvent): Path? {
    val file = e.getData(CommonDataKeys.PSI_FILE)?.takeIf { it.isDevcontainerFile() } ?: return null
    return file.virtualFile?.path?.let { Path.of(it) }
  }

  /**
   * update runs off the EDT, so getModelFile must not touch the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && getModelFile(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val modelFile = getModelFile(e) ?: return
    val context = createContext(e)
    beforeBuild(modelFile)
    // The context is filled in and the container is built in the plug-in's scope, so the work
    // continues after the action returns.
    DockerMainCoroutineScopeHolder.getInstance().launch {
      modifyContext(context, project, modelFile)
      DevcontainerInServiceViewBuilder.build(project, context)
    }
  }
}
