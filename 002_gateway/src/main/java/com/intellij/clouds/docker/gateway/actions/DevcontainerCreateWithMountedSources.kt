/*
 * A dev container action bound to one Docker server, which builds the container from local sources
 * mounted from the folder of the model file. It hooks into
 * DevcontainerCreateFromFileAbstractAction by overriding its context, model file, pre-build and
 * context-modifying methods. Before handing over to the base action, it may warn about mount
 * performance and registers the server if needed. The optional IDE backend is preselected only in
 * Gateway mode.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.isGatewayMode
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.clouds.docker.gateway.statistics.DevcontainerFileLocationStatCollector
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.DevcontainerPaths
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.utils.addToServersManagerIfNeeded
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct

import java.nio.file.Path

/**
 * `update` customises the presentation, for example its text and icon. A null `ideBackend` leaves
 * the IDE unselected, a null `modelFile` defers to the base lookup, and `postInvoke` is optional.
 */
class DevcontainerCreateWithMountedSources(
  private val dockerServer: RemoteServer<DockerCloudConfiguration>,
  val ideBackend: IntelliJPlatformProduct?,
  private val modelFile: Path?,
  private val postInvoke: (() -> Unit)?,
  private val update: (Presentation) -> (Unit),
) : DevcontainerCreateFromFileAbstractAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The warning dialog is shown only when it applies, and declining it stops the action before
    // the server is registered or anything is built.
    if (shouldInformUserAboutPerformanceDegradation(dockerServer) && !informUserAboutPerformanceDegradation()) return
    dockerServer.addToServersManagerIfNeeded()
    super.actionPerformed(e)
    // Runs after the base action returns, whatever that action did.
    postInvoke?.invoke()
  }

  override fun createContext(e: AnActionEvent): DevcontainerDeployContext {
    return DevcontainerDeployContext.create(dockerServer)
  }

  override fun beforeBuild(modelFile: Path) {
    DevcontainerFileLocationStatCollector.logMount(modelFile)
  }

  /**
   * A file given in the constructor takes priority over the one found from the event.
   */
  override fun getModelFile(e: AnActionEvent): Path? = modelFile ?: super.getModelFile(e)

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    update.invoke(presentation)
    // The caller's presentation tweaks run first, so the base update can still override them, for
    // example by hiding the action.
    super.update(e)
  }

  override suspend fun modifyContext(context: DevcontainerDeployContext, project: Project, modelFile: Path) {
    // A model file with no computable sources folder aborts the action with an
    // IllegalStateException.
    val sources = DevcontainerPaths.computeSourcesMountPath(modelFile) ?: error("Cannot compute sources dir")
    context.applyServer(dockerServer)
    // Preselection only applies when the context is in Gateway mode; otherwise `ideBackend` is
    // ignored.
    if (context.isGatewayMode) {
      context.getGatewayStrategy().preselectedIde = ideBackend
    }

    context.buildFromLocalSources = DevcontainerBuildStrategy.LocalBuildData(modelFile, sources, true)
  }
}
