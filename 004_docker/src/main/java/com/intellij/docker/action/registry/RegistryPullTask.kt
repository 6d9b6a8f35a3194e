package com.intellij.docker.action.registry

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.runtimes.DockerServerRuntime
import java.util.concurrent.CompletableFuture

/** Runs [block] with this connection as the engine that registry operations go through. */
internal suspend fun <T> DockerServerRuntime.withDockerApiHost(block: suspend (DockerApiHost) -> T): T = block(DockerApiHost(this))

/** A connected engine that images are pulled into from a registry. */
internal class DockerApiHost(private val runtime: DockerServerRuntime) {
  // Each call makes a new task.
  fun pullImageTask(taskName: String): RegistryPullTask = RegistryPullTask(runtime, taskName)
}

/**
 * A pull from a registry into an engine, shown as a background task of the given name, its output written to a
 * terminal pipe; it signs in to the registry with the configuration's credentials first.
 */
internal class RegistryPullTask(private val runtime: DockerServerRuntime, private val taskName: String) {
  /**
   * Set by handle; pullImage fails without it.
   */
  private var pipe: DockerTerminalPipe.WithTty? = null
  private var stripScheme = false

  /** The task is shown as a registry operation (there is no other presentation for it here than its name). */
  fun withIconRegistry(): RegistryPullTask = this

  fun handle(pipe: DockerTerminalPipe.WithTty): RegistryPullTask = apply { this.pipe = pipe }

  /** The registry address is used without an "http://" or "https://" prefix, as image references need it. */
  fun withPipeSchemaProtocolStripResult(): RegistryPullTask = apply { stripScheme = true }

  /** Pulls the tag, or every tag of the repository when [tag] is null, one after another. */
  suspend fun pullImage(
    addresses: DockerRegistry.Addresses,
    registry: String,
    namespace: String,
    configuration: DockerRegistryConfiguration,
    tag: String?,
    repository: DockerRegistry.Repository,
  ) {
    // Throws IllegalStateException when handle was not called first.
    val pipe = checkNotNull(pipe) { "No pipe to write the pull to" }
    val address = if (stripScheme) registry.substringAfter("://") else registry
    // A null tag means every tag of the repository; a repository with no tags pulls nothing.
    val tags = if (tag != null) listOf(tag) else repository.getTags().map { it.name }
    for (each in tags) {
      // Sign-in and pull happen once per tag, in order. The node is passed as an already completed
      // future.
      runRegistryLoginTask(pipe, runtime.project, taskName, CompletableFuture.completedFuture(runtime), addresses, configuration,
                           address, namespace, repository, each)
    }
  }
}
