/*
 * Suspendable closures that run a command-line tool once and turn its standard output lines into a
 * typed value. The generic closure waits for the run, checks the exit code and logs failures. The
 * minikube closures parse `docker-env` shell exports into connection info, leaving out
 * MINIKUBE_ACTIVE_DOCKERD. The podman closures decode JSON lists of machines and system
 * connections.
 */
package com.intellij.docker.agent.cli

import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.cli.podman.PodmanCliOutput
import com.intellij.docker.agent.cli.podman.PodmanMachine
import com.intellij.docker.agent.cli.podman.PodmanSystemConnection
import com.intellij.docker.agent.util.ExportsListParser
import kotlinx.coroutines.CoroutineScope
import org.slf4j.LoggerFactory

/** Runs the tool with [args]; a non-zero exit gives null (logged), otherwise [transform] of its output lines. */
internal class CliRunClosure2<T>(
  private val cli: Cli,
  private val args: Array<String>,
  private val transform: (List<String>) -> T,
) : suspend (CoroutineScope) -> T? {
  override suspend fun invoke(scope: CoroutineScope): T? {
    // Suspends until the process has ended; the result already holds the output split into lines.
    val result = cli.execAsyncWithResult(args.toList()).await()
    // Any non-zero exit yields null rather than an exception, and the warning carries the command
    // line and standard error, so callers must treat null as failure.
    if (result.exitCode != 0) {
      LoggerFactory.getLogger(Cli::class.java)
        .warn("`${cli.exePath} ${args.joinToString(" ")}` exited with ${result.exitCode}: ${result.stdErr.joinToString("\n")}")
      return null
    }
    // Only standard output reaches the transform; standard error is dropped when the command
    // succeeds.
    return transform(result.stdOut)
  }
}

/** Runs the tool with plain string arguments. */
suspend fun <T> Cli.run(vararg args: String, transform: (List<String>) -> T): T? = run(arrayOf(*args), transform)

/**
 * Passed to the export parser as names to leave out of the result.
 */
private val MINIKUBE_IGNORED = setOf("MINIKUBE_ACTIVE_DOCKERD")

/** `minikube docker-env --shell bash` (on Windows the default shell format would be PowerShell). */
internal class MinikubeCliDockerEnvClosure2(private val cli: MinikubeCli) : suspend (CoroutineScope) -> DockerConnectionInfo? {
  override suspend fun invoke(scope: CoroutineScope): DockerConnectionInfo? =
    cli.run("docker-env", "--shell", "bash") { ExportsListParser.parseShellStyleExportsList(it.joinToString("\n"), MINIKUBE_IGNORED) }
}

/** `minikube docker-env`, whose default format elsewhere is the bash one. */
internal class MinikubeCliDockerEnvClosure3(private val cli: MinikubeCli) : suspend (CoroutineScope) -> DockerConnectionInfo? {
  override suspend fun invoke(scope: CoroutineScope): DockerConnectionInfo? =
    cli.run("docker-env") { ExportsListParser.parseShellStyleExportsList(it.joinToString("\n"), MINIKUBE_IGNORED) }
}

internal class PodmanCliListMachinesClosure2(private val cli: PodmanCli) : suspend (CoroutineScope) -> List<PodmanMachine>? {
  /**
   * The decoder takes one string, so the output lines are joined back with newlines before
   * decoding.
   */
  override suspend fun invoke(scope: CoroutineScope): List<PodmanMachine>? =
    cli.run("machine", "list", "--format", "json") { PodmanCliOutput.decodeMachines(it.joinToString("\n")) }
}

internal class PodmanCliListConnectionsClosure2(private val cli: PodmanCli) : suspend (CoroutineScope) -> List<PodmanSystemConnection>? {
  override suspend fun invoke(scope: CoroutineScope): List<PodmanSystemConnection>? =
    cli.run("system", "connection", "list", "--format", "json") { PodmanCliOutput.decodeConnections(it.joinToString("\n")) }
}
