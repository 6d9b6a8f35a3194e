/*
 * Opens a directory inside a Docker container as an IDE project. It picks an eel descriptor, binds
 * the container to the resolved Docker machine, runs eel initialization, then opens or imports the
 * path under the descriptor's root. The blocking entry point runs the same flow under a modal
 * progress dialog.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.platform.PlatformProjectOpenProcessor
import com.intellij.platform.eel.provider.EelInitialization
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public suspend fun DockerAgentContainer.openProject(path: String, server: RemoteServer<DockerCloudConfiguration>) {
  val devcontainer = Devcontainer.asDevcontainer(this)

  // The devcontainer descriptor is used when the container converts to a devcontainer; otherwise
  // the container's own descriptor is used.
  val eelDescriptor = devcontainer?.getEelDescriptor(server) ?: this.getEelDescriptor(server)

  val containerMachine = eelDescriptor.resolveEelMachine()
  // Throws IllegalStateException if the descriptor resolves to any other machine type, before any
  // setup happens.
  check(containerMachine is DockerEelMachine)
  containerMachine.setupContainer(this)

  // Runs after setupContainer, so initialization sees the container already bound to the machine.
  EelInitialization.runEelInitialization(eelDescriptor)

  val projectPath = Path.of(eelDescriptor.rootPathString, path)
  val openProjectTask = OpenProjectTask {
    PlatformProjectOpenProcessor.configureToOpenDotIdeaOrCreateNewIfNotExists(this, projectPath, null)
  }

  ProjectUtil.openOrImportAsync(projectPath, openProjectTask)
}

@ApiStatus.Internal
public fun DockerAgentContainer.openProjectUnderModalProgress(path: String, server: RemoteServer<DockerCloudConfiguration>) {
  return runWithModalProgressBlocking(ModalTaskOwner.guess(), DockerBundle.message("Docker.openProject.progress")) {
    openProject(path, server)
  }
}
