/*
 * Prints a login info line to the terminal pipe, then runs runRegistryPull inside a background
 * progress task titled taskName. The pull reports through the raw progress reporter, so it shows
 * in the IDE's progress UI.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.withRawProgressReporter
import java.util.concurrent.CompletableFuture

suspend fun runRegistryLoginTask(
  pipe: DockerTerminalPipe.WithTty,
  project: Project,
  taskName: String,
  connection: CompletableFuture<DockerServerRuntime>,
  addresses: DockerRegistry.Addresses,
  configuration: DockerRegistryConfiguration,
  registry: String,
  namespace: String,
  repository: DockerRegistry.Repository,
  tag: String,
) {
  // This line is printed before the background task starts, so it reaches the pipe before anything
  // runRegistryPull writes.
  pipe.printInfo(DockerBundle.message("DockerRegistryServiceViewContributor.login.operation"))
  withBackgroundProgress(project, taskName) {
    withRawProgressReporter {
      // Every argument is passed on unchanged, and runRegistryPull closes the pipe itself.
      runRegistryPull(
        connection = connection,
        addresses = addresses,
        configuration = configuration,
        pipe = pipe,
        registry = registry,
        namespace = namespace,
        repository = repository,
        tag = tag
      )
    }
  }
}
