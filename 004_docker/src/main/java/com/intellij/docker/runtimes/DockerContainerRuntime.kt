/*
 * Gives container nodes a shared base. The id, image and run-state flags are read from the agent
 * container that a subclass supplies, and every operation is left to subclasses as a future.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/** A container node: the container's operations, known by the container's id. */
abstract class DockerContainerRuntime(context: DockerRuntimeContext, project: Project) :
  DockerPhysicalRuntime<DockerAgentContainer>(context, project) {

  /**
   * Read from agentContainer on every access, with nothing cached.
   */
  override val id: String
    get() = agentContainer.containerId

  /**
   * Every derived value and flag in this class reads from this container.
   */
  abstract val agentContainer: DockerAgentContainer
  abstract val containerName: String?

  val imageId: String?
    get() = agentContainer.container.imageId

  /**
   * The type check matches Running and its subtypes, so Running.Healthy and Running.Unhealthy both
   * count.
   */
  val isRunning: Boolean
    get() = agentContainer.containerState.value is DockerAgentContainerState.Running

  /**
   * Like isRunning, this reads the current state's type on each access.
   */
  val isPaused: Boolean
    get() = agentContainer.containerState.value is DockerAgentContainerState.Paused

  /** A container made from a devcontainer.json (it carries the workspace path label). */
  fun isDevcontainer(): Boolean = agentContainer.isDevcontainer()

  /**
   * Subclasses supply each operation as a future, so callers can chain on it instead of blocking.
   */
  abstract fun startContainer(): CompletableFuture<Unit>
  abstract fun restartContainer(): CompletableFuture<Unit>
  abstract fun pauseContainer(): CompletableFuture<Unit>
  abstract fun unpauseContainer(): CompletableFuture<Unit>
  abstract fun stopContainerAsync(): CompletableFuture<Unit>
  abstract fun deleteContainer(): CompletableFuture<Unit>
  /**
   * The companion passes -1 as the tail.
   */
  abstract fun showLog(showTimestamps: Boolean, tail: Int): CompletableFuture<DockerLogPipe>
  abstract fun processesJson(): CompletableFuture<String>
  abstract fun attach(): CompletableFuture<DockerTerminalPipe>
  /**
   * When the argument is left out in Kotlin, asRoot is false.
   */
  abstract fun exec(command: String, asRoot: Boolean = false): CompletableFuture<DockerTerminalPipe>
  /**
   * Unlike exec, the command comes here as separate arguments.
   */
  abstract fun captureExecOutput(command: Array<String>, includeErr: Boolean): CompletableFuture<ByteArray>
  abstract fun updateContainer(modifyConfig: (CreateContainerCmd) -> Unit): CompletableFuture<Unit>

  /**
   * Gives Java callers a static entry point that fixes the tail at -1.
   */
  companion object {
    /** The whole log; the timestamps are asked for when the console folds them. */
    @JvmStatic
    fun showLog(runtime: DockerContainerRuntime, withTimestamps: Boolean): CompletableFuture<DockerLogPipe> =
      runtime.showLog(withTimestamps, -1)
  }
}

/** A container made from a devcontainer.json (it carries the workspace path label). */
fun DockerAgentContainer.isDevcontainer(): Boolean = Devcontainer.WORKSPACE_PATH_LABEL in containerLabels
