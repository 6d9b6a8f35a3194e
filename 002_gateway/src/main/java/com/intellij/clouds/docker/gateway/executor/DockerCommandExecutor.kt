package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.remote.execCommand
import com.jetbrains.gateway.ssh.HostCommandExecutor
import kotlinx.coroutines.future.await
import com.intellij.remoteServer.configuration.RemoteServer

/** Runs commands in a container of a connection (through exec), as the connector's deploy steps run them on a host. */
open class DockerCommandExecutor(val server: RemoteServer<DockerCloudConfiguration>, val container: DockerAgentContainer) {
  class Result(val exitCode: Int, val stdout: String, val stderr: String)

  suspend fun execute(vararg command: String): Result {
    val out = StringBuilder()
    val err = StringBuilder()
    /**
     * Both streams are collected in full in memory, and the call waits for the exit code.
     */
    val exitCode = container.execCommand(*command, onOutput = { out.append(it) }, onError = { err.append(it) }).await()
    /**
     * A non-zero exit code is returned, not thrown.
     */
    return Result(exitCode, out.toString(), err.toString())
  }
}

/** The executor of a dev container: commands run in its container. */
class DevcontainerCommandExecutor(val devcontainer: Devcontainer, server: RemoteServer<DockerCloudConfiguration>) :
  DockerCommandExecutor(server, devcontainer.agentContainer)

/** The executor as the host information the connector's deploy inputs carry: the connector runs its commands through it. */
fun DockerCommandExecutor.wrap(): Any = object : HostCommandExecutor {
  /**
   * The exit code and both streams are passed through unchanged.
   */
  override suspend fun runCommand(vararg command: String): HostCommandExecutor.Result =
    execute(*command).let { HostCommandExecutor.Result(it.exitCode, it.stdout, it.stderr) }
}
