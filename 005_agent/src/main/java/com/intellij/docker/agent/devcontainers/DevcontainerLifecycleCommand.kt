package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.coroutineContext

/**
 * A lifecycle command of devcontainer.json: a string runs in a shell, an array runs as is, an object holds named
 * commands (string or array) that run in parallel.
 */
class DevcontainerLifecycleCommand @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val raw: JsonNode) {
  /** The command lines to run, by name (null for the single unnamed command). */
  val commandLines: Map<String?, List<String>>
    get() = if (raw.isObject) raw.properties().associate { it.key to toCommandLine(it.value) } else mapOf(null to toCommandLine(raw))

  /**
   * Array elements are passed as is, with no shell. Anything else runs through /bin/sh -c, e.g.
   * "npm i" gives ["/bin/sh", "-c", "npm i"].
   */
  private fun toCommandLine(node: JsonNode): List<String> =
    if (node.isArray) node.map { it.asText() } else listOf("/bin/sh", "-c", node.asText())

  override fun toString(): String = raw.toString()
}

/** Runs the command on the machine of the engine's CLI (initializeCommand), in [workingDir]; fails on a non-zero exit. */
suspend fun DevcontainerLifecycleCommand.execute(agent: DockerAgent, workingDir: String) = coroutineScope {
  // Named commands run in parallel. The first failure fails the scope and cancels the others.
  commandLines.values.map { line ->
    async {
      // The first element is the executable and the rest are its arguments.
      val result = agent.cliFacade.general(line.first()).execAsyncWithResult(line.drop(1), workDirectory = workingDir).await()
      check(result.exitCode == 0) { "`${line.joinToString(" ")}` failed with exit code ${result.exitCode}: ${result.stdErr.joinToString("\n")}" }
    }
  }.awaitAll()
}

/**
 * Runs the command inside the dev container as its remote user, in its workspace folder, with its remote
 * environment, as given by [dynamicModel]; fails on a non-zero exit.
 */
internal suspend fun DevcontainerLifecycleCommand.executeIn(
  devcontainer: Devcontainer,
  dynamicModel: suspend (Devcontainer) -> DevcontainerJsonFileDynamicProperties?,
) {
  // A null model means the container's default user and no extra environment.
  val properties = dynamicModel(devcontainer)
  val printer = coroutineContext.messagesPrinter
  val user = properties?.remoteUser ?: properties?.containerUser
  // Null entries of remoteEnv are left out, not set to empty.
  val env = properties?.remoteEnv.orEmpty().mapNotNull { (k, v) -> v?.let { "$k=$it" } }
  coroutineScope {
    commandLines.values.map { line ->
      async {
        // Without a printer in the context, output is not shown.
        printer?.printInfo(line.joinToString(" "))
        val result = devcontainer.agentContainer.execCommand(*line.toTypedArray(), user = user, workingDir = devcontainer.getWorkspacePath(),
                                                             envVars = env).await()
        // Output is printed only after the command ends, with blank lines skipped.
        result.stdOut.filter { it.isNotEmpty() }.forEach { printer?.printInfo(it) }
        check(result.exitCode == 0) { "`${line.joinToString(" ")}` failed with exit code ${result.exitCode}: ${result.stdErr.joinToString("\n")}" }
      }
    }.awaitAll()
  }
}
