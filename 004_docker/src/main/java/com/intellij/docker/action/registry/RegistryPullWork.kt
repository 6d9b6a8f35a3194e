/*
 * Logs into a Docker registry through the agent's CLI facade, then streams an image pull into a
 * TTY terminal pipe. A failure in either step is split into lines and printed to the pipe as
 * errors, and the pipe is closed on both paths.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.filterBlank
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.ui.utils.DockerRedirectToTerminal
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

suspend fun runRegistryPull(
  connection: CompletableFuture<DockerServerRuntime>,
  addresses: DockerRegistry.Addresses,
  configuration: DockerRegistryConfiguration,
  pipe: DockerTerminalPipe.WithTty,
  registry: String,
  namespace: String,
  repository: DockerRegistry.Repository,
  tag: String,
) {
  // Error lines that exactly equal this CLI warning text are not printed.
  val messagesToIgnore = listOf("WARNING! Using --password via the CLI is insecure. Use --password-stdin.")
  // This await happens outside runCatching, so a failed connection future goes to the caller
  // without closing the pipe.
  val serverRuntime = connection.await()
  val cli = serverRuntime.agent.cliFacade.docker()
  runCatching {
    cli.login(
      addresses.registryAddress.toString(),
      configuration.username,
      configuration.passwordSafe ?: "",
    )
    // The repository name is lowercased for the pull. Awaiting the returned future makes close run
    // only after it completes.
    DockerRedirectToTerminal(pipe.asTtySink())
      .redirectToTerminalLater(serverRuntime.agent.dockerClient.asyncPullImage(registry, namespace, repository.name.lowercase(), tag))
      .await()
    pipe.close()
  }
    .onFailure {
      // A null message prints nothing. For example, "a\r\n\nb" prints the two error lines a and b.
      it
        .message
        ?.split("\r?\n".toRegex())
        ?.filterBlank()
        ?.filter { message -> message !in messagesToIgnore }
        ?.forEach { message -> pipe.printError(message) }
      pipe.close()
    }
}
