/*
 * Wraps one docker-java container summary as the agent's container API, reading names, labels and
 * ids straight from that snapshot. Lifecycle, copy, wait, log and terminal operations are queued
 * through context.promiseApiTask, usually as separate closure objects that get this instance, and
 * return CompletableFutures. The suspend methods instead call the Docker client or CLI directly
 * and suspend until it finishes. Live state comes from the agent's shared state flow, not from the
 * snapshot, which this class never refreshes. Log pipes share one companion map keyed by container
 * id.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.exception.DockerException
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Container
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.WaitContainerCondition
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.pipe.DockerAttachPipe
import com.intellij.docker.agent.pipe.DockerExecPipeImpl
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.agent.util.createExecCmd
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.getOrNull
import com.intellij.docker.agent.util.normalizeImageId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.StateFlow
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/**
 * The container and info values are fixed at construction, so the getters below report the data as
 * it was when this wrapper was built.
 */
class DockerAgentContainerImpl(
  context: DockerAgentContext,
  override val container: Container,
  override val info: DockerAgentContainerInfo?,
) : DockerAgentApplicationBase(context), DockerAgentContainer {

  companion object {

    /**
     * Shared by every instance, so a new wrapper for the same container id gets the same entry
     * when showLog looks it up.
     */
    private val ourContainerLastMessageTimestampMap = DockerAgentContainerImplCompanionOurContainerLastMessageTimestampMapClosure()
  }

  /**
   * Requires context.agent to be a DockerAgentImpl; the fallback builds a state from the
   * construction snapshot when the agent has none for this id.
   */
  override val containerState: StateFlow<DockerAgentContainerState> by lazy {
    (context.agent as DockerAgentImpl).containerStateOf(
      containerId = containerId,
      fallback = {
        DockerAgentContainerState.forContainer(container)
      }
    )
  }

  /**
   * Computed once; fails with a NullPointerException if the summary has no image id.
   */
  override val imageId: String by lazy {
    normalizeImageId(container.imageId!!)
  }

  /**
   * Must be non-null; uniqueName and every Docker call below are keyed by it.
   */
  override val containerId: String
    get() = container.id!!

  override val presentableName: String
    get() = joinForPresentableName(container.names)

  override val uniqueName: String
    get() = containerId

  /**
   * Null both when names is null and when it is empty.
   */
  override val containerName: String?
    get() = container.names?.firstOrNull()

  override val containerLabels: Map<String, String>
    get() = container.labels ?: emptyMap()

  override val containerNames: Array<String>
    get() = container.names ?: emptyArray()


  /**
   * The work runs later inside the closure; this call only queues it and hands back the future.
   */
  override fun startContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplStartContainerClosure(this))
  }

  override fun stopContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplStopContainerClosure(this))
  }

  override fun pauseContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplPauseContainerClosure(this))
  }

  override fun unpauseContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplUnpauseContainerClosure(this))
  }

  /**
   * Uses the Docker CLI rather than the client, with the target given as "<id>:<path>", and
   * suspends until that process completes.
   */
  override suspend fun copyFileToContainer(file: Path, targetPath: String) {
    agent.cliFacade.docker().execAsync(
      listOf("cp", file.toString(), "${containerId}:${targetPath}") // NON-NLS
    ).await()
  }

  /**
   * The stream must already be a tar archive; its entries are unpacked under targetDirectoryPath.
   */
  override suspend fun copyTarArchiveToContainer(inputStream: InputStream, targetDirectoryPath: String) {
    agent.dockerClient
      .copyArchiveToContainerCmd(containerId)
      .withTarInputStream(inputStream)
      .withRemotePath(targetDirectoryPath)
      .execOnIO()
  }

  /**
   * Wraps the bytes in a one-entry in-memory tar named after targetPath and unpacks it at "/", so
   * targetPath decides where the file lands; 5 bytes give an entry of size 5.
   */
  override suspend fun copyContentToContainer(bytes: ByteArray, targetPath: String) {
    val baos = ByteArrayOutputStream()
    baos.use {
      val tar = TarArchiveOutputStream(baos)
      tar.use {
        // PAX-style headers allow names over 100 characters and sizes beyond the octal header
        // field limit.
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)

        val entry = TarArchiveEntry(targetPath)
        // The size must be set before putArchiveEntry writes the header; writing more bytes than
        // declared makes the tar stream throw.
        entry.size = bytes.size.toLong()

        tar.putArchiveEntry(entry)
        tar.write(bytes)
        tar.closeArchiveEntry()
        // Writes the end-of-archive records; it must come before toByteArray, or the uploaded
        // archive would be incomplete.
        tar.finish()
        agent.dockerClient
          .copyArchiveToContainerCmd(containerId)
          .withTarInputStream(ByteArrayInputStream(baos.toByteArray()))
          .withRemotePath("/")
          .execOnIO()
      }
    }
  }

  override fun restartContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplRestartContainerClosure(this))
  }

  override fun killContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplKillContainerClosure(this))
  }

  override fun deleteContainer(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplDeleteContainerClosure(this))
  }

  /**
   * Force removal also deletes a running container, and its anonymous volumes go with it.
   */
  override suspend fun deleteContainerWithVolumesSync() {
    client
      .removeContainerCmd(containerId)
      .withForce(true)
      .withRemoveVolumes(true)
      .execOnIO()
  }

  override fun deleteContainerWithVolumes(): CompletableFuture<Unit> {
    return context.promiseApiTask(DockerAgentContainerImplDeleteContainerWithVolumesClosure(this))
  }

  override fun showLog(withTimestamps: Boolean, tail: Int): CompletableFuture<DockerLogPipe> {
    return context.promiseApiTask(object : ApiTask.Computation<DockerLogPipe> {
      override suspend fun run(): DockerLogPipe {
        // Passes the timestamp entry remembered for this container id, together with the caller's
        // withTimestamps and tail values.
        return DockerLogPipe(ourContainerLastMessageTimestampMap[containerId], context, containerId, withTimestamps, tail)()
      }
    })
  }

  @Throws(NotFoundException::class)
  override suspend fun callDockerJavaInspection(): InspectContainerResponse {
    return try {
      client
        .inspectContainerCmd(containerId)
        .execOnIO()
    }
    catch (e: NotFoundException) {
      // A not-found error with an empty message is replaced by a localized one naming the
      // shortened id; an error that has a message is rethrown unchanged.
      throw if (e.message.isNullOrBlank()) ApiTaskException(DockerAgentBundle.message(
          "DockerAgentContainerImpl.cannot.inspect.container.0.not.found", DockerUtil.shortedId(containerId)))
      else e
    }
  }

  override fun copyArchiveFromContainer(sourceDirPath: String): CompletableFuture<InputStream> {
    return context.promiseApiTask(DockerAgentContainerImplCopyArchiveFromContainerClosure(this, sourceDirPath))
  }

  @Deprecated("use copyArchiveToContainerAsync instead")
  override fun copyArchiveToContainer(remoteDirPath: String, localDirPath: String) {
    // Blocks until the async copy ends and ignores whatever getOrNull yields.
    copyArchiveToContainerAsync(remoteDirPath, localDirPath).getOrNull()
  }

  override fun copyArchiveToContainerAsync(remoteDirPath: String, localDirPath: String): CompletableFuture<Unit> {
    // The closure receives the local path before the remote one, the reverse of this method's
    // parameter order.
    return context.promiseApiTask(DockerAgentContainerImplCopyArchiveToContainerAsyncClosure(this, localDirPath, remoteDirPath))
  }

  override fun waitForExit(): CompletableFuture<Int> {
    return context.promiseApiTask(DockerAgentContainerImplWaitForExitClosure(this))
  }

  override fun waitContainer(condition: WaitContainerCondition): CompletableFuture<Int> {
    return context.promiseApiTask(DockerAgentContainerImplWaitContainerClosure(this, condition))
  }

  override fun computeProcessesJson(): CompletableFuture<String> {
    return context.promiseApiTask(DockerAgentContainerImplComputeProcessesJsonClosure(this))
  }

  override fun attach(): CompletableFuture<DockerTerminalPipe> {
    return context.promiseApiTask(object : ApiTask.Computation<DockerTerminalPipe> {
      override suspend fun run(): DockerTerminalPipe {
        // The attach pipe is started inside the task, so the future only completes once start
        // returns.
        return DockerAttachPipe(containerId, context).start()
      }
    })
  }

  override fun exec(
    command: Array<String>,
    workingDir: String?,
    user: String?,
    envVars: List<String>
  ): CompletableFuture<DockerTerminalPipe> {
    return context.promiseApiTask(object : ApiTask.Computation<DockerTerminalPipe> {
      override suspend fun run(): DockerTerminalPipe {
        // The exec is created with stdin attached so the terminal pipe can write input.
        val execId = createExecCmd(
          container = this@DockerAgentContainerImpl,
          attachStdin = true,
          // "root" is passed as uid 0
          userName = if (user == "root") "0" else user,
          command = command,
          workingDir = workingDir,
          envVars = envVars
        )
        return DockerExecPipeImpl(execId, context, true).start()
      }
    })
  }

  override fun captureExecOutput(command: Array<String>, includeErr: Boolean, user: String?): CompletableFuture<ByteArray> {
    // Unlike the other methods, the exec is created on the calling thread, and any exception from
    // createExecCmd is thrown to the caller instead of failing the future.
    val newExecId: String = createExecCmd(this, false, user, command)
    val promise = CompletableFuture<ByteArray>()
    try {
      // use closes the command once exec returns; the callback closure is what completes the
      // promise with the captured output.
      client.execStartCmd(newExecId).use { execStartCmd ->
        val capturedOut = ByteArrayOutputStream()
        // With includeErr, stderr is written into the same buffer as stdout, interleaved;
        // otherwise it goes to its own buffer.
        val capturedErr = if (includeErr) capturedOut else ByteArrayOutputStream()
        execStartCmd.withDetach(false).exec(DockerAgentContainerImplCaptureExecOutputClosure1x1(capturedOut, capturedErr, promise))
      }
    }
    catch (e: DockerException) {
      // Docker failures complete the promise exceptionally instead of being thrown
      promise.completeExceptionally(e)
    }
    return promise
  }

  override fun updateContainer(modifyConfig: (CreateContainerCmd) -> Unit): CompletableFuture<Unit> {
    // A failed update posts a synthetic UpdateFailed event when the agent is a DockerAgentImpl,
    // then completes normally with Unit, so callers never see the failure through this future.
    return context.promiseApiTask(DockerAgentContainerImplUpdateContainerClosure(this, modifyConfig)).exceptionally {
      (agent as? DockerAgentImpl)?.processSyntheticEvent(DockerEvent.Container.UpdateFailed(containerId))
      Unit
    }
  }
}
