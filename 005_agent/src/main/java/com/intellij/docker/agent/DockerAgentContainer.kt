/*
 * Declares what can be done with one container through an agent: lifecycle changes, copying files
 * in and out, logs, waiting, process listing, attach and exec. Lifecycle calls and most stream
 * operations return a CompletableFuture, while several copy operations are suspend functions.
 * Callers therefore wait either on futures or in coroutines, depending on the member. Identity
 * comes from the engine's Container entry and from info, which may be null, and containerState is
 * a StateFlow that observers can collect.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.model.Container
import com.intellij.docker.agent.impl.DockerAgentContainerInfo
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.StateFlow

interface DockerAgentContainer : DockerAgentApplication {
  val container: Container
  val info: DockerAgentContainerInfo?
  val containerState: StateFlow<DockerAgentContainerState>
  val imageId: String
  val containerId: String
  val containerName: String?
  val containerLabels: Map<String, String>
  val containerNames: Array<String>

  fun startContainer(): CompletableFuture<Unit>
  fun stopContainer(): CompletableFuture<Unit>
  fun pauseContainer(): CompletableFuture<Unit>
  fun unpauseContainer(): CompletableFuture<Unit>
  fun restartContainer(): CompletableFuture<Unit>
  fun killContainer(): CompletableFuture<Unit>
  fun deleteContainer(): CompletableFuture<Unit>
  fun deleteContainerWithVolumes(): CompletableFuture<Unit>
  suspend fun deleteContainerWithVolumesSync()
  /**
   * The change is given as edits to a CreateContainerCmd, applied by the implementation.
   */
  fun updateContainer(modifyConfig: (CreateContainerCmd) -> Unit): CompletableFuture<Unit>

  suspend fun copyFileToContainer(file: Path, targetPath: String)
  suspend fun copyTarArchiveToContainer(inputStream: InputStream, targetDirectoryPath: String)
  suspend fun copyContentToContainer(bytes: ByteArray, targetPath: String)
  fun copyArchiveFromContainer(sourceDirPath: String): CompletableFuture<InputStream>
  @Deprecated("use copyArchiveToContainerAsync instead")
  fun copyArchiveToContainer(remoteDirPath: String, localDirPath: String)
  fun copyArchiveToContainerAsync(remoteDirPath: String, localDirPath: String): CompletableFuture<Unit>

  fun showLog(withTimestamps: Boolean, tail: Int): CompletableFuture<DockerLogPipe>
  fun waitForExit(): CompletableFuture<Int>
  fun waitContainer(condition: WaitContainerCondition): CompletableFuture<Int>
  fun computeProcessesJson(): CompletableFuture<String>
  fun attach(): CompletableFuture<DockerTerminalPipe>
  fun exec(command: Array<String>, workingDir: String? = null, user: String? = null, envVars: List<String> = emptyList()): CompletableFuture<DockerTerminalPipe>
  fun captureExecOutput(command: Array<String>, includeErr: Boolean, user: String? = null): CompletableFuture<ByteArray>

  /**
   * Narrows the inherited inspection result to docker-java's InspectContainerResponse, so callers
   * need no cast.
   */
  override suspend fun callDockerJavaInspection(): InspectContainerResponse
}
