/*
 * Deploys the IJent agent into a Docker container by opening a `/bin/sh` session in it through the
 * Docker CLI. The target platform is resolved lazily, once, from the OS and architecture of the
 * container's image. Local agent files are mapped into the container by streaming their bytes into
 * a `dd` process that writes to a random path under /tmp. Execution and connection both switch to
 * TCP when a TCP spec is supplied and use the defaults otherwise. Instances come only from the two
 * companion `create` functions: the devcontainer variant carries a remote user and merged
 * environment, and the plain-container variant has no launch parameters.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.cli.execUsingCli
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.backendEnvs
import com.intellij.docker.agent.devcontainers.devcontainerId
import com.intellij.docker.agent.devcontainers.mergeWithUserEnv
import com.intellij.docker.agent.devcontainers.remoteUser
import com.intellij.docker.agent.devcontainers.userEnvProbe
import com.intellij.docker.agent.terminal.pipe.executeWithTtyInfoIfPossible
import com.intellij.docker.i18n.DockerBundle
import com.intellij.execution.processTools.getBareExecutionResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.EelPlatform.Linux
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.currentCoroutineDispatcher
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentDeployingOverShellProcessStrategy
import com.intellij.platform.ijent.spi.IjentDeployingOverShellProcessStrategy.ExecutionStrategy
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

import kotlin.text.Charsets
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.asDeferred

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class DockerIjentDeployingStrategy private constructor(
  ijentProcessScope: ParentOfIjentScopes,
  currentDispatcher: CoroutineDispatcher,
  override val ijentLabel: String,
  private val container: DockerAgentContainer,
  private val launchParameters: LaunchParameters?,
  private val tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
) : IjentDeployingOverShellProcessStrategy.JavaProcessBasedStrategy(ijentProcessScope, currentDispatcher) {
  /**
   * Computed on the first `getValue` in the IJent scope, on the dispatcher captured at creation.
   * If the image lookup returns null, it fails with an error naming both the container id and the
   * image id.
   */
  private val targetPlatform: SuspendingLazy<Linux> = ijentProcessScope.s.suspendingLazy(currentDispatcher) {
    val image = container.agent.findImageByIdOrTag(container.imageId).getOrThrow() ?: error("Cannot find container image. " +
                                                                                            "Container id: ${container.containerId}, " +
                                                                                            "image id: ${container.imageId}")
    image.getTargetPlatform()
  }

  /**
   * This and `getConnectionStrategy` both test `tcpDeployInfo`, so deployment and connection
   * always agree on the transport.
   */
  override val executionStrategy: ExecutionStrategy =
    if (tcpDeployInfo != null) ExecutionStrategy.Tcp(tcpDeployInfo.deployingInfo) else ExecutionStrategy.Default

  override val ijentExecFileProvider: IjentExecFileProvider = service<IjentExecFileProvider>()

  override suspend fun getTargetPlatform(): Linux {
    @Suppress("HardCodedStringLiteral")
    return executeWithTtyInfoIfPossible(DockerBundle.message("Ijent.computing.target.platform")) {
      targetPlatform.getValue()
    }
  }

  /**
   * The path is not translated. Each call copies the file again and returns a new container path.
   */
  override suspend fun mapPath(path: Path): String = copyFileUsingDD(path)

  /**
   * For devcontainers the shell gets the merged environment and the remote user. For plain
   * containers it gets an empty environment and a null user.
   */
  override suspend fun createShellProcess(): Process =
    container.execUsingCli(
      command = listOf("/bin/sh"),
      envs = launchParameters?.env ?: emptyMap(),
      user = launchParameters?.user
    )

  override suspend fun getConnectionStrategy(): IjentConnectionStrategy {
    return if (tcpDeployInfo != null) IjentConnectionStrategy.Tcp(tcpDeployInfo.connectionInfo) else IjentConnectionStrategy.Default
  }

  /**
   * A nonzero exit counts as expected if the container itself stops within 5 seconds. For example,
   * exit code 1 followed by the container stopping after 2 seconds returns true. If the container
   * is still running after 5 seconds, the decision falls through to the superclass check, and exit
   * code 0 goes there directly.
   */
  override suspend fun isExpectedProcessExit(exitCode: Int): Boolean {
    if (exitCode != 0) {
      // Let's wait just a moment if the Docker container is truly had been shut down.
      val containerExitCode = withTimeoutOrNull(5.toDuration(DurationUnit.SECONDS)) {
        container.waitForExit().asDeferred().await()
      }
      if (containerExitCode != null) return true
    }
    return super.isExpectedProcessExit(exitCode)
  }

  // Copies the file into the container with `dd` and returns its path inside the container.
  private suspend fun copyFileUsingDD(file: Path): String {
    // The dashes are removed, leaving 32 hex characters, so separate copies get distinct file
    // names.
    val randomString = UUID.randomUUID().toString().replace("-", "")
    val ijentPath = "/tmp/ijent_$randomString"
    // The whole file is read into memory before `dd` starts.
    val bytes = Files.readAllBytes(file)
    val (processExecutionResult, writeResult) = executeWithTtyInfoIfPossible(DockerBundle.message("Ijent.copying.remote.agent.binary")) {
      val blockSize = "2M"
      // This runs as user "0", so the write to /tmp does not depend on the devcontainer's remote
      // user.
      val process = container.execUsingCli(
        command = listOf("dd", "of=$ijentPath", "bs=$blockSize"),
        user = "0"
      )
      val out = process.outputStream
      // The blocking write runs on the IO dispatcher. `runCatching` keeps a write failure from
      // skipping the collection of the process result, and closing the stream through `use` sends
      // EOF so `dd` can finish.
      val writeResult = withContext(Dispatchers.IO) {
        runCatching {
          out.use { stream ->
            stream.write(bytes)
            stream.flush()
          }
        }
      }
      process.getBareExecutionResult() to writeResult
    }
    // The exit code is checked first, so when both steps fail, `dd`'s stderr is reported rather
    // than the write exception.
    if (processExecutionResult.exitCode != 0) {
      throw IOException("Cannot copy ijent binary to container ${container.containerId}. " +
                        "Error: ${String(processExecutionResult.stdErr, Charsets.UTF_8)}")
    }
    writeResult.exceptionOrNull()?.let {
      throw IOException("Cannot copy ijent binary to container ${container.containerId}. Error: ${it.localizedMessage}", it)
    }
    return ijentPath
  }

  companion object {
    private val logger = Logger.getInstance(DockerIjentDeployingStrategy::class.java)

    suspend fun create(
      ijentProcessScope: ParentOfIjentScopes,
      container: Devcontainer,
      tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
    ): DockerIjentDeployingStrategy {
      // When there is no remote user, the environment is merged for "root", but the shell is later
      // started with a null user.
      val userToLaunchIn = container.remoteUser()
      val userEnvs = container.backendEnvs() ?: emptyMap()
      val defaultEnvs = container.mergeWithUserEnv(userEnvs, userToLaunchIn ?: "root", container.userEnvProbe())
      return DockerIjentDeployingStrategy(
        ijentProcessScope = ijentProcessScope,
        currentDispatcher = currentCoroutineDispatcher(),
        ijentLabel = "Devcontainer ${container.devcontainerId}",
        container = container.agentContainer,
        launchParameters = LaunchParameters(defaultEnvs, userToLaunchIn),
        tcpDeployInfo = tcpDeployInfo,
      )
    }

    suspend fun create(
      ijentProcessScope: ParentOfIjentScopes,
      container: DockerAgentContainer,
      tcpDeployInfo: TcpIjentDeploymentAndConnectionSpec? = null,
    ): DockerIjentDeployingStrategy {
      return DockerIjentDeployingStrategy(
        ijentProcessScope = ijentProcessScope,
        currentDispatcher = currentCoroutineDispatcher(),
        ijentLabel = "Docker ${container.containerId}",
        container = container,
        launchParameters = null,
        tcpDeployInfo = tcpDeployInfo,
      )
    }

    /**
     * A missing OS or architecture is passed as an empty string. If `getFor` returns null, the
     * platform falls back to Linux x86_64 with a warning. A recognised non-Linux platform throws
     * `UnsupportedOperationException`.
     */
    private fun DockerAgentImage.getTargetPlatform(): Linux =
      EelPlatform.getFor(os ?: "", arch ?: "").let {
        when (it) {
          is Linux -> it
          null -> Linux(EelPlatform.Arch.X86_64).also { linux ->
            logger.warn("Cannot find target platform for os: $os, arch: $arch. Use $linux")
          }
          else -> throw UnsupportedOperationException("Not supported architecture: $it")
        }
      }
  }
}
