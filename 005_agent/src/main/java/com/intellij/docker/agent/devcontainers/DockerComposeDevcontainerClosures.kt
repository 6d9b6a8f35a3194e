package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.util.DockerComposeData
import kotlinx.coroutines.CoroutineScope

/** `docker compose -p <project> -f <files>... <args>` in the project's working folder; fails on a non-zero exit. */
internal suspend fun runCompose(cli: DockerCli, composeData: DockerComposeData, args: List<String>) {
  // Each config file becomes its own `-f` pair in the given order, e.g. [a.yml, b.yml] gives `-f
  // a.yml -f b.yml`. Compose merges later files over earlier ones, so the order matters.
  val fileArgs = composeData.configFiles.flatMap { listOf("-f", it) }
  // The fixed `-p` project name makes every closure act on the containers of the same compose
  // project.
  val result = cli.execAsyncWithResult(listOf("compose", "-p", composeData.project) + fileArgs + args, workDirectory = composeData.workingDir).await()
  check(result.exitCode == 0) { "`docker compose ${args.joinToString(" ")}` failed: ${result.stdErr.joinToString("\n")}" }
}

/** Stops and removes only the dev container's service. */
internal class DockerComposeDevcontainerDeleteOnlyDevcontainerClosure2(
  private val composeData: DockerComposeData,
  private val cli: DockerCli,
) : suspend (CoroutineScope) -> Unit {
  /**
   * `--stop` stops a running container before removal, and `--force` skips the confirmation
   * prompt.
   */
  override suspend fun invoke(scope: CoroutineScope) = runCompose(cli, composeData, listOf("rm", "--stop", "--force", composeData.service))
}

/** Takes the whole compose project down. */
internal class DockerComposeDevcontainerDeleteClosure2(
  private val composeData: DockerComposeData,
  private val cli: DockerCli,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = runCompose(cli, composeData, listOf("down"))
}

/** Runs a compose [command] with its [args] on the services to run (all of them when the set is empty). */
internal class DockerComposeDevcontainerComposeClosure2(
  private val composeData: DockerComposeData,
  private val cli: DockerCli,
  private val command: String,
  private val args: Array<out String>,
  private val services: Set<String>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * An empty service set adds no names, so compose applies the command to every service.
   */
  override suspend fun invoke(scope: CoroutineScope) = runCompose(cli, composeData, listOf(command) + args + services)
}
